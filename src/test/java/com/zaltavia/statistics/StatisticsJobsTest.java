/*
 * Drives the statistics library end to end under Robolectric: screens of the example caller app
 * are resumed and paused, and events and errors are reported through ZaltaViaAgent. The test then
 * reads the library's content provider tables and the Ruler's stored times and sizes to check
 * sessions, activity rows, event rows, error repeats and uploads to a local StatsServer. Each test
 * starts from Host.reset and Device.apply with the manufacturer property set. tearDown quits the
 * StatisticsService handler thread and clears its static instance. Because the service handles its
 * messages on its own thread, every check after a call waits through Host.runUntil instead of
 * reading at once.
 */
package com.zaltavia.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.gionee.gncustomerservice.aidl.server.IStatisticsInterface;
import com.zaltavia.statistics.database.MyContentProvider;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.service.GnBaseService;
import com.zaltavia.statistics.service.GnCachedThreadService;
import com.zaltavia.statistics.service.GnSingleThreadService;
import com.zaltavia.statistics.util.Utils;

import host.Device;
import host.Host;
import host.StatsExample;
import host.StatsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The statistics library's jobs, driven by the README's example caller through ZaltaViaAgent. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {
    /**
     * The four provider tables that rows(), value() and query() read; each test counts or reads
     * rows in them by position.
     */
    static final Uri SESSION = MyContentProvider.sContentUriSession;
    static final Uri ACTIVITY = MyContentProvider.sContentUriActivity;
    static final Uri EVENT = MyContentProvider.sContentUriAppEvent;
    static final Uri ERROR = MyContentProvider.sContentUriErrorReport;

    /** A second screen of the caller app. */
    public static class Second extends StatsExample {
    }

    /**
     * Application context shared with the library, used for the content resolver and the default
     * preferences.
     */
    private Context mApp;
    /**
     * A Ruler on the same context: it reads and writes the stored session start, activity quit
     * time, upload sizes and synced rules that the tests check, and that passSeconds moves.
     */
    private Ruler mRuler;

    @Before
    public void setUp() {
        Host.reset();
        Device.apply();
        // The manufacturer override is set before the context and Ruler are taken, so the ROM
        // check that Utils reads once sees it.
        vendorRom();
        mApp = RuntimeEnvironment.getApplication();
        mRuler = new Ruler(mApp);
    }

    /** The vendor's ROM, on which the user-improvement-plan gate applies (read once, by Utils). */
    static void vendorRom() {
        ShadowSystemProperties.override("ro.product.manufacturer", "GiONEE");
    }

    /** Ends the run's StatisticsService as the end of its process would, so each test has its own. */
    @After
    public void tearDown() throws Exception {
        Handler handler = handler();
        // With no service created during the test, handler() returns null and there is no thread
        // to quit.
        if (handler != null) {
            handler.getLooper().quit();
            // Clearing the static field after quitting the looper means a later run cannot post
            // onto a dead thread through the old instance.
            instance().set(null, null);
        }
        Host.end();
    }

    private static Field instance() throws Exception {
        // Reflects the private static sStatisticsService so tearDown and handler() can read and
        // clear it.
        Field instance = StatisticsService.class.getDeclaredField("sStatisticsService");
        instance.setAccessible(true);
        return instance;
    }

    /** The handler thread of StatisticsService, on which its messages run in order. */
    private static Handler handler() throws Exception {
        Object service = instance().get(null);
        Field handler = StatisticsService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // The static field is null until a service exists, so mHandler is read only from a real
        // instance.
        return service == null ? null : (Handler) handler.get(service);
    }

    @Test
    public void resumeAndPauseRecordSessionsAndActivities() {
        // The first resume opens session one and an activity row with an empty refer, both
        // carrying the same session id.
        ActivityController<StatsExample> first = resume(StatsExample.class);
        assertEquals(1, rows(SESSION));
        String session = value(SESSION, 0, "session_id");
        assertEquals(session, value(ACTIVITY, 0, "session_id"));
        assertEquals("", value(ACTIVITY, 0, "refer"));

        pause(first, 0);
        // A resume straight after a pause stays in the session, and refer names the left screen by
        // its simple class name.
        ActivityController<Second> second = resume(Second.class);
        assertEquals(1, rows(SESSION));
        assertEquals(session, value(ACTIVITY, 1, "session_id"));
        assertEquals("StatsExample", value(ACTIVITY, 1, "refer"));

        pause(second, 1);
        // Moving the stored times back 40 s puts the quit past the 30 s window of the next test,
        // so the following resume opens a second session.
        passSeconds(40);
        // Read before the resume, so the expectations use the closed session's times and not any
        // the new session stores.
        long start = mRuler.getLastSessionStartTime();
        long quit = mRuler.getActivityQuitTime();
        resume(StatsExample.class);
        assertEquals(2, rows(SESSION));
        assertEquals("", value(ACTIVITY, 2, "refer"));
        assertEquals(value(SESSION, 1, "session_id"), value(ACTIVITY, 2, "session_id"));
        // the last session's duration runs to the last quit, its interval to the new start
        assertEquals((quit - start) / 1000, Long.parseLong(value(SESSION, 0, "duration")));
        long interval = Long.parseLong(value(SESSION, 0, "interval"));
        // The interval runs from the old start to the new session's start; it is at least 40
        // because that start was moved back 40 s.
        assertEquals((Long.parseLong(value(SESSION, 1, "start_time")) - start) / 1000, interval);
        assertTrue(interval >= 40);
    }

    @Test
    public void aResumeUpTo30sAfterTheQuitStaysInTheSession() {
        pause(resume(StatsExample.class), 0);
        // 29.5 s, read in whole seconds when the resume is handled: 29 or 30, not more than 30
        mRuler.setActivityQuitTime(System.currentTimeMillis() - 29_500);
        resume(Second.class);
        assertEquals(1, rows(SESSION));
        assertEquals("StatsExample", value(ACTIVITY, 1, "refer"));
    }

    @Test
    public void eventsRecordLabelSessionAndMap() {
        resume(StatsExample.class);
        // Three calls with one, two and three arguments; a missing label or map is stored as an
        // empty string, and the map as JSON text.
        ZaltaViaAgent.onEvent(mApp, "open");
        ZaltaViaAgent.onEvent(mApp, "share", "mail");
        ZaltaViaAgent.onEvent(mApp, "buy", "book", Collections.singletonMap("price", (Object) 3));
        waitFor(() -> rows(EVENT) == 3, 3000);
        // Ordered by event_id, the rows come back as buy, open, share whatever order they were
        // written in.
        try (Cursor c = query(EVENT, "event_id")) {
            String[][] expected = {{"buy", "book", "{\"price\":3}"}, {"open", "", ""}, {"share", "mail", ""}};
            for (String[] e : expected) {
                c.moveToNext();
                assertEquals(e[0], c.getString(c.getColumnIndex("event_id")));
                assertEquals(e[1], c.getString(c.getColumnIndex("event_label")));
                assertEquals(e[2], c.getString(c.getColumnIndex("para_map")));
                assertEquals(value(SESSION, 0, "session_id"), c.getString(c.getColumnIndex("session_id")));
            }
        }
    }

    @Test
    public void errorsAndUncaughtExceptionsAreRecordedAndRepeatsCounted() throws Exception {
        resume(StatsExample.class); // the example reports uncaught exceptions
        Throwable error = new IllegalStateException("disk full");
        // The same Throwable reported twice makes a single row whose repeat count rises to "2",
        // not a second row.
        ZaltaViaAgent.onError(mApp, error);
        waitFor(() -> rows(ERROR) == 1, 3000);
        ZaltaViaAgent.onError(mApp, error);
        waitFor(() -> "2".equals(value(ERROR, 0, "repeat")), 3000);

        Thread crash = new Thread(() -> {
            throw new IllegalArgumentException("bad input");
        });
        crash.start();
        // The count follows join with no wait, so the example's uncaught handler writes the row on
        // the crashing thread before it ends.
        crash.join();
        assertEquals(2, rows(ERROR));
        // The crash is a new row with its own repeat of "1", its message beginning with the
        // exception's string form.
        assertTrue(value(ERROR, 1, "message").startsWith("java.lang.IllegalArgumentException: bad input"));
        assertEquals("1", value(ERROR, 1, "repeat"));
    }

    @Test
    public void uploadAfterThePauseKeepsRowsOnFailureAndDeletesThemOnSuccess() throws Exception {
        ActivityController<StatsExample> first = resume(StatsExample.class);
        pause(first, 0);
        ActivityController<Second> second = resume(Second.class);
        ZaltaViaAgent.onEvent(mApp, "share", "mail");
        ZaltaViaAgent.onError(mApp, new IllegalStateException("disk full"));
        waitFor(() -> rows(EVENT) == 1 && rows(ERROR) == 1, 3000);
        second.pause(); // no server answers: the upload fails
        uploadChecked();
        // On a failed upload every row stays and today's uploaded size stays 0.
        assertEquals(2, rows(ACTIVITY));
        assertEquals(1, rows(EVENT));
        assertEquals(1, rows(ERROR));
        assertEquals(0, mRuler.getUploadedSizeToday());

        StatsServer.start(null);
        // This pause now reaches a server; 9 s covers an upload check that spends about 5 s on a
        // pool thread.
        resume(StatsExample.class).pause();
        waitFor(() -> StatsServer.UPLOADS.size() == 1 && rows(EVENT) == 0, 9000);
        StatsServer.Upload upload = StatsServer.UPLOADS.get(0);
        assertTrue(upload.publicHeader);
        assertEquals(1, upload.configVersion);
        assertEquals(200, upload.answer);
        // the last activity row is held back; the others and the event and error go
        assertEquals("[2, 2, 3, 4]", types(upload));
        // Records are in table order: the activity records first, then the event at index 2, then
        // the error.
        assertTrue(upload.records.get(0).text.startsWith("activity,StatsExample,"));
        assertTrue(upload.records.get(2).text.startsWith("share,mail,"));
        // After a success the sent rows are deleted, except the held-back last activity row; the
        // three screens stayed in one session.
        waitFor(() -> rows(ERROR) == 0 && rows(ACTIVITY) == 1, 2000);
        assertEquals(1, rows(SESSION));
        assertEquals(upload.length, mRuler.getUploadedSizeToday());
    }

    @Test
    public void theUserImprovementPlanGatesTheUpload() throws Exception {
        // Precondition: the vendor ROM flag is set, without which the plan gate would not apply.
        assertTrue(Utils.IS_GIONEE_ROM);
        // The provided service reports the user improvement plan as off.
        Host.provideService(IStatisticsInterface.class.getName(), new IStatisticsInterface.Stub() {
            @Override
            public boolean getUserImprovementState() {
                return false;
            }
        });
        StatsServer.start(null);
        pause(resume(StatsExample.class), 0);
        resume(Second.class).pause();
        uploadChecked();
        // The pauses ran their checks, but with the plan off nothing went to the server.
        assertEquals(0, StatsServer.UPLOADS.size()); // the plan is off

        // Once the app no longer follows the plan, the next pause uploads: two activity records,
        // the newest of the three held back.
        ZaltaViaAgent.setAssociateUserImprovementPlan(mApp, false);
        resume(StatsExample.class).pause();
        waitFor(() -> StatsServer.UPLOADS.size() == 1, 9000);
        assertEquals("[2, 2]", types(StatsServer.UPLOADS.get(0)));
    }

    @Test
    public void answer900SyncsTheRulesThatThenApply() throws Exception {
        // The server answers the first upload with 900 and this config, which the app then stores
        // in the Ruler.
        StatsServer.start("version=2,events=3,wifiMax=50");
        pause(resume(StatsExample.class), 0);
        resume(Second.class).pause();
        // The synced event count of 3 shows the rules were applied; the wifi maximum is checked as
        // 50 too.
        waitFor(() -> mRuler.getAppeventCountWhenCheckUpload() == 3, 9000);
        assertEquals(900, StatsServer.UPLOADS.get(0).answer);
        assertEquals(50, mRuler.getWifiMaxUploadSize());

        // no activity is resumed: the third event reaches the new count and an upload follows
        for (int i = 0; i < 3; i++) {
            ZaltaViaAgent.onEvent(mApp, "tap" + i);
        }
        // The second upload carries the new config version 2, is answered 200 and holds only the
        // three events.
        waitFor(() -> StatsServer.UPLOADS.size() == 2, 9000);
        StatsServer.Upload upload = StatsServer.UPLOADS.get(1);
        assertEquals(2, upload.configVersion);
        assertEquals(200, upload.answer);
        assertEquals("[3, 3, 3]", types(upload));
    }

    @Test
    public void aQuickSwitchStaysInTheSessionAndTimesTheLeftScreen() {
        ActivityController<StatsExample> first = resume(StatsExample.class);
        // Built only to started, so its resume can follow the first screen's pause directly.
        ActivityController<Second> second = Robolectric.buildActivity(Second.class).create().start();
        first.pause(); // the pause and the next resume are queued back to back
        second.resume();
        // Waits for both the new row and a stored quit time, since the two messages are handled in
        // turn.
        waitFor(() -> rows(ACTIVITY) == 2 && mRuler.getActivityQuitTime() != 0, 3000);
        assertEquals(1, rows(SESSION));
        assertEquals("StatsExample", value(ACTIVITY, 1, "refer"));
        // The left screen's quit is stored no later than the new screen's start, so its time ends
        // before the next begins.
        assertTrue(mRuler.getActivityQuitTime() <= Long.parseLong(value(ACTIVITY, 1, "start_time")));
    }

    @Test
    public void anUploadAnsweredWithAServerErrorKeepsTheRows() throws Exception {
        StatsServer.start(null);
        // The server now answers uploads with 500.
        StatsServer.sUploadStatus = 500;
        pause(resume(StatsExample.class), 0);
        resume(Second.class).pause();
        uploadChecked();
        uploadChecked(); // the answer has been handled too
        assertEquals(500, StatsServer.UPLOADS.get(0).answer);
        // A 500 answer counts as a failure: both activity rows stay and today's size stays 0.
        assertEquals(2, rows(ACTIVITY));
        assertEquals(0, mRuler.getUploadedSizeToday());
    }

    private <T extends StatsExample> ActivityController<T> resume(Class<T> type) {
        // Counted before setup, which creates, starts and resumes; the wait needs one more row and
        // the Ruler's last name equal to this class's simple name, so both belong to this screen.
        int activities = rows(ACTIVITY);
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        waitFor(() -> rows(ACTIVITY) == activities + 1
                && mRuler.getLastActivityName().equals(type.getSimpleName()), 3000);
        return c;
    }

    /** Pauses the activity; its row then holds the whole seconds from its start to the quit. */
    private void pause(ActivityController<? extends StatsExample> c, int row) {
        // The start is read before the pause; the wait for a quit time no earlier than it ensures
        // this pause's quit is stored.
        long start = Long.parseLong(value(ACTIVITY, row, "start_time"));
        c.pause();
        waitFor(() -> mRuler.getActivityQuitTime() >= start, 3000);
        // The row's duration is whole seconds from start to quit: 2 500 ms gives 2.
        assertEquals((mRuler.getActivityQuitTime() - start) / 1000, Long.parseLong(value(ACTIVITY, row, "duration")));
    }

    /** Lets time pass for the session rule, which reads System.currentTimeMillis: its stored times move back. */
    private void passSeconds(int seconds) {
        // Both times move back by the same amount, so the session's length is unchanged while the
        // time since the quit grows by that many seconds.
        mRuler.setLastSessionStartTime(mRuler.getLastSessionStartTime() - seconds * 1000L);
        mRuler.setActivityQuitTime(mRuler.getActivityQuitTime() - seconds * 1000L);
    }

    /**
     * Waits until the upload checks of the pauses so far (message 600) ran and any upload that they
     * began is done. A quick switch leaves two checks, each on a pool thread for about 5 s.
     */
    private void uploadChecked() throws Exception {
        // A nonzero date_today in the default preferences is taken as the sign that an upload
        // check has run.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(mApp).getLong("date_today", 0) != 0, 12000);
        Field pool = GnBaseService.class.getDeclaredField("mExecutorService");
        pool.setAccessible(true);
        // The pool is read from GnCachedThreadService through its base class field; the wait lasts
        // until none of its threads is busy.
        ThreadPoolExecutor checks = (ThreadPoolExecutor) pool.get(GnCachedThreadService.getInStance());
        waitFor(() -> checks.getActiveCount() == 0, 12000);
        CountDownLatch sent = new CountDownLatch(1);
        // The latch countdown is posted through the service's handler and then queued on the
        // single-thread service, so it runs only after work queued ahead of it in both, such as an
        // upload a check began.
        handler().post(() -> GnSingleThreadService.getInStance().add(sent::countDown, "uploadChecked"));
        assertTrue(sent.await(10, TimeUnit.SECONDS));
    }

    private static String types(StatsServer.Upload upload) {
        // The record types in upload order as a list string, e.g. "[2, 2]".
        return upload.records.stream().map(r -> r.type).collect(java.util.stream.Collectors.toList()).toString();
    }

    private Cursor query(Uri uri, String order) {
        return mApp.getContentResolver().query(uri, null, null, null, order);
    }

    private int rows(Uri uri) {
        try (Cursor c = query(uri, null)) {
            return c.getCount();
        }
    }

    private String value(Uri uri, int row, String column) {
        try (Cursor c = query(uri, null)) {
            // A missing row gives null, so waits such as the repeat check compare safely before
            // the row exists.
            return c.moveToPosition(row) ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    private static void waitFor(BooleanSupplier condition, long ms) {
        // The test fails if the condition is still false when Host.runUntil gives up after ms.
        assertTrue(Host.runUntil(condition, ms));
    }
}
