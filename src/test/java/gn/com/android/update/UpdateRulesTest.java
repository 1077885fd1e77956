/*
 * Exercises the rules under the update pipeline one at a time. It parses check replies into
 * UpgradeEntity, resumes, restarts or stops a DownloadTask run and verifies its MD5, validates a
 * package zip's model, build date or fingerprint, chooses a storage path by free space, and
 * rewrites a local package path before it is broadcast to the installer. The phone comes from
 * CheckDownloadInstallTest.phone(), and every code the app reports to its update-service observer
 * is collected in mSeen, which the download tests inspect. Private SettingUpdate methods are
 * reached through ReflectionHelpers, and UpdateServer serves packages from
 * CheckDownloadInstallTest.PACKAGES.
 */
package gn.com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Device;
import host.Host;
import host.UpdateServer;

/** The rules that checking, downloading and installing rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    private UpdateApp mApp;
    private UpgradeEntity mEntity;
    /**
     * Codes passed to the app's observer, in order; the second argument is ignored.
     */
    private final List<Integer> mSeen = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = CheckDownloadInstallTest.phone();
        mEntity = UpgradeEntity.getInstance(mApp);
        mApp.setUpdateServiceObserver((what, arg) -> mSeen.add(what));
    }

    @After
    public void tearDown() {
        Host.end();
    }

    private void parse(String reply) {
        // ParseUpgrade acts on a reply only while the entity is CHECKING (a reply in
        // READY_TO_DOWNLOAD is ignored below), so the helper sets that state first.
        mEntity.setStatus(UpgradeEntity.State.CHECKING);
        mEntity.ParseUpgrade(mApp, reply);
    }

    @Test
    public void parseUpgradeTakesAPackageOrAResultCode() {
        // A full reply: fsize is parsed to a number, the state becomes READY_TO_DOWNLOAD, and the
        // local file is the md5 plus ".zip" on the card.
        parse("{\"url\":\"http://h/p.zip\",\"fsize\":\"1234\",\"md5\":\"ab12\",\"desc\":\"<p>d</p>\","
                + "\"vc\":\"V2\",\"vn\":\"N2\",\"extPkg\":[]}");
        assertEquals(UpgradeEntity.State.READY_TO_DOWNLOAD, mEntity.getStatus());
        assertEquals("http://h/p.zip", mEntity.getDownloadurl());
        assertEquals(1234, mApp.getUpdateTotleSize());
        assertEquals("N2", mApp.getUpdateVersion());
        assertEquals("V2", mEntity.getInteranlVersion());
        assertEquals("<p>d</p>", mApp.getUpdateVerDesc());
        assertEquals("", mEntity.getReleaseNote());
        assertEquals(Device.SDCARD + "/ab12.zip", mEntity.getLocalFileName());
        mEntity.setStatus(UpgradeEntity.State.READY_TO_DOWNLOAD);
        // The same entity in READY_TO_DOWNLOAD must ignore this reply and keep the earlier url.
        mEntity.ParseUpgrade(mApp, "{\"resultcode\":1}");
        assertEquals("http://h/p.zip", mEntity.getDownloadurl()); // only a check takes a reply
        // Each counts as no update: a result code with an extPkg list, text that is not JSON, JSON
        // with only a url, and null. Each sends the entity back to INITIAL and clears the version.
        for (String none : new String[] {"{\"resultcode\":1,\"extPkg\":[]}", "resultcode:1", "{\"url\":\"u\"}", null}) {
            parse(none);
            // The input is the assertion message, so a failure names the reply that broke.
            assertEquals(none, UpgradeEntity.State.INITIAL, mEntity.getStatus());
            assertEquals("", mApp.getUpdateVersion());
        }
    }

    /** Checks against the server stand-in, then runs the download on this thread. */
    private File download(byte[] start) throws Exception {
        File pkg = CheckDownloadInstallTest.newer();
        UpdateServer.start(CheckDownloadInstallTest.PACKAGES);
        // The live reply sets the entity's url, size, md5 and local file name for the download.
        parse(HttpCommunicator.getClientUpgradeInfo(mApp, "", false));
        File file = new File(mEntity.getLocalFileName());
        // Non-null bytes are written as the local file first, so the task finds a partial or
        // mismatched file already there.
        if (start != null) {
            Files.write(file.toPath(), start);
        }
        mApp.setStatus(UpgradeEntity.State.DOWNLOADING);
        // start() runs the download on the calling thread, so the results can be checked right
        // after it returns.
        DownloadTask.getInstance(mApp, mEntity).start();
        return pkg;
    }

    /**
     * Reads exactly the first n bytes; readFully throws EOFException if the file is shorter.
     */
    private static byte[] head(File f, int n) throws Exception {
        byte[] b = new byte[n];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(b);
        }
        return b;
    }

    @Test
    public void downloadResumesWithRangeAndChecksTheMd5() throws Exception {
        // The package's first 50000 bytes make a partial file, so only the rest is fetched, and
        // the merged file must match the package's MD5.
        File pkg = download(head(CheckDownloadInstallTest.newer(), 50000));
        assertTrue(mSeen.contains(304));
        assertEquals(UpgradeEntity.getFileMd5(pkg), UpgradeEntity.getFileMd5(new File(mEntity.getLocalFileName())));
        assertEquals(1, UpdateServer.REPORTS.size()); // a resumed download reports its end only
        assertTrue(UpdateServer.REPORTS.get(0).startsWith("/cllt/ota/11100/"));
        mSeen.clear();
        DownloadTask.getInstance(mApp, mEntity).start(); // complete already: no request
        // Only 304 is reported and the report count stays at one, so the finished file made no
        // request.
        assertEquals(List.of(304), mSeen);
        assertEquals(1, UpdateServer.REPORTS.size());
    }

    @Test
    public void aLongerFileStartsOver() throws Exception {
        // 300000 zero bytes are longer than the package, so they are dropped and the whole file is
        // fetched; the result must have the package's exact length.
        File pkg = download(new byte[300000]);
        assertTrue(mSeen.contains(304));
        assertEquals(pkg.length(), new File(mEntity.getLocalFileName()).length());
        assertTrue(UpdateServer.REPORTS.get(0).startsWith("/cllt/ota/12100/"));
    }

    @Test
    public void aBadMd5DeletesTheFileUnlessTesting() throws Exception {
        // 1000 zero bytes are shorter than the package, so the download resumes after them, the
        // result fails the MD5 check, and the file is deleted.
        download(new byte[1000]);
        assertTrue(mSeen.contains(205));
        assertFalse(new File(mEntity.getLocalFileName()).exists());
        // With a folder of this name on the card, the same bad download is kept.
        new File(Device.SDCARD, "otatest1234567890").mkdir();
        download(new byte[1000]);
        assertTrue(new File(mEntity.getLocalFileName()).exists());
    }

    @Test
    public void aServerErrorStopsTheDownload() throws Exception {
        File pkg = CheckDownloadInstallTest.newer();
        UpdateServer.start(CheckDownloadInstallTest.PACKAGES);
        parse(HttpCommunicator.getClientUpgradeInfo(mApp, "", false));
        // The package is deleted after the check, so the server has nothing to send. The task
        // reports 203 and leaves the app in DOWNLOAD_PAUSE.
        pkg.delete();
        mApp.setStatus(UpgradeEntity.State.DOWNLOADING);
        DownloadTask.getInstance(mApp, mEntity).start();
        assertTrue(mSeen.contains(203));
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE, mApp.getStatus());
    }

    @Test
    public void checkUpdatePackageNeedsThisModelAndNoOlderBuild() throws Exception {
        File dir = CheckDownloadInstallTest.PACKAGES;
        // A null path, a missing file and a file that is not a zip all give -1.
        assertEquals(-1, CommonHelper.checkUpdatePackage(null));
        assertEquals(-1, CommonHelper.checkUpdatePackage(new File(dir, "none.zip").getPath()));
        Files.write(new File(dir, "text.zip").toPath(), "not a zip".getBytes());
        assertEquals(-1, CommonHelper.checkUpdatePackage(new File(dir, "text.zip").getPath()));
        // Each case is {expected result, entry name, entry content}. A build.prop passes only with
        // this model and a date not older than the device's own 1767225600: equal passes, one
        // second less fails, a non-number fails, and another model fails even with a newer date.
        // An updater-script passes when it asserts the device's current fingerprint, and a zip
        // with neither entry fails.
        String[][] cases = {
                {"1", "system/build.prop", "ro.build.date.utc=1767225600\nro.product.model=GN5001\n"},
                {"-1", "system/build.prop", "ro.build.date.utc=1767225599\nro.product.model=GN5001\n"},
                {"-1", "system/build.prop", "ro.build.date.utc=x\nro.product.model=GN5001\n"},
                {"-1", "system/build.prop", "ro.build.date.utc=1770000000\nro.product.model=GN6001\n"},
                {"1", "META-INF/com/google/android/updater-script",
                        "assert(getprop(\"ro.build.fingerprint\") == \"" + SystemProperties.get("ro.build.fingerprint") + "\");"},
                {"-1", "META-INF/com/google/android/updater-script", "assert(true);"},
                {"-1", "payload.bin", "x"}};
        for (String[] c : cases) {
            File zip = UpdateServer.zip(new File(dir, "case.zip"), c[1], c[2]);
            // The entry content is the assertion message, so a failure names its case.
            assertEquals(c[2], Integer.parseInt(c[0]), CommonHelper.checkUpdatePackage(zip.getPath()));
        }
    }

    private boolean setStoragePath(SettingUpdate screen, int size) {
        // Calls SettingUpdate's private setStoragePath(int) through reflection and returns its
        // boolean.
        return ReflectionHelpers.callInstanceMethod(screen, "setStoragePath", ClassParameter.from(int.class, size));
    }

    @Test
    public void setStoragePathNeedsRoomForWhatIsLeft() throws Exception {
        parse("{\"url\":\"http://h/p.zip\",\"fsize\":\"2000000\",\"md5\":\"ab12\",\"desc\":\"\",\"vc\":\"V2\",\"vn\":\"N2\"}");
        SettingUpdate screen = Robolectric.buildActivity(SettingUpdate.class).setup().get();
        // Device.apply leaves 2 GB free on the card, so the full 2,000,000 bytes fit and the card
        // file is chosen.
        assertTrue(setStoragePath(screen, 2000000));
        assertEquals(Device.SDCARD + "/ab12.zip", mEntity.getLocalFileName());
        ShadowStatFs.registerStats(Device.SDCARD, 1000, 300, 300); // 1.2 MB free
        // 300 free blocks of 4096 bytes (1,228,800 bytes) cannot hold 2,000,000, so the path is
        // refused with the no-space toast.
        assertFalse(setStoragePath(screen, 2000000));
        assertEquals(mApp.getString(R.string.no_space2), ShadowToast.getTextOfLatestToast());
        // With 1,900,000 bytes already in the file, only 100,000 remain, which fit, so the same
        // path is accepted.
        Files.write(new File(mEntity.getLocalFileName()).toPath(), new byte[1900000]);
        assertTrue(setStoragePath(screen, 2000000));
        assertEquals(Device.SDCARD + "/ab12.zip", mEntity.getLocalFileName());
    }

    private String install(SettingUpdate screen, String path) {
        // Broadcasts are counted before the call, so only one this call sent is read; null means
        // it sent none.
        int before = shadowOf(mApp).getBroadcastIntents().size();
        ReflectionHelpers.callInstanceMethod(screen, "updateFromLocal", ClassParameter.from(File.class, new File(path)));
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        return sent.size() == before ? null : sent.get(before).getStringExtra("FileName");
    }

    @Test
    public void updateFromLocalRewritesThePathForTheInstaller() throws Exception {
        SettingUpdate screen = Robolectric.buildActivity(SettingUpdate.class).setup().get();
        String[] paths = {"/storage/sdcard0/u.zip", "/storage/sdcard1/u.zip", "/mnt/sdcard/u.zip"};
        for (String p : paths) {
            // The files must exist, since a missing one is refused below.
            new File(p).getParentFile().mkdirs();
            new FileOutputStream(p).close();
        }
        File outside = UpdateServer.zip(new File(CheckDownloadInstallTest.PACKAGES, "u.zip"), "a", "b");
        try {
            // With the card mounted, /storage/sdcard0 and /mnt/sdcard become /sdcard, and
            // /storage/sdcard1 becomes /sdcard2.
            assertEquals("/sdcard/u.zip", install(screen, paths[0]));
            assertEquals("/sdcard2/u.zip", install(screen, paths[1]));
            assertEquals("/sdcard/u.zip", install(screen, paths[2]));
            // A file outside those roots sends no broadcast.
            assertNull(install(screen, outside.getPath()));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // no removable card
            // Once the state is MEDIA_REMOVED, the first-card paths also map to /sdcard2.
            assertEquals("/sdcard2/u.zip", install(screen, paths[0]));
            assertEquals("/sdcard2/u.zip", install(screen, paths[2]));
            new File(paths[0]).delete();
            // A path whose file is gone sends nothing and shows the file-not-exists toast.
            assertNull(install(screen, paths[0]));
            assertEquals(mApp.getString(R.string.file_not_exists), ShadowToast.getTextOfLatestToast());
        } finally {
            // The files sit under real /storage and /mnt paths, not under target, so they are
            // removed even when an assertion fails.
            for (String p : paths) {
                new File(p).delete();
            }
        }
    }

    /** Over cmwap the download asks the gateway (here the stand-in) for one slice of at most 1 MB at a time. */
    @Test
    public void aCmwapDownloadTakesEachSliceInTurn() throws Exception {
        // A 2,000,000-byte package: after the 1000 bytes written below, 1,999,000 remain, more
        // than one 1 MB slice.
        File pkg = CheckDownloadInstallTest.pkg(new File(CheckDownloadInstallTest.PACKAGES, "GN5001_V1.2.0.zip"),
                "GN5001_V1.2.0", "GN5001", 1770000000L, 2000000);
        UpdateServer.start(CheckDownloadInstallTest.PACKAGES);
        parse(HttpCommunicator.getClientUpgradeInfo(mApp, "", false));
        Files.write(new File(mEntity.getLocalFileName()).toPath(), head(pkg, 1000)); // resumed: no start report
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network's extra info names the cmwap access point, which sends requests
        // through the gateway host.
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setExtraInfo("cmwap");
        ReflectionHelpers.setStaticField(CommonHelper.class, "connect_mobile_host_", "127.0.0.1");
        try {
            mApp.setStatus(UpgradeEntity.State.DOWNLOADING);
            DownloadTask.getInstance(mApp, mEntity).start();
        } finally {
            ReflectionHelpers.setStaticField(CommonHelper.class, "connect_mobile_host_", Config.CONNECTION_MOBILE_DEFAULT_HOST);
        }
        assertTrue(mSeen.contains(304));
        // The finished file must have the package's full length.
        assertEquals(pkg.length(), new File(mEntity.getLocalFileName()).length());
    }
}
