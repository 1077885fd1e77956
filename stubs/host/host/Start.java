/*
 * The app's start under Robolectric, as Android would do it: Robolectric creates UpdateApp from the
 * manifest, the device stand-in is applied, and the activity that answers the launcher intent (or
 * -Dstart.action) opens, or a caller app's activity named by -Dstart.activity. -Dstart.do runs a
 * person's steps on it, separated by ';' (see README).
 * After the start and after each step, what shows is printed: the screen's text, a dialog, a new
 * toast, the app's notifications. The window is written to target/screen.png at the end.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.do=...]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavia.statistics.ZaltaViaAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The open activities, the shown one first. */
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private Toast mLastToast;
    private int mBroadcasts;

    /** Opens the activity of this app that Android picks for the intent, as the launcher would. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup();
        Host.run();
        return c;
    }

    /** Sets a preference of a settings screen as a person does: ticks its box, or picks its list entry. */
    public static void pref(PreferenceActivity screen, String key, String value) {
        Preference pref = screen.findPreference(key);
        if (!pref.isEnabled()) {
            throw new IllegalStateException(key + " is disabled");
        } else if (pref instanceof ListPreference) {
            pref.performClick(screen.getPreferenceScreen());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list shows
            int i = ((ListPreference) pref).findIndexOfValue(value);
            ((AlertDialog) ((ListPreference) pref).getDialog()).getListView().performItemClick(null, i, i);
        } else if (((TwoStatePreference) pref).isChecked() != Boolean.parseBoolean(value)) {
            pref.performClick(screen.getPreferenceScreen());
        }
        Host.run();
    }

    public static Intent launcherIntent(String action) {
        Intent intent = action == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        return intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void start() throws Exception {
        try {
            Host.reset();
            Device.apply();
            if (System.getProperty("start.qualifiers") != null) { // e.g. night: the dark theme
                RuntimeEnvironment.setQualifiers("+" + System.getProperty("start.qualifiers"));
            }
            PhoneData.apply(System.getProperty("phone.data"));
            PushService.install();
            PushRegServer.start();
            StatisticsRecorder.install(RuntimeEnvironment.getApplication().getPackageName());
            if (System.getProperty("packages") != null) {
                UpdateServer.start(new File(System.getProperty("packages")));
            }
            StatsServer.start(System.getProperty("stats.rules"));
            String caller = System.getProperty("start.activity"); // another app's activity, e.g. host.StatsExample
            mActivities.push(caller != null ? Robolectric.buildActivity(Class.forName(caller).asSubclass(Activity.class)).setup()
                    : open(launcherIntent(System.getProperty("start.action"))));
            settle();
            show("start");
            for (String step : System.getProperty("start.do", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    step(step.trim());
                    settle();
                    show(step.trim());
                }
            }
            File png = new File("target/screen.png");
            Host.savePng(top(), png);
            System.out.println("== window: " + png.getAbsolutePath());
        } finally {
            Host.end(); // also when a step fails, or UpdateApp.onTerminate would end the JVM
        }
    }

    /** Gives the app's own threads (a check, a download) a moment to answer. */
    private static void settle() {
        Host.runUntil(() -> false, Long.getLong("start.settle", 1500));
    }

    private Activity top() {
        return mActivities.peek().get();
    }

    private View view(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        Dialog d = ShadowDialog.getLatestDialog();
        if (v == null && id != 0 && d != null && d.isShowing()) { // a view of the shown dialog
            v = d.findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    private void step(String step) throws Exception {
        String[] p = step.split(":", 2);
        String arg = p.length > 1 ? p[1] : "";
        Context app = RuntimeEnvironment.getApplication();
        switch (p[0]) {
        case "click":
            view(arg).performClick();
            break;
        case "menu":
            shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(arg, "id", top().getPackageName()));
            break;
        case "dialog": {
            Dialog d = ShadowDialog.getLatestDialog();
            ((AlertDialog) d).getButton("positive".equals(arg) ? AlertDialog.BUTTON_POSITIVE
                    : "negative".equals(arg) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
            break;
        }
        case "net":
            Device.setNetwork("wifi".equals(arg) ? ConnectivityManager.TYPE_WIFI
                    : "mobile".equals(arg) ? ConnectivityManager.TYPE_MOBILE : -1);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                            ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
            break;
        case "pref": // ticks a box or picks a list entry of the settings screen: pref:KEY=VALUE
            pref((PreferenceActivity) top(), arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            break;
        case "prop": { // the phone's property changes, e.g. after an install: prop:NAME=VALUE
            String[] kv = arg.split("=", 2);
            org.robolectric.shadows.ShadowSystemProperties.override(kv[0], kv[1]);
            break;
        }
        case "restart": // Android ends the app's process and starts it again; the screen opens anew
            mActivities.clear();
            Host.restart();
            mActivities.push(open(launcherIntent(null)));
            break;
        case "eject": // the card is being taken out, and Android says so
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_EJECTING);
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Device.SDCARD)));
            break;
        case "battery":
            Device.setBattery(Integer.parseInt(arg), false);
            break;
        case "broadcast": {
            String[] a = arg.split(":", 2);
            Intent intent = new Intent(a[0]);
            if (a.length > 1) {
                for (String kv : a[1].split(",")) {
                    intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
            }
            app.sendBroadcast(intent);
            break;
        }
        case "result": {
            Intent data = new Intent();
            if (arg.contains("=")) {
                data.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
            shadowOf(top()).receiveResult(shadowOf(top()).getNextStartedActivity(), Activity.RESULT_OK, data);
            break;
        }
        case "wait":
            Host.runUntil(() -> false, arg.isEmpty() ? 1000 : Long.parseLong(arg));
            break;
        case "event": { // the shown activity reports an event to the statistics library
            String[] a = arg.split(":", 3);
            Map<String, Object> map = a.length > 2 ? new HashMap<>() : null;
            for (String kv : a.length > 2 ? a[2].split(",") : new String[0]) {
                map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            ZaltaViaAgent.onEvent(top(), a[0], a.length > 1 ? a[1] : "", map);
            break;
        }
        case "error": { // it reports an error, or with error:crash one goes uncaught on a thread
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("example crash");
            });
            if ("crash".equals(arg)) {
                crash.start();
                crash.join();
            } else {
                ZaltaViaAgent.onError(top(), new IllegalStateException("example error"));
            }
            break;
        }
        case "stats": // the statistics library's rows and what its server stand-in received
            System.out.print(StatsServer.report(app));
            break;
        case "back":
            top().onBackPressed();
            break;
        case "leave":
            mActivities.peek().pause().stop();
            break;
        case "return":
            mActivities.peek().restart().start().resume();
            break;
        case "push": // the push service (and its registration server) does something, see PushService
            PushService.step(arg);
            break;
        case "notification": { // a tap on the app's newest notification
            List<Notification> all = shadowOf((NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getAllNotifications();
            launch(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent());
            break;
        }
        default:
            throw new IllegalArgumentException("unknown step " + step);
        }
        Host.run();
        Intent next = shadowOf(top()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName())) {
            shadowOf(top()).getNextStartedActivity();
            mActivities.push(Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            Host.run();
        } else if (next != null) {
            System.out.println("-- asks Android to start: " + next);
        }
        while (mActivities.size() > 1 && top().isFinishing()) {
            mActivities.pop().pause().stop().destroy();
            mActivities.peek().restart().start().resume();
            Host.run();
        }
    }

    /** Opens the intent's screen as Android does: over finished ones, or into a singleTop one on top. */
    private void launch(Intent intent) throws Exception {
        while (!mActivities.isEmpty() && top().isFinishing()) {
            mActivities.pop().pause().stop().destroy();
        }
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && !mActivities.isEmpty()
                && top().getClass().getName().equals(info.name)) {
            boolean left = !top().isResumed();
            mActivities.peek().newIntent(intent);
            if (left) {
                mActivities.peek().restart().start().resume();
            }
        } else {
            mActivities.push(open(intent));
        }
    }

    private void show(String after) {
        System.out.println("== after " + after + ": " + top().getClass().getSimpleName());
        System.out.print(Host.screenText(top()));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("-- dialog:");
            System.out.print(Host.screenText(d.getWindow().getDecorView()));
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != mLastToast) {
            mLastToast = t;
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("-- notification: " + n.extras.get(Notification.EXTRA_TITLE) + " "
                    + n.extras.get(Notification.EXTRA_TEXT) + (n.contentView == null ? ""
                    : " " + Host.remoteText(n.contentView)));
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; mBroadcasts < sent.size(); mBroadcasts++) {
            System.out.println("-- broadcast: " + sent.get(mBroadcasts).getAction() + " " + sent.get(mBroadcasts).getExtras());
        }
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            System.out.printf("-- alarm: %s at %tF %<tR, every %d days%n",
                    shadowOf(a.operation).getSavedIntent().getAction(), a.triggerAtTime, a.interval / 86400000);
        }
    }
}
