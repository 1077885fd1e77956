/*
 * Drives the contact and message backup end to end and checks what lands on the card. startBackup
 * opens the update screen offline, passes a local package in through the file-picker result,
 * accepts the backup prompt and presses the list's backup button. Before that press it wraps the
 * app's service observer so each message code is appended to mSeen. Tests wait on that list for
 * completion (213), failure (204) or the stage codes, then compare the vCard and message files
 * under Device.SDCARD. Two provider subclasses hold or refuse queries to force the cancel and
 * failure paths.
 */
package gn.com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import gn.com.android.update.msgbackup.MsgBackUp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Device;
import host.Host;
import host.PhoneData;
import host.Start;

/** Request 116 backs up contacts (ExportVCard) then messages (MsgBackUp); 118 stops it. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Base time in milliseconds for the SMS records; the expected text formats T and its offsets
     * through date(), so the check follows the host's own time zone.
     */
    private static final long T = 1767225600000L;
    private static final File CARD = Device.SDCARD;
    /**
     * Codes in arrival order, filled by the wrapped observer or a test handler and read by the
     * wait conditions; the list is synchronized.
     */
    private final List<Integer> mSeen = Collections.synchronizedList(new ArrayList<Integer>());
    private UpdateApp mApp;

    /** A contacts provider whose queries wait until the test lets them go. */
    public static class HeldContacts extends PhoneData {
        /**
         * Each test that registers HeldContacts assigns a fresh latch of count 1 first, since
         * await on a null field would throw in the first query.
         */
        static CountDownLatch sGo;

        /**
         * Blocks every query on sGo before delegating to PhoneData, so the export stays inside its
         * contacts query until the test counts the latch down; an interrupt becomes
         * IllegalStateException.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try {
                sGo.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    /**
     * Each test starts from a reset host and device, the default phone data, no .vcf file at the
     * card root and no backup entry.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        Device.apply();
        PhoneData.apply(null);
        mApp = (UpdateApp) RuntimeEnvironment.getApplication();
        for (File f : CARD.listFiles((dir, name) -> name.endsWith(".vcf"))) {
            f.delete();
        }
        // Files are removed before the directory because File.delete refuses a non-empty
        // directory; when an earlier test left a plain file named backup, isDirectory is false and
        // the final delete removes that file.
        File backup = new File(CARD, "backup");
        for (File f : backup.isDirectory() ? backup.listFiles() : new File[0]) {
            f.delete();
        }
        backup.delete();
    }

    @After
    public void tearDown() {
        Host.end();
    }

    /** Picks a local package on the screen, takes its backup prompt and presses the list's backup. */
    private void startBackup() throws Exception {
        // The zip holds only a build.prop with a build time and a model; it is written at the card
        // root and its path comes back through the picker's name extra.
        File pkg = new File(CARD, "update.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            zip.write("ro.build.date.utc=1767225600\nro.product.model=GN5001\n".getBytes());
        }
        Device.setNetwork(-1); // offline, so the screen does not check for updates as it opens
        Activity screen = Start.open(Start.launcherIntent(null)).get();
        shadowOf(screen).clickMenuItem(R.id.select_file);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("name", pkg.getPath()));
        String backupStart = screen.getString(R.string.backup_start);
        // Waits up to 5000 ms for a showing AlertDialog whose positive button reads backup_start;
        // shown() may be null between polls, hence the repeated call.
        assertTrue(Host.runUntil(() -> shown() != null && shown().getButton(AlertDialog.BUTTON_POSITIVE)
                .getText().toString().equals(backupStart), 5000));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run();
        // The observer is wrapped only after the prompt is accepted, so mSeen holds just the codes
        // sent from the backup-button press onward; each is still passed to the app's own
        // observer.
        UpdateService.UpdateServiceObserver observer = mApp.getUpdateServiceObserver();
        mApp.setUpdateServiceObserver((what, arg) -> {
            mSeen.add(what);
            observer.onMessage(what, arg);
        });
        screen.findViewById(R.id.button2).performClick();
        Host.run();
    }

    /**
     * Null unless the latest dialog is an AlertDialog that is still showing.
     */
    private static AlertDialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Formats with the default locale and time zone, so expected stamps follow whatever default a
     * test sets, as messageRecordKeepsItsFieldsApart does with Locale.CHINA.
     */
    private static String date(String format, long time) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    private static boolean wakeLockHeld() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /**
     * Four SMS records over two threads, one of type 3 with the text "unsent draft" that the
     * expected file leaves out; Bob has two numbers, both expected as TEL entries.
     */
    @Test
    public void backsUpContactsThenMessagesOneThreadAtATime() throws Exception {
        PhoneData.addContact("Alice", "Smith", "+15550001");
        PhoneData.addContact("Bob", "Jones", "+15550002", "+15550003");
        PhoneData.addSms(1, "+15550001", T, 1, "Hi Alice");
        PhoneData.addSms(2, "+15550002", T + 180000, 1, "Call me");
        PhoneData.addSms(1, "+15550001", T + 60000, 3, "unsent draft");
        PhoneData.addSms(1, "+15550001", T + 120000, 2, "Hello");
        startBackup();
        // 213 arrives last; the exact list proves contacts (212) finished before messages (211)
        // with no other code between them.
        assertTrue(Host.runUntil(() -> mSeen.contains(213), 10000));
        assertEquals(Arrays.asList(212, 211, 213), mSeen);
        assertEquals(UpgradeEntity.State.BACKUPCOMPLETE, mApp.getStatus());
        assertFalse(wakeLockHeld());
        assertEquals(mApp.getString(R.string.backup_over_title),
                shadowOf(shown()).getTitle().toString());

        // Without the ro.gn.contacts.support override, contacts go to the first numbered file at
        // the card root; split pieces minus one counts the cards, 2 for Alice and Bob.
        String vcf = read(new File(CARD, "00001.vcf"));
        assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
        for (String s : new String[] {"FN:Alice Smith", "N:Smith;Alice", "TEL:+15550001",
                "FN:Bob Jones", "TEL:+15550002", "TEL:+15550003"}) {
            assertTrue(s, vcf.contains(s));
        }
        File[] texts = new File(CARD, "backup").listFiles();
        assertEquals(1, texts.length);
        String f = "dd/MM/yyyy HH:mm:ss";
        // The message file starts with a byte-order mark; each record is number, date, body and
        // type, each followed by a tab, with one more tab closing the record. The draft is absent
        // and the other three come in this order.
        assertEquals("\uFEFF"
                + "+15550001\t" + date(f, T) + "\tHi Alice\t1\t\t"
                + "+15550001\t" + date(f, T + 120000) + "\tHello\t2\t\t"
                + "+15550002\t" + date(f, T + 180000) + "\tCall me\t1\t\t", read(texts[0]));
    }

    @Test
    public void cancelDuringTheContactsStopsTheBackup() throws Exception {
        PhoneData.addContact("Alice", "Smith", "+15550001");
        PhoneData.addSms(1, "+15550001", T, 1, "Hi Alice");
        // The latch holds the export in its contacts query; cancel is pressed while it waits, and
        // only then is the latch released so the export returns and meets the stop.
        HeldContacts.sGo = new CountDownLatch(1);
        Robolectric.setupContentProvider(HeldContacts.class, ContactsContract.AUTHORITY);
        startBackup();
        // the progress dialog's cancel button sends request 118 while the export waits
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run();
        HeldContacts.sGo.countDown();
        // The condition never holds, so this runs the host for the full 1000 ms to let any late
        // code reach mSeen.
        Host.runUntil(() -> false, 1000);
        // No code at all: the backup ends without reporting, makes no backup directory, leaves the
        // status at BACKUP and releases the wake lock.
        assertEquals(Collections.emptyList(), mSeen);
        assertFalse(new File(CARD, "backup").exists());
        assertEquals(UpgradeEntity.State.BACKUP, mApp.getStatus());
        assertFalse(wakeLockHeld());
    }

    @Test
    public void unwritableDirectoryGives204() throws Exception {
        // With the property set the contacts export targets the backup directory; the plain file
        // of that name blocks it, so 204 is the first and only code and the dialog shows
        // sd_card_abnormal.
        ShadowSystemProperties.override("ro.gn.contacts.support", "yes");
        assertTrue(new File(CARD, "backup").createNewFile()); // a file takes the directory's name
        startBackup();
        assertTrue(Host.runUntil(() -> mSeen.contains(204), 5000));
        assertEquals(Arrays.asList(204), mSeen);
        assertEquals(UpgradeEntity.State.BACKUP, mApp.getStatus());
        assertFalse(wakeLockHeld());
        assertEquals(mApp.getString(R.string.sd_card_abnormal), shadowOf(shown()).getTitle().toString());
    }

    /**
     * Runs ExportVCard alone with a handler that records its codes, returning once 212 arrives
     * within 5000 ms.
     */
    private void exportContacts() {
        ExportVCard export = new ExportVCard(mApp);
        export.setmHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mSeen.add(msg.what);
            }
        });
        export.startExportVCardToSdCard();
        assertTrue(Host.runUntil(() -> mSeen.contains(212), 5000));
    }

    @Test
    public void numberedFileNameTakesTheFirstFreeIndex() throws Exception {
        // Indexes 1 and 3 are taken, so the export takes 2, the lowest unused index, not the one
        // after the highest.
        assertTrue(new File(CARD, "00001.vcf").createNewFile());
        assertTrue(new File(CARD, "00003.vcf").createNewFile());
        exportContacts();
        assertTrue(new File(CARD, "00002.vcf").exists());
    }

    @Test
    public void timestampFileNameGoesUnderTheBackupDirectory() throws Exception {
        ShadowSystemProperties.override("ro.gn.contacts.support", "yes");
        exportContacts();
        String[] names = new File(CARD, "backup").list();
        assertEquals(1, names.length);
        // The name must be a timestamp of four-digit year, month and day, an underscore and six
        // digits, then .vcf; no numbered file appears at the root.
        assertTrue(names[0], names[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.vcf"));
        assertFalse(new File(CARD, "00001.vcf").exists());
    }

    @Test
    public void messageRecordKeepsItsFieldsApart() throws Exception {
        Locale saved = Locale.getDefault();
        // Locale.CHINA changes the message file's date format to yyyy-MM-dd; finally restores the
        // old default for later tests.
        Locale.setDefault(Locale.CHINA);
        try {
            // A tab inside a body becomes four spaces so the field stays one column, and the
            // second record's null body gives an empty field.
            PhoneData.addSms(7, "10086", T, 1, "a\tb");
            PhoneData.addSms(7, "10086", T + 1000, 2, null);
            MsgBackUp backup = new MsgBackUp(mApp);
            backup.setmHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    mSeen.add(msg.what);
                }
            });
            backup.exportComponent();
            assertTrue(Host.runUntil(() -> mSeen.contains(211), 5000));
        } finally {
            Locale.setDefault(saved);
        }
        String f = "yyyy-MM-dd HH:mm:ss";
        assertEquals("\uFEFF10086\t" + date(f, T) + "\ta    b\t1\t\t10086\t" + date(f, T + 1000) + "\t\t2\t\t",
                read(new File(CARD, "backup").listFiles()[0]));
    }

    /** An SMS provider that refuses every query, as without the permission to read messages. */
    public static class RefusedSms extends PhoneData {
        /**
         * Every query throws SecurityException before PhoneData is reached.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            throw new SecurityException("Permission Denial: reading sms");
        }
    }

    /** A failure of the message stage shows the storage dialog, not "Backup complete". */
    @Test
    public void messageFileThatCannotBeMadeGives204() throws Exception {
        // Without the property the contacts go to a numbered file at the root and succeed (212);
        // the file named backup then stops the message file, giving 204, and the extra 500 ms run
        // shows nothing follows it.
        PhoneData.addSms(1, "+15550001", T, 1, "Hi Alice");
        assertTrue(new File(CARD, "backup").createNewFile()); // no folder for the message file
        startBackup();
        assertTrue(Host.runUntil(() -> mSeen.contains(204), 5000));
        Host.runUntil(() -> false, 500);
        assertEquals(Arrays.asList(212, 204), mSeen);
        assertEquals(UpgradeEntity.State.BACKUP, mApp.getStatus());
        assertEquals(mApp.getString(R.string.sd_card_abnormal), shadowOf(shown()).getTitle().toString());
    }

    @Test
    public void refusedMessageQueryGives204() throws Exception {
        PhoneData.addSms(1, "+15550001", T, 1, "Hi Alice");
        // Registered only under the sms authority, so the contacts stage still succeeds and the
        // message stage fails on its query, ending as in the missing-folder case.
        Robolectric.setupContentProvider(RefusedSms.class, "sms");
        startBackup();
        assertTrue(Host.runUntil(() -> mSeen.contains(204), 5000));
        Host.runUntil(() -> false, 500);
        assertEquals(Arrays.asList(212, 204), mSeen);
        assertEquals(UpgradeEntity.State.BACKUP, mApp.getStatus());
    }
}
