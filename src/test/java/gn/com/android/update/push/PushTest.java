/*
 * Runs push registration and push messages end to end from the launcher screen, against a local
 * registration server (PushRegServer) and a push service that the tests install or drive. A
 * register or unregister counts as confirmed when a flag in the receiver_notifier preferences is
 * set, and the server's request log is counted by substring to check how many attempts were made
 * and how each ended. Registration runs on other threads and services, so each assertion first
 * waits on Host.runUntil with a timeout. Push messages are checked through the notifications
 * posted and the check queries the server receives.
 */
package gn.com.android.update.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import gn.com.android.update.UpdateApp;
import gn.com.android.update.UpgradeEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Device;
import host.Host;
import host.PushRegServer;
import host.PushService;
import host.Servers;
import host.Start;

/** Push registration (RidAssist, PushReceiver, InfoSendThread) and push messages, from the screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private UpdateApp mApp;
    private SharedPreferences mSp;
    private NotificationManager mNm;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Device.apply();
        PushRegServer.start();
        mApp = (UpdateApp) RuntimeEnvironment.getApplication();
        // The app's receiver_notifier preferences hold the rid, the confirmation flag and the
        // pending push id that the tests read.
        mSp = mApp.getSharedPreferences("receiver_notifier", 0);
        mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        UpgradeEntity.getInstance(mApp).setStatus(UpgradeEntity.State.INITIAL);
    }

    @After
    public void tearDown() {
        Host.end();
    }

    private static ActivityController<? extends Activity> launch() throws Exception {
        return Start.open(Start.launcherIntent(null));
    }

    private boolean confirmed() {
        // True once the server confirmed the last register or unregister; a missing key reads as
        // false.
        return mSp.getBoolean("receiver_notifier_register_or_unregister_state", false);
    }

    private static long count(String part) {
        // Entries look like "logout.do?&rid=rid1 -> success", a request and its outcome, so one
        // substring can match both.
        return PushRegServer.REQUESTS.stream().filter(r -> r.contains(part)).count();
    }

    private void connect() {
        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        // Robolectric sends no connectivity broadcast on its own, so it is sent here with the new
        // active network info.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO,
                ((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
    }

    @Test
    public void firstLaunchRegistersTheIdWithTheServer() throws Exception {
        PushService.install();
        launch();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        assertEquals("rid1", mSp.getString("receiver_notifier_rid", null));
        // The registration must carry the device's imei, the rid, the model, release 15 and a
        // non-empty vc.
        assertTrue(PushRegServer.REGISTERED.get("rid1").matches("at=860000000000001&rid=rid1&mod=GN5001&ver=15&vc=.+"));
        // EmptyService stops once the registration is confirmed.
        assertTrue(Host.runUntil(() -> Host.service(EmptyService.class) == null, 5000));
    }

    @Test
    public void cancelUnregistersTheId() throws Exception {
        PushService.install();
        launch();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        PushService.step("cancel");
        assertTrue(Host.runUntil(() -> count("logout.do?&rid=rid1 -> success") == 1, 10000));
        // The confirmation flag is set again once the unregister succeeds, and the server holds no
        // registration.
        assertTrue(Host.runUntil(this::confirmed, 5000));
        assertTrue(PushRegServer.REGISTERED.isEmpty());
    }

    @Test
    public void errorIsReportedAndTheNextLaunchAsksAgain() throws Exception {
        launch(); // no push service answers
        // With no push service answering, the error reply is logged under ReceiverNotifier and no
        // EmptyService starts.
        PushService.send(mApp.getPackageName(), PushService.REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
        Host.run();
        assertTrue(ShadowLog.getLogsForTag("ReceiverNotifier").get(0).msg.endsWith("SERVICE_NOT_AVAILABLE"));
        assertNull(Host.service(EmptyService.class));
        launch();
        // The next launch sends the register broadcast again, two in all, and the server received
        // nothing.
        assertEquals(2, shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> RidAssist.REGISTER_ACTION.equals(i.getAction())).count());
        assertTrue(PushRegServer.REQUESTS.isEmpty());
    }

    /** A refused request is tried three times, 5 s apart, while EmptyService keeps the process. */
    @Test
    public void refusedRegisterIsTriedThreeTimesThenSentAgainOnAConnection() throws Exception {
        PushService.install();
        // The server refuses every request with 503 until setUp(true).
        PushRegServer.setUp(false);
        launch();
        assertTrue(Host.runUntil(() -> count("-> 503") == 2, 8000));
        // After two refusals EmptyService is still running, keeping the process for the third try.
        assertNotNull(Host.service(EmptyService.class));
        assertTrue(Host.runUntil(() -> Host.service(EmptyService.class) == null, 15000));
        // Once the service stops, exactly three register requests were made and none confirmed.
        assertEquals(3, count("reg.do?at=860000000000001&rid=rid1&"));
        assertFalse(confirmed());
        PushRegServer.setUp(true);
        // With the server back, a connectivity broadcast sends the register again.
        connect();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        assertTrue(PushRegServer.REGISTERED.containsKey("rid1"));
    }

    @Test
    public void unconfirmedUnregisterIsSentAgainOnTheNextLaunch() throws Exception {
        PushService.install();
        launch();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        PushRegServer.setUp(false);
        PushService.step("cancel");
        // The unregister is refused once and stays unconfirmed.
        assertTrue(Host.runUntil(() -> count("logout.do?&rid=rid1 -> 503") == 1, 5000));
        PushRegServer.setUp(true);
        Host.restart();
        // After the restart and a new launch the pending unregister is sent once more and
        // succeeds.
        launch();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        assertEquals(1, count("logout.do?&rid=rid1 -> success"));
        assertTrue(PushRegServer.REGISTERED.isEmpty());
    }

    /** A retry stops when a newer register or unregister has replaced the request. */
    @Test
    public void retryStopsWhenAnUnregisterFollows() throws Exception {
        PushService.install();
        launch();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        // A new registration id from the push service starts a register for "unknown".
        PushService.send(mApp.getPackageName(), PushService.REGISTRATION, "registration_id", "unknown");
        assertTrue(Host.runUntil(() -> count("rid=unknown&") == 1, 5000));
        PushService.step("cancel");
        // Waits 6 s, past the 5 s retry gap; the cancel replaced the request, so no second
        // "unknown" attempt is made.
        Host.runUntil(() -> false, 6000);
        assertEquals(1, count("rid=unknown&"));
        assertEquals(1, count("logout.do?&rid=rid1 -> success"));
    }

    private List<String> checks() throws Exception {
        // The handler adds on the server's thread while the test reads, hence the copy-on-write
        // list.
        List<String> checks = new CopyOnWriteArrayList<>();
        Servers.handle("/ota/check.do", ex -> {
            checks.add(ex.getRequestURI().getQuery());
            // Every check gets 404 with no body, so the tests see only the queries.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        return checks;
    }

    private void message(int pushId, String version) {
        // A push message whose content is the version it announces, under the given push id.
        PushService.send(mApp.getPackageName(), PushService.RECEIVE, "message",
                "{\"push_id\":" + pushId + ",\"content\":\"" + version + "\"}");
        Host.run();
    }

    @Test
    public void newerVersionNotifiesOnceAndOpeningTheNotificationChecksWithThePushId() throws Exception {
        ShadowSystemProperties.override("ro.gn.gnznvernumber", "GN5001_T0001");
        List<String> checks = checks();
        ActivityController<? extends Activity> screen = launch();
        // Waits for the screen's own check, so later counts cover only the push.
        Host.runUntil(() -> checks.size() == 1, 5000);
        message(7, "GN5001_T0002");
        // T0002 is newer than the ROM's T0001, so a notification is posted.
        assertEquals(1, shadowOf(mNm).size());
        mNm.cancelAll();
        // The same version again after the notification was cleared posts nothing.
        message(8, "GN5001_T0002");
        assertEquals(0, shadowOf(mNm).size());
        message(9, "GN5001_T0003");
        // Opening the T0003 notification on the running screen must trigger a check carrying
        // pid=9; the stored push id then reads as the -100 default.
        screen.newIntent(shadowOf(shadowOf(mNm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(Host.runUntil(() -> checks.stream().anyMatch(q -> q.contains("&pid=9&")), 5000));
        assertEquals(-100, mSp.getInt("receiver_notifier_push_id", -100));
    }

    /** Only a version with the ROM's prefix and a higher number after "_T" is new. */
    @Test
    public void onlyAHigherNumberWithTheSamePrefixIsNew() throws Exception {
        ShadowSystemProperties.override("ro.gn.gnznvernumber", "GN5001_T0010");
        List<String> checks = checks();
        launch();
        Host.runUntil(() -> checks.size() == 1, 5000); // the screen's own check has read no push id
        // All rejected: equal number, lower number, another prefix, and a version with no "_T".
        message(1, "GN5001_T0010");
        message(2, "GN5001_T0009");
        message(3, "GN5002_T0011");
        message(4, "GN5001_V1.1");
        assertEquals(0, shadowOf(mNm).size());
        assertEquals(-100, mSp.getInt("receiver_notifier_push_id", -100));
        // T11 beats T0010 because 11 > 10 as numbers, whatever the zero padding; its push id 5 is
        // stored.
        message(5, "GN5001_T11");
        assertEquals(1, shadowOf(mNm).size());
        assertEquals(5, mSp.getInt("receiver_notifier_push_id", -100));
    }

    @Test
    public void modelNameWithASpaceIsRegistered() throws Exception {
        ShadowSystemProperties.override("ro.product.model", "GN 5001");
        PushService.install();
        launch();
        assertTrue(Host.runUntil(this::confirmed, 10000));
        // The space in the model is sent URL-encoded as %20.
        assertTrue(PushRegServer.REGISTERED.get("rid1").contains("&mod=GN%205001&"));
    }
}
