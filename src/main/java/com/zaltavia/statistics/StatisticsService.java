/*
 * Acts as an in-process statistics collector, not an Android service. A single instance turns
 * lifecycle, app-event and error intents into Messages that are handled on one HandlerThread. That
 * thread records sessions and activities through Ruler and DataManager. It also drives uploads and
 * config syncs through ScheduleManager and NetTransmitManager. A static flag guarded by sObject
 * records whether the latest lifecycle call was a resume, and the upload check waits until that
 * flag has stayed 0 for about five seconds. getInstance must run first, because the constructor
 * calls onCreate, which builds the handler before the managers that use it.
 */
package com.zaltavia.statistics;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.gionee.account.aidl.GNAccountInterface;
import com.gionee.gncustomerservice.aidl.server.IStatisticsInterface;
import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.business.events.ActivityEvent;
import com.zaltavia.statistics.business.events.AppEvent;
import com.zaltavia.statistics.business.events.SessionEvent;
import com.zaltavia.statistics.database.MyContentProvider;
import com.zaltavia.statistics.rule.ParseSyncCfgManager;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.schedule.ScheduleManager;
import com.zaltavia.statistics.service.GnCachedThreadService;
import com.zaltavia.statistics.service.GnCommand;
import com.zaltavia.statistics.transmit.NetTransmitManager;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.SessionUtil;
import com.zaltavia.statistics.util.Utils;

import java.io.InputStream;

/**
 * Does not extend Service and only borrows its START_STICKY constant; each entry point is an
 * ordinary call into the singleton.
 */
public class StatisticsService {
    private static final String TAG = "StatisticsService";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance;
     * without it another thread could see the reference before onCreate has finished.
     */
    private static volatile StatisticsService sStatisticsService = null;
    /**
     * One lock serves both singleton creation and every read and write of sResumeActivityCount.
     */
    private static Object sObject = new Object();

    /* 是否关联用户改进计划数据 */
    private boolean mAssociateUserImprovementPlan = true;

    /* 是否有activity在resume (1:有; 0:无) */
    private static Integer sResumeActivityCount = 0;

    /**
     * Every message, whether posted by onStartCommand, checkIsNeedUpload or NetTransmitManager, is
     * handled here on the single "athread" thread, so those steps never overlap.
     */
    private MyHandler mHandler;
    private Ruler mRuler;
    private DataManager mDataManager;
    private NetTransmitManager mNetTransmitManager;
    private ParseSyncCfgManager mParseSyncCfgManager;
    private ScheduleManager mScheduleManager;

    /**
     * Replaced by the application context in onCreate, so the long-lived singleton does not keep
     * the caller's activity alive.
     */
    private Context mContext = null;

    /* 账号 */
    private GNAccountInterface mGnAccountInterface = null;
    /**
     * On connect the binder is wrapped and handed to DataManager; on disconnect only the local
     * field is cleared and DataManager is not told.
     */
    private ServiceConnection mAccountServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGnAccountInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, Utils.getFunctionName() + " account service bind success!");
            mGnAccountInterface = GNAccountInterface.Stub.asInterface(service);
            mDataManager.setGNAccountInterface(mGnAccountInterface);
        }
    };

    /** 客户中心接口 */
    private IStatisticsInterface mIStatisticsInterface = null;
    /**
     * Read only by isUploadStatisticsData; while this is null, the consent query is skipped and
     * uploads are allowed.
     */
    private ServiceConnection mCustomerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIStatisticsInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log(TAG, Utils.getFunctionName() + "customer service bind success!");
            mIStatisticsInterface = IStatisticsInterface.Stub.asInterface(service);
        }
    };

    /** 是否关联用户改进计划数据 */
    public boolean ismAssociateUserImprovementPlan() {
        return mAssociateUserImprovementPlan;
    }

    /** 是否关联用户改进计划数据 */
    public void setmAssociateUserImprovementPlan(boolean mAssociateUserImprovementPlan) {
        this.mAssociateUserImprovementPlan = mAssociateUserImprovementPlan;
    }

    /**
     * 记录是否有 activity 在 resume ( 1:start; 0:quit )
     * 
     * @param isStartActivity
     */
    public static void statisticsResumeActivityCount(boolean isStartActivity) {
        // Stores 1 or 0 rather than counting, so the value reflects only the latest call: resume
        // A, resume B, pause A leaves 0 even though B is still shown.
        synchronized (sObject) {
            if (isStartActivity) {
                sResumeActivityCount = 1;
            } else {
                sResumeActivityCount = 0;
            }
        }
    }

    /**
     * Reads under the same lock as the writer and logs on every call, including each of the polls
     * in checkIsNeedUpload.
     */
    public static int getResumeActivityCount() {
        synchronized (sObject) {
            LogUtils.log(TAG, Utils.getFunctionName() + "sResumeActivityCount = "
                    + sResumeActivityCount);
            return sResumeActivityCount;
        }
    }

    /**
     * Blocks its thread for up to about 5 s, so it is only run from pool commands and never on the
     * handler thread. It posts CHECK_UPLOAD only if the flag is 0 at the start and at each of the
     * five one-second polls; a resume at 3 s returns without posting.
     */
    public void checkIsNeedUpload() {
        try {
            if (getResumeActivityCount() != 0) {
                return;
            }

            for (int i = 0; i < 5; i++) {
                Thread.sleep(1 * 1000);
                if (getResumeActivityCount() != 0) {
                    LogUtils.log(TAG, Utils.getFunctionName() + "sResumeActivityCount = "
                            + sResumeActivityCount + ",return");
                    return;
                }
            }

            // The upload decision itself is made on the handler thread, where the CHECK_UPLOAD
            // case reads Ruler state in order with the session updates.
            Message message = Message.obtain();
            message.what = Constants.Message.CHECK_UPLOAD;
            mHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static StatisticsService getInstance(Context context) {
        if (Utils.isNull(sStatisticsService)) {
            synchronized (sObject) {
                if (Utils.isNull(sStatisticsService)) {
                    sStatisticsService = new StatisticsService(context);
                }
            }
        }
        return sStatisticsService;
    }

    /** 直接转给 onStartCommand() 处理 */
    public void startService(Intent intent) {
        // Runs synchronously on the caller's thread, but that thread only builds and posts a
        // Message.
        onStartCommand(intent);
    }

    /**
     * Unlike the error-exception intent, this records the throwable directly on the calling
     * thread, bypassing the handler queue.
     */
    public void handlerUncaughtException(Context context, Throwable throwable) {
        mDataManager.handlerErrorException(context, throwable);
    }

    private StatisticsService(Context context) {
        this.mContext = context;
        // Because the constructor runs onCreate, every manager and the handler exist by the time
        // getInstance returns.
        onCreate();
    }

    public void onCreate() {
        LogUtils.log(TAG, Utils.getFunctionName());

        mContext = mContext.getApplicationContext();

        // The thread is started and never quit, so its looper serves the singleton for the life of
        // the process.
        HandlerThread thread = new HandlerThread("athread");
        thread.start();
        mHandler = new MyHandler(thread.getLooper());

        mRuler = new Ruler(mContext);
        mDataManager = new DataManager(mContext, mRuler);
        // NetTransmitManager is given the handler, so any message it posts is handled in MyHandler
        // on the same thread; this is why the handler is created first.
        mNetTransmitManager = new NetTransmitManager(mContext, mHandler);
        mParseSyncCfgManager = new ParseSyncCfgManager();

        // ScheduleManager gets all four collaborators here, before any message can reach the
        // checkSchedule calls in MyHandler.
        mScheduleManager = new ScheduleManager();
        mScheduleManager.setDataManager(mDataManager);
        mScheduleManager.setNetTransmitManager(mNetTransmitManager);
        mScheduleManager.setParseSyncCfgManager(mParseSyncCfgManager);
        mScheduleManager.setRulerModuleInstance(mRuler);

        /* bind account service */
        bindAccountService();
        // Both binds complete asynchronously, so the two interface fields stay null until their
        // onServiceConnected runs.
        bindIStatisticsService();
    }

    /**
     * Maps the four known actions to message codes and passes the intent along as obj. A null
     * intent or an unknown action posts nothing, and every path returns START_STICKY.
     */
    public int onStartCommand(Intent intent) {
        Message message = Message.obtain();

        if (intent != null) {
            String action = intent.getAction();

            if ("com.zaltavia.statistics.activity.start".equals(action)) {
                message.what = Constants.Message.ACTIVITY_START;
                message.obj = intent;
            } else if ("com.zaltavia.statistics.activity.quit".equals(action)) {
                message.what = Constants.Message.ACTIVITY_QUIT;
                message.obj = intent;
            } else if ("com.zaltavia.statistics.app_event".equals(action)) {
                message.what = Constants.Message.ACTIVITY_APP_EVENT;
                message.obj = intent;
            } else if ("com.zaltavia.statistics.error_exception".equals(action)) {
                message.what = Constants.Message.ACTIVITY_ERROR_EXCEPTION;
                message.obj = intent;
            } else {
                return Service.START_STICKY;
            }

            mHandler.sendMessage(message);
        }

        return Service.START_STICKY;
    }

    /**
     * ConnectivityManager returns null here when there is no default network, so callers must
     * handle null.
     */
    public NetworkInfo getActiveNetInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private void bindAccountService() {
        LogUtils.log(TAG, Utils.getFunctionName());
        Intent intent = new Intent(GNAccountInterface.class.getName());
        mContext.bindService(intent, mAccountServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void bindIStatisticsService() {
        LogUtils.log(TAG, Utils.getFunctionName());
        Intent intent = new Intent(IStatisticsInterface.class.getName());
        mContext.bindService(intent, mCustomerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null Message is dropped before its what field is read.
            if (msg == null) {
                return;
            }

            LogUtils.log(TAG, Utils.getFunctionName() + "msg: " + msg.what);

            // This catch keeps a failing case, such as a ClassCastException on obj, from escaping
            // handleMessage and ending the looper thread.
            try {
                switch (msg.what) {
                    // activity启动
                    case Constants.Message.ACTIVITY_START: {
                        Intent startIntent = (Intent) msg.obj;
                        // getStringExtra yields null when the extra is missing, and that null is
                        // passed on as the activity name.
                        handlerActivityResume(startIntent.getStringExtra("activityName"));
                        break;
                    }
                    // activity销毁
                    case Constants.Message.ACTIVITY_QUIT: {
                        Intent quitIntent = (Intent) msg.obj;
                        handlerActivityPause(quitIntent.getStringExtra("activityName"));
                        break;
                    }

                    case Constants.Message.ACTIVITY_APP_EVENT: {
                        Intent appEventIntent = (Intent) msg.obj;
                        String event_id = appEventIntent.getStringExtra("eventId");
                        String event_label = appEventIntent.getStringExtra("eventLabel");
                        String paramMap = appEventIntent.getStringExtra("paramMap");
                        handlerAppEventId(event_id, event_label, paramMap);
                        break;
                    }

                    case Constants.Message.ACTIVITY_ERROR_EXCEPTION: {
                        Intent exceptionIntent = (Intent) msg.obj;
                        // A missing extra gives a null throwable, which is passed to DataManager
                        // unchanged.
                        Throwable throwable = (Throwable) exceptionIntent
                                .getSerializableExtra("errorException");
                        mDataManager.handlerErrorException(mContext, throwable);
                        break;
                    }

                    /* 探针 */
                    case Constants.Message.TRANSMIT_OK_HAS_UPDATE: {
                        // Reports the upload as successful and also asks for new config, whose
                        // stream arrives later as TRANSMIT_OK_SYNC_CFG.
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPLOAD_SUCCESS);
                        mNetTransmitManager.requestSyncCfg();
                        break;
                    }

                    /* 定时上传 */
                    case Constants.Message.TRANSMIT_OK_NO_UPDATE: {
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPLOAD_SUCCESS);
                        break;
                    }

                    /* 删除已上发的数据 */
                    case Constants.Message.TRANSMIT_FAIL: {
                        // Upload failure is routed to the schedule as ACTION_UPLOAD_FAILED;
                        // nothing is retried directly here.
                        mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPLOAD_FAILED);
                        break;
                    }

                    /** 获取配置信息失败 */
                    case Constants.Message.TRANSMIT_REQUEST_SYNC_CFG: {
                        // Sends the config request again whenever this message is posted.
                        mNetTransmitManager.requestSyncCfg();
                        break;
                    }

                    /** 获取到配置信息 */
                    case Constants.Message.TRANSMIT_OK_SYNC_CFG: {
                        // ACTION_UPDATE_RULES is scheduled only after parsing succeeds; a parse
                        // exception skips it and leaves the earlier rules in place.
                        InputStream cfg_stream = (InputStream) msg.obj;
                        try {
                            mParseSyncCfgManager.parseCfgDataFromStream(cfg_stream);
                            mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_UPDATE_RULES);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case Constants.Message.CHECK_UPLOAD: {
                        // Ruler's day check runs before the consent check, so it happens even when
                        // the upload is then refused.
                        mRuler.resetAllDataInfoIfNextDay();

                        // CHECK_UPLOAD schedules ACTION_NEED_TO_UPLOAD only when
                        // isUploadStatisticsData allows it.
                        if (isUploadStatisticsData()) {
                            mScheduleManager.checkSchedule(Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A resume more than 30 s after the last activity quit starts a new session. First the
     * previous session's duration and interval are written, then a new session row is inserted.
     * Example: quit at t=100 s and resume at t=140 s gives an interval of 40, which starts a new
     * session. Runs on the handler thread, so resumes and pauses are handled in their order.
     */
    private void handlerActivityResume(final String activityName) {
        new GnCommand() {
            @Override
            public void run() {
                try {
                    long sessionEndTime = System.currentTimeMillis();
                    long activityQuitTime = mRuler.getActivityQuitTime();
                    // The gap is truncated to whole seconds, so a gap of 30.9 s counts as 30 and
                    // does not start a session.
                    int activityInterval = (int) ((sessionEndTime - activityQuitTime) / 1000L);
                    String sessionId = mRuler.getSessionID();

                    // 间隔超过30秒则开始新的 session
                    if (activityInterval > 30) {
                        // The previous session row is updated only when a session id exists, so
                        // the first recorded resume skips this block.
                        if (Utils.isNotNull(sessionId)) {
                            long lastSessionStartTime = mRuler.getLastSessionStartTime();
                            long lastSessionQuitTime = mRuler.getActivityQuitTime();
                            // Duration covers the last session start to the last quit: start 1000
                            // s and quit 1600 s give 600. A quit recorded before the start clamps
                            // to 0.
                            int duration = (int) ((lastSessionQuitTime - lastSessionStartTime) / 1000L);
                            if (duration < 0) {
                                duration = 0;
                            }

                            // Interval runs from the last session start to now, so it covers both
                            // the session and the gap: start 1000 s, quit 1600 s and now 1700 s
                            // give 700.
                            long interval = (sessionEndTime - lastSessionStartTime)
                                    / 1000L;

                            ContentValues values = new ContentValues();
                            values.put("duration", duration);
                            values.put("interval", interval);
                            mDataManager.updateDuration(mContext, sessionId, values);
                        }

                        // 一个session
                        sessionId = SessionUtil.generateSessionId();
                        // The new id is stored before anything is inserted, so app events handled
                        // after this point are tagged with the new session.
                        mRuler.setSessionID(sessionId);
                        SessionEvent sessionEvent = new SessionEvent(sessionId, sessionEndTime, 0, 0,
                                0L, 1);
                        mDataManager.insertOneSession(mContext, sessionEvent);

                        // 记录上一次 session 的开始时间
                        mRuler.setLastSessionStartTime(sessionEndTime);
                        // Both start times are set to now; the last-session value feeds the
                        // duration and interval written when the next session opens.
                        mRuler.setSessionStartTime(sessionEndTime);
                    }

                    // 一次activity启动
                    ActivityEvent activityEvent = new ActivityEvent(activityName, sessionEndTime, 0,
                            sessionId, activityInterval > 30 ? ""
                                    : mRuler.getLastActivityName(), 0L);

                    // The previous-activity field is blank for the first activity of a new
                    // session; otherwise it holds the last activity name, which chains activity
                    // rows within a session.
                    mDataManager.insertOneActivity(mContext, activityEvent);
                    // 记录activity启动时间, 以便退出时计算时间间隔
                    mRuler.setActivityStartTime(sessionEndTime);
                    // 记录本次启动的activity
                    mRuler.setLastActivityName(activityName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.run();
    }

    /**
     * Finds the row by start_time equal to the stored start time, so it updates the row inserted
     * by the latest resume. A start of 10 000 ms and now of 25 500 ms give 15 s; a negative result
     * is written as 0.
     */
    private void updateActivityDataInfos() {
        long endTime = System.currentTimeMillis();
        long starttime = mRuler.getActivityStartTime();
        int duration = (int) ((endTime - starttime) / 1000L);

        ContentValues values = new ContentValues();
        values.put("duration", (duration > 0 ? duration : 0));
        long actvityStartTime = mRuler.getActivityStartTime();

        mContext.getContentResolver().update(MyContentProvider.sContentUriActivity, values,
                "start_time=" + actvityStartTime, null);

        // The quit time stored here is what the next resume compares against the 30 s threshold.
        mRuler.setActivityQuitTime(endTime);
    }

    private void handlerActivityPause(final String activityName) {
        // The quit is recorded on the handler thread, in order with the resumes; only the upload
        // check, which waits about 5 s, runs on a pool thread.
        updateActivityDataInfos();
        GnCachedThreadService.getInStance().add(new GnCommand() {
            @Override
            public void run() {
                try {
                    checkIsNeedUpload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "handlerActivityPause");
    }

    /**
     * Both the insert and the threshold check run on pool threads, so an event can be stored
     * alongside a session change on the handler thread. The session id is read when the command
     * runs.
     */
    private void handlerAppEventId(final String event_id, final String event_label,
            final String paramMap) {
        GnCachedThreadService.getInStance().add(new GnCommand() {
            @Override
            public void run() {
                // An event with a null id is dropped entirely and is neither stored nor counted
                // toward the upload threshold.
                if (event_id != null) {
                    AppEvent appEvent = new AppEvent(event_id, event_label,
                            mRuler.getSessionID(), System.currentTimeMillis(), paramMap);

                    mDataManager.insertOneAppEvent(mContext, appEvent);

                    // With no activity resumed, enough stored events can trigger an upload check
                    // without waiting for a pause; the check still waits its five seconds.
                    if (getResumeActivityCount() == 0) {
                        GnCachedThreadService
                                .getInStance()
                                .add(new GnCommand() {
                                    @Override
                                    public void run() {
                                        if (mDataManager.getAppEventCount(mContext) >= mDataManager
                                                .getAppEventCountWhenCheckUpload()) {
                                            checkIsNeedUpload();
                                        }
                                    }
                                }, "handlerAppEventMoreThanThreshold");
                    }
                }
            }
        }, "handlerAppEventId");
    }

    /**
     * Returns false only when the ROM flag and the association flag are both set, the customer
     * service is bound, and it reports the improvement state as false. An unbound service or a
     * RemoteException falls through to true.
     */
    private boolean isUploadStatisticsData() {
        /** 检查是否关联用户改进计划数据 */
        if (Utils.IS_GIONEE_ROM && ismAssociateUserImprovementPlan()) {
            try {
                /* 先获取用户改进计划数据 */
                if (Utils.isNotNull(mIStatisticsInterface)
                        && mIStatisticsInterface.getUserImprovementState() == false) {
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
