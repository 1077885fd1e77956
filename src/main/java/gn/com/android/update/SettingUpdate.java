/*
 * Drives the system-update screen through its whole flow: checking for a new version, choosing
 * where the package is stored, downloading with pause, resume and cancel, offering a data backup,
 * and starting installation, either of a downloaded package or of a local zip the user picks.
 * Views are swapped in place, and the screen-local State enum in mState decides which handler
 * messages and clicks still apply. A service observer registered in onResume forwards service
 * events into mHandler, and onResume also rebuilds the right view from the application's status
 * and replays its last message. Dialogs go through the managed showDialog/onCreateDialog
 * mechanism. Usage events go to a bound statistics service.
 */
package gn.com.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gn.com.android.statistics.aidl.IStatisticsInterface;
import gn.com.android.update.push.InfoSendThread;
import gn.com.android.update.push.RidAssist;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingUpdate extends Activity {

    private static final String TAG = "DownloadInstall";
    private ImageButton mSettingButton;
    String mAction;
    int densityDpi;
    private boolean hasNavigationBar;
    /**
     * One day in milliseconds (86,400,000). onResume compares it with the time since the last
     * check to decide whether a ready-to-download result is still current or a new check is
     * needed.
     */
    private static final long FINAL_CHECK_TIMER_DELAY = 24 * 60 * 60 * 1000;
    /**
     * The next three fields describe a pending install from a user-picked zip. CheckThread sets
     * them, the backup and warning dialogs clear them, and onDestroy resets the application status
     * to INITIAL while mLocalUpdate is still true.
     */
    private boolean mLocalUpdate = false;
    private boolean mShouldShowBackupDailog = false;
    private File mLocalFile = null;
    /**
     * Ids passed to showDialog and built in onCreateDialog. Each id is created once and then
     * reused until removeDialog drops it, which myDismissDialog and onConfigurationChanged both
     * do.
     */
    private static final int DIALOG_ID_ABOUT = 1;
    private static final int DIALOG_ID_CHECK_PROGRESS = 2;
    private static final int DIALOG_ID_QUIT = 3;
    private static final int DIALOG_ID_NETWORK_ERR = 4;
    private static final int DIALOG_ID_CARD_ERR = 5;
    private static final int DIALOG_ID_NO_SPACE = 6;
    private static final int DIALOG_ID_INSTALL_PROGRESS = 7;
    private static final int DIALOG_ID_FILE_MD5_CHECK_ERR = 8;
    private static final int DIALOG_ID_NETWORK2G = 9;
    private static final int DIALOG_ID_NETWORK3G = 10;
    private static final int DIALOG_ID_ONLYWLAN = 11;
    private static final int DIALOG_ID_WIFI_TO_3G = 12;
    private static final int DIALOG_ID_GIVEUP = 13;
    private static final int DIALOG_ID_CURRENT_VERSION_DESC = 14;
    private static final int DIALOG_ID_CHECK_LOCAL_UPDATE_FILE = 15;
    private static final int DIALOG_ID_CHECK_LOCAL_UPDATE_FILE_WRONG = 16;
    private static final int DIALOG_ID_BACKUP_START = 17;
    private static final int DIALOG_ID_BACKUPING = 18;
    private static final int DIALOG_ID_BACKUP_DONE = 19;
    private static final int DIALOG_ID_CHARGE = 20;
    private static final int DIALOG_ID_DOWNLOAD_CANCEL = 21;
    private static final int DIALOG_ID_OLD_VERSION_WARNING = 22;
    private static final int DIALOG_ID_CHECK_WIFI_CONNECT = 23;
    private Context mContext;
    private UpgradeEntity mUpgradeEntity;

    /**
     * Id of the dialog last prepared, set in onPrepareDialog and reset to -1 by myDismissDialog.
     * onNewIntent and onConfigurationChanged use it to remove whatever dialog is on screen.
     */
    private int mShowingDialogID = -1;
    private CheckBox mWlanCheckBox = null;

    /**
     * True once download_layout has been set as the content view. Later calls to setDownloadLayout
     * then only toggle the ready and progress panes and keep the view references the handler
     * holds. LoadUpdateInfoCheckView and onConfigurationChanged reset it so the layout is inflated
     * again.
     */
    private boolean mHaveSetDownloadLayout = false;
    /**
     * Every dialog id shown so far, except the network-error id, which never yields a cached
     * dialog. onConfigurationChanged removes each of these so they are rebuilt with fresh
     * resources.
     */
    private ArrayList<Integer> mHaveShownDialogId = new ArrayList();

    AnimoProcessView mAnimoProcessView;

    /**
     * Bytes downloaded so far as shown on screen. onResume seeds it from the application, message
     * 303 only raises it, message 322 overwrites it, and it is reset to 0 before a fresh download
     * starts.
     */
    public int downloadSize = 0;
    /**
     * Total package size in bytes, refreshed from mApp.getUpdateTotleSize() whenever a download
     * view is built and from message 318. It is the base for the percent and MB labels.
     */
    private int mNewFileSize = 0;
    private int mDownloadSize = 0;

    String mVerInfo;
    boolean box;
    private CheckBox checkbox;
    boolean only;
    private CheckBox onlyWLANBox;
    private Button button;
    private TextView download_pause;

    /**
     * False between onPause and onResume. The no-update toast is shown only while this is true.
     */
    private boolean mIsVisible = true;

    /**
     * The screen's own view state, kept apart from the application's UpgradeEntity status. Handler
     * cases compare against it so that messages meant for another view are ignored. It starts as
     * UNKNOWN so that the first onResume always builds a view.
     */
    private State mState = State.UNKNOWN;

    private View mCheckProgressBar;

    private TextView mCheckUpdateView;

    private TextView mDownloadPercent;

    private TextView downingSizeView;

    private TextView totalSizeView;

    private UpdateApp mApp = null;
    private int mCheckBatteryLevel = -1;

    private String mThemeType = "DARKTHEME";
    /**
     * Set once a push-launch intent has been handled, so onResume does not start the same check
     * again on every resume of the original intent.
     */
    private boolean mIsOnNewIntent = false;

    /**
     * Screen states. The BACKUP ones cover the backup-list and backup-progress steps before
     * install; onKeyUp and backViewClick treat BACKUP specially.
     */
    public static enum State {
        UNKNOWN, INITIAL, CHECKING, READY_TO_DOWNLOAD, DOWNLOADING,
        DOWNLOAD_WAITING, DOWNLOAD_PAUSE, DOWNLOADCOMPLETE,
        BACKUP, BACKUPING, BACKUPCOMPLETE,
        INSTALLING, INSTALLCOMPLETE;

    };

    /**
     * The backup progress dialog. It is kept as a field so handler messages 204, 212 and 213 can
     * update its text or dismiss it.
     */
    private ProgressDialog mpBackupDialog = null;

    /**
     * Formats byte counts as megabytes with at most two fraction digits, set in onCreate; for
     * example 1,572,864 bytes becomes "1.5".
     */
    private NumberFormat mSizeFormat = NumberFormat.getNumberInstance();
    /**
     * Gates the options menu: the overflow button and the MENU key do nothing while it is false.
     * It is cleared while a check runs and on the download and backup views.
     */
    private boolean mEnableMenu = true;
    /**
     * When true, LoadUpdateInfoCheckView starts a check at once if Wi-Fi is connected. Callers set
     * it false when the check view is shown after giving up or when the package is missing.
     */
    private boolean mFirstLoadCheck = false;

    /**
     * Statistics service proxy. It is null until onServiceConnected and after a disconnect;
     * writeStatistics silently drops events while it is null.
     */
    private IStatisticsInterface mIStatisticsInterfaceBinder = null;

    /**
     * Records the current network type as a single event. The order matters: Wi-Fi is tested
     * first, then 3G and 4G, and anything else, including no connection, is logged as N2.
     */
    private void writeNetInfoSatics() {
        if (mApp.isWIFIConnection()) {
            writeStatistics("N1");
        } else if (mApp.is3G()) {
            writeStatistics("N3");
        } else if (mApp.is4G()) {
            writeStatistics("N4");
        } else {
            writeStatistics("N2");
        }
    }

    /**
     * Receives the statistics binding started in onCreate. Because events before this point are
     * dropped, the settings and launch-source events are written here, once the proxy exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIStatisticsInterfaceBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIStatisticsInterfaceBinder = IStatisticsInterface.Stub
                    .asInterface(service);
            writeNetInfoSatics();

            // Maps the stored check-interval index to days: 0 to 7, 1 to 14, 2 to 30, 3 to 90, and
            // any other value keeps the default 30.
            int duration = 30;
            switch (mApp.GetDuration()) {
            case 0:
                duration = 7;
                break;
            case 1:
                duration = 14;
                break;
            case 2:
                duration = 30;
                break;
            case 3:
                duration = 90;
                break;
            default:
                break;
            }

            // Builds one settings event from the only-WLAN flag and the auto-check interval. For
            // example, only-WLAN on, auto-check on and index 1 give "S1w1a14"; with auto-check off
            // the suffix is always a0.
            if (mApp.getOnlyWLAN()) {
                if (mApp.GetAutoCheckEnable()) {
                    writeStatistics("S1w1a" + duration);
                } else {
                    writeStatistics("S1w1a0");
                }
            } else {
                if (mApp.GetAutoCheckEnable()) {
                    writeStatistics("S1w0a" + duration);
                } else {
                    writeStatistics("S1w0a0");
                }
            }

            // Records how the screen was started, from the launch intent's action. MAIN is split
            // by the launcher flag, and actions not listed write nothing.
            if (mAction != null) {
                if (mAction.equals("android.intent.action.MAIN")) {
                    if (mApp.getLancherHaveOneOrNot()) {
                        writeStatistics("A2");
                    } else {
                        writeStatistics("A1");
                    }
                } else if (mAction
                        .equals("android.settings.GN_OTA_SYSTEM_UPDATE_SETTINGS")) {
                    writeStatistics("A4");
                } else if (mAction.equals("gn.com.android.update.action.start")) {
                    writeStatistics("A3");
                }
            }
        }
    };

    /**
     * Sends one event to the statistics service, tagged with the package name and version name,
     * and only when the service reports this package as authorized. Remote failures are caught and
     * printed, so statistics never interrupt the UI.
     */
    public void writeStatistics(String content) {
        try {
            if (mIStatisticsInterfaceBinder != null) {
                if (mIStatisticsInterfaceBinder
                        .isHasAuthorize(getPackageName())) {
                    mIStatisticsInterfaceBinder.WriteStatistisMessage(
                            getPackageName(), mVerInfo, content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a back-press event and the network type, then lets the default handling finish the
     * activity. The BACKUP-state back handling is in onKeyUp instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 拦截BACK键
            writeStatistics("C2");
            writeNetInfoSatics();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the UI thread and receives every service event forwarded by the observer set in
     * onResume, plus the local-package result from CheckThread. msg.what is the event code, and
     * arg1 carries a byte count or a check result. Almost every case first checks mState, so an
     * event that arrives after the user has moved to another view has no effect.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage msg is " + msg + "mState " + mState);
            switch (msg.what) {
            // Marks a check as started only when the screen is still on the idle check view, then
            // shows the spinner through message 324.
            case MSG.REQ_ALARM_CHECK_UPDATE:
                if (mState == State.INITIAL) {
                    mState = State.CHECKING;
                    mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
                }
                break;
            // Pauses an active download and explains why. showDialog with a null bundle reaches
            // the same onCreateDialog as the one-argument form.
            case MSG.NOTIFY_FOLDER_LACK:
                if (mState == State.DOWNLOADING
                        || mState == State.DOWNLOAD_WAITING) {
                    SetPause(true);
                    showDialog(DIALOG_ID_NO_SPACE, null);
                }
                break;
            case MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR:
                if (mState == State.DOWNLOADING
                        || mState == State.DOWNLOAD_WAITING) {
                    SetWaiting(true);
                }
                break;
            // Two codes share this path: an active download is paused and the network-error toast
            // is shown.
            case MSG.NOTIFY_REMOTE_FILE_NOTFOUND:
            case MSG.UPDATE_DOWNLOAD_SERVER_CONNECTION_FAILED:
                if (mState == State.DOWNLOADING
                        || mState == State.DOWNLOAD_WAITING) {
                    SetPause(true);
                    showDialog(DIALOG_ID_NETWORK_ERR, null);
                }
                break;
            // Used both during download and during backup. In BACKUPING it rolls back to BACKUP
            // and closes the progress dialog before showing the storage dialog, so the two are not
            // stacked.
            case MSG.NOTIFY_DISK_NOSPACE:
                if (mState == State.DOWNLOADING
                        || mState == State.DOWNLOAD_WAITING) {
                    SetPause(true);
                    showDialog(DIALOG_ID_NO_SPACE);
                } else if (mState == State.BACKUPING) {
                    mState = State.BACKUP;
                    if(mpBackupDialog != null){
                        mpBackupDialog.dismiss();
                    }
                    showDialog(DIALOG_ID_NO_SPACE);
                }
                break;
            // Both codes show the checksum-error dialog, whose OK button returns to the
            // ready-to-download view.
            case MSG.NOTIFY_FILE_MD5_ERROR:
            case MSG.NOTIFY_FILE_ERROR:
                if (mState == State.DOWNLOADING
                        || mState == State.DOWNLOAD_WAITING) {
                    showDialog(DIALOG_ID_FILE_MD5_CHECK_ERR, null);
                }
                break;
            case MSG.NOTIFY_CHECK_NETWORK_ERROR:
                if (mState == State.CHECKING || mState == State.INITIAL) {
                    showDialog(DIALOG_ID_NETWORK_ERR, null);
                }
                break;
            // Only a waiting download is paused here, and the dialog about switching networks is
            // shown.
            case MSG.NOTIFY_WIFI_TO_3G:
                if (mState == State.DOWNLOAD_WAITING) {
                    SetPause(true);
                    showDialog(DIALOG_ID_WIFI_TO_3G, null);
                }
                break;
            case MSG.NOTIFY_TRY_TO_DOWN:
                if (mState == State.DOWNLOAD_WAITING) {
                    SetPause(false);
                }
                break;
            // Moves the backup progress text to step 2 of 2. It runs whatever mState is, as long
            // as the dialog exists.
            case MSG.NOTIFY_BACKUP_CONTACTS_DONE:
                if (mpBackupDialog != null) {
                    mpBackupDialog.setMessage(getResources().getString(R.string.data_backup) + " 2/2" + "\r\n" + 
                            getResources().getString(R.string.note));
                }
                break;
            // Backup finished. The progress dialog is closed even if the state no longer matches,
            // but the completion dialog appears only from BACKUPING or BACKUPCOMPLETE.
            case MSG.NOTIFY_BACKUP_DONE:
                if(mpBackupDialog !=null){
                    mpBackupDialog.dismiss();
                }
                if (mState == State.BACKUPING || mState == State.BACKUPCOMPLETE) {
                    mState = State.BACKUPCOMPLETE;
                    showDialog(DIALOG_ID_BACKUP_DONE);
                }
                break;
            // Resumes from any download state and removes the network-switch dialog, if one was
            // shown, so it does not linger after the resume.
            case MSG.NOTIFY_3G_TO_WIFI:
                if (mState == State.DOWNLOAD_PAUSE
                        || mState == State.DOWNLOAD_WAITING
                        || mState == State.DOWNLOADING) {
                    SetPause(false);
                    myDismissDialog(DIALOG_ID_WIFI_TO_3G);
                }
                break;
            case MSG.NOTIFY_TO_DOWN:
                if (mState == State.DOWNLOAD_PAUSE) {
                    SetPause(false);
                }
                break;
            // Re-enables the pause/continue button that LoadDownProgressView or the pause click
            // disabled while the download task was still running.
            case MSG.NOTIFY_PAUSE_OK: {
                Button downButton = (Button) findViewById(R.id.down_text);
                if (downButton != null && !downButton.isEnabled()) {
                    downButton.setEnabled(true);
                }
                break;
            }
            // Progress update with arg1 as bytes received. Only increases are applied, so a late,
            // smaller count cannot move the bar backwards. The percent uses integer math: for a
            // 200,000,000-byte file the divisor is 2,000,000, so 50,000,000 bytes shows 25%. A
            // waiting download goes back to DOWNLOADING first.
            case MSG.DOWNLOAD_PROGRESS:
                if (mState == State.DOWNLOAD_WAITING) {
                    SetWaiting(false);
                }

                if (mState == State.DOWNLOADING) {

                    if (msg.arg1 > downloadSize) {
                        downloadSize = msg.arg1;
                        mAnimoProcessView.setDownLoadSize(downloadSize);

                        mDownloadPercent.setText((downloadSize / (mNewFileSize / 100))
                                + "% ");
                        downingSizeView.setText(mSizeFormat
                                .format(downloadSize / (1024.0 * 1024)) + "M/");
                    }
                }
                break;
            // Download finished. It is accepted from pause as well as from active states, since
            // the last bytes may land after the user paused.
            case MSG.DOWNLOAD_COMPLETE:
                if (mState == State.DOWNLOAD_PAUSE
                        || mState == State.DOWNLOADING
                        || mState == State.DOWNLOAD_WAITING) {
                    LoadDownCompleteView();
                }
                break;
            // Check ended without an update view: hides the spinner, returns to INITIAL and
            // re-enables the menu. 311 and 313 below do the same and also toast "no update" when
            // the screen is visible.
            case MSG.USER_CHECK_UPDATE_FAILED:
                if (mState == State.CHECKING || mState == State.INITIAL) {
                    mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
                    mState = State.INITIAL;
                    mEnableMenu = true;
                }
                break;
            case MSG.AUTO_CHECK_UPDATE_COMPLETE_NO_NEW_VER:
            case MSG.USER_CHECK_UPDATE_COMPLETE_NO_NEW_VER:
                if (mState == State.CHECKING || mState == State.INITIAL) {
                    mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
                    mState = State.INITIAL;
                    mEnableMenu = true;
                    if(mIsVisible){
                        Toast.makeText(SettingUpdate.this,
                               R.string.no_update, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // A check found an update: hides the spinner and switches to the ready-to-download
            // view.
            case MSG.AUTO_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER:
            case MSG.USER_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER:
                if (mState == State.CHECKING || mState == State.INITIAL) {
                    mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
                    LoadReadyToDownView();
                }
                break;
            // Total size arrives from the service. It is always stored, but labels are reset only
            // while downloading, because the progress widgets exist only on that view.
            case MSG.UPDATE_DOWNLOAD_TOTAL_SIZE:
                mNewFileSize = msg.arg1;

                if (mState == State.DOWNLOADING) {
                    mAnimoProcessView.setNewFileSize(mNewFileSize);
                    String temps = mSizeFormat.format(mNewFileSize / (1024.0 * 1024));
                    totalSizeView.setText(temps + "M");
                    mDownloadPercent.setText("0% ");
                }
                break;
            // Sets the progress without the increase-only rule of 303 and without a state check,
            // so the progress views must already be bound by setDownloadProgressView.
            case MSG.UPDATE_DOWNLOAD_PROGRESS_UPDATE_UI:
                downloadSize = msg.arg1;
                downingSizeView.setText(mSizeFormat
                        .format(downloadSize / (1024.0 * 1024)) + "M/");
                mAnimoProcessView.setDownLoadSize(downloadSize);
                mDownloadPercent.setText((downloadSize / (mNewFileSize / 100))
                        + "%     ");
                break;
            case MSG.UPDATE_CHECK_LOCAL_FILE_COMPLETE:
                // result of the local update package check
                myDismissDialog(DIALOG_ID_CHECK_LOCAL_UPDATE_FILE);
                // arg1 from CheckThread: 1 means a newer package and goes straight to the backup
                // prompt, 0 asks first through the old-version warning, and -1 reports an invalid
                // file.
                if (msg.arg1 > 0) {
                    showDialog(DIALOG_ID_BACKUP_START);
                    mShouldShowBackupDailog = true;
                } else if (msg.arg1 == 0) {
                    showDialog(DIALOG_ID_OLD_VERSION_WARNING);
                } else {
                    showDialog(DIALOG_ID_CHECK_LOCAL_UPDATE_FILE_WRONG);
                }
                break;
            case MSG.REQ_CHECK_PROCESSBAR_SHOW:
                // show the check progress
                mEnableMenu = false;
                // Other code sends 324 and 325 instead of changing the views directly, so the
                // toggle runs in queue order after the current message. Both views may be null
                // before the check layout exists.
                if (mCheckUpdateView != null) {
                    mCheckUpdateView.setVisibility(View.GONE);
                }
                if (mCheckProgressBar != null) {
                    mCheckProgressBar.setVisibility(View.VISIBLE);
                }
                break;
            case MSG.REQ_CHECK_PROCESSBAR_DISMISS:
                // hide the check progress
                if (mCheckUpdateView != null) {
                    mCheckUpdateView.setVisibility(View.VISIBLE);
                }
                if (mCheckProgressBar != null) {
                    mCheckProgressBar.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        };

    };

    /**
     * Sets the theme, registers for push if needed, reads display facts used later by the check
     * view, and binds the statistics service. No content view is set here; onResume chooses it
     * from the application's status.
     */
    public void onCreate(Bundle savedInstanceState) {
    	// The theme must be applied before super.onCreate and before any view is inflated. If the
    	// type is neither value, the manifest theme is kept and mThemeType stays at DARKTHEME.
    	String themeType = GnSettingUpdateThemeUtils.getThemeType(getApplicationContext());
		if (themeType.equals("DARKTHEME")) {
			this.setTheme(R.style.GnSettingUpdateDarkNoTitleTheme);
			mThemeType = "DARKTHEME";
		} else if (themeType.equals("LIGHTTHEME")) {
			this.setTheme(R.style.GnSettingUpdateLightNoTitleTheme);
			mThemeType = "LIGHTTHEME";
		}

        // Window features must be requested before content is set, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        mApp = (UpdateApp) getApplication();
        Log.v(TAG, "onCreate this:" + this + "  context:" + mApp);
        mUpgradeEntity = UpgradeEntity.getInstance(this);
        mContext = this;

        mSizeFormat.setMaximumFractionDigits(2);

        SharedPreferences sp = getSharedPreferences("receiver_notifier",
                MODE_PRIVATE);
        // On first use the push receiver id is registered. Later launches resend the stored
        // register or unregister request on a background thread, but only when a stored id exists
        // and the saved state flag says the last request did not complete.
        if (sp.getBoolean("receiver_notifier_first_register", true)) {
            RidAssist ridAssist = new RidAssist(getApplicationContext());
            ridAssist.registerRid();
            Log.d(TAG, "register application");
        } else {
            String rid = sp.getString("receiver_notifier_rid", null);
            if (rid != null) {
                if (!sp.getBoolean(
                        "receiver_notifier_register_or_unregister_state",
                        false)) {
                    if (sp.getString("receiver_notifier_register_or_unregister",
                            "").equals("unregister")) {
                        InfoSendThread t = new InfoSendThread(
                                getApplicationContext(), rid, false);
                        t.start();
                    } else {
                        InfoSendThread t = new InfoSendThread(
                                getApplicationContext(), rid, true);
                        t.start();
                    }
                }
            }
        }

        // Asks the window manager service whether a navigation bar is present. Any failure leaves
        // hasNavigationBar false, and the check view then uses the default background.
        try {
            IWindowManager windowManager = IWindowManager.Stub
                    .asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
            hasNavigationBar = windowManager.hasNavigationBar(android.view.Display.DEFAULT_DISPLAY);
        } catch (Exception e) {
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;

        Log.d("densityDpi", "densityDpi=" + densityDpi);

        try {
            mAction = getIntent().getAction();

            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            mVerInfo = packageInfo.versionName;

            // Binding is asynchronous. writeStatistics calls made before onServiceConnected are
            // lost, and any exception here only prints, leaving statistics off.
            if (mIStatisticsInterfaceBinder == null) {
                Intent intent = new Intent(
                        IStatisticsInterface.class.getName());
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
    }

    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop () mLocalUpdate = " + mLocalUpdate
                + " mShouldShowBackupDailog " + mShouldShowBackupDailog);
    }

    /**
     * The menu is cleared and inflated again on each opening, so the current-version item appears
     * only while a description exists.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater flater = this.getMenuInflater();
        flater.inflate(R.menu.menu, menu);

        if (mApp.getCurrVerDesc().equals("")) {
            menu.removeItem(R.id.current_desc);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.select_file: {
            writeStatistics("B1");
             // Local install is refused below battery level 35 as reported by the application.
             // Otherwise any earlier pick is dropped and a file picker for zip files opens,
             // answered in onActivityResult with request code 100001.
             if (mApp.getBatteryLevel() < 35) {
                 showDialog(DIALOG_ID_CHARGE);
             } else {
                 mLocalFile = null;
                 Intent intent = new Intent();
                 intent.setAction("com.mediatek.filemanager.ADD_FILE");
                 intent.putExtra("type", "zip");
                 startActivityForResult(intent, MSG.RESULT_CODE_FOR_FILEMANAGER);
             }
            break;
        }
        // The empty-description branch guards a path onPrepareOptionsMenu already hides, for
        // example if the description changes while the menu is open.
        case R.id.current_desc: {
            writeStatistics("B2");
            if (mApp.getCurrVerDesc().equals("")) {
                Toast toast = Toast.makeText(this,
                        R.string.no_current_version_dese, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                showDialog(DIALOG_ID_CURRENT_VERSION_DESC);
            }
            break;
        }
        case R.id.menu_setting: {
            writeStatistics("B3");
            Intent i = new Intent(this, UpdateSettingsActivity.class);
            startActivity(i);
            break;
        }
        default:
        }
        return true;
    }

    /**
     * Clearing the observer stops service events reaching mHandler while the screen is hidden.
     * onResume recovers the missed state from the application's status and last message.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsVisible = false;
        mApp.setUpdateServiceObserver(null);
        Log.v(TAG, "onPause");

    }

    /**
     * A local install that was prepared but not started would otherwise leave the application
     * status changed, so it is reset to INITIAL. The statistics binding of onCreate is released.
     */
    @Override
    protected void onDestroy() {
        if (mLocalUpdate) {
            mApp.setStatus(UpgradeEntity.State.INITIAL);
        }
        unbindService(serviceConnection);
        Log.v(TAG, "onDestroy");
        super.onDestroy();

    }

    /**
     * Handles a push notification that reopens an existing instance. It drops any open dialog and
     * pending local install, and starts a fresh check when the application is idle, checking, or
     * ready. In any other state the stored push id is removed instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	
        Log.v(TAG, "onNewIntent() getAction = " + intent.getAction()
                + " mApp.getStatus() = " + mApp.getStatus());

        if (intent.getAction() != null
                && intent.getAction().equals("gn.com.android.update.action.start")
                && "push".equals(intent.getStringExtra("who"))) {

            // Marks the push as consumed so the onResume branch for the original launch intent
            // does not start a second check.
            mIsOnNewIntent = true;
            mLocalUpdate = false;
            myDismissDialog(mShowingDialogID);
            mShouldShowBackupDailog = false;
            if (mApp.getStatus() == UpgradeEntity.State.INITIAL
                    || mApp.getStatus() == UpgradeEntity.State.CHECKING
                    || mApp.getStatus() == UpgradeEntity.State.READY_TO_DOWNLOAD) {
                myDismissDialog(DIALOG_ID_GIVEUP);
                mFirstLoadCheck = false;
                LoadUpdateInfoCheckView();
                mState = State.CHECKING;
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
                request(MSG.REQ_USER_CHECK_UPDATE);
            } else {
                // -100 is the default getInt returns when no push id is stored, so the id is
                // removed only when one is present.
                if (getSharedPreferences("receiver_notifier", MODE_PRIVATE)
                        .getInt("receiver_notifier_push_id", -100) != -100) {
                    getSharedPreferences("receiver_notifier", MODE_PRIVATE)
                            .edit().remove("receiver_notifier_push_id")
                            .commit();
                }
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Rebuilds the screen after any return to the foreground. It first registers the observer,
     * then handles an unconsumed push launch, then picks a view from the application's status, and
     * finally replays the last service message against the resulting mState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mApp.haveNewVersionNotification()) {
            mApp.clearNotification(mApp.getNotificationId());
        }

        // Each service callback is copied into a Message with what and arg1, so all UI changes
        // happen in mHandler on the UI thread.
        mApp.setUpdateServiceObserver(new UpdateService.UpdateServiceObserver() {

            public void onMessage(int msgWhat, int arg) {
                SettingUpdate.this.mHandler.sendMessage(SettingUpdate.this.mHandler.obtainMessage(msgWhat, arg,
                        0));
            }

        });

        mIsVisible = true;
        // Seeds the on-screen progress before any view is built, so the progress view and later
        // 303 messages start from the application's downloaded count.
        downloadSize = mApp.getDownloadedSize();

        Log.v(TAG, "onResume() getAction = " + getIntent().getAction()
                + " mIsOnNewIntent = " + mIsOnNewIntent);

        String action = getIntent().getAction();

        // getIntent() still returns the launch intent on every resume, so the push check runs only
        // while mIsOnNewIntent is false. When a check starts here the method returns early and
        // skips the status restore.
        if (action != null
                && action.equals("gn.com.android.update.action.start")
                && "push".equals(getIntent().getStringExtra(
                        "who")) && !mIsOnNewIntent) {
            mIsOnNewIntent = true;
            if (mApp.getStatus() == UpgradeEntity.State.INITIAL
                    || mApp.getStatus() == UpgradeEntity.State.CHECKING
                    || mApp.getStatus() == UpgradeEntity.State.READY_TO_DOWNLOAD) {
                mFirstLoadCheck = false;
                LoadUpdateInfoCheckView();
                mState = State.CHECKING;
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
                request(MSG.REQ_USER_CHECK_UPDATE);
                return;
            } else {
                if (getSharedPreferences("receiver_notifier", MODE_PRIVATE)
                        .getInt("receiver_notifier_push_id", -100) != -100) {
                    getSharedPreferences("receiver_notifier", MODE_PRIVATE)
                            .edit().remove("receiver_notifier_push_id")
                            .commit();
                }
            }
        }

        int lastMessage = mApp.getLastMsg();
        Log.v(TAG, "onResume" + mApp.getStatus() + ", mstate =" + mState
                + ", mApp.getLastMsg()=" + lastMessage);

        // 如果上次是非正常退出，需要恢复状态
        
        switch (mApp.getStatus()) {
        // Each restore case builds its view only when mState differs, so a plain resume does not
        // re-inflate a view that is already showing.
        case DOWNLOADING:
            if (State.DOWNLOADING != mState) {
                LoadDownProgressView(false, false);
            }
            break;
        case DOWNLOAD_WAITING:
            if (State.DOWNLOAD_WAITING != mState) {
                LoadDownProgressView(false, true);
            }
            break;
        // A finished download is shown only if the package file, named from the stored MD5 key,
        // exists on either storage root. Otherwise the screen falls back to the check view without
        // an automatic check.
        case DOWNLOADCOMPLETE:
            if (State.DOWNLOADCOMPLETE != mState) {
                SharedPreferences entityPrefs = getSharedPreferences("UpgradeEntity", MODE_PRIVATE);
                String updateFileName = entityPrefs.getString("UpgradeEntity_FileMd5",
                        "update.temp");

                File sdcardFile = new File(Config.GIONEE_LOCAL_SDCARD_ROOT
                        + updateFileName + ".zip");
                File emmcFile=new File("/mnt/sdcard2" + "/" + updateFileName + ".zip");
                if (!sdcardFile.exists() && !emmcFile.exists()) {
                    mFirstLoadCheck = false;
                    LoadUpdateInfoCheckView();
                } else {
                    LoadDownCompleteView();
                }
            }
            break;
        case INSTALLCOMPLETE:
        // There is no break here, so INSTALLCOMPLETE and INITIAL also run the CHECKING case below
        // after offering the backup prompt for a pending local install.
        case INITIAL:
            if(mLocalUpdate && mShouldShowBackupDailog) {
            	showDialog(DIALOG_ID_BACKUP_START);
            }
        case CHECKING:
            if (State.INITIAL != mState) {
                mFirstLoadCheck = true;
                LoadUpdateInfoCheckView();
            }

            break;
        // A stored check result is trusted for one day. For example, a check at 10:00 and a resume
        // at 11:00 the next day is 25 hours, over the limit, so the check view is rebuilt and
        // checks again on Wi-Fi.
        case READY_TO_DOWNLOAD:
        	long saveTimer = mApp.getLastCheckTime();
        	mCheckTimer = System.currentTimeMillis();
            if (State.READY_TO_DOWNLOAD != mState) {
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
                Log.d(TAG,"saveTimer = "+saveTimer+"\tmCheckTimer = "+mCheckTimer);
                
                if (mCheckTimer -saveTimer <= FINAL_CHECK_TIMER_DELAY) {
                    LoadReadyToDownView();
                } else {
                    mFirstLoadCheck = true;
                    LoadUpdateInfoCheckView();
                }
            } else {
                // Already on the ready view but the result is stale: the check view is rebuilt
                // without an automatic check, so the user starts it.
                if ((mCheckTimer - saveTimer > FINAL_CHECK_TIMER_DELAY)) {
                    mFirstLoadCheck = false;
                    LoadUpdateInfoCheckView();
                }
            }
            break;
        // Unlike the complete case, the file key defaults to an empty string here, and the view is
        // chosen without comparing mState.
        case INSTALLING:
            SharedPreferences entityPrefs = getSharedPreferences("UpgradeEntity", MODE_PRIVATE);
            String updateFileName = entityPrefs.getString("UpgradeEntity_FileMd5",
                    "");
            File sdcardFile= new File(Config.GIONEE_LOCAL_SDCARD_ROOT + updateFileName+ ".zip");
            File emmcFile = new File("/mnt/sdcard2" + "/" + updateFileName + ".zip");

            if (!sdcardFile.exists() && !emmcFile.exists()) {
                mFirstLoadCheck = false;
                LoadUpdateInfoCheckView();
            } else {
                LoadDownCompleteView();
            }
            break;
        case DOWNLOAD_PAUSE:
            if (State.DOWNLOAD_PAUSE != mState) {
                LoadDownProgressView(true, false);
            }

            break;
            
        default:
            break;
        }

        // Replays the last service event, which may have arrived while the observer was cleared.
        // Most cases only show the matching dialog, because the status switch above has already
        // set the view and mState.
        switch (lastMessage) {
        case MSG.REQ_ALARM_CHECK_UPDATE:
            if (mState == State.CHECKING || mState == State.INITIAL) {
                mState = State.CHECKING;
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
            }
            break;
        // A download stopped by these events is restored as DOWNLOAD_PAUSE, so the dialogs are
        // tied to that state here rather than to DOWNLOADING as in the handler.
        case MSG.NOTIFY_FOLDER_LACK:
            if (State.DOWNLOAD_PAUSE == mState) {
                showDialog(DIALOG_ID_NO_SPACE);
            }
            break;
        case MSG.NOTIFY_REMOTE_FILE_NOTFOUND:
            if (State.DOWNLOAD_PAUSE == mState) {
                showDialog(DIALOG_ID_NETWORK_ERR, null);
            }
            break;
        // Unlike the handler, this does not change mState during backup; it only closes the
        // progress dialog and shows the storage dialog.
        case MSG.NOTIFY_DISK_NOSPACE:
            if (State.DOWNLOAD_PAUSE == mState) {
                showDialog(DIALOG_ID_NO_SPACE);
            } else if (State.BACKUPING == mState || State.BACKUP == mState) {
            	if (mpBackupDialog != null) {
            	    mpBackupDialog.dismiss();
            	}
                showDialog(DIALOG_ID_NO_SPACE);
            }
            break;
        case MSG.NOTIFY_FILE_MD5_ERROR:
        case MSG.NOTIFY_FILE_ERROR:
            if (State.DOWNLOAD_PAUSE == mState) {
                showDialog(DIALOG_ID_FILE_MD5_CHECK_ERR, null);
            }
            break;
        case MSG.NOTIFY_CHECK_NETWORK_ERROR:
            if (State.CHECKING == mState || State.INITIAL == mState) {
                showDialog(DIALOG_ID_NETWORK_ERR, null);
            }
            break;
        case MSG.NOTIFY_WIFI_TO_3G:
            if (State.DOWNLOAD_PAUSE == mState
                    || State.DOWNLOAD_WAITING == mState) {
                showDialog(DIALOG_ID_WIFI_TO_3G, null);
            }
            break;
        // The progress dialog exists only if this instance created it, so after a restart these
        // backup cases have no effect on it.
        case MSG.NOTIFY_BACKUP_CONTACTS_DONE:
        	if(mpBackupDialog != null){
        	    mpBackupDialog.setMessage(getResources()
                .getString(R.string.data_backup) + " 2/2"+ "\r\n" +
			 getResources().getString(R.string.note));
        	}
        	break;
        case MSG.NOTIFY_BACKUP_DONE:
        	if(mpBackupDialog != null){
        	    mpBackupDialog.dismiss();
        	}
        	if(State.BACKUPING == mState || State.BACKUPCOMPLETE == mState)
        	    showDialog(DIALOG_ID_BACKUP_DONE);
        	break;
        case MSG.NOTIFY_3G_TO_WIFI:
            if (mState == State.DOWNLOAD_PAUSE
                    || mState == State.DOWNLOAD_WAITING
                    || mState == State.DOWNLOADING) {
                myDismissDialog(DIALOG_ID_WIFI_TO_3G);
            }
            break;
        // Unlike the handler, these replay cases never reset mState to INITIAL; they only hide the
        // spinner and re-enable the menu.
        case MSG.USER_CHECK_UPDATE_FAILED:
            if (mState == State.CHECKING || mState == State.INITIAL) {
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
                mEnableMenu = true;
            }
            break;
        case MSG.AUTO_CHECK_UPDATE_COMPLETE_NO_NEW_VER:
        case MSG.USER_CHECK_UPDATE_COMPLETE_NO_NEW_VER:
            if (mState == State.CHECKING || mState == State.INITIAL) {
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
                mEnableMenu = true;
                if(mIsVisible){
                    Toast.makeText(SettingUpdate.this,
                               R.string.no_update, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case MSG.AUTO_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER:
        case MSG.USER_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER:
            if (mState == State.CHECKING || mState == State.INITIAL
                    || mState == State.READY_TO_DOWNLOAD) {
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_DISMISS);
            }
            break;

        default:
            break;
        }

    }

    /**
     * All service work goes through the application object by request id. Results come back later
     * through the observer as handler messages.
     */
    private void request(int requestId) {
        mApp.request(requestId);
    }

    /**
     * Shows a list of items to back up. Backup sets BACKUPING, shows the progress dialog and sends
     * request 116; cancel returns to the download-complete view and sends request 117.
     */
    private void LoadBackupView(State state) {
        Log.d(TAG, "LoadBackupView");
        mEnableMenu = false;
        mState = state;
        setContentView(R.layout.backup_item);
        mSettingButton = (ImageButton) findViewById(R.id.img_update_setting);
        mSettingButton.setVisibility(View.GONE);
        backViewClick();
        ListView list = (ListView) findViewById(R.id.backup_item);

        MyAdapter adpter = new MyAdapter(this);
        list.setAdapter(adpter);
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Button backupButton = (Button) findViewById(R.id.button2);
        Button cancelButton = (Button) findViewById(R.id.button3);
        backupButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mState = State.BACKUPING;
                showDialog(DIALOG_ID_BACKUPING);
                request(MSG.REQ_BACKUP_START);
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mState = State.DOWNLOADCOMPLETE;
                LoadDownCompleteView();
                request(MSG.REQ_BACKUP_CANCEL);
            }
        });
        View top = findViewById(R.id.custom_title_layout);
        top.setBackgroundResource(R.drawable.gn_tab_light_bg);
    }

    /**
     * Shows the finished-download view at 100% with the release notes. The install button goes to
     * the backup prompt, or to the charge warning below battery level 35.
     */
    private void LoadDownCompleteView() {
        Log.d(TAG, "LoadDownCompleteView");
        mState = State.DOWNLOADCOMPLETE;
        setDownloadLayout(false);
        setDownloadProgressView();

        mAnimoProcessView.setIsPause(true);
        download_pause.setText(R.string.download_ok);
        mDownloadPercent.setText("100% ");
        button = (Button) findViewById(R.id.down_text);
        TextView giveup_button = (TextView) findViewById(R.id.giveup);
        
        setWebView();

        // The total is read again so the downloaded label equals the full size, for example "50M/"
        // for 52,428,800 bytes.
        mNewFileSize = mApp.getUpdateTotleSize();
        mAnimoProcessView.setDownLoadSize(mNewFileSize);
        String temps = mSizeFormat.format(mNewFileSize / (1024.0 * 1024));
        downingSizeView.setText(temps + "M/");
        button.setText(R.string.restart_upgrade);
        giveup_button.setText(R.string.giveup_down);
		
        setTitle(R.string.download_complete_title);

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                writeStatistics("E1");
                if (mApp.getBatteryLevel() < 35) {
                    showDialog(DIALOG_ID_CHARGE);
                } else {
                    showDialog(DIALOG_ID_BACKUP_START);
                }
            }
        });
        giveup_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                writeStatistics("E3");
                showDialog(DIALOG_ID_GIVEUP);
            }
        });

    }

    /**
     * Shows the ready-to-download pane. The start button checks storage space first, then the
     * network: Wi-Fi starts at once, mobile data asks through a dialog, and no network shows the
     * error toast.
     */
    private void LoadReadyToDownView() {
        mApp.clearNotification(MSG.ID_NOTIFY_DOWNLOAD);

        Log.d(TAG, "LoadReadyToDownView");
        mState = State.READY_TO_DOWNLOAD;
        setDownloadLayout(true);
        button = (Button) findViewById(R.id.start_down);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                writeStatistics("D1");
                writeNetInfoSatics();
                if (existSDcard()) {
                    // The space check asks for the package size plus 1 MiB (1,048,576 bytes) of
                    // margin. setStoragePath also picks the target storage and shows its own toast
                    // when space is short.
                    if (setStoragePath(mNewFileSize + 1048576)) {
                        if (mApp.isWIFIConnection()) {
                            mApp.setWifiDownload(true);
                            IntentDown();
                        } else if (mApp.isMobileNetwork()) {

                            if (mApp.getOnlyWLAN()) {
                                showDialog(DIALOG_ID_ONLYWLAN);
                            } else {
                                showDialog(DIALOG_ID_NETWORK3G);
                            }
                        } else {
                            showDialog(DIALOG_ID_NETWORK_ERR);
                        }
                    }
                } else {
                    Toast.makeText(SettingUpdate.this, R.string.no_space,
                            Toast.LENGTH_LONG).show();
                }
            }

            // Starts a fresh download: progress from zero, the progress view unpaused, then
            // request 105 to the service.
            private void IntentDown() {
                Log.d("ReadyToDownload", "DownReady button onClick!");
                downloadSize = 0;
                LoadDownProgressView(false, false);
                request(MSG.REQ_DOWNLOAD);
            }
        });
        Button giveup = (Button) findViewById(R.id.giveup_text);
        giveup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_ID_GIVEUP);
            }
        });
    }

    /**
     * Waiting shows a paused bar but keeps the download counted as running. The state changes only
     * from DOWNLOADING to DOWNLOAD_WAITING and back, so a paused download is never turned into
     * waiting or running here.
     */
    private void SetWaiting(boolean isWaiting) {
        if (isWaiting) {
            mAnimoProcessView.setIsPause(true);
            if (State.DOWNLOADING == mState) {
                mState = State.DOWNLOAD_WAITING;
                if (mApp.getOnlyWLAN()) {
                    download_pause.setText(R.string.download_wait_WLAN);
                } else {
                    download_pause.setText(R.string.download_suspend);
                }
            }
        } else {
            mAnimoProcessView.setIsPause(false);
            if (State.DOWNLOAD_WAITING == mState) {
                mState = State.DOWNLOADING;
                download_pause.setText(R.string.download_center);
            }
        }
    }

    /**
     * Sets pause or running unconditionally and updates the button, status text and bar together.
     * button must already point at the view's button, since every caller assigns it first.
     */
    private void SetPause(boolean ispause) {
        if (ispause) {
            Log.d("DownloadInstall", "is pause");
            mState = State.DOWNLOAD_PAUSE;
            button.setText(R.string.continue_dowm);
            download_pause.setText(R.string.download_pause);
            mAnimoProcessView.setIsPause(ispause);
        } else {
            Log.d("DownloadInstall", "is not pause");
            mState = State.DOWNLOADING;
            button.setText(R.string.pause_down);
            download_pause.setText(R.string.download_center);
            mAnimoProcessView.setIsPause(ispause);
            mAnimoProcessView.setDownLoadSize(downloadSize);
        }
    }

    /**
     * Builds the progress pane and its click logic for a download in any of three starting modes:
     * running, paused, or waiting. Waiting is applied on top of the running setup, since
     * SetWaiting changes state only from DOWNLOADING.
     */
    private void LoadDownProgressView(boolean ispause, boolean isWaiting) {
        Log.d("DownloadInstall", "LoadDownProgressView");

        setDownloadLayout(false);
        setDownloadProgressView();
        button = (Button) findViewById(R.id.down_text);
        // If the download task is still running although the application reports a pause, the
        // button stays disabled until message 216 re-enables it.
        if (DownloadTask.getInstance(mContext,mUpgradeEntity).isRunning() &&  mApp.getStatus() 
                == UpgradeEntity.State.DOWNLOAD_PAUSE) {
            button.setEnabled(false);
        }
        mNewFileSize = mApp.getUpdateTotleSize();
        mAnimoProcessView.setNewFileSize(mNewFileSize);
        String temps = mSizeFormat.format(mNewFileSize / (1024.0 * 1024));
        
        // The percent is computed only when a total is known. For example, 30,000,000 of
        // 120,000,000 bytes gives 30,000,000 / 1,200,000 = 25%.
        if (mNewFileSize>0) {
            mDownloadPercent.setText((downloadSize / (mNewFileSize / 100)) + "% ");
        } else {
            mDownloadPercent.setText("0% ");
        }
        
        downingSizeView.setText(mSizeFormat.format(downloadSize / (1024.0 * 1024)) + "M/");
        totalSizeView.setText(temps + "M");
        mAnimoProcessView.setDownLoadSize(downloadSize);

        SetPause(ispause);
        if (isWaiting) {
            SetWaiting(isWaiting);
        }
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // A pause click updates the view and sends request 110 at once. The button is
                // disabled while the task still runs, so a second click cannot resume before the
                // task stops.
                if (State.DOWNLOADING == mState || State.DOWNLOAD_WAITING == mState) {// 当前状态为下载中
                    mState = State.DOWNLOAD_PAUSE;
                    if (DownloadTask.getInstance(mContext,
                            mUpgradeEntity).isRunning()) {
                        button.setEnabled(false);
                    }
                    button.setText(R.string.continue_dowm);
                    Log.v("down", "pause  down");
                    download_pause.setText(R.string.download_pause);
                    request(MSG.REQ_DOWNLOAD_PAUSE);
                    mAnimoProcessView.setIsPause(true);

                } else if (State.DOWNLOAD_PAUSE == mState) {// 当前状态为暂停中
                    writeNetInfoSatics();
                    // Resume checks storage first, then the network. A disallowed mobile
                    // connection or no network leaves the state paused and returns before request
                    // 111 is sent.
                    if (existSDcard()) {// 存在sd卡
                        if (setStoragePath(mNewFileSize + 1048576)) {// sd卡有空间
                            if (mApp.isWIFIConnection()) {
                                mApp.setWifiDownload(true);
                            } else if (mApp.isMobileNetwork()) {
                                if (mApp.getOnlyWLAN()) {
                                    mAnimoProcessView.setIsPause(true);
                                    showDialog(DIALOG_ID_ONLYWLAN);
                                    return;
                                } else {
                                    mApp.setWifiDownload(false);
                                }
                            } else {
                                mAnimoProcessView.setIsPause(true);
                                showDialog(DIALOG_ID_NETWORK_ERR);
                                return;
                            }
                            // Reached only with an allowed connection. The view flips to
                            // DOWNLOADING before request 111, so the next 303 messages are
                            // accepted.
                            mAnimoProcessView.setIsPause(false);
                            mState = State.DOWNLOADING;
                            button.setText(R.string.pause_down);
                            download_pause.setText(R.string.download_center);
                            mAnimoProcessView
                                    .setDownLoadSize(downloadSize);
                            request(MSG.REQ_DOWNLOAD_START);
                        }
                    } else {// 未安装sd卡
                        Toast.makeText(SettingUpdate.this, R.string.no_space,
                                Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
        // The give-up text becomes a cancel action that confirms through a dialog before sending
        // request 112.
        TextView giveup = (TextView) findViewById(R.id.giveup);
        giveup.setText(R.string.download_cancel);
        giveup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_ID_DOWNLOAD_CANCEL);
            }
        });

    }

    /**
     * The title icon acts as back. From the BACKUP state it returns to the download-complete view
     * and sends request 117; from any other state it closes the activity.
     */
    private void backViewClick() {

        ImageView image = (ImageView) findViewById(R.id.check_update_title_icon);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mState == State.BACKUP) {
                    mState = State.DOWNLOADCOMPLETE;
                    LoadDownCompleteView();
                    request(MSG.REQ_BACKUP_CANCEL);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Time of the latest ready-state resume, in milliseconds, compared with the application's last
     * check time in onResume.
     */
    private long mCheckTimer;

    /**
     * Shows the idle check view with version facts and the check button. It resets mState to
     * INITIAL and the download-layout flag, and starts a check at once when mFirstLoadCheck is set
     * and Wi-Fi is connected.
     */
    private void LoadUpdateInfoCheckView() {
        mState = State.INITIAL;
        mCheckBatteryLevel = mApp.getBatteryLevel();
        mEnableMenu = true;
        mHaveSetDownloadLayout = false;
        setContentView(R.layout.update_check_layout);
        mSettingButton = (ImageButton) findViewById(R.id.img_update_setting);
        mSettingButton
                .setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        backViewClick();
        ImageView titleIcon = (ImageView) findViewById(R.id.check_update_title_icon);
        titleIcon.setVisibility(View.GONE);
        View titleLayout = findViewById(R.id.custom_title_layout);
        ImageView backImageView = (ImageView) findViewById(R.id.check_update_background);
        View textBackgroundLayout = findViewById(R.id.text_background);

        mCheckUpdateView = (Button) findViewById(R.id.check_update);
        mCheckProgressBar = findViewById(R.id.check_progressbar);

        TextView checkWaitText = (TextView) findViewById(R.id.check_wait);
        TextView checkUpdateText = (TextView) findViewById(R.id.check_update);

        // The background image is chosen by navigation bar and density: 240 and 320 dpi with a bar
        // get their own images, and everything else uses the default.
        if (hasNavigationBar && DisplayMetrics.DENSITY_HIGH == densityDpi) {
            backImageView
                    .setImageResource(R.drawable.gn_check_update_background_hasnavigationbar_light);
        } else if (hasNavigationBar && DisplayMetrics.DENSITY_XHIGH == densityDpi) {
            backImageView
                    .setImageResource(R.drawable.gn_check_update_background_320_light);
        } else {
            backImageView
                    .setImageResource(R.drawable.gn_check_update_background_light);
        }

        if (mThemeType.equals("LIGHTTHEME")) {
            titleLayout.setBackgroundResource(R.drawable.gn_tab_light_bg);
            mCheckProgressBar
                    .setBackgroundResource(R.drawable.btn_pressed_holo_light);
            mSettingButton
            .setBackgroundResource(R.drawable.status_button_background);
        } else {
            mCheckProgressBar
                .setBackgroundResource(R.drawable.btn_pressed_holo_dark);
            titleLayout.setBackgroundResource(R.drawable.gn_tab_light_bg);
            checkUpdateText.setTextColor(Color.rgb(255, 255, 255));
            textBackgroundLayout
                    .setBackgroundResource(R.drawable.check_update_text_background_dark);
            checkWaitText.setTextColor(Color.rgb(255, 255, 255));
            mSettingButton
            .setBackgroundResource(R.drawable.status_button_background);
        }
        // The overflow button opens the options menu only while mEnableMenu is true, matching the
        // MENU key rule in onKeyUp.
        if (mSettingButton != null) {

            mSettingButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mEnableMenu) {
                        openOptionsMenu();
                    }
                }
            });

        }

        TextView lastCheckTimeTxt = (TextView) findViewById(R.id.last_check_update);
        TextView currentVersionNameTxt = (TextView) findViewById(R.id.now_version);
        TextView currentVersionNameTimeTxt = (TextView) findViewById(R.id.now_version_time);
        TextView gioneeVersionName = (TextView) findViewById(R.id.now_gionee_version);

        // Shows "GN" followed by the ROM version from its first digit on. For example "AB_V2.1"
        // gives "GN2.1". With no digit the text starts at index 10.
        String gioneeVersion = SystemProperties.get("ro.gn.gnromvernumber");
        Pattern p = Pattern.compile("\\d");
        Matcher m = p.matcher(gioneeVersion);
        int idx = 10;
        if (m.find() && !"".equals(m.group())) {
            idx = m.start();
        }
        gioneeVersionName.setText("GN" + gioneeVersion.substring(idx));

        // An empty last-check string means no check has been recorded, so a fixed "not yet
        // updated" text is shown instead.
        String lastCheckTime = mApp.getLastCheckTimeString();
        if (lastCheckTime.equals("")) {
            lastCheckTime = getResources().getString(R.string.have_not_been_update);
        }
        lastCheckTimeTxt.setText(lastCheckTime);
        currentVersionNameTxt.setText(SystemProperties.get("ro.build.display.id"));
        SimpleDateFormat formatter = new SimpleDateFormat(
                getResources().getString(R.string.date_format3));
        // The build time property is in seconds, so it is multiplied by 1000 for Date; for example
        // 1,000,000,000 becomes 1,000,000,000,000 ms.
        Date curDate = new Date(Long.parseLong(SystemProperties.get("ro.build.date.utc"))* 1000);
        currentVersionNameTimeTxt.setText(formatter.format(curDate));

        mCheckUpdateView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                writeStatistics("C1");
                writeNetInfoSatics();
                // The click does nothing until the application has received a battery-change
                // broadcast. A manual check also removes any stored push id, so a later resume
                // does not treat the push as pending.
                if (mApp.isReceivedBatteryChange()) {
                    if (getSharedPreferences("receiver_notifier", MODE_PRIVATE)
                            .getInt("receiver_notifier_push_id", -100) != -100) {
                        getSharedPreferences("receiver_notifier",
                                MODE_PRIVATE).edit()
                                .remove("receiver_notifier_push_id")
                                .commit();
                    }

                    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo.State wifiState = manager.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI).getState();

                    // Wi-Fi that is connected or still connecting checks at once. On another
                    // network a Wi-Fi reminder is shown unless the user has turned it off, and
                    // with no network only the error toast appears.
                    if (wifiState == NetworkInfo.State.CONNECTED
                            || wifiState == NetworkInfo.State.CONNECTING) {// 用户在默认wifi状态连接
                        startCheck();

                    } else { // 3G or none

                        if (CommonHelper.isNetworkAvailable(SettingUpdate.this)) { // 3g

                            if (!mApp.getWifiNextTip()) {
                                showDialog(DIALOG_ID_CHECK_WIFI_CONNECT);
                                return;
                            }

                        } else {// none network
                            showDialog(DIALOG_ID_NETWORK_ERR);
                            return;
                        }
                        startCheck();
                    }
                }
            }

            // Same three steps as every other check start: CHECKING, show the spinner through 324,
            // then request 103.
            private void startCheck() {
                mState = State.CHECKING;
                mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
                request(MSG.REQ_USER_CHECK_UPDATE);
            }
        });
        if (mApp.isWIFIConnection()&&mFirstLoadCheck) {
            mState = State.CHECKING;
            mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
            request(MSG.REQ_USER_CHECK_UPDATE);
        }
        // Clears the notification with id 10001 each time this view is shown, as
        // LoadReadyToDownView also does.
        mApp.clearNotification(MSG.ID_NOTIFY_DOWNLOAD);
    }

    /**
     * removeDialog also drops the cached instance, so the next showDialog for the id builds a
     * fresh dialog. Exceptions are only logged, so callers may pass -1 or an id that was never
     * shown.
     */
    private void myDismissDialog(int id) {
        try {
            Log.d(TAG, "myDismissDialog id :" + id);
            removeDialog(id);

            mShowingDialogID = -1;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "myDismissDialog Exception :" + e);
        }
    }

    /**
     * Runs before each managed dialog is shown. It records the id as showing and remembers it for
     * removal on configuration change; the network-error id is skipped because it never produces a
     * dialog.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        mShowingDialogID = id;
        Integer dialogID = new Integer(id);
        if (!mHaveShownDialogId.contains(dialogID)) {
            if (id != DIALOG_ID_NETWORK_ERR) {
                mHaveShownDialogId.add(dialogID);
            }
        }

        // The only-WLAN dialog is cached, so its checkbox is synced to the stored setting on each
        // show in case the setting changed elsewhere.
        if (id == DIALOG_ID_ONLYWLAN) {
            if (mWlanCheckBox.isChecked() != mApp.getOnlyWLAN()) {
                mWlanCheckBox.setChecked(mApp.getOnlyWLAN());
                Log.d(TAG, "onPrepareDialog mWlanCheckBox.setChecked "+mApp.getOnlyWLAN());
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds a managed dialog for the id. Cases that return null produce no dialog, and the
     * framework then shows nothing and caches nothing.
     */
    public Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog = null;

        switch (id) {

        case DIALOG_ID_CHECK_PROGRESS: {
            ProgressDialog pdialog = new ProgressDialog(this,6);
            dialog = pdialog;
            pdialog.setMessage(getResources().getString(
                    R.string.check_wait));
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            break;
        }

        // The network error is a toast, not a dialog. Because null is returned nothing is cached,
        // so every showDialog for this id shows the toast again.
        case DIALOG_ID_NETWORK_ERR: {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            break;
        }

        case DIALOG_ID_NO_SPACE: {
            AlertDialog.Builder noSpaceErrBuilder = new AlertDialog.Builder(this,6);
            noSpaceErrBuilder.setTitle(R.string.sd_card_abnormal);
            // The message depends on storage state: with storage mounted it names the internal or
            // the second storage by whether the download path contains /mnt/sdcard2; otherwise it
            // reports abnormal storage.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                if (mUpgradeEntity.getLocalFileName().indexOf("/mnt/sdcard2")==-1) {
                    noSpaceErrBuilder.setMessage(getResources().getString(R.string.no_space2));
                } else {
                    noSpaceErrBuilder.setMessage(getResources().getString(R.string.no_space3));
                }
                
            } else {
                noSpaceErrBuilder.setMessage(getResources().getString(
                        R.string.sd_card_abnormal_summay));
            }

            noSpaceErrBuilder.setPositiveButton(R.string.sure, null);
            dialog = noSpaceErrBuilder.create();
            break;
        }
        case DIALOG_ID_FILE_MD5_CHECK_ERR: {
            AlertDialog.Builder fileMD5ErrBuilder = new AlertDialog.Builder(this,6);
            fileMD5ErrBuilder.setTitle(R.string.title_error);
            fileMD5ErrBuilder.setMessage(R.string.file_md5_error);
            fileMD5ErrBuilder.setPositiveButton(R.string.sure,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LoadReadyToDownView();
                        }

                    });
            dialog = fileMD5ErrBuilder.create();
            break;
        }
        case DIALOG_ID_NETWORK2G: {
            AlertDialog.Builder netIs2GBuilder = new AlertDialog.Builder(this,6);
            netIs2GBuilder.setTitle(R.string.netPrompt);
            netIs2GBuilder.setMessage(R.string.des_net2GSummery);
            netIs2GBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
            dialog = netIs2GBuilder.create();
            break;
        }
        case DIALOG_ID_NETWORK3G: {
            AlertDialog.Builder netIs3GBuilder = new AlertDialog.Builder(this,6);
            netIs3GBuilder.setTitle(R.string.netPrompt);
            String message = getResources().getString(
                    R.string.des_net3Gsummery);
            netIs3GBuilder.setMessage(message);
            // Offers Wi-Fi settings as the preferred path. Only the neutral button starts a
            // mobile-data download.
            netIs3GBuilder.setPositiveButton(
                    getResources().getString( R.string.des_wlanset),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    });

            // Starts a mobile-data download: progress from zero, the Wi-Fi flag off so the service
            // knows the network chosen, the progress view, then request 105.
            netIs3GBuilder.setNeutralButton(
                    getResources().getString(R.string.continue_dowm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadSize = 0;
                            mApp.setWifiDownload(false);
                            LoadDownProgressView(false,false);
                            dialog.dismiss();
                            request(MSG.REQ_DOWNLOAD);
                        }
                    });
            dialog = netIs3GBuilder.create();
            break;
        }
        case DIALOG_ID_ONLYWLAN: {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(
                    R.layout.dialog_checkbox, null);
            // The checkbox is kept in a field so onPrepareDialog can re-sync it each time the
            // cached dialog is shown again.
            mWlanCheckBox = (CheckBox) textEntryView
                    .findViewById(R.id.dialog_checkbox);
            TextView onlyTextView = (TextView) textEntryView
                    .findViewById(R.id.dialog_text);
            onlyTextView.setText(R.string.only_WLAN_update);
            
            AlertDialog.Builder onlyWLAN = new AlertDialog.Builder(this,6);
            onlyWLAN.setTitle(R.string.netPrompt);
            onlyWLAN.setView(textEntryView);
            onlyWLAN.setMessage(R.string.des_netPrompt);

            // OK saves the checkbox as the only-WLAN setting; a checked box keeps mobile downloads
            // blocked.
            onlyWLAN.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!mWlanCheckBox.isChecked()) {
                                mApp.setOnlyWLAN(false);
                            } else {
                                mApp.setOnlyWLAN(true);
                            }
                            dialog.dismiss();
                        }

                    });
            dialog = onlyWLAN.create();
            
            break;
        }
        case DIALOG_ID_WIFI_TO_3G: {
            AlertDialog.Builder netIsWifiTo3GBuilder = new AlertDialog.Builder(this,6);
            netIsWifiTo3GBuilder.setTitle(R.string.netPrompt);
            netIsWifiTo3GBuilder.setMessage(R.string.download_3G_to_WLAN);
            netIsWifiTo3GBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
            dialog = netIsWifiTo3GBuilder.create();
            break;
        }
        // Giving up discards the update through request 114 and returns to the check view without
        // an automatic check.
        case DIALOG_ID_GIVEUP: {
            AlertDialog.Builder giveup = new AlertDialog.Builder(this,6);
            giveup.setTitle(R.string.giveup_down);
            String giveup_message = getResources().getString(
                    R.string.exitUpdate);
            giveup.setMessage(giveup_message);
            giveup.setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            writeStatistics("D2");
                            writeNetInfoSatics();
                            request(MSG.REQ_UPDATE_CANCEL);
                            mFirstLoadCheck = false;
                            LoadUpdateInfoCheckView();
                        }

                    });
            giveup.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = giveup.create();
            break;
        }
        case DIALOG_ID_CURRENT_VERSION_DESC: {
        	WebView view = new WebView(this);
            view.setBackgroundColor(Color.TRANSPARENT);         

            String currentDescText = mApp.getCurrVerDesc();
            // Paragraph tags get white text so the description stays readable on the transparent
            // WebView over a dark dialog.
            currentDescText = currentDescText.replaceAll("<p>", "<p style=\"color:#FFFFFF;\" >");
            view.loadDataWithBaseURL(null, currentDescText, "text/html", "utf-8", null);
            // Consuming long clicks suppresses the WebView's default long-press behavior.
            view.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        	
            AlertDialog.Builder currentDesc = new AlertDialog.Builder(this,6);
            currentDesc.setTitle(R.string.current_version_desc);
            currentDesc.setView(view);
            currentDesc.setPositiveButton(
                    getResources().getString(R.string.sure),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = currentDesc.create();
            break;
        }
        case DIALOG_ID_CHECK_LOCAL_UPDATE_FILE: {
            ProgressDialog pdialog = new ProgressDialog(this,6);
            pdialog.setMessage(getResources().getString(
                    R.string.check_local_file));
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            dialog = pdialog;
            break;
        }
        case DIALOG_ID_CHECK_LOCAL_UPDATE_FILE_WRONG: {
            AlertDialog.Builder checkFileFailedDialog = new AlertDialog.Builder(this,6);
            checkFileFailedDialog.setMessage(R.string.check_local_file_failed);
            checkFileFailedDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = checkFileFailedDialog.create();
            break;
        }
        case DIALOG_ID_BACKUP_START: {
        	AlertDialog.Builder backupStartDialog = new AlertDialog.Builder(this,6);
            backupStartDialog.setTitle(R.string.backup_tips);
            backupStartDialog.setMessage(R.string.backup_summay);
            
            // When the system property is set and not "no", the backup button opens the backup
            // app's activity with request code 100000, answered in onActivityResult.
            final String backupSupport = SystemProperties.get(
					"ro.gn.backup.manage.support");
            if((!backupSupport.equals("")) && (!backupSupport.equals("no"))) {
                backupStartDialog.setPositiveButton(R.string.backup_start,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            writeStatistics("E2");
                            Intent intent = new Intent();
                            intent.setAction("gn.com.android.backuprestore.WelcomeActivity");
                            intent.putExtra("ota", true);
                            startActivityForResult(intent, MSG.RESULT_CODE_FOR_BACKUP);
                        }
                    }
                 );
            } else {
                // Without that app, the backup list of this screen backs up through request 116.
                backupStartDialog.setPositiveButton(R.string.backup_start,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request(MSG.REQ_BACKUP_ENTER);
                            LoadBackupView(State.BACKUP);
                        }
                    }
                 );
            }
            // Install without backup: a local package is passed to updateFromLocal, and a
            // downloaded one is installed through request 107 with mState set to INSTALLING.
            backupStartDialog.setNegativeButton(R.string.restart_upgrade,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShouldShowBackupDailog = false;
                        if(mLocalUpdate) {
                        	mLocalUpdate = false;
                        	updateFromLocal(mLocalFile);
                        } else {
                        	mState = State.INSTALLING;
                        	request(MSG.REQ_INSTALL);
                        }
                    }
                }
            );
            // Dismissing with back forgets the local package, so a later install must start with a
            // new pick.
            backupStartDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		mShouldShowBackupDailog = false;
            		mLocalUpdate = false;
                    mLocalFile = null;
            	}
            });
            dialog = backupStartDialog.create();
            break;
        }
        case DIALOG_ID_BACKUPING: {
            // Kept in mpBackupDialog so handler messages can update the step text or dismiss it.
            // The text starts at step 1 of 2.
            mpBackupDialog = new ProgressDialog(this,6);
            mpBackupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mpBackupDialog.setTitle(R.string.data_backup_title);
            
            mpBackupDialog.setMessage(getResources()
                    .getString(R.string.data_backup) + " 1/2" + "\r\n" +
					 getResources().getString(R.string.contacts));

            mpBackupDialog.setIndeterminate(false);
            // Both cancel paths return to BACKUP and send request 118; only the button also
            // dismisses explicitly.
            mpBackupDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        Log.d(TAG, "mpBackupDialog onCancel");
	                        mState = State.BACKUP;
	                        request(MSG.REQ_BACKUP_BREAK);
	                    }
                    });

            mpBackupDialog
                    .setButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                	mState = State.BACKUP;
                                    dialog.dismiss();
                                    request(MSG.REQ_BACKUP_BREAK);
                                }
                    });
            dialog = mpBackupDialog;
            break;
        }
        // Shown after backup. Its positive button installs, the same way as the no-backup path of
        // the start dialog, local or downloaded.
        case DIALOG_ID_BACKUP_DONE: {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this,6);
            alert.setTitle(R.string.backup_over_title);
            alert.setMessage(R.string.backup_over_summay);
            
            final String backupSupport = SystemProperties.get(
					"ro.gn.backup.manage.support");
            
            // With backup support, the negative button just closes the dialog and keeps the local
            // package; only cancelling with back forgets it.
            if((!backupSupport.equals("")) && (!backupSupport.equals("no"))) {
            	alert.setPositiveButton(R.string.backup_over_giveup,
		                new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog,
		                            int whichButton) {
		                        dialog.dismiss();
		                        if(mLocalUpdate) {
			                        updateFromLocal(mLocalFile);
			                        mLocalUpdate = false;
		                        } else {
		                        	request(MSG.REQ_INSTALL);
		                        }
		                    }
		                })
		                .setNegativeButton(R.string.cancel, null)
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel( DialogInterface dialog) {
		                    	mLocalUpdate = false;
		                        mLocalFile = null;
		                    }
		                });
            } else {
            	
            	// Without backup support, both cancel and the negative button return to BACKUP,
            	// forget the local package and send request 118.
            	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		Log.d(TAG, "mpBackupDialog onCancel");
                    mState = State.BACKUP;
                    mLocalUpdate = false;
                    mLocalFile = null;
                    request(MSG.REQ_BACKUP_BREAK);
            	}
            	});
            	alert.setPositiveButton(R.string.backup_over_giveup,
		                new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog,
		                            int whichButton) {
		                        dialog.dismiss();
		                        if(mLocalUpdate) {
		                        	mLocalUpdate = false;
			                        updateFromLocal(mLocalFile);
		                        } else {
		                        	request(MSG.REQ_INSTALL);
		                        }
		                    }
		                })
		                .setNegativeButton(R.string.cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog,
		                            int whichButton) {
		                        dialog.dismiss();
		                        mState = State.BACKUP;
		                        mLocalUpdate = false;
		                        mLocalFile = null;
		                        request(MSG.REQ_BACKUP_BREAK);
		                    }
		                });
            }
            dialog = alert.create();
            break;
        }
        case DIALOG_ID_CHARGE: {
            dialog = new AlertDialog.Builder(this,6)
                    .setTitle(R.string.battery_title)
                    .setMessage(R.string.battery_summery2)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
            break;
        }
        // Confirming the cancel shows the ready view first and then sends request 112 to stop the
        // download.
        case DIALOG_ID_DOWNLOAD_CANCEL: {
            dialog = new AlertDialog.Builder(this,6)
                    .setTitle(R.string.download_cancel_title)
                    .setMessage(R.string.download_cancel_summay)
                    .setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LoadReadyToDownView();
                            request(MSG.REQ_DOWNLOAD_CANCEL);
                        }
                    }).create();
            break;
        }
        // A valid but not newer local package needs confirmation. OK continues to the backup
        // prompt; the negative button or back forgets the package.
        case DIALOG_ID_OLD_VERSION_WARNING: {
            dialog = new AlertDialog.Builder(this,6)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.old_version_warning_title)
            .setMessage(R.string.old_version_warning_message)
            .setNegativeButton(R.string.cannel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            mLocalUpdate = false;
                            mLocalFile = null;
                        }
                    })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            mShouldShowBackupDailog = true;
                            showDialog(DIALOG_ID_BACKUP_START);
                        }
                    })
                    .setOnCancelListener(new OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mLocalUpdate = false;
                            mLocalFile = null;
                            dialog.dismiss();
                        }
                    })
            .create();
            break;
        }
        // Reminds about Wi-Fi before a check on another network. A checked box stores a flag that
        // makes the check button skip this dialog from then on. The check starts either way.
        case DIALOG_ID_CHECK_WIFI_CONNECT: {//wifi提醒
            LayoutInflater factory = LayoutInflater.from(this);  
            final View textEntryView = factory.inflate(R.layout.dialog_checkbox, null);  
            final CheckBox viewCheckBox = (CheckBox) textEntryView.findViewById(R.id.dialog_checkbox);
            TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
            textView.setText(R.string.dialog_check_wifi_text);
            dialog = new AlertDialog.Builder(this,6)
            .setTitle(R.string.dialog_check_wifi_title)
            .setMessage(R.string.dialog_check_wifi_message)
            .setView(textEntryView)
            .setPositiveButton(R.string.dialog_check_wifi_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (viewCheckBox.isChecked()) {
                                mApp.setWifiNextTip(true);
                            }
                            mState = State.CHECKING;
                            mHandler.sendEmptyMessage(MSG.REQ_CHECK_PROCESSBAR_SHOW);
                            request(MSG.REQ_USER_CHECK_UPDATE);
                        }
                    })
            .create();
            break;
        }
        }
        return dialog;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or removed storage counts
     * as absent.
     */
    public boolean existSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

    }
    
    /**
     * Picks where the download goes, internal or second storage, and reports whether there is
     * room. It may rewrite the entity's local file name and shows a toast when space is short.
     * fileSize is the total plus 1 MiB from the callers.
     */
    private boolean setStoragePath(int fileSize){
        boolean hasSpace = true;
        boolean isSdcardExist = CommonHelper.isExSdcardInserted();
        
        Log.d(TAG, "setStoragePath():  isSdcardExist = "+isSdcardExist+",fileSize = "+fileSize);
        // Without the removable card only the default storage is used. A partial file reduces the
        // need: for a 201 MiB request and 150 MiB already on disk, 201 - 150 + 1 = 52 MiB must be
        // free.
        if(!isSdcardExist) {
            mUpgradeEntity.setLocalFileName(CommonHelper.getExternalStorageDirectory());
            File downloadFile = new File(mUpgradeEntity.getLocalFileName());
            int needSpace = fileSize;
            if(downloadFile.exists()){
                needSpace = needSpace - (int)downloadFile.length() + 1048576;
            }
            Log.d(TAG, "setStoragePath(): no sdcard , use /mnt/sdcard");
            if(needSpace >= CommonHelper.getSDCardAvailableSpace() ) {
                Toast.makeText(this, R.string.no_space2, Toast.LENGTH_LONG).show();
                hasSpace =  false;
            } 
        } else {
          //has sdcard  
            String lastFileName = mUpgradeEntity.getLocalFileName();
            Log.d(TAG, "setStoragePath(): lastFileName = "+lastFileName);
            File file = new File(lastFileName);
            // The last download went to the second storage. An existing partial file keeps it
            // there if the remainder fits; otherwise default storage is tried first, then the
            // second.
            if (lastFileName.indexOf("/mnt/sdcard2/")!=-1) {
                //use emmc
                if(file.exists()) {
                        if ( fileSize - (int)file.length() + 1048576 < CommonHelper.getEmmcAvailableSpace(this)){
                            Log.d(TAG, "setStoragePath(): file exists in emmc ,use emmc");
                        } else {
                            Log.d(TAG, "setStoragePath(): file exsists in emmc , but emmc has no space)");
                            Toast.makeText(this, R.string.no_space3, Toast.LENGTH_LONG).show();
                            hasSpace =false;
                        }
                } else {
                    // With no partial file, default storage is preferred. The second storage is
                    // used only when default is too small, and with neither large enough the path
                    // is reset to default and false is returned.
                    if (fileSize < CommonHelper.getSDCardAvailableSpace()){
                        Log.d(TAG, "setStoragePath(): file not exists, use /mnt/sdcard");
                        mUpgradeEntity.setLocalFileName(CommonHelper.getExternalStorageDirectory());
                    } else if (fileSize < CommonHelper.getEmmcAvailableSpace(this)) {
                        Log.d(TAG, "setStoragePath(): file not exists,  /mnt/sdcard has no space ,use emmc");
                        Toast.makeText(this, R.string.use_emmc, Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "setStoragePath(): file not exists, use sdcard, both emmc and sdcard has no space");
                        mUpgradeEntity.setLocalFileName(CommonHelper.getExternalStorageDirectory());
                        Toast.makeText(this, R.string.no_space2, Toast.LENGTH_LONG).show();
                        hasSpace = false;
                    }
                }
            } else {
                //use /mnt/sdcard
                if(file.exists()) {
                        // A partial file on default storage stays there only if the remainder plus
                        // 1 MiB fits; no switch to the second storage is tried.
                        if ( fileSize - (int)file.length() + 1048576< CommonHelper.getSDCardAvailableSpace()){
                            Log.d(TAG, "setStoragePath(): file exists in /mnt/sdcard ,use /mnt/sdcard");
                        } else {
                            Log.d(TAG, "setStoragePath(): file exists in /mnt/sdcard ,/mnt/sdcard has no space");
                            Toast.makeText(this, R.string.no_space2, Toast.LENGTH_LONG).show();
                            hasSpace =  false;
                        }
                } else {
                    // With no file on default storage, a file of the same name on the second
                    // storage means an earlier download moved there, so that path is reused and
                    // needs the full size free.
                    File emmcfile = new File("/mnt/sdcard2" + 
                                    "/" + lastFileName.substring(lastFileName.lastIndexOf("/")+1));
                    if(emmcfile.exists()){
                        mUpgradeEntity.setLocalFileName("/mnt/sdcard2");
                        if (fileSize  < CommonHelper.getEmmcAvailableSpace(this)){
                            Log.d(TAG, "setStoragePath(): file exists in emmc ,use emmc");
                        } else {
                            Log.d(TAG, "setStoragePath(): file exsists in emmc , but emmc has no space)");
                            Toast.makeText(this, R.string.no_space3, Toast.LENGTH_LONG).show();
                            hasSpace =  false;
                        }
                        
                    } else {
                        // Same preference as above: default storage, then second storage, then
                        // failure with the path reset to default.
                        if (fileSize  < CommonHelper.getSDCardAvailableSpace()){
                            Log.d(TAG, "setStoragePath(): use /mnt/sdcard");
                            mUpgradeEntity.setLocalFileName(CommonHelper.getExternalStorageDirectory());
                        } else if (fileSize  < CommonHelper.getEmmcAvailableSpace(this)) {
                            Log.d(TAG, "setStoragePath(): file not exists, /mnt/sdcard has no space, use emmc");
                            mUpgradeEntity.setLocalFileName("/mnt/sdcard2");
                            Toast.makeText(this, R.string.use_emmc, Toast.LENGTH_LONG).show();
                        } else {
                            Log.d(TAG, "setStoragePath(): file not exists, use sdcard, both emmc and sdcard has no space");
                            mUpgradeEntity.setLocalFileName(CommonHelper.getExternalStorageDirectory());
                            Toast.makeText(this, R.string.no_space2, Toast.LENGTH_LONG).show();
                            hasSpace =  false;
                        }
                        
                    }
                }
            }
        }
        return hasSpace;
    }

    /**
     * Handles two results: the backup activity (100000) and the file picker (100001). Both act
     * only on RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
        Log.d(TAG, "requestCode=" + requestCode + "resultCode=" + resultCode);
        // After a successful backup, the completion dialog is offered only when the application is
        // idle or has a finished download.
        if(requestCode == MSG.RESULT_CODE_FOR_BACKUP) {
            if(resultCode == RESULT_OK) {
                mShouldShowBackupDailog = false;
                if (mApp.getStatus() == UpgradeEntity.State.INITIAL
                        || mApp.getStatus() == UpgradeEntity.State.DOWNLOADCOMPLETE) {
                    showDialog(DIALOG_ID_BACKUP_DONE);
                }
            }
            
        } else if (requestCode == MSG.RESULT_CODE_FOR_FILEMANAGER) {
            // A picked file is accepted only while the application is idle. The path must exist,
            // pass the ASCII check and end in .zip; the package is then checked on a background
            // thread while a spinner shows.
            if (resultCode == RESULT_OK) {
                if (mApp.getStatus() == UpgradeEntity.State.INITIAL) {
                    String path = data.getStringExtra("name");
                    Log.d(TAG, "onActivityResult() path = "+path);
                    if (path != null && path.length() != 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            if(!CommonHelper.isAsci(path)){
                                Toast.makeText(this, R.string.not_ascii, Toast.LENGTH_SHORT)
                                    .show();
                                return;
                            }
                            if (path.endsWith(".zip")) {
                                showDialog(DIALOG_ID_CHECK_LOCAL_UPDATE_FILE);
                                CheckThread thread = new CheckThread(path);
                                thread.start();
                            } else {
                                Log.e(TAG, "onActivityResult() wrong type");
                            }
                        } else {
                            Log.e(TAG, "onActivityResult() file not exists");
                        }

                    } else {
                        Log.e(TAG, "onActivityResult() path is null");
                    }
                }
            }
        }
    }
    
    /**
     * Checks a local package off the UI thread and posts message 323 with arg1 set to 1, 0 or -1.
     * Both positive and zero results record the file as the pending local install before posting,
     * so the handler finds mLocalFile set.
     */
    private class CheckThread extends Thread {
    	
    	private String mPath;
    	
    	public CheckThread(String path)  {
    		mPath = path;
    	}
    	
    	public void run() {
    	    Message msg = Message.obtain();
            msg.what = MSG.UPDATE_CHECK_LOCAL_FILE_COMPLETE;
            int result = CommonHelper.checkUpdatePackage(mPath);
            if(result>0) {
            	mLocalFile = new File(mPath);
            	mLocalUpdate = true;
            	msg.arg1 = 1;
            } else if(result == 0) {
                mLocalFile = new File(mPath);
                mLocalUpdate = true;
                msg.arg1 = 0;
            } else msg.arg1 = -1;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Drops every dialog shown so far so they are rebuilt for the new configuration, resets
     * mState and the layout flag, and rebuilds the view from the application's status as a resume
     * does, since the activity handles the change itself and gets no resume.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        Log.d(TAG, "onConfigurationChanged() mIsOnNewIntent=" + mIsOnNewIntent
                + " mApp.getStatus() = " + mApp.getStatus());
        
        myDismissDialog(mShowingDialogID);
        
        mState = State.UNKNOWN;
        mHaveSetDownloadLayout = false;
        for(Integer id : mHaveShownDialogId){
            try{
                removeDialog(id.intValue());
            }catch(Exception e){
                Log.e(TAG, "onConfigurationChanged() removeDialog (id = "+id+")"+e.toString());
            }
        }
        mHaveShownDialogId.clear();
        onResume();
    }
    
    /**
     * Starts installing a local package by broadcasting a request with the package path rewritten
     * for the installer. It does nothing if the file is missing and stops on a path outside /mnt
     * or /storage.
     */
    private void updateFromLocal(File updateFile) {
    	if(updateFile == null) {
            Log.e(TAG, "updateFile is null");
            return;
    	} 
        if (!updateFile.exists()) {
            Toast.makeText(this, R.string.file_not_exists,
            Toast.LENGTH_SHORT).show();
            Log.d(TAG, "updateFromLocal file not exists, return");
            return;
    	}
    	Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
        intent.putExtra("OTAUpdate", true);
        File dirOtaTest = new File(Config.GIONEE_LOCAL_SDCARD_ROOT + "otatest1234567890");
        // A marker directory under the configured local root adds a test mode extra to the
        // request.
        if(dirOtaTest.exists()) {
        	intent.putExtra("mode", "test");
        }
        String path = updateFile.getAbsolutePath();
        Log.d(TAG, "updateFromLocal() begin path = "+path);
        // A /mnt path loses its prefix. Without the removable card, /sdcard is renamed /sdcard2:
        // /mnt/sdcard/u.zip becomes /sdcard2/u.zip, while with the card it stays /sdcard/u.zip.
        if(path.startsWith("/mnt")) {
            path = path.substring(path.indexOf("/mnt")+4);
            if(path.indexOf("/sdcard2") == -1) {
                if(!CommonHelper.isExSdcardInserted()) {
                    path = path.replaceFirst("/sdcard", "/sdcard2");  
                }
            }
        } else if(path.startsWith("/storage")) {
            // A /storage path loses its prefix. sdcard0 becomes /sdcard2 without the removable
            // card and /sdcard with it, and sdcard1 always becomes /sdcard2; for example
            // /storage/sdcard1/u.zip gives /sdcard2/u.zip.
            path = path.substring(path.indexOf("/storage")+8);
            if(path.startsWith("/sdcard0")){
            
                if(!CommonHelper.isExSdcardInserted()) {
                    path = path.replaceFirst("/sdcard0", "/sdcard2");  
                 } else {
                    path = path.replaceFirst("/sdcard0", "/sdcard");  
                 }
            
            } else if(path.startsWith("/sdcard1")) {
                path = path.replaceFirst("/sdcard1", "/sdcard2");  
            }
        
        } else {
            Log.e(TAG, "updateFromLocal() error path");
            return;
        }
        
        Log.d(TAG, "updateFromLocal() path = "+path);
        
        intent.putExtra("FileName", path);
        sendBroadcast(intent);
    }
    
    /**
     * Swallows MENU while the menu is disabled. Back in the BACKUP state returns to the
     * download-complete view with request 117 instead of closing, matching backViewClick.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(TAG, "onKeyUp() KeyEvent.KEYCODE_MENU mEnableMenu = "+mEnableMenu);
            if (!mEnableMenu) {
                return true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (mState == State.BACKUP)){
        	mState = State.DOWNLOADCOMPLETE;
            LoadDownCompleteView();
            request(MSG.REQ_BACKUP_CANCEL);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Fills the release-note WebView and themes its surroundings. It also wires the "more" row to
     * open the full notes when a notes URL exists.
     */
    private void setWebView(){
    	WebView releaseWebView = (WebView) findViewById(R.id.new_func_desc);
        releaseWebView.setVerticalScrollBarEnabled(false);
        releaseWebView.setHorizontalScrollBarEnabled(false);
        if(GnSettingUpdateThemeUtils.getThemeType(getApplicationContext())
        		.equals("DARKTHEME")){
        	 // In the dark theme paragraphs are forced white, because the WebView background is
        	 // made transparent below.
        	 String realseNote = mApp.getUpdateVerDesc();
             realseNote = realseNote.replaceAll("<p>", "<p style=\"color:#FFFFFF;\" >");
             releaseWebView.loadDataWithBaseURL(null, realseNote, "text/html", "utf-8", null);
        } else {
        	releaseWebView.loadDataWithBaseURL(null, mApp.getUpdateVerDesc(), "text/html", "utf-8", null);
        }
        
        releaseWebView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        //background的设置
        View releaseNoteLayout = findViewById(R.id.realse_note_layout);
    	View webviewDivider = findViewById(R.id.webview_diviver);
    	LinearLayout linearMore = (LinearLayout) findViewById(R.id.morelinear);
		if(GnSettingUpdateThemeUtils.getThemeType(getApplicationContext())
        		.equals("DARKTHEME")){
			releaseNoteLayout.setBackgroundResource(R.drawable.dark_background);
			releaseWebView.setBackgroundColor(Color.TRANSPARENT);
			webviewDivider.setBackgroundColor(Color.rgb(47, 47, 47));
			linearMore.setBackgroundResource(R.drawable.status_more_background_dark);
        } else {
        	releaseNoteLayout.setBackgroundResource(R.drawable.white_background);
        	releaseWebView.setBackgroundColor(Color.WHITE);
        	webviewDivider.setBackgroundColor( Color.rgb(159, 159, 159));
        	linearMore.setBackgroundResource(R.drawable.status_more_background);
        }
    
        // The string values "null" and a single space both mean no further notes: the "more" row
        // and divider are hidden and Ds0 is logged instead of Ds1.
        if(mUpgradeEntity.getReleaseNote().equals("null")||mUpgradeEntity.getReleaseNote().equals(" ")){
        	writeStatistics("Ds0");
            writeNetInfoSatics();
        	linearMore.setVisibility(View.GONE);
        	webviewDivider.setVisibility(View.GONE);
        } else {
        	writeStatistics("Ds1");
            writeNetInfoSatics();
            linearMore.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				writeStatistics("D3");
                    writeNetInfoSatics();
    				if(!CommonHelper.isNetworkAvailable(SettingUpdate.this))
    				{
    				    showDialog(DIALOG_ID_NETWORK_ERR);
    				} else 
    				{
    					Intent intent = new Intent(SettingUpdate.this, MoreInfoActivity.class);
    					intent.putExtra("moreInfoURL", mUpgradeEntity.getReleaseNote());
    					startActivity(intent);
    				}
    			}
    		});
        }
    }
    
    /**
     * Puts the shared download layout on screen and shows either the ready pane or the progress
     * pane. The layout is inflated only on the first call after a reset, so switching panes keeps
     * the existing widgets.
     */
    private void setDownloadLayout(boolean isReadyLayout){
    	if(!mHaveSetDownloadLayout){
    		setContentView(R.layout.download_layout);
        	mHaveSetDownloadLayout = true;
    	} 
    	mEnableMenu = false;
        mSettingButton = (ImageButton) findViewById(R.id.img_update_setting);
        mSettingButton.setVisibility(View.GONE);
        View diviverView = findViewById(R.id.diviver);
        backViewClick();
        View top = findViewById(R.id.custom_title_layout);
        top.setBackgroundResource(R.drawable.gn_tab_light_bg);
        setTitle(R.string.check_update_title);
        View readyLayout = findViewById(R.id.download_ready_layout);
        View progressLayout = findViewById(R.id.download_progress_layout);
        if(isReadyLayout){
        	progressLayout.setVisibility(View.GONE);
        	readyLayout.setVisibility(View.VISIBLE);
        } else {
        	progressLayout.setVisibility(View.VISIBLE);
        	readyLayout.setVisibility(View.GONE);
        }
        
        TextView summaryTextView = (TextView) findViewById(R.id.new_version_summary);
        TextView newVersionAndSize = (TextView) findViewById(R.id.new_version_num_and_fileSize);
        CommonHelper.getProductVersion("");
        String ver = mApp.getUpdateVersion();
        
        if(GnSettingUpdateThemeUtils.getThemeType(getApplicationContext())
        		.equals("DARKTHEME")){
        	summaryTextView.setTextColor(Color.rgb(255, 255, 255));
        	newVersionAndSize.setTextColor(Color.rgb(255, 255, 255));
        	diviverView.setBackgroundColor(Color.rgb(47, 47, 47));
        	
        } else if(GnSettingUpdateThemeUtils.getThemeType(getApplicationContext())
        		.equals("LIGHTTHEME")){
        	summaryTextView.setTextColor(Color.rgb(66, 66, 66));
        	newVersionAndSize.setTextColor(Color.rgb(66, 66, 66));
        }
        
        // Prefers the total from the application. When it is 0 or less, the file size string is
        // parsed instead, and a parse failure falls back to 0, shown as "0M".
        mNewFileSize = mApp.getUpdateTotleSize();
        String temps = mSizeFormat.format(mNewFileSize / (1024.0 * 1024));
        if (mNewFileSize>0) {
            newVersionAndSize.setText(ver + "(" +  temps + "M)");
        } else {
            int totalSize = 0;
            try {
                totalSize = Integer.parseInt(mApp.getUpdateFileSize());
            } catch (Exception e) {
                Log.e(TAG, "LoadReadyToDownView() mApp.getUpdateFileSize() == null");
            }
            newVersionAndSize.setText(ver + "(" +  mSizeFormat.format(totalSize / (1024.0 * 1024))  + "M)");
        }
        
        setWebView();
    }
    
    /**
     * Binds the progress widgets that the handler's progress messages update. It must run after
     * setDownloadLayout, since the views exist only in the download layout.
     */
    private void setDownloadProgressView(){
    	totalSizeView = (TextView) findViewById(R.id.update_file_size);
        mDownloadPercent = (TextView) findViewById(R.id.downed_percent);
        mAnimoProcessView = (AnimoProcessView) findViewById(R.id.down_animoprocessview);
        download_pause = (TextView) findViewById(R.id.download_pause);
        downingSizeView = (TextView) findViewById(R.id.downing_size);
        mNewFileSize = mApp.getUpdateTotleSize();
        String temps = mSizeFormat.format(mNewFileSize / (1024.0 * 1024));
        totalSizeView.setText(temps + "M");
        if(GnSettingUpdateThemeUtils.getThemeType(getApplicationContext())
        		.equals("DARKTHEME")){
        	totalSizeView.setTextColor(Color.rgb(255, 255, 255));
        	mDownloadPercent.setTextColor(Color.rgb(255, 255, 255));
        	download_pause.setTextColor(Color.rgb(255, 255, 255));
        	downingSizeView.setTextColor(Color.rgb(255, 255, 255));
        } else if(GnSettingUpdateThemeUtils.getThemeType(getApplicationContext())
        		.equals("LIGHTTHEME")){
        	totalSizeView.setTextColor(Color.rgb(66, 66, 66));
        	mDownloadPercent.setTextColor(Color.rgb(66, 66, 66));
        	download_pause.setTextColor(Color.rgb(66, 66, 66));
        	downingSizeView.setTextColor(Color.rgb(66, 66, 66));
        }
    }
}
