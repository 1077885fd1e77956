/*
 * Exercises the update screen's check, download, pause, cancel, checksum, install and
 * local-package paths against packages served from PACKAGES by UpdateServer. Each test starts from
 * phone(), which resets host and device, drops the UpgradeEntity and DownloadTask singletons and
 * clears leftover packages and the rate property. pkg() builds packages with a description entry,
 * a build.prop and seeded payload, and open() launches SettingUpdate under a chosen network so
 * Wi-Fi checks at once and -1 stays offline. Helpers then click views, answer dialogs and poll
 * screen text, toasts, broadcasts and app state through Host.runUntil for up to 15000 ms.
 */
package gn.com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import host.Device;
import host.Host;
import host.Start;
import host.UpdateServer;

/** The update screen's jobs against the update server stand-in, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class CheckDownloadInstallTest {
    /**
     * Folder UpdateServer.start serves from, resolved against the working directory when the class
     * loads.
     */
    static final File PACKAGES = new File("target/test-packages").getAbsoluteFile();
    /**
     * Where local packages are written for the file picker; the install broadcast names them under
     * /sdcard instead.
     */
    static final File LOCAL = new File("/storage/sdcard0");
    /**
     * Kept for lifecycle steps such as pause, stop, restart and configuration change; mActivity is
     * the SettingUpdate it holds.
     */
    ActivityController<? extends Activity> mScreen;
    SettingUpdate mActivity;
    UpdateApp mApp;

    /** A fresh phone: the app's singletons of an earlier run are dropped, card and folder emptied. */
    @Before
    public void setUp() throws Exception {
        mApp = phone();
    }

    /**
     * The static singletons are cleared first so getInstance builds a new UpgradeEntity, which is
     * then put into the app's own field; otherwise state from an earlier test would carry over.
     */
    static UpdateApp phone() {
        Host.reset();
        Device.apply();
        UpdateApp app = (UpdateApp) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(UpgradeEntity.class, "mUpgradeEntity", null);
        ReflectionHelpers.setStaticField(DownloadTask.class, "mDownloadTask", null);
        ReflectionHelpers.setField(app, "mUpgradeEntity", UpgradeEntity.getInstance(app));
        // mkdirs comes first so listFiles has a folder to list; only .zip and otatest* files are
        // removed, in both the served folder and the card.
        for (File dir : new File[] {PACKAGES, Device.SDCARD}) {
            dir.mkdirs();
            for (File f : dir.listFiles((d, n) -> n.endsWith(".zip") || n.startsWith("otatest"))) {
                f.delete();
            }
        }
        // Cleared so only tests that set packages.rate themselves run with it.
        System.clearProperty("packages.rate");
        return app;
    }

    @After
    public void tearDown() {
        Host.end();
    }

    /** An update package of its own: its description entry, a build.prop and some payload. */
    static File pkg(File file, String vc, String model, long buildUtc, int payload) throws Exception {
        // The payload is printable ASCII (codes 32 to 126) from a Random seeded with vc's hash, so
        // one version always gives the same bytes, size and MD5; the info entry carries model,
        // version name and code, HTML notes and a release-note address.
        char[] body = new char[payload];
        Random r = new Random(vc.hashCode());
        for (int i = 0; i < payload; i++) {
            body[i] = (char) (32 + r.nextInt(95));
        }
        return UpdateServer.zip(file, UpdateServer.INFO, "model=" + model + "\nvn=" + vc + "\nvc=" + vc
                        + "\ndesc=<p>Notes of " + vc + "</p>\nreleaseNote=http://update.ota-vendor.example/notes/"
                        + vc + ".html\n",
                "system/build.prop", "ro.build.date.utc=" + buildUtc + "\nro.product.model=" + model + "\n",
                "payload.bin", new String(body));
    }

    /**
     * Made at most once per test: phone() deletes it, and a second call in the same test, as in
     * badChecksumShowsTheDialog, returns the existing file so its MD5 stays the same.
     */
    static File newer() throws Exception {
        File f = new File(PACKAGES, "GN5001_V1.1.0.zip");
        return f.exists() ? f : pkg(f, "GN5001_V1.1.0", "GN5001", 1770000000L, 200000);
    }

    /** Opens the screen; with Wi-Fi it checks at once. */
    void open(String action, int network) throws Exception {
        // Set before launch because the screen decides at start whether to check: TYPE_WIFI checks
        // at once, -1 leaves it offline.
        Device.setNetwork(network);
        mScreen = Start.open(Start.launcherIntent(action));
        mActivity = (SettingUpdate) mScreen.get();
    }

    boolean until(java.util.function.BooleanSupplier condition) {
        return Host.runUntil(condition, 15000);
    }

    boolean shows(String text) {
        return until(() -> Host.screenText(mActivity).contains(text));
    }

    void click(int id) {
        mActivity.findViewById(id).performClick();
        Host.run();
    }

    /**
     * Casts without a type check, so it is only used where the latest dialog is an AlertDialog.
     */
    AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * Empty when no dialog shows, so contains checks simply fail.
     */
    String dialogText() {
        return dialog() == null ? "" : Host.screenText(dialog().getWindow().getDecorView());
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        Host.run();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String s(int id) {
        return mApp.getString(id);
    }

    /**
     * Waits for the version name followed by "(", where the ready view's size text begins.
     */
    void readyView() throws Exception {
        newer();
        UpdateServer.start(PACKAGES);
        open(null, ConnectivityManager.TYPE_WIFI);
        assertTrue(shows("GN5001_V1.1.0("));
    }

    void downloaded() throws Exception {
        readyView();
        click(R.id.start_down);
        assertTrue(shows(s(R.string.download_ok)));
    }

    /**
     * The most recent broadcast the app sent; after an install step this is the install request.
     */
    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachEntryOpensTheCheckView() throws Exception {
        for (String action : new String[] {null, "android.settings.GN_OTA_SYSTEM_UPDATE_SETTINGS",
                "gn.com.android.update.action.start"}) {
            // Offline, so no check runs; each of the three launch actions must show the current
            // version, base version and build date plus the not-updated text.
            open(action, -1);
            String text = Host.screenText(mActivity);
            assertTrue(text, text.contains("GN5001_V1.0.0\nGN3.1.0\n2026-01-01"));
            assertTrue(text, text.contains(s(R.string.have_not_been_update)));
        }
    }

    @Test
    public void checkOnWifiShowsTheReadyView() throws Exception {
        newer();
        UpdateServer.start(PACKAGES);
        // Opened offline so nothing is checked at launch; switching to Wi-Fi and pressing
        // check_update starts the only check.
        open(null, -1);
        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        click(R.id.check_update);
        // The size is bytes over 1024*1024 with at most two decimals, for example 1572864 bytes
        // gives "1.5M".
        assertTrue(shows("GN5001_V1.1.0(" + new java.text.DecimalFormat("0.##").format(
                new File(PACKAGES, "GN5001_V1.1.0.zip").length() / (1024.0 * 1024)) + "M)"));
        WebView notes = (WebView) mActivity.findViewById(R.id.new_func_desc);
        assertTrue(shadowOf(notes).getLastLoadDataWithBaseURL().data.contains("Notes of GN5001_V1.1.0"));
        assertEquals(UpgradeEntity.State.READY_TO_DOWNLOAD, mApp.getStatus());
    }

    @Test
    public void noNewerPackageToastsNoUpdate() throws Exception {
        // One package matches the current version and the other is for another model, so neither
        // counts and the state stays INITIAL.
        pkg(new File(PACKAGES, "same.zip"), "GN5001_V1.0.0", "GN5001", 1767225600L, 10);
        pkg(new File(PACKAGES, "other.zip"), "GN6001_V2.0.0", "GN6001", 1770000000L, 10);
        UpdateServer.start(PACKAGES);
        open(null, ConnectivityManager.TYPE_WIFI);
        assertTrue(until(() -> s(R.string.no_update).equals(toast())));
        assertEquals(UpgradeEntity.State.INITIAL, mApp.getStatus());
    }

    @Test
    public void serverDownToastsNetworkError() throws Exception {
        // No server was started, so the check ends as a network error.
        open(null, ConnectivityManager.TYPE_WIFI);
        assertTrue(until(() -> s(R.string.network_error).equals(toast())));
        assertEquals(UpgradeEntity.State.INITIAL, mApp.getStatus());
    }

    @Test
    public void mobileDataRemindsOfWifiBeforeChecking() throws Exception {
        newer();
        UpdateServer.start(PACKAGES);
        // On mobile data the check waits behind a Wi-Fi reminder with state still INITIAL; the
        // positive button goes on with it.
        open(null, ConnectivityManager.TYPE_MOBILE);
        click(R.id.check_update);
        assertTrue(dialogText().contains(s(R.string.dialog_check_wifi_title)));
        assertEquals(UpgradeEntity.State.INITIAL, mApp.getStatus());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows("GN5001_V1.1.0("));
    }

    @Test
    public void downloadOnWifiCompletesAndReports() throws Exception {
        downloaded();
        // The download is stored on the card under the package's MD5 plus .zip with the served
        // length; the server then gets two reports whose paths start as shown, in this order.
        File file = new File(Device.SDCARD, UpgradeEntity.getFileMd5(new File(PACKAGES, "GN5001_V1.1.0.zip")) + ".zip");
        assertEquals(new File(PACKAGES, "GN5001_V1.1.0.zip").length(), file.length());
        assertEquals(UpgradeEntity.State.DOWNLOADCOMPLETE, mApp.getStatus());
        assertTrue(until(() -> UpdateServer.REPORTS.size() == 2));
        assertTrue(UpdateServer.REPORTS.get(0).startsWith("/cllt/ota/12100/GN5001_V1.1.0.zip"));
        assertTrue(UpdateServer.REPORTS.get(1).startsWith("/cllt/ota/11100/GN5001_V1.1.0.zip"));
    }

    @Test
    public void mobileDownloadAsksFirst() throws Exception {
        readyView();
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        click(R.id.start_down);
        assertTrue(dialogText().contains(s(R.string.des_netPrompt)));
        // Ticking the checkbox and accepting turns getOnlyWLAN off; the next attempt shows a
        // different prompt, whose neutral button downloads.
        dialog().findViewById(R.id.dialog_checkbox).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(mApp.getOnlyWLAN());
        click(R.id.start_down);
        assertTrue(dialogText().contains(s(R.string.des_net3Gsummery)));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shows(s(R.string.download_ok)));
    }

    /** Progress on screen and in the notification; a pause stops the transfer, a resume asks for the rest. */
    @Test
    public void progressPauseAndResume() throws Exception {
        // Set before readyView starts the server; waiting for more than 30000 bytes puts the
        // transfer mid-way when the notification is read.
        System.setProperty("packages.rate", "60000");
        readyView();
        click(R.id.start_down);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(until(() -> mApp.getDownloadedSize() > 30000));
        String note = Host.remoteText(shadowOf(nm).getNotification(10001).contentView);
        // Notification 10001's text must end in a percentage from 1 to 99, one or two digits, so
        // 0% or 100% fails.
        assertTrue(note, note.matches(".*" + s(R.string.down_upgrade_file) + " [1-9]\\d?%"));
        assertTrue(shows(s(R.string.download_center)));
        click(R.id.down_text);
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE, mApp.getStatus());
        // The task must really stop before the partial file is measured; it must be non-empty and
        // shorter than the total size.
        DownloadTask task = DownloadTask.getInstance(mApp, null);
        assertTrue(until(() -> !task.isRunning()));
        File file = new File(mApp.getSharedPreferences("UpgradeEntity", 0)
                .getString(UpgradeEntity.UPGRADE_ENTITY_FILE_LOCAL_NAME, ""));
        long part = file.length();
        assertTrue(part > 0 && part < mApp.getUpdateTotleSize());
        // The resume click counts only once down_text is enabled again; the finished file's MD5
        // must equal the one stored in the UpgradeEntity preferences.
        until(() -> mActivity.findViewById(R.id.down_text).isEnabled());
        click(R.id.down_text);
        assertTrue(shows(s(R.string.download_ok)));
        assertTrue(mApp.getSharedPreferences("UpgradeEntity", 0).getString(
                UpgradeEntity.UPGRADE_ENTITY_FILE_MD5, "").equals(UpgradeEntity.getFileMd5(file)));
    }

    @Test
    public void cancelGoesBackToTheReadyView() throws Exception {
        System.setProperty("packages.rate", "60000");
        readyView();
        click(R.id.start_down);
        // Waits for some bytes so the cancel hits a live transfer; confirming returns to
        // READY_TO_DOWNLOAD with start_down shown, and the task must stop.
        assertTrue(until(() -> mApp.getDownloadedSize() > 0));
        click(R.id.giveup);
        assertTrue(dialogText().contains(s(R.string.download_cancel_summay)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UpgradeEntity.State.READY_TO_DOWNLOAD, mApp.getStatus());
        assertTrue(mActivity.findViewById(R.id.start_down).isShown());
        assertTrue(until(() -> !DownloadTask.getInstance(mApp, null).isRunning()));
    }

    @Test
    public void badChecksumShowsTheDialog() throws Exception {
        // A 1000-byte zero file already sits at the name the download writes to; the test expects
        // the checksum dialog, that file deleted and, after OK, the ready view.
        File partial = new File(Device.SDCARD, UpgradeEntity.getFileMd5(newer()) + ".zip");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(new byte[1000]);
        }
        readyView();
        click(R.id.start_down);
        assertTrue(until(() -> dialogText().contains(s(R.string.file_md5_error))));
        assertFalse(partial.exists());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mActivity.findViewById(R.id.start_down).isShown());
    }

    @Test
    public void giveUpGoesBackToTheCheckView() throws Exception {
        downloaded();
        // Giving up after the download returns to INITIAL and clears the download URL; a new check
        // shows the ready view, and giveup_text there also leads back to the check view.
        click(R.id.giveup);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mActivity.findViewById(R.id.check_update).isShown());
        assertEquals(UpgradeEntity.State.INITIAL, mApp.getStatus());
        assertEquals("", UpgradeEntity.getInstance(mApp).getDownloadurl());
        click(R.id.check_update);
        assertTrue(shows("GN5001_V1.1.0("));
        click(R.id.giveup_text);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mActivity.findViewById(R.id.check_update).isShown());
    }

    @Test
    public void installAsksForChargeThenHandsThePackageOn() throws Exception {
        downloaded();
        // Host.run after each battery change lets the app take it in before the click; at 20% not
        // charging the install asks for charge, at 80% the backup prompt comes instead and its
        // negative button installs without a backup.
        Device.setBattery(20, false);
        Host.run();
        click(R.id.down_text);
        assertTrue(dialogText().contains(s(R.string.battery_summery2)));
        answer(AlertDialog.BUTTON_NEGATIVE);
        Device.setBattery(80, false);
        Host.run();
        click(R.id.down_text);
        assertTrue(dialogText().contains(s(R.string.backup_summay)));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The install is a MASTER_CLEAR broadcast flagged OTAUpdate, naming the file under /sdcard
        // by its MD5, and the state becomes INSTALLING.
        Intent install = lastBroadcast();
        assertEquals("android.intent.action.MASTER_CLEAR", install.getAction());
        assertTrue(install.getBooleanExtra("OTAUpdate", false));
        assertEquals("/sdcard/" + UpgradeEntity.getInstance(mApp).getMd5() + ".zip", install.getStringExtra("FileName"));
        assertEquals(UpgradeEntity.State.INSTALLING, mApp.getStatus());
    }

    /** The file picker answers; the package is checked, and the backup prompt leads to the install. */
    void pick(String path) {
        // Checks the picker intent's action, then returns the chosen path in the name extra as the
        // picker would.
        shadowOf(mActivity).clickMenuItem(R.id.select_file);
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.mediatek.filemanager.ADD_FILE", picker.getAction());
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("name", path));
        Host.run();
    }

    @Test
    public void localZipInstalls() throws Exception {
        open(null, -1);
        // The package is written under LOCAL, yet the broadcast names it under /sdcard with the
        // same file name.
        File zip = pkg(new File(LOCAL, "GN5001_V1.1.0.zip"), "GN5001_V1.1.0", "GN5001", 1770000000L, 10);
        try {
            pick(zip.getPath());
            assertTrue(until(() -> dialogText().contains(s(R.string.backup_summay))));
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertEquals("/sdcard/GN5001_V1.1.0.zip", lastBroadcast().getStringExtra("FileName"));
            assertTrue(lastBroadcast().getBooleanExtra("OTAUpdate", false));
        } finally {
            zip.delete();
        }
    }

    @Test
    public void localZipRefusesAWrongFileAndANonAsciiPath() throws Exception {
        open(null, -1);
        // A package for another model fails the local check with a dialog; the non-ASCII file name
        // is turned away by a toast and no dialog opens.
        File wrong = pkg(new File(LOCAL, "GN6001.zip"), "GN6001_V2.0.0", "GN6001", 1770000000L, 10);
        File named = pkg(new File(LOCAL, "更新.zip"), "GN5001_V1.1.0", "GN5001", 1770000000L, 10);
        try {
            pick(wrong.getPath());
            assertTrue(until(() -> dialogText().contains(s(R.string.check_local_file_failed))));
            answer(AlertDialog.BUTTON_POSITIVE);
            pick(named.getPath());
            assertEquals(s(R.string.not_ascii), toast());
            assertTrue(dialog() == null);
        } finally {
            wrong.delete();
            named.delete();
        }
    }

    @Test
    public void currentVersionNotesAfterInstallingThatVersion() throws Exception {
        downloaded();
        // Before the install there are no current-version notes; after it, with
        // ro.gn.gnznvernumber set to the installed version, getCurrVerDesc returns that package's
        // desc and the menu opens the notes dialog.
        shadowOf(mActivity).clickMenuItem(R.id.current_desc);
        assertEquals(s(R.string.no_current_version_dese), toast());
        click(R.id.down_text);
        answer(AlertDialog.BUTTON_NEGATIVE);
        ShadowSystemProperties.override("ro.gn.gnznvernumber", "GN5001_V1.1.0");
        assertEquals("<p>Notes of GN5001_V1.1.0</p>", mApp.getCurrVerDesc());
        shadowOf(mActivity).clickMenuItem(R.id.current_desc);
        assertTrue(dialogText().contains(s(R.string.current_version_desc)));
    }

    @Test
    public void moreRowOpensTheReleaseNotes() throws Exception {
        readyView();
        // The more row starts MoreInfoActivity with the package's release-note address as
        // moreInfoURL.
        click(R.id.morelinear);
        Intent more = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("http://update.ota-vendor.example/notes/GN5001_V1.1.0.html", more.getStringExtra("moreInfoURL"));
    }

    @Test
    public void screenComesBackAfterLeavingMidDownload() throws Exception {
        System.setProperty("packages.rate", "60000");
        readyView();
        click(R.id.start_down);
        // The download goes on while the screen is stopped; on return it shows the download-centre
        // view, and once it finishes while away, the ready-to-install view with down_text.
        mScreen.pause().stop();
        assertTrue(until(() -> mApp.getDownloadedSize() > 30000));
        mScreen.restart().start().resume();
        Host.run();
        assertTrue(Host.screenText(mActivity).contains(s(R.string.download_center)));
        mScreen.pause().stop();
        assertTrue(until(() -> mApp.getStatus() == UpgradeEntity.State.DOWNLOADCOMPLETE));
        mScreen.restart().start().resume();
        Host.run();
        assertTrue(Host.screenText(mActivity).contains(s(R.string.download_ok)));
        assertNotNull(mActivity.findViewById(R.id.down_text));
    }

    /** The phone turned mid-download: the screen handles the change itself and still takes the pause. */
    @Test
    public void turningThePhoneMidDownloadKeepsThePauseWorking() throws Exception {
        System.setProperty("packages.rate", "60000");
        readyView();
        click(R.id.start_down);
        assertTrue(until(() -> mApp.getDownloadedSize() > 0));
        android.content.res.Configuration turned = new android.content.res.Configuration(
                mActivity.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        mScreen.configurationChange(turned);
        // The same activity object after the change shows the screen was not recreated; the pause
        // click must still reach the running download.
        assertTrue(mActivity == mScreen.get());
        click(R.id.down_text);
        assertEquals(UpgradeEntity.State.DOWNLOAD_PAUSE, mApp.getStatus());
        assertTrue(Host.screenText(mActivity).contains(s(R.string.download_pause)));
    }
}
