/*
 * Checks the rules the statistics upload rests on by calling them directly, not through screens:
 * how the activity and app-event managers pick rows within the daily mobile or Wi-Fi byte limits
 * and save the highest id they take, big-endian packing in ByteUtil, the gzip and RC4 coding of
 * the synced config, the local-day test in Utils, and what the public header carries for the
 * network and the account. Rows go straight into the provider and the network type is set through
 * Device before each call, on the same reset host and vendor ROM setting as StatisticsJobsTest.
 */
package com.zaltavia.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gionee.account.aidl.GNAccountInterface;
import com.zaltavia.statistics.business.header.PublicHeaderParamsManager;
import com.zaltavia.statistics.business.manager.ActivityDataManager;
import com.zaltavia.statistics.business.manager.AppEventDataManager;
import com.zaltavia.statistics.business.manager.EventDataInfos;
import com.zaltavia.statistics.database.MyContentProvider;
import com.zaltavia.statistics.rule.ParseSyncCfgManager;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.GioneeRC4;
import com.zaltavia.statistics.util.UnGZIP;
import com.zaltavia.statistics.util.Utils;

import host.Device;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The rules that the upload rests on: the daily size limits, the byte order, the config coding. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {
    private Context mApp;
    private Ruler mRuler;

    @Before
    public void setUp() {
        Host.reset();
        Device.apply();
        StatisticsJobsTest.vendorRom();
        mApp = RuntimeEnvironment.getApplication();
        mRuler = new Ruler(mApp);
    }

    @After
    public void tearDown() {
        Host.end();
    }

    /** App-event rows of 5 text bytes each ("e,,s,"), 12 bytes packed. */
    private void events(int count) {
        // Inserted in order into the fresh table, so the rows take ids from 1 and taking two of
        // them saves "2".
        for (int i = 0; i < count; i++) {
            ContentValues v = new ContentValues();
            v.put("event_id", "e");
            v.put("event_label", "");
            v.put("session_id", "s");
            v.put("para_map", "");
            mApp.getContentResolver().insert(MyContentProvider.sContentUriAppEvent, v);
        }
    }

    @Test
    public void onMobileTodaysAndThisPassBytesCountAgainstTheDailyLimit() {
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        events(4);
        AppEventDataManager manager = new AppEventDataManager();
        // 40 bytes already sent today against a mobile limit of 40 leave nothing: the manager
        // returns null and saves no max id.
        assertNull(manager.getEventDataArray(mApp, 40, 40, 1000, mRuler, 0));
        assertEquals("", mRuler.getSavedMaxAppEventId());

        // 40 - 10 sent today - 20 taken by other tables leaves 10: the rows whose text fits
        EventDataInfos infos = manager.getEventDataArray(mApp, 10, 40, 1000, mRuler, 20);
        assertEquals(2, infos.getmEventSum());
        // Two rows of 5 text bytes fill the 10 left; packed at 12 bytes each, they make 24.
        assertEquals(24, infos.getmEventDataArray().length);
        assertEquals("2", mRuler.getSavedMaxAppEventId());
    }

    @Test
    public void overTheLimitTheHeldBackLastRowIsNotMarkedForDelete() {
        for (int i = 0; i < 3; i++) { // texts "A,0,s,,0", 24 bytes packed with "activity,"
            ContentValues v = new ContentValues();
            v.put("name", "A");
            v.put("start_time", 0);
            v.put("duration", 0);
            v.put("session_id", "s");
            v.put("refer", "");
            v.put("realtime", 0);
            mApp.getContentResolver().insert(MyContentProvider.sContentUriActivity, v);
        }
        ActivityDataManager manager = new ActivityDataManager();
        // The same rule on both networks: the 40 goes in the mobile slot on mobile and the Wi-Fi
        // slot on Wi-Fi, so the network picks which limit applies.
        for (int network : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            Device.setNetwork(network);
            // rows 1 and 2 (48 bytes) exceed 40; all three texts fit, but row 3 is held back
            EventDataInfos infos = network == ConnectivityManager.TYPE_MOBILE
                    ? manager.getEventDataArray(mApp, 0, 40, 1000, mRuler, 0)
                    : manager.getEventDataArray(mApp, 0, 1000, 40, mRuler, 0);
            // Only two rows are taken and "2" saved, so the third is not deleted after the upload.
            assertEquals(2, infos.getmEventSum());
            assertEquals("2", mRuler.getSavedMaxActivityId());
        }
    }

    @Test
    public void numbersAreBigEndianAndReadUnsigned() {
        // The high byte comes first: 0x0102 gives 1 then 2.
        assertArrayEquals(new byte[] {1, 2}, ByteUtil.intToByte(0x0102, 2));
        // With one byte only the low 8 bits of 500 remain, 0xF4.
        assertArrayEquals(new byte[] {(byte) 0xF4}, ByteUtil.intToByte(500, 1));
        // Bytes read back unsigned: 1 * 256 + 0xF4 (244) = 500, and a lone 0xFF is 255, not -1.
        assertEquals(500, ByteUtil.bytesToInt(new byte[] {1, (byte) 0xF4}));
        assertEquals(255, ByteUtil.bytesToInt(new byte[] {(byte) 0xFF}));
        // Over four bytes the sign bit sits in the top byte, so -2 comes back as -2.
        assertEquals(-2, ByteUtil.bytesToInt(ByteUtil.intToByte(-2, 4)));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, ByteUtil.longToByte(0x0102030405060708L));
    }

    @Test
    public void theConfigIsReadBackFromGzipAndRc4() throws Exception {
        // Raw config bytes, gzipped and then RC4-coded below, the form the parser reads.
        byte[] cfg = {2, 0, 0, 0, 50, 0, 1, 0, 3, 1, 0x13, (byte) 0x88, 0, 3};
        byte[] zipped = UnGZIP.compressToByte(cfg);
        byte[] coded = GioneeRC4.code(zipped);
        assertFalse(Arrays.equals(zipped, coded));
        // Coding twice gives back the input, so the same call both codes and decodes.
        assertArrayEquals(zipped, GioneeRC4.code(coded));

        ParseSyncCfgManager parser = new ParseSyncCfgManager();
        // The parser undoes the RC4 coding and the gzip before reading the fields compared below.
        parser.parseCfgDataFromStream(new ByteArrayInputStream(coded));
        assertArrayEquals(new int[] {2, 0, 50, 1, 3, 1, 5000, 3}, new int[] {parser.getCfgVERNumber(),
                parser.getCfgWifiMiniUploadSize(), parser.getCfgWifiMaxUploadSize(),
                parser.getCfgGprsMiniUploadSize(), parser.getCfgGprsMaxSUploadSize(),
                parser.getCfgMaxLocalStoreSize(), parser.getCfgDatabaseTableMaxNumber(),
                parser.getAppEventCountWhenCheckUpload()});
        // uncoded data is no gzip stream: the parse fails and the rules stay
        assertNull(UnGZIP.decompress(cfg));
        // Zipped but not coded, the stream is not read as gzip and the parse throws.
        assertThrows(Exception.class, () -> parser.parseCfgDataFromStream(new ByteArrayInputStream(zipped)));
    }

    @Test
    public void onWifiTodaysAndThisPassBytesCountAgainstTheDailyLimit() {
        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        events(4);
        // 40 - 10 sent today - 20 taken by other tables leaves 10: the rows whose text fits
        EventDataInfos infos = new AppEventDataManager().getEventDataArray(mApp, 10, 1000, 40, mRuler, 20);
        assertEquals(2, infos.getmEventSum());
        assertEquals("2", mRuler.getSavedMaxAppEventId());
    }

    @Test
    public void theDayIsTheLocalDay() {
        long day = 24 * 3600 * 1000L;
        // a zone whose local midnight falls on the UTC day before now's (UTC morning), or whose
        // yesterday ends on now's UTC day (UTC afternoon)
        boolean morning = System.currentTimeMillis() % day < day / 2;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "GMT+12:00" : "GMT-12:00"));
        try {
            // Milliseconds are left as they are, at most 999 past midnight, so +1000 stays on
            // today and -1000 falls on yesterday.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            assertTrue(Utils.isDateToday(midnight.getTimeInMillis() + 1000));
            assertFalse(Utils.isDateToday(midnight.getTimeInMillis() - 1000));
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theHeaderCarriesTheMobileGenerationAndNoAccountAfterTheLogout() throws Exception {
        // An LTE connection on the mobile type, the case the header reports as "4G".
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(lte, "mTypeName", "MOBILE"); // the platform's name, which the shadow leaves out
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lte);
        // Held in an array so the stub reads the status as the test changes it.
        String[] status = {"{\"tel_no\":\"13800000000\"}"};
        GNAccountInterface account = new GNAccountInterface.Stub() {
            @Override
            public String getAccountStatus() {
                return status[0];
            }
        };
        PublicHeaderParamsManager header = new PublicHeaderParamsManager(mApp);
        header.setGNAccountInterface(account);
        byte[] loggedIn = header.getPublicHeaderParams();
        byte[] events = header.getEventDataHeaderParams();
        // The event header ends with the two-byte networking mode and then the two-byte count.
        assertEquals("4G", new String(events, events.length - 4, 2)); // networking mode, then count

        status[0] = "{}"; // logged out
        PublicHeaderParamsManager fresh = new PublicHeaderParamsManager(mApp);
        fresh.setGNAccountInterface(account);
        byte[] loggedOut = fresh.getPublicHeaderParams();
        // After the logout a fresh manager builds a header that differs from the logged-in one.
        assertFalse(Arrays.equals(loggedIn, loggedOut));
        // The first manager, asked again, gives the same bytes as the fresh one, so the logged-in
        // account is not kept between calls.
        assertArrayEquals(loggedOut, header.getPublicHeaderParams());
    }
}
