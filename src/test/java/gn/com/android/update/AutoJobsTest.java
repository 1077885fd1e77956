/*
 * Drives the update app's automatic jobs as a freshly started process meets them. setUp clears the
 * static UpgradeEntity and DownloadTask instances, restarts the app through Host and deletes
 * leftover zip packages from the emulated card. serve() builds one package zip and starts the
 * local UpdateServer with a rate in a system property that tearDown clears. The tests then fire
 * the alarm or send connectivity, tryToDownload, theme, APPSTART and eject broadcasts, and watch
 * the app's state, its started service messages, notifications, observer messages and launcher
 * broadcasts, waiting through Host.runUntil for work that runs off the test's thread.
 */
package gn.com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import host.Device;
import host.Host;
import host.Start;
import host.UpdateServer;

/**
 * The automatic jobs, each from a broadcast as Android sends it to the manifest's receiver: the
 * auto-check alarm, the day's first Wi-Fi connection, try-to-download and network changes while
 * downloading, a process restart and a theme change, the launcher's APPSTART, a card eject.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoJobsTest {
    private static final String NEWER = "GN5001_V1.1.0";
    private static final int WIFI = ConnectivityManager.TYPE_WIFI;
    private static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
    /**
     * Observer message codes seen during a download; synchronized because the observer may be
     * called from the app's worker threads while the test reads the list.
     */
    private final List<Integer> mSeen = Collections.synchronizedList(new ArrayList<Integer>());
    private UpdateApp mApp;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Device.apply();
        // a fresh process: the app's singletons of earlier runs go, and a new UpdateApp starts
        ReflectionHelpers.setStaticField(UpgradeEntity.class, "mUpgradeEntity", null);
        ReflectionHelpers.setStaticField(DownloadTask.class, "mDownloadTask", null);
        mApp = (UpdateApp) Host.restart();
        // Leftover packages are deleted so a download starts from no bytes on the card.
        for (File f : Device.SDCARD.listFiles((d, n) -> n.endsWith(".zip"))) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("packages.rate");
        Host.end();
    }

    /** Serves a folder with one package of that internal version (or none), about size bytes. */
    private static void serve(String vc, int size, long rate) throws Exception {
        File dir = new File("target/autojobs-packages");
        dir.mkdirs();
        // The folder is emptied so the server offers only the package built here.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        if (vc != null) {
            // A fixed seed gives the same noise each run; the text has size * 4 / 3 characters,
            // e.g. 1333 for 1000.
            Random r = new Random(1);
            StringBuilder noise = new StringBuilder();
            while (noise.length() < size * 4 / 3) {
                noise.append((char) (' ' + r.nextInt(90)));
            }
            // The package holds an info entry with model, version and internal version vc, and a
            // system.img entry of the noise.
            UpdateServer.zip(new File(dir, vc + ".zip"), UpdateServer.INFO,
                    "model=GN5001\nvn=V1.1.0\nvc=" + vc + "\ndesc=Fixes\n", "system.img", noise.toString());
        }
        System.setProperty("packages.rate", String.valueOf(rate));
        UpdateServer.start(dir);
    }

    private NotificationManager nm() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Intent> newVersions() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> UpdateApp.NOTIFY_LAUNCHER_ACTION.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Android fires the repeating alarm that the app set. */
    private void fireAlarm() {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Fires the next alarm Android holds, the repeating auto-check alarm set once auto check
        // is enabled.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        Host.run();
    }

    /** The phone's network changes, and Android says so. */
    private void net(int type) {
        Device.setNetwork(type);
        // Carries the now active network info as the extra, then idles the main looper so the
        // manifest receiver runs before the test goes on.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) mApp.getSystemService(
                        Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int startedMessage() {
        // Takes the next started service off the recorded list, so each call sees a start only
        // once; 0 when none was started.
        Intent started = shadowOf(mApp).getNextStartedService();
        return started == null ? 0 : started.getIntExtra("message", 0);
    }

    /** A download started on Wi-Fi, running with some bytes on the card. */
    private void downloading() {
        // Records the observer codes so tests can wait for the messages the download sends.
        mApp.setUpdateServiceObserver((what, arg) -> mSeen.add(what));
        mApp.request(102);
        // Message 102 checks the server; READY_TO_DOWNLOAD shows a newer package was found.
        assertTrue(Host.runUntil(() -> mApp.getStatus() == UpgradeEntity.State.READY_TO_DOWNLOAD, 5000));
        // Marks the download as begun on Wi-Fi, which decides what happens when the network falls
        // back to mobile data.
        mApp.setWifiDownload(true);
        mApp.request(105);
        assertTrue(Host.runUntil(() -> mApp.getDownloadedSize() > 0, 5000));
    }

    private boolean status(UpgradeEntity.State s) {
        return mApp.getStatus() == s;
    }

    @Test
    public void theAlarmFindsANewerPackageAndNotifiesOncePerVersion() throws Exception {
        serve(NEWER, 1000, 0);
        mApp.SetAutoCheckEnable(true);
        fireAlarm();
        // The check ends with a launcher broadcast whose newVersion is 1 and with notification
        // 320.
        assertTrue(Host.runUntil(() -> newVersions().size() == 1, 5000));
        assertEquals(1, newVersions().get(0).getIntExtra("newVersion", -1));
        assertNotNull(shadowOf(nm()).getNotification(320));
        assertEquals(UpgradeEntity.State.READY_TO_DOWNLOAD, mApp.getStatus());

        nm().cancel(320);
        fireAlarm();
        // A second alarm on the same version tells the launcher again but does not show the
        // cancelled notice once more.
        assertTrue(Host.runUntil(() -> newVersions().size() == 2, 5000));
        assertNull(shadowOf(nm()).getNotification(320));
    }

    @Test
    public void theAlarmWithNothingNewerShowsNothing() throws Exception {
        serve(null, 0, 0);
        mApp.SetAutoCheckEnable(true);
        fireAlarm();
        // With no package served, the stored last check time is the sign the check finished.
        assertTrue(Host.runUntil(() -> mApp.getLastCheckTime() > 0, 5000));
        assertEquals(UpgradeEntity.State.INITIAL, mApp.getStatus());
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
        assertTrue(newVersions().isEmpty());
    }

    @Test
    public void theFirstWifiConnectionOfADayChecksAndTheSecondNot() {
        net(MOBILE);
        // Mobile starts nothing; the first Wi-Fi connection of the day starts the service with
        // message 102, and a second the same day starts none.
        assertEquals(0, startedMessage());
        net(WIFI);
        assertEquals(102, startedMessage());
        net(WIFI);
        assertEquals(0, startedMessage());
    }

    @Test
    public void aWifiDownloadThatFellToMobileIsPausedAndResumesOnWifi() throws Exception {
        serve(NEWER, 600000, 150000);
        // Mobile data is allowed, yet a download begun on Wi-Fi still pauses on mobile.
        mApp.setOnlyWLAN(false);
        downloading();
        net(-1); // Wi-Fi lost: the transfer breaks off and waits
        assertTrue(Host.runUntil(() -> status(UpgradeEntity.State.DOWNLOAD_WAITING), 5000));
        net(MOBILE);
        assertTrue(Host.runUntil(() -> status(UpgradeEntity.State.DOWNLOAD_PAUSE) && mSeen.contains(209), 6000));
        net(WIFI);
        // Back on Wi-Fi the download goes on, code 214 is seen, and it completes.
        assertTrue(Host.runUntil(() -> mSeen.contains(214) && status(UpgradeEntity.State.DOWNLOADCOMPLETE), 15000));
    }

    @Test
    public void tryToDownloadResumesAWaitingDownloadOnWifi() throws Exception {
        serve(NEWER, 300000, 150000);
        downloading();
        net(-1);
        assertTrue(Host.runUntil(() -> status(UpgradeEntity.State.DOWNLOAD_WAITING), 5000));
        // Only the network is changed, with no connectivity broadcast, so just the tryToDownload
        // broadcast can resume it.
        Device.setNetwork(WIFI);
        mApp.sendBroadcast(new Intent("gionee.intent.action.tryToDownload"));
        Host.run();
        assertTrue(mSeen.contains(214));
        assertTrue(Host.runUntil(() -> status(UpgradeEntity.State.DOWNLOADCOMPLETE), 10000));
    }

    @Test
    public void checkTryToDownLeavesAUserPauseAndOnMobileFollowsOnlyWlan() {
        mApp.request(105);
        mApp.request(110); // paused by the user
        // Cleared so startedMessage sees only what checkTryToDown starts.
        shadowOf(mApp).clearStartedServices();
        mApp.checkTryToDown();
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE, mApp.getStatus());
        assertEquals(0, startedMessage());

        Device.setNetwork(MOBILE);
        mApp.setWifiDownload(false);
        mApp.request(111);
        mApp.NotifyToObserver(202, 0); // the transfer stalled
        shadowOf(mApp).clearStartedServices();
        mApp.checkTryToDown();
        // On mobile with only-WLAN still set, a stalled download begun off Wi-Fi is made waiting
        // and no service is started.
        assertEquals(UpgradeEntity.State.DOWNLOAD_WAITING, mApp.getStatus());
        assertEquals(0, startedMessage());
        mApp.setOnlyWLAN(false);
        mApp.checkTryToDown(); // a download begun on mobile data goes on there
        assertEquals(UpgradeEntity.State.DOWNLOADING, mApp.getStatus());
        assertEquals(111, startedMessage());
    }

    @Test
    public void aRestartMidDownloadIsRestoredPausedAndAThemeChangeResumesIt() throws Exception {
        serve(NEWER, 600000, 300000);
        downloading();
        // The restart finds a download in progress and restores it paused, both in memory and in
        // the stored state.
        mApp = (UpdateApp) Host.restart();
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE, mApp.getStatus());
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE.getValue(), mApp.getSharedPreferences(
                UpgradeEntity.UPGRADE_ENTITY, 0).getInt(UpgradeEntity.UPGRADE_ENTITY_STATE, 0));
        // The progress notification 10001 now ends with the download-paused text.
        assertTrue(Host.remoteText(shadowOf(nm()).getNotification(10001).contentView)
                .endsWith(mApp.getString(R.string.download_pause)));

        // A theme change resumes the paused download, which then completes.
        mApp.sendBroadcast(new Intent("android.intent.action.THEME_CHANGED"));
        Host.run();
        assertEquals(UpgradeEntity.State.DOWNLOADING, mApp.getStatus());
        assertTrue(Host.runUntil(() -> status(UpgradeEntity.State.DOWNLOADCOMPLETE), 10000));
    }

    @Test
    public void theLauncherStartClearsTheNoticeAndTellsWhetherTheStoredVersionIsNewer() throws Exception {
        mApp.getSharedPreferences(UpgradeEntity.UPGRADE_ENTITY, 0).edit()
                .putInt(UpgradeEntity.UPGRADE_ENTITY_STATE, UpgradeEntity.State.READY_TO_DOWNLOAD.getValue())
                .putString(UpgradeEntity.UPGRADE_ENTITY_INTERNAL_VERSION, NEWER).commit();
        // The stored state and version are read by a new entity after the restart, which is why
        // the old one is cleared first.
        ReflectionHelpers.setStaticField(UpgradeEntity.class, "mUpgradeEntity", null);
        mApp = (UpdateApp) Host.restart();
        // Shows notice 320, which a launch of another app leaves in place.
        mApp.notification(mApp, false);
        Intent start = new Intent("com.gionee.intent.action.APPSTART").putExtra("appname", "other.app");
        mApp.sendBroadcast(start);
        Host.run();
        assertTrue(newVersions().isEmpty());
        assertNotNull(shadowOf(nm()).getNotification(320));

        // The same intent is reused with appname replaced by this app's package, which clears the
        // notice and reports the stored version as newer.
        mApp.sendBroadcast(start.putExtra("appname", mApp.getPackageName()));
        Host.run();
        assertNull(shadowOf(nm()).getNotification(320));
        assertEquals(1, newVersions().get(0).getIntExtra("newVersion", -1));
        // Once the installed version equals the stored one, the next APPSTART reports newVersion
        // 0.
        ShadowSystemProperties.override("ro.gn.gnznvernumber", NEWER); // now installed
        mApp.sendBroadcast(start);
        Host.run();
        assertEquals(0, newVersions().get(1).getIntExtra("newVersion", -1));
    }

    @Test
    public void anEjectWhileDownloadingPausesWithTheStorageMessage() throws Exception {
        serve(NEWER, 600000, 100000);
        // The screen checks as it opens; the start_down button appears once a newer package is
        // found.
        Activity screen = Start.open(Start.launcherIntent(null)).get(); // it checks as it opens
        assertTrue(Host.runUntil(() -> screen.findViewById(R.id.start_down) != null
                && screen.findViewById(R.id.start_down).isShown(), 5000));
        screen.findViewById(R.id.start_down).performClick();
        assertTrue(Host.runUntil(() -> mApp.getDownloadedSize() > 0, 5000));

        // The storage state is set to ejecting before the broadcast, so the app's checks see the
        // card going.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_EJECTING);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Device.SDCARD)));
        Host.run();
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE, mApp.getStatus());
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(mApp.getString(R.string.sd_card_abnormal_summay),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // The download task stops running after the pause, so the state does not turn back to
        // DOWNLOADING.
        assertTrue(Host.runUntil(() -> !DownloadTask.getInstance(mApp, null).isRunning(), 5000));
        assertFalse(status(UpgradeEntity.State.DOWNLOADING));
    }
}
