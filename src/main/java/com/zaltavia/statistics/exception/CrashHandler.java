package com.zaltavia.statistics.exception;

import android.content.Context;

import com.zaltavia.statistics.StatisticsService;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

/**
 * Default uncaught-exception handler of the process. When reporting is on, the exception is
 * stored as an error row first; it then always goes on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";

    private static CrashHandler sCrashHandler = new CrashHandler();
    /* 是否上报未捕获的异常 */
    private static boolean sIsReportUncaughtException = false;

    private Context mContext = null;
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sCrashHandler;
    }

    public static void setsIsReportUncaughtException(boolean isReportUncaughtException) {
        sIsReportUncaughtException = isReportUncaughtException;
    }

    /**
     * Called again on every agent call, so it installs itself only once.
     */
    public synchronized void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (sIsReportUncaughtException && mContext != null) {
            try {
                LogUtils.log(TAG, Utils.getFunctionName() + thread.getName());
                StatisticsService.getInstance(mContext).handlerUncaughtException(mContext, throwable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
