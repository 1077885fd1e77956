/*
 * The app's start under Robolectric, as Android would do it: Robolectric creates UpdateApp from the
 * manifest, the device stand-in is applied, and the activity that answers the launcher intent (or
 * -Dstart.action) opens. -Dstart.do runs a person's steps on it, separated by ';' (see README).
 * After the start and after each step, what shows is printed: the screen's text, a dialog, a new
 * toast, the app's notifications. The window is written to target/screen.png at the end.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.do=...]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The open activities, the shown one first. */
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private Toast mLastToast;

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

    public static Intent launcherIntent(String action) {
        Intent intent = action == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        return intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void start() throws Exception {
        Host.reset();
        Device.apply();
        mActivities.push(open(launcherIntent(System.getProperty("start.action"))));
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
        Host.end();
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
            String[] a = arg.split(":", 2);
            Intent data = new Intent();
            if (a.length > 1) {
                data.putExtra(a[1].substring(0, a[1].indexOf('=')), a[1].substring(a[1].indexOf('=') + 1));
            }
            shadowOf(top()).receiveResult(shadowOf(top()).getNextStartedActivity(), Activity.RESULT_OK, data);
            break;
        }
        case "wait":
            Host.runUntil(() -> false, arg.isEmpty() ? 1000 : Long.parseLong(arg));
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
    }
}
