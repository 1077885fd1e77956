/*
 * Plays Android's part around the app under Robolectric. Robolectric records startService,
 * stopService and bindService instead of running the other side: run() hands each started intent
 * to one live instance of its service, destroys stopped ones, connects bindings to the binders
 * that a run registered, and lets the main looper and the app's own threads run until all is quiet.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int sStartId;

    private Host() {
    }

    /** Forgets the services of an earlier run; a run starts with none alive. */
    public static void reset() {
        SERVICES.clear();
    }

    /**
     * Ends a run as a phone does: Android never calls Application.onTerminate on a device, but
     * Robolectric calls it after each run, and UpdateApp's onTerminate exits the JVM. Robolectric
     * skips that call once its application field is cleared. The app's threads end with the run,
     * as with its process. Each run calls this last.
     */
    @SuppressWarnings("deprecation")
    public static void end() {
        String pkg = RuntimeEnvironment.getApplication().getClass().getPackage().getName();
        endThreads(pkg);
        try {
            Thread.sleep(50); // a thread that was just started shows the app's code only then
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        endThreads(pkg);
        Servers.stop();
        RuntimeEnvironment.application = null;
    }

    /** Registers the binder that another app's service hands out for an intent's action. */
    public static void provideService(String action, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action), new ComponentName("host", action), binder);
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> c = SERVICES.get(type.getName());
        return c == null ? null : c.get();
    }

    /** Runs the main looper and delivers service intents until nothing more is pending. */
    @SuppressWarnings("unchecked")
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadow.getNextStartedService()) != null) {
                busy = true;
                String name = started.getComponent() == null ? null : started.getComponent().getClassName();
                if (name == null || !name.startsWith(app.getPackageName())) {
                    continue;
                }
                ServiceController<? extends Service> c = SERVICES.get(name);
                try {
                    if (c == null) {
                        c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                        SERVICES.put(name, c);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                c.withIntent(started).startCommand(0, ++sStartId);
            }
            Intent stopped;
            while ((stopped = shadow.getNextStoppedService()) != null) {
                busy = true;
                ServiceController<? extends Service> c = stopped.getComponent() == null ? null
                        : SERVICES.remove(stopped.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
            }
        }
    }

    /**
     * Android ends the app's process mid-run and starts it again: the threads running the app's
     * code, its services, the receivers it registered and its pending starts end; a new instance
     * of its Application class, over the same stored files, takes the old one's place for every
     * component (the manifest's receivers too) and is created. Static fields keep their values.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public static Application restart() throws Exception {
        Application old = RuntimeEnvironment.getApplication();
        String pkg = old.getClass().getPackage().getName();
        endThreads(pkg);
        List<String> manifest = new ArrayList<>();
        for (ActivityInfo r : old.getPackageManager().getPackageInfo(old.getPackageName(),
                PackageManager.GET_RECEIVERS).receivers) {
            manifest.add(r.name);
        }
        for (ShadowApplication.Wrapper w : shadowOf(old).getRegisteredReceivers()) {
            String name = w.broadcastReceiver.getClass().getName();
            if (name.startsWith(pkg) && !manifest.contains(name)) {
                old.unregisterReceiver(w.broadcastReceiver);
            }
        }
        while (shadowOf(old).getNextStartedService() != null || shadowOf(old).getNextStoppedService() != null) {
            // started and stopped before the process ended
        }
        reset();
        Application app = old.getClass().getDeclaredConstructor().newInstance();
        Context base = old.getBaseContext();
        shadowOf(app).callAttach(base);
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, app));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", app);
        RuntimeEnvironment.application = app;
        app.onCreate();
        run();
        return app;
    }

    /** Ends the threads that run the app's code, so that none reports into the next run. */
    @SuppressWarnings("removal")
    private static void endThreads(String pkg) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue())
                    .anyMatch(f -> f.getClassName().startsWith(pkg))) {
                t.getKey().stop();
            }
        }
    }

    /** Runs until the condition holds, giving the app's threads time; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The text of every shown TextView (buttons included) of the activity's window, in order. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    public static String screenText(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /** The text that a notification's own layout shows. */
    public static String remoteText(RemoteViews views) {
        return screenText(views.apply(RuntimeEnvironment.getApplication(), null)).replace('\n', ' ').trim();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
