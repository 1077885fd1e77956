/*
 * Runs the update workflow as a started service. Each start intent carries an integer "message"
 * request code, and onStart dispatches it to one of several jobs: an update check on a background
 * thread, a download through ClientUpdate, a contacts-then-messages backup, or an install.
 * Progress codes go to the application object through NotifyToObserver. Status, file name and
 * version live in the shared UpgradeEntity singleton. The backup is chained through mHandler:
 * ExportVCard's 212 starts MsgBackUp, and a partial wake lock is held from request 116 until 204,
 * 211 or 118 arrives.
 */
package gn.com.android.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import gn.com.android.update.msgbackup.MsgBackUp;

import java.io.File;

public class UpdateService extends Service {
    private UpgradeEntity mUpgradeEntity = null;
    private ClientUpdate mClientUpdate = null;
    private UpdateApp mApp = null;
    /**
     * Set by onStart just before startCheck, which hands them to its CheckUpdateInfo and clears
     * them, so overlapping checks keep their own; they decide which observer codes a check sends.
     */
    private boolean isAutoUpdate = false;
    private boolean isUserUpdate = false;
    private NotificationManager mNotifyManager = null;
    private Context context;
    private Object syncObject = new Object();
    private Notification mNotification = null;
    private PendingIntent mContentIntent = null;
    /**
     * Request code of the latest start. If reading the extra throws, the exception is caught and
     * the previous code is dispatched again.
     */
    private int startWay;
    private ExportVCard mExportVCard = null;
    private MsgBackUp mSmsBackup = null;
    /**
     * Held only while a backup runs; every release site nulls it, so later checks never release
     * the same lock twice.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Internal version reported by HttpCommunicator.getInterior during the last check; it is
     * compared as a plain string against the offered version.
     */
    private String mSysVersion = "";
    private static final String TAG = "UpdateService:";

    public static interface UpdateServiceObserver {
        public void onMessage(int message, int param);
    }

    /**
     * Returning null means clients can only start this service, never bind to it, so all requests
     * arrive through onStart intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    /**
     * Declared with a return type, so Java treats this as an ordinary method, not a constructor;
     * onStart assigns context itself.
     */
    public void UpdateService(Context context) {
        this.context = this;
    }

    /**
     * Created during construction on the service's main thread, so backup callbacks and install
     * requests are handled one at a time on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage msg is " + msg);
            switch (msg.what) {
                // Moves the entity to BACKUP, tells observers, and drops the wake lock taken for
                // request 116.
                case MSG.NOTIFY_DISK_NOSPACE: // backup failed: no storage
                    {
                        mUpgradeEntity.setStatus(UpgradeEntity.State.BACKUP);
                        NotifyToObserver(MSG.NOTIFY_DISK_NOSPACE, 0);
                        if (null != mWakeLock) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                    }
                    break;
                // Sends two codes in order, 211 then 213, after marking the backup complete.
                case MSG.NOTIFY_BACKUP_SMS_DONE: // backup complete
                    mUpgradeEntity.setStatus(UpgradeEntity.State.BACKUPCOMPLETE);
                    NotifyToObserver(MSG.NOTIFY_BACKUP_SMS_DONE, 0);
                    NotifyToObserver(MSG.NOTIFY_BACKUP_DONE, 0);
                    if (null != mWakeLock) {
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                    break;

                // MsgBackUp gets this same handler, so the message stage reports back through the
                // cases above.
                case MSG.NOTIFY_BACKUP_CONTACTS_DONE: // vCard export done, continue with the message backup
                    NotifyToObserver(MSG.NOTIFY_BACKUP_CONTACTS_DONE, 0);
                    mSmsBackup = new MsgBackUp(context);
                    mSmsBackup.setmHandler(mHandler);
                    mSmsBackup.exportComponent();
                    break;
                case MSG.INSTALL_START: // install start
                    boolean isok = true;
                    boolean isSdcardExist = CommonHelper.isExSdcardInserted();
                    String lastFileName = mUpgradeEntity.getLocalFileName();
                    // When no external card is present but the stored name points at /mnt/sdcard2,
                    // the package name is moved to the external storage directory before the
                    // existence test.
                    if (!isSdcardExist && lastFileName.indexOf("/mnt/sdcard2") != -1) {
                        mUpgradeEntity.setLocalFileName(CommonHelper.getExternalStorageDirectory());
                        Log.d(TAG, "handleMessage (MSG.INSTALL_START) setLocalFileName(/sdcard)");
                    }

                    lastFileName = mUpgradeEntity.getLocalFileName();
                    Log.d(TAG, "handleMessage (MSG.INSTALL_START) lastFileName =" + lastFileName);

                    // A missing file whose name is under /mnt/sdcard2 fails outright. Any other
                    // missing file is looked up by its base name under /mnt/sdcard2, so
                    // "/mnt/sdcard/ab.zip" is retried as "/mnt/sdcard2/ab.zip". On a hit, the name
                    // is moved to that directory, which the branch below tests for "sdcard2".
                    File packageFile = new File(lastFileName);
                    if (!packageFile.exists()) {
                        if (lastFileName.indexOf("/mnt/sdcard2") != -1) {
                            isok = false;
                        } else {
                            // look for the package on the internal storage
                            File emmcFile = new File("/mnt/sdcard2/"
                                    + lastFileName.substring(lastFileName.lastIndexOf("/") + 1));

                            if (emmcFile.exists()) {
                                mUpgradeEntity.setLocalFileName("/mnt/sdcard2");
                                Log.d(TAG,
                                        "handleMessage (MSG.INSTALL_START) setLocalFileName(emmc)");
                            } else {
                                isok = false;
                            }
                        }
                    }

                    // The toast explains the failure, and the return leaves handleMessage before
                    // any broadcast is sent.
                    if (!isok) {
                        Toast.makeText(UpdateService.this, R.string.file_delete, Toast.LENGTH_SHORT)
                                .show();
                        Log.d(TAG, "handleMessage (MSG.INSTALL_START) file not exists, return");
                        return;
                    }
                    // The install is handed off as a broadcast, and the OTAUpdate flag goes with
                    // it.
                    Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
                    intent.putExtra("OTAUpdate", true);

                    // The mere presence of this marker file under the local root adds mode "test".
                    File flagFile = new File(Config.GIONEE_LOCAL_SDCARD_ROOT + "otatest1234567890");
                    if (flagFile.exists()) {
                        intent.putExtra("mode", "test");
                    }
                    // The package is named by its md5 plus ".zip". The sdcard2 path is used when
                    // the stored name mentions sdcard2 or no external card is present, otherwise
                    // /sdcard; for example, md5 "ab12" with a card inserted and a /sdcard name
                    // gives "/sdcard/ab12.zip".
                    String fileName = mUpgradeEntity.getMd5();
                    if (mUpgradeEntity.getLocalFileName().indexOf("sdcard2") != -1) {
                        intent.putExtra("FileName", "/sdcard2/" + fileName + ".zip");
                        Log.d(TAG, "handleMessage(INSTALL_START): FileName = /sdcard2/" + fileName
                                + ".zip");
                    } else if (!CommonHelper.isExSdcardInserted()) {
                        Log.d(TAG, "handleMessage(INSTALL_START): FileName =  /sdcard2/" + fileName
                                + ".zip");
                        intent.putExtra("FileName", "/sdcard2/" + fileName + ".zip");
                    } else {
                        intent.putExtra("FileName", "/sdcard/" + fileName + ".zip");
                        Log.d(TAG, "handleMessage(INSTALL_START): FileName = /sdcard/" + fileName
                                + ".zip");
                    }

                    UpdateService.this.sendBroadcast(intent);
                    break;
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the manifest's application class to be UpdateApp; observer fan-out and
        // notification state go through it.
        mApp = (UpdateApp) getApplication();
        mUpgradeEntity = UpgradeEntity.getInstance(getApplicationContext());
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart!");
        // The service registers itself with the app on every start, so the app always refers to
        // the running instance.
        context = this;
        mApp.setUpgradeService(this);
        try {
            startWay = intent.getIntExtra("message", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mUpgradeEntity.getStatus();

        switch (startWay) {
            case MSG.REQ_ALARM_CHECK_UPDATE:
                Log.d(TAG, "isAutoUpdate!");
                isAutoUpdate = true;
                startCheck();
                break;
            case MSG.REQ_USER_CHECK_UPDATE:
                Log.d(TAG, "isUserUpdate!");
                isUserUpdate = true;
                startCheck();
                break;

            // 105 falls through to 111 on purpose. The single ClientUpdate is created once and
            // reused, so later pause and cancel requests reach the same download.
            case MSG.REQ_DOWNLOAD:
                Log.d(TAG, "is REQ_DOWNLOAD!");
            case MSG.REQ_DOWNLOAD_START:
                Log.d(TAG, "mClientUpdate.start!");

                if (mClientUpdate == null)
                    mClientUpdate = new ClientUpdate(context, mUpgradeEntity);
                mClientUpdate.update();
                break;

            case MSG.REQ_INSTALL:
                Log.d(TAG, "REQ_INSTALL!");
                mHandler.sendMessage(mHandler.obtainMessage(MSG.INSTALL_START));
                break;

            case MSG.REQ_BACKUP_START:
                Log.d(TAG, "REQ_BACKUP_START!");
                // The lock keeps the CPU awake while contacts and then messages are exported; the
                // handler releases it.
                mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, TAG);
                mWakeLock.acquire();
                mExportVCard = new ExportVCard(context);
                mExportVCard.setmHandler(mHandler);
                mExportVCard.startExportVCardToSdCard();
                break;

            // Stops whichever backup stage exists and releases the wake lock, but sets no status.
            case MSG.REQ_BACKUP_BREAK:
                Log.d(TAG, "REQ_BACKUP_CANCEL!");
                if (null != mExportVCard) {
                    mExportVCard.cancelExport();
                }

                if (null != mSmsBackup) {
                    mSmsBackup.setInterrupt(true);
                }
                if (null != mWakeLock) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
                break;

            // Pause only stops the transfer. Request 114 also resets the entity, holding the same
            // monitor as the parse in CheckUpdateInfo so the two never interleave.
            case MSG.REQ_DOWNLOAD_PAUSE:
            case MSG.REQ_DOWNLOAD_CANCEL:
                Log.d(TAG, "mClientUpdate.pause!");
                if (mClientUpdate != null)
                    mClientUpdate.cancel();
                break;
            case MSG.REQ_UPDATE_CANCEL:
                Log.d(TAG, "mClientUpdate.CANCEL!");
                if (mClientUpdate != null)
                    mClientUpdate.cancel();
                synchronized (this) {
                    mUpgradeEntity.initial();
                }
                break;
        }
    }

    /**
     * The entity is reset before the thread starts, so the check begins from a clean state. Each
     * call starts a new thread.
     */
    private void startCheck() {
        CheckUpdateInfo checkUpdateInfo = new CheckUpdateInfo();
        isAutoUpdate = isUserUpdate = false;
        mUpgradeEntity.initial();
        new Thread(checkUpdateInfo).start();
    }

    /**
     * Every code is forwarded to UpdateApp, which passes it on to whatever observers it holds.
     */
    private void NotifyToObserver(int what, int param) {
        Log.d(TAG, "NotifyToObserver(" + what + ", " + param + ")" + " !");
        mApp.NotifyToObserver(what, param);
    }

    /**
     * Runs off the main thread because it performs the network request. It reads its own copy of
     * the two flags, and on every exit path it clears them and sets the status.
     */
    class CheckUpdateInfo implements Runnable {
        private boolean isAutoUpdate = UpdateService.this.isAutoUpdate;
        private boolean isUserUpdate = UpdateService.this.isUserUpdate;

        @Override
        public void run() {
            try {
                mUpgradeEntity.setStatus(UpgradeEntity.State.CHECKING);

                String currentVersionInfo = HttpCommunicator.getClientUpgradeInfo(context,
                        CommonHelper.getProductVersion(""), isAutoUpdate);
                mSysVersion = HttpCommunicator.getInterior();
                Log.d(TAG, "currentVersionInfo =" + currentVersionInfo);
                // An empty or null reply is treated like a failure: status goes back to INITIAL
                // and both 207 and 307 are sent.
                if (currentVersionInfo == null || currentVersionInfo.length() == 0) {
                    Log.d(TAG, "CheckUpdateInfo currentVersionInfo == null");
                    mUpgradeEntity.setStatus(UpgradeEntity.State.INITIAL);
                    NotifyToObserver(MSG.NOTIFY_CHECK_NETWORK_ERROR, 0);
                    NotifyToObserver(MSG.USER_CHECK_UPDATE_FAILED, 0);
                    isAutoUpdate = false;
                    isUserUpdate = false;
                    return;
                }

                String newVersion = "";
                // Locked on the service so that a cancel (114) calling initial() cannot interleave
                // with parsing.
                synchronized (UpdateService.this) {
                    mUpgradeEntity.ParseUpgrade(context, currentVersionInfo);
                    newVersion = mUpgradeEntity.getInteranlVersion();
                }
                Log.d(TAG, "mSysVersion = " + mSysVersion + "\tnewVersion = " + newVersion);
                // READY_TO_DOWNLOAD after parsing means the server offered a package. Otherwise
                // the user or auto codes 313 and 311 report that no package is ready.
                if (mUpgradeEntity.getStatus() == UpgradeEntity.State.READY_TO_DOWNLOAD) {
                    Intent intent = new Intent(
                            "com.gionee.intent.action.NEWVERSION");
                    intent.putExtra("className", "gn.com.android.update.SettingUpdate");
                    intent.putExtra("packageName", UpdateService.this.getPackageName());
                    // Plain string ordering is used, so a system "1.2" against an offered "1.3"
                    // gives a negative result and newVersion 1.
                    if (mSysVersion.compareTo(newVersion) < 0) {
                        intent.putExtra("newVersion", 1);
                        mApp.setLancherbyAutocheck(true);
                        if (isAutoUpdate) {
                            NotifyToObserver(MSG.AUTO_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER, 0);
                            // The stored notify version ensures each version raises the
                            // notification only once.
                            if (!mApp.getNotifyVersion().equals(newVersion)) {
                                mApp.setNotifyVersion(newVersion);
                                mApp.notification(UpdateService.this, false);
                            }
                        }
                    } else {
                        intent.putExtra("newVersion", 0);
                        mApp.setLancherbyAutocheck(false);
                    }

                    UpdateService.this.sendBroadcast(intent);
                    if (isUserUpdate == true) {
                        NotifyToObserver(MSG.USER_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER, 0);
                    }
                    mApp.saveDownloadFileName(mUpgradeEntity.getLocalFileName()); // 保存已下载文件名
                } else {
                    if (isUserUpdate == true) {
                        NotifyToObserver(MSG.USER_CHECK_UPDATE_COMPLETE_NO_NEW_VER, 0);
                    }
                    if (isAutoUpdate == true) {
                        NotifyToObserver(MSG.AUTO_CHECK_UPDATE_COMPLETE_NO_NEW_VER, 0);
                    }
                }
                isAutoUpdate = false;
                isUserUpdate = false;
            } catch (Exception e) {
                Log.d(TAG, "CheckUpdateInfo  Exception " + e);
                mUpgradeEntity.setStatus(UpgradeEntity.State.INITIAL);
                isAutoUpdate = false;
                isUserUpdate = false;
                NotifyToObserver(MSG.NOTIFY_CHECK_NETWORK_ERROR, 0);
                NotifyToObserver(MSG.USER_CHECK_UPDATE_FAILED, 0);
            }
        }
    }

    /**
     * True when the code reported by TelephonyManager.getNetworkType is greater than 3.
     */
    public boolean is2Gor3G() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        return networkType > 3;
    }

    /**
     * Reports Wi-Fi as usable when it is connected or still connecting.
     */
    public boolean isNetWork() {
        ConnectivityManager mng = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = mng.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            return true;
        }
        return false;
    }

    /**
     * The same test as isNetWork, applied to the mobile data connection.
     */
    public boolean isShiftWork() {
        ConnectivityManager mng = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = mng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            return true;
        }
        return false;
    }
}
