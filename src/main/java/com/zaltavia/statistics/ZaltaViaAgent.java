package com.zaltavia.statistics;

import android.content.Context;
import android.content.Intent;

import com.zaltavia.statistics.exception.CrashHandler;
import com.zaltavia.statistics.service.GnCachedThreadService;
import com.zaltavia.statistics.service.GnCommand;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static entry points for host apps. Every call is queued on GnCachedThreadService, resumes and
 * pauses on one thread in their order, so the caller's thread does only the enqueue.
 */
public class ZaltaViaAgent {

    public static final String TAG = ZaltaViaAgent.class.getName();

    private static final ExecutorService sLifecycleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Installs the crash handler with the application context. Each call to onResume, onEvent and
     * onError repeats this init, and its exceptions are swallowed.
     */
    public static void init(Context context) {
        try {
            CrashHandler.getInstance().init(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this function when an activity is being resumed. Below is a simple
     * example, <br>
     * void onResume() { <br>
     * super.onResume(); <br>
     * ZaltaViaAgent.onResume(this); <br>
     * }
     * 
     * @param context reference to the activity or application where lifecycle event occured
     * it is recommended to get the Application context to avoid potential context leakage.
     */
    public static void onResume(final Context context) {
        // The resume flag is set before the intent is dispatched, so a concurrent
        // checkIsNeedUpload already sees the activity as resumed.
        sLifecycleExecutor.execute(new GnCommand() {
            @Override
            public void run() {
                try {
                    StatisticsService.statisticsResumeActivityCount(true);
                    init(context);
                    Intent intent = new Intent("com.zaltavia.statistics.activity.start");
                    // The simple class name becomes the activity name, so two classes with the
                    // same simple name in different packages are recorded alike.
                    String classNameString = context.getClass().getSimpleName();
                    intent.putExtra("activityName", classNameString);
                    StatisticsService.getInstance(context).startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Call this function when an activity is being paused. Below is a simple
     * example: <br>
     * void onPause() { <br>
     * super.onPause(); <br>
     * ZaltaViaAgent.onPause(this); <br>
     * }
     * 
     * @param context reference to the activity or application where lifecycle event occured
     * it is recommended to get the Application context to avoid potential context leakage.
     */
    public static void onPause(final Context context) {
        sLifecycleExecutor.execute(new GnCommand() {
            @Override
            public void run() {
                try {
                    // The flag is cleared first. The upload check that follows the pause relies on
                    // it staying 0 for about 5 seconds.
                    StatisticsService.statisticsResumeActivityCount(false);
                    Intent intent = new Intent("com.zaltavia.statistics.activity.quit");
                    String classNameString = context.getClass().getSimpleName();
                    intent.putExtra("activityName", classNameString);
                    StatisticsService.getInstance(context).startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * To capture events from the application, call this function.
     * 
     * @param context reference to the activity or application where onEvent is being called
     * it is recommended to get the Application context to avoid potential context leakage.
     * @param eventId event id string that identifies an event.
     */
    public static void onEvent(Context context, String eventId) {
        // Without a label this passes an empty string, not null.
        onEvent(context, eventId, "");
    }

    /**
     * To capture events from the application, call this function.
     * 
     * @param context reference to the activity or application where onEvent is being called
     * it is recommended to get the Application context to avoid potential context leakage.
     * @param eventId event id string that identifies an event.
     * @param eventLabel event label string that describes an event.
     */
    public static void onEvent(Context context, String eventId, String eventLabel) {
        onEvent(context, eventId, eventLabel, null);
    }

    /**
     * To capture events from the application, call this function.
     * 
     * @param context reference to the activity or application where onEvent is being called
     * it is recommended to get the Application context to avoid potential context leakage.
     * @param eventId event id string that identifies an event.
     * @param eventLabel event label string that describes an event.
     * @param map a map that can be used to add the properties to an event.
     */
    public static void onEvent(final Context context, final String eventId,
            final String eventLabel, final Map<String, Object> map) {
        GnCachedThreadService.getInStance().add(new GnCommand() {
            @Override
            public void run() {
                try {
                    init(context);
                    Intent intent = new Intent("com.zaltavia.statistics.app_event");
                    String classNameString = context.getClass().getSimpleName();
                    intent.putExtra("activityName", classNameString);
                    intent.putExtra("eventId", eventId);
                    intent.putExtra("eventLabel", eventLabel);
                    if (map != null) {
                        // The map is serialized to JSON text. When the map is null the extra is
                        // left out and the paramMap read back is null.
                        intent.putExtra("paramMap", new JSONObject(map).toString());
                    }
                    StatisticsService.getInstance(context).startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "onEvent");
    }

    /**
     * monitor the error exception before the system quit
     * 
     * @param context reference to the activity or application where it is recommended to get the
     *            Application context to avoid potential context leakage.
     * @param throwable monitor all the uncaughtException
     */
    public static void onError(final Context context, final Throwable throwable) {
        GnCachedThreadService.getInStance().add(new GnCommand() {
            @Override
            public void run() {
                try {
                    init(context);
                    Intent intent = new Intent("com.zaltavia.statistics.error_exception");
                    // The throwable travels as a Serializable extra, and handler case 106 casts it
                    // back.
                    intent.putExtra("errorException", throwable);
                    StatisticsService.getInstance(context).startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "onError");
    }

    /**
     * whether to monitor the exception which occurs when application crashes
     */
    public static void setReportUncaughtExceptions(boolean isReportUncaughtException) {
        CrashHandler.setsIsReportUncaughtException(isReportUncaughtException);
    }

    /** 是否关联用户改进计划数据 */
    public static void setAssociateUserImprovementPlan(final Context context,
            final boolean isAssociateUserImprovementPlan) {
        // This is queued like the other calls, so the setting takes effect only after earlier
        // queued commands run; it also creates the singleton if needed.
        GnCachedThreadService.getInStance().add(new GnCommand() {
            @Override
            public void run() {
                StatisticsService.getInstance(context).setmAssociateUserImprovementPlan(
                        isAssociateUserImprovementPlan);
            }
        }, "setAssociateUserImprovementPlan");
    }
}
