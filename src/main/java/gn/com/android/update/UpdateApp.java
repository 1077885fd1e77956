/*
 * Keeps the process-wide state of a system-update flow: it restores and persists the update state,
 * turns requests from the UI into state changes plus intents for UpdateService, and filters
 * service results before passing them on to one registered observer. State lives in mStatus and is
 * mirrored into the "gn.com.android.update_preferences" preferences, while package metadata is
 * read from a separate "UpgradeEntity" preferences file. Network, battery and storage-eject
 * receivers, together with one-shot timers, feed events back into the same synchronized
 * request/NotifyToObserver/checkTryToDown methods. It also schedules the repeating auto-check
 * alarm and owns the download-progress notification (id 10001) and the new-version notification
 * (id 320).
 */
package gn.com.android.update;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.gionee.internal.telephony.GnTelephonyManagerEx;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Messages to the service always travel as an int extra named "message" on an intent for
 * UpdateService. When no observer is attached, the most recent forwarded message is kept in
 * mLastMsg so that an observer attached later can read it once.
 */
public class UpdateApp extends Application {
	private static final String TAG = "UpdateApp";

	public static final String APP_SETTING = "gn.com.android.update_preferences";
	public static final String LAST_CHECK_TIME = "last_check_time_key";
	public static final String LAST_UPDATE_TIME = "last_update_time_key";
	public static final String APP_SETTING_CURR_VERSION_DESC = "current_version_desc";
	private static final String APP_SETTING_UPDATE_VERSION = "update_version";
	public static final String APP_SETTING_DOWNLOAD_FILE_NAME = "download_file_name";
	private static final String WIFI_CONNECT_DATE_KEY = "wifi_connect_date";
	public static final String DIALOG_CHECK_WIFI_CONNECT_NEXTTIP = "wifi_connect_nexttip";
	public static final String APP_SETTING_UPDATE_STATE = "current_update_state";
	public static final String SETTING_KEY_AUTO_CHECK_DURATION = "auto_update_key_duration";
	public static final String SETTING_KEY_AUTO_CHECK_ENABLE = "auto_update_key_enable";
	public static final String SETTING_KEY_AUTO_ONLY_WLAN = "auto_only_wlan";
	public static final String LUANCHER_HAVE_ONE_OR_NOT = "lancher_have_one or _not";
	public static final String CHECK_FIRSTTIME_COMPLETE = "check_firsttime_complete";

	private static final String NOTIFY_VERSION_KEY = "notify_version_key";

	/**
	 * In-memory update state; setStatus writes it through to APP_SETTING_UPDATE_STATE, but a few
	 * paths assign it directly and persist it themselves or not at all.
	 */
	private UpgradeEntity.State mStatus;
	private SharedPreferences mSettingPreferences;

	private UpdateService mUpdateService = null;
	private UpdateService.UpdateServiceObserver mServiceObserver = null;

	/**
	 * Byte count of the package downloaded so far, used as the numerator of every progress
	 * percentage.
	 */
	private int mDownloadedSize = 0;
	/**
	 * Percentage in 0..100 once the first battery broadcast has arrived; -1 until then.
	 */
	private int mBatteryLevel = -1;
	private boolean mIsCharging = false;
	private boolean mIsWifiDownload = false;
	/**
	 * Becomes true on the first battery broadcast and never goes back, so message 208 reaches the
	 * observer only once per process.
	 */
	private boolean mIsReceivedBatteryChange = false;

	private Notification mNotification = null;
	private PendingIntent mContentIntent = null;
	private NotificationManager mNotifyManager = null;

	public static final String NOTIFY_LAUNCHER_ACTION = "com.gionee.intent.action.NEWVERSION";

	/**
	 * Set when a download that had started on Wi-Fi is paused because only a mobile network
	 * remains; checkTryToDown resumes a DOWNLOAD_PAUSE state only while this is true.
	 */
	private boolean mIsWifiTo3G = false;

	/**
	 * One-shot flag set in onCreate when the process comes back in the middle of a download;
	 * themeChanged consumes it to resume that download.
	 */
	private boolean mIsThemeChangedNeedToDown = false;

	/**
	 * Single-slot mailbox, where 0 means empty; each new stored message overwrites the previous
	 * one.
	 */
	private int mLastMsg = 0;

	/**
	 * These two flags track whether the connectivity and eject receivers are currently registered,
	 * so every register or unregister happens once and in pairs.
	 */
	private boolean mFlagOfConnectionChangedReceiver = false;
	private boolean mFlagOfMountChangedReceiver = false;

	private UpgradeEntity mUpgradeEntity = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mIsThemeChangedNeedToDown = false;

		Log.d(TAG, "KPRMUpdateApp.onCreate()! this" + this);

		mSettingPreferences = getSharedPreferences(APP_SETTING, MODE_PRIVATE);

		int stateValue = mSettingPreferences.getInt(APP_SETTING_UPDATE_STATE,
				UpgradeEntity.State.INITIAL.getValue());

		// Maps the stored int back to its enum constant by comparing getValue(); with no match,
		// mStatus stays as it was.
		for (UpgradeEntity.State state : UpgradeEntity.State.values()) {
			if (state.getValue() == stateValue)
				mStatus = state;
		}
		switch (mStatus) {
		case INITIAL:
			break;
		// A check or a completed install cannot survive a process restart, so both go back to
		// INITIAL and the cached package metadata is wiped.
		case CHECKING:
		case INSTALLCOMPLETE:
			mStatus = UpgradeEntity.State.INITIAL;
			mSettingPreferences.edit()
					.putInt(APP_SETTING_UPDATE_STATE, mStatus.getValue())
					.commit();
			getSharedPreferences("UpgradeEntity", MODE_PRIVATE).edit()
					.clear().commit();
			break;
		// A transfer that was running when the process died is recorded as paused, both here and
		// in the "UpgradeEntity" file, and is later resumed through themeChanged.
		case DOWNLOAD_WAITING:
		case DOWNLOADING: {
			mIsThemeChangedNeedToDown = true;

			mStatus = UpgradeEntity.State.DOWNLOAD_PAUSE;
			getSharedPreferences("UpgradeEntity", MODE_PRIVATE)
					.edit()
					.putInt("UpgradeEntity_State",
							UpgradeEntity.State.DOWNLOAD_PAUSE.getValue())
					.commit();
			// The entity is read once the paused state is stored, so the notification shows the
			// progress downloaded so far.
			mDownloadedSize = UpgradeEntity.getInstance(this).getDownloadedSize();
			int perc = 0;
			if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
				perc = mDownloadedSize / (getUpdateTotleSize() /100);
			}
			showNotification(getResources().getString(R.string.download_pause),
					perc);
		}
			break;
		case DOWNLOADCOMPLETE:
			break;
		// Decides whether an install that was pending when the process stopped is still valid, or
		// whether all state should be reset.
		case INSTALLING: {
			boolean clear = true;
			String installVer = getSharedPreferences(
					"UpgradeEntity", MODE_PRIVATE).getString(
					"UpgradeEntity_Internal_Version", "");
			String ver = SystemProperties.get("ro.gn.gnznvernumber");
			String fileMd5 = getSharedPreferences("UpgradeEntity",
					MODE_PRIVATE).getString("UpgradeEntity_FileMd5", "");
			File updateFile = new File(Config.GIONEE_LOCAL_SDCARD_ROOT
					+ fileMd5 + ".zip");
			File updateFileEmmc = new File("/mnt/sdcard2/"
					+ fileMd5 + ".zip");

			// keep the pending install only while the new version is not
			// running yet and a valid update package is still present
			if (ver == null || ver.indexOf(installVer) == -1) {
				// The package path is the MD5 stored with the metadata plus ".zip"; the package
				// counts only if its recomputed MD5 matches, and the internal root is checked
				// before "/mnt/sdcard2/".
				if (updateFile.exists()
						&& UpgradeEntity.getFileMd5(updateFile).equals(fileMd5)) {
					clear = false;
				} else {
					if (updateFileEmmc.exists()
							&& UpgradeEntity.getFileMd5(updateFileEmmc).equals(
									fileMd5)) {
						clear = false;
					}
				}

			}

			// onTerminate calls System.exit(0), so once the state and metadata are reset and the
			// stale package is deleted this branch ends the process.
			if (clear) {
				mStatus = UpgradeEntity.State.INITIAL;
				mSettingPreferences.edit()
						.putInt(APP_SETTING_UPDATE_STATE, mStatus.getValue())
						.commit();
				getSharedPreferences("UpgradeEntity", MODE_PRIVATE).edit()
						.clear().commit();
				if (updateFile.exists()) {
					updateFile.delete();
				}
				onTerminate();
			}

		}
			break;
		default:
			break;
		}

		// Reschedules or cancels the auto-check alarm on every launch, according to the stored
		// settings.
		StartAutoCheck();

		// mUpgradeEntity is obtained after the switch above has cleared or updated its stored data,
		// so the progress restored here is available to later percentage calculations.
		mUpgradeEntity = UpgradeEntity.getInstance(this);
		mDownloadedSize = mUpgradeEntity.getDownloadedSize();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state soon after registering.
		registerReceiver(batteryChangedReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		System.exit(0);
	}

	/**
	 * Stores the new download path and, only when it differs from the stored one (ignoring case),
	 * deletes the file at the previous path; failures are only printed.
	 */
	public void saveDownloadFileName(String file) {
		String preFileName = mSettingPreferences.getString(
				APP_SETTING_DOWNLOAD_FILE_NAME, "");

		if (!preFileName.equalsIgnoreCase(file)) {
			mSettingPreferences.edit()
					.putString(APP_SETTING_DOWNLOAD_FILE_NAME, file).commit();
			try {
				File f = new File(preFileName);

				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public long getLastCheckTime() {
		return mSettingPreferences.getLong(LAST_CHECK_TIME, 0);
	}

	/**
	 * Formats the last check time relative to now: the same calendar day gives only the time, in
	 * 12-hour "a hh:mm" or 24-hour "HH:mm" according to the system TIME_12_24 setting; the same
	 * year uses date_format3; older times use date_format2; a time of 0 (never checked) returns an
	 * empty string.
	 */
	public String getLastCheckTimeString() {
		String str = "";
		long lastTime = getLastCheckTime();

		if (lastTime > 0) {
			Time cTime = new Time();
			cTime.setToNow();
			Time lTime = new Time();
			lTime.set(lastTime);
			String strTimeFormat = Settings.System.getString(
					getContentResolver(),
					Settings.System.TIME_12_24);
			// The setting may be unset, and using an empty string lets the equals check below pick
			// the 24-hour branch.
			if (strTimeFormat == null) {
				strTimeFormat = "";
			}
			if ((cTime.year == lTime.year)
					&& (cTime.month == lTime.month)
					&& (cTime.monthDay == lTime.monthDay)) {
				if (strTimeFormat.equals("12")) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"a hh:mm");
					Date curDate = new Date(getLastCheckTime());
					str = formatter.format(curDate);
				} else {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"HH:mm");
					Date curDate = new Date(getLastCheckTime());
					str = formatter.format(curDate);
				}
			} else if (cTime.year == lTime.year) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						getResources().getString(R.string.date_format3));
				Date curDate = new Date(getLastCheckTime());
				str = formatter.format(curDate);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(
						getResources().getString(R.string.date_format2));
				Date curDate = new Date(getLastCheckTime());
				str = formatter.format(curDate);
			}
		}
		return str;
	}

	public String getLastUpdatTime() {
		return mSettingPreferences.getString(LAST_UPDATE_TIME, "");
	}

	/**
	 * Called just before an install request, so that the version description and target version
	 * belong to the package being installed.
	 */
	private void setCurrVerDesc() {
		SharedPreferences.Editor editor = mSettingPreferences.edit();
		String installVer = getSharedPreferences("UpgradeEntity",
				MODE_PRIVATE).getString("UpgradeEntity_Internal_Version", "");
		editor.putString(APP_SETTING_CURR_VERSION_DESC, getUpdateVerDesc());
		editor.putString(APP_SETTING_UPDATE_VERSION, installVer);
		editor.commit();
	}

	/**
	 * Returns the saved description only after the running build's version string equals the
	 * version recorded by setCurrVerDesc, so it shows up once the new build is running and is
	 * empty before then.
	 */
	public String getCurrVerDesc() {
		String currentVersion = SystemProperties.get("ro.gn.gnznvernumber");
		String s = mSettingPreferences.getString(APP_SETTING_UPDATE_VERSION, "");
		if (currentVersion.equals(s)){
			return mSettingPreferences.getString(APP_SETTING_CURR_VERSION_DESC, "");
		}
		return  "";
		
	}

	/**
	 * Registered only while a download is active (messages 111/105) and removed on pause, cancel
	 * or completion.
	 */
	BroadcastReceiver ConnectionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "ConnectionChangedReceiver(): action = " + action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				if (networkInfo != null) {
					Log.d(TAG, "ConnectionChangedReceiver() : "
							+ networkInfo.toString());
					if (networkInfo.isConnected()) {
						// Any non-mobile connection triggers a retry; a mobile connection triggers
						// one only if Wi-Fi is not the active connection and the WLAN-only setting
						// is off. The 3-second delay lets the new network settle before
						// checkTryToDown inspects it.
						if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE
								|| (!isWIFIConnection() && !getOnlyWLAN())) {
							SetTryToDownload(3000);
						}
					}
				} else {
					Log.e(TAG,
							"ConnectionChangedReceiver() : networkInfo is null");
				}
			}
		}
	};

	BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 电池状态
			int status = intent.getIntExtra("status", 0);
			// 电池等级
			int level = intent.getIntExtra("level", 0);

			int scale = intent.getIntExtra("scale", 100);
			
			// Scales the raw level to a percentage, for example level 45 with scale 50 gives
			// 45*100/50 = 90.
			mBatteryLevel = (level * 100 / scale);
			if (status != BatteryManager.BATTERY_STATUS_CHARGING) {
				mIsCharging = false;
			} else {
				mIsCharging = true;
			}
			// The observer is told once that battery data is available.
			if (!mIsReceivedBatteryChange) {
				mIsReceivedBatteryChange = true;
				NotifyToObserver(MSG.NOTIFY_BATTERY_LEVEL, 0);
			}
		}
	};

	public boolean isReceivedBatteryChange() {
		return mIsReceivedBatteryChange;
	}

	public boolean isCharging() {
		return mIsCharging;
	}

	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public void setWifiDownload(boolean isWifiDownload) {
		mIsWifiDownload = isWifiDownload;
	}

	public boolean getWifiDownload() {
		return mIsWifiDownload;
	}

	public String getUpdateVersion() {
		return getSharedPreferences("UpgradeEntity", MODE_PRIVATE).getString(
				"UpgradeEntity_Version", "");
	}

	public String getUpdateVerDesc() {
		return getSharedPreferences("UpgradeEntity", MODE_PRIVATE).getString(
				"UpgradeEntity_Desc", "");
	}

	public int getUpdateTotleSize() {
		return getSharedPreferences("UpgradeEntity", MODE_PRIVATE).getInt(
				"UpgradeEntity_FileTotalSize", 0);
	}

	public String getUpdateFileSize() {
		return getSharedPreferences("UpgradeEntity", MODE_PRIVATE).getString(
				"UpgradeEntity_FileSize", "");
	}

	public UpgradeEntity.State getStatus() {
		return mStatus;
	}

	/**
	 * The only setter that both updates memory and commits the state to preferences synchronously.
	 */
	public void setStatus(UpgradeEntity.State s) {
		mStatus = s;
		mSettingPreferences.edit().putInt(APP_SETTING_UPDATE_STATE, s.getValue())
				.commit();
	}

	/**
	 * Saving the choice re-runs StartAutoCheck, so the alarm period takes effect right away.
	 */
	public void SetDuration(int duration) {
		mSettingPreferences.edit()
				.putInt(SETTING_KEY_AUTO_CHECK_DURATION, duration).commit();
		StartAutoCheck();
	}

	/**
	 * Returns a choice index, not days; the default index 2 maps to 30 days in StartAutoCheck.
	 */
	public int GetDuration() {
		return mSettingPreferences.getInt(SETTING_KEY_AUTO_CHECK_DURATION, 2);
	}

	public void SetAutoCheckEnable(boolean autocheck) {
		mSettingPreferences.edit()
				.putBoolean(SETTING_KEY_AUTO_CHECK_ENABLE, autocheck).commit();
		if (autocheck) {
			StartAutoCheck();
		} else {
			CancelAutoCheck();
		}
	}

	public boolean setOnlyWLAN(boolean onlyWLAN) {
		return mSettingPreferences.edit()
				.putBoolean(SETTING_KEY_AUTO_ONLY_WLAN, onlyWLAN).commit();
	}

	/**
	 * Defaults to true, so downloads stay on WLAN unless the user turns this off.
	 */
	public boolean getOnlyWLAN() {
		return mSettingPreferences.getBoolean(SETTING_KEY_AUTO_ONLY_WLAN, true);
	}

	public void setWifiNextTip(boolean nextTip) {
		mSettingPreferences.edit()
				.putBoolean(DIALOG_CHECK_WIFI_CONNECT_NEXTTIP, nextTip)
				.commit();
	}

	public boolean getWifiNextTip() {
		return mSettingPreferences.getBoolean(DIALOG_CHECK_WIFI_CONNECT_NEXTTIP,
				false);
	}

	public void setWifiConnectDate(String date) {
		mSettingPreferences.edit().putString(WIFI_CONNECT_DATE_KEY, date)
				.commit();
	}

	public String getWifiConnectDate() {
		return mSettingPreferences.getString(WIFI_CONNECT_DATE_KEY, "");
	}

	public void setNotifyVersion(String version) {
		mSettingPreferences.edit().putString(NOTIFY_VERSION_KEY, version)
				.commit();
	}

	public String getNotifyVersion() {
		return mSettingPreferences.getString(NOTIFY_VERSION_KEY, "");
	}

	public void setLancherbyAutocheck(boolean haveNewVersion) {
		mSettingPreferences.edit().putBoolean(LUANCHER_HAVE_ONE_OR_NOT, haveNewVersion)
				.commit();
	}

	public boolean getLancherHaveOneOrNot() {
		return mSettingPreferences.getBoolean(LUANCHER_HAVE_ONE_OR_NOT, false);
	}

	public boolean GetAutoCheckEnable() {
		return mSettingPreferences
				.getBoolean(SETTING_KEY_AUTO_CHECK_ENABLE, false);
	}

	/**
	 * Turns the stored choice index into a period in days: 0→7, 1→14, 2 or any unknown value→30,
	 * 3→90, and 4→0, which means no automatic check.
	 */
	private void StartAutoCheck() {
		int duration = 0;
		int select = GetDuration();
		switch (select) {
		default:
		case 2:
			duration = 30;
			break;
		case 1:
			duration = 14;
			break;
		case 0:
			duration = 7;
			break;
		case 3:
			duration = 90;
			break;
		case 4:
			duration = 0;
			break;
		}

		// The int product duration*24*3600 stays small, for example 90*86400 = 7,776,000, and the
		// final 1000L widens it to long, so 90 days becomes 7,776,000,000 ms without int overflow.
		if (GetAutoCheckEnable() && duration > 0) {
			SetAutoCheck(duration * 24 * 3600 * 1000L);
		} else {
			CancelAutoCheck();
		}
	}

	public void setUpgradeService(UpdateService s) {
		mUpdateService = s;
	}

	public UpdateService getUpgradeService() {
		return mUpdateService;
	}

	/**
	 * Synchronized like request and NotifyToObserver, so setting the observer does not interleave
	 * with those methods forwarding messages to it.
	 */
	public synchronized void setUpdateServiceObserver(UpdateService.UpdateServiceObserver o) {
		mServiceObserver = o;
	}

	public UpdateService.UpdateServiceObserver getUpdateServiceObserver() {
		return mServiceObserver;
	}

	public int getDownloadedSize() {
		return mDownloadedSize;
	}

	/**
	 * Each accepted message sets the matching state and usually starts UpdateService with the id
	 * in the "message" extra; ids not listed below do nothing.
	 */
	public synchronized void request(int msgId) {
		Intent intent = new Intent(this, UpdateService.class);
		intent.putExtra("message", msgId);

		switch (msgId) {

		// A check is accepted only from INITIAL, CHECKING or READY_TO_DOWNLOAD; requests in any
		// download, backup or install state are ignored.
		case MSG.REQ_ALARM_CHECK_UPDATE: {
			if (UpgradeEntity.State.INITIAL == mStatus
					|| UpgradeEntity.State.CHECKING == mStatus
					|| UpgradeEntity.State.READY_TO_DOWNLOAD == mStatus) {
				setStatus(UpgradeEntity.State.CHECKING);
				startService(intent);
				if (mServiceObserver != null) {
					mServiceObserver.onMessage(msgId, 0);
				} else {
					setLastMsg(msgId);
				}
			}
		}
			break;
		// Unlike 102, this starts a check whatever the current state is.
		case MSG.REQ_USER_CHECK_UPDATE: {
			setStatus(UpgradeEntity.State.CHECKING);
			startService(intent);
		}
			break;
		// Starts or resumes a download. The connectivity and eject receivers are registered only
		// if they are not already registered, because a receiver cannot be unregistered twice.
		case MSG.REQ_DOWNLOAD_START:
		case MSG.REQ_DOWNLOAD: {
			if (!mFlagOfConnectionChangedReceiver) {
				registerReceiver(ConnectionChangedReceiver, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));
				mFlagOfConnectionChangedReceiver = true;

				Log.d(TAG,
						"request(MSG.REQ_DOWNLOAD) : registerReceiver(ConnectionChangedReceiver)");
			}
			if (!mFlagOfMountChangedReceiver) {
				final IntentFilter ejectFilter = new IntentFilter();
				ejectFilter.addAction(Intent.ACTION_MEDIA_EJECT);
				// Media broadcasts carry a file: data URI, so without this scheme the filter would
				// not match ACTION_MEDIA_EJECT.
				ejectFilter.addDataScheme("file");
				this.registerReceiver(mMountReceiver, ejectFilter);
				mFlagOfMountChangedReceiver = true;
			}

			// One percent equals total/100 bytes, for example 1,250,000 of 5,000,000 bytes gives
			// 1,250,000/50,000 = 25.
			int perc = 0;
			if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
				perc = mDownloadedSize / (getUpdateTotleSize() /100);
			}
			showNotification(
					getResources().getString(R.string.down_upgrade_file) + " "
							+ perc + "%", perc);
			setStatus(UpgradeEntity.State.DOWNLOADING);
			startService(intent);
		}
			break;
		case MSG.REQ_INSTALL: {
			setCurrVerDesc();
			setStatus(UpgradeEntity.State.INSTALLING);
			startService(intent);
		}
			break;
		// Pauses: both receivers are removed so network changes cannot restart the transfer, the
		// Wi-Fi-to-mobile marker is dropped, and the progress notification is kept with a paused
		// label.
		case MSG.REQ_DOWNLOAD_PAUSE: {
			if (mFlagOfConnectionChangedReceiver) {
				unregisterReceiver(ConnectionChangedReceiver);
				mFlagOfConnectionChangedReceiver = false;

				Log.d(TAG,
						"request(MSG.REQ_DOWNLOAD_PAUSE) : unregisterReceiver(ConnectionChangedReceiver)");
			}
			if (mFlagOfMountChangedReceiver) {
				this.unregisterReceiver(mMountReceiver);
				mFlagOfMountChangedReceiver = false;
			}
			mIsWifiTo3G = false;
			setStatus(UpgradeEntity.State.DOWNLOAD_PAUSE);
			int perc = 0;
			if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
				perc = mDownloadedSize / (getUpdateTotleSize() /100);
			}
			showNotification(getResources().getString(R.string.download_pause),
					perc);

			startService(intent);
		}
			break;

		// Cancels: this differs from pause by returning to READY_TO_DOWNLOAD and removing the
		// progress notification.
		case MSG.REQ_DOWNLOAD_CANCEL: {
			if (mFlagOfConnectionChangedReceiver) {
				unregisterReceiver(ConnectionChangedReceiver);
				mFlagOfConnectionChangedReceiver = false;

				Log.d(TAG,
						"request(MSG.REQ_DOWNLOAD_CANCEL) : unregisterReceiver(ConnectionChangedReceiver)");
			}
			if (mFlagOfMountChangedReceiver) {
				this.unregisterReceiver(mMountReceiver);
				mFlagOfMountChangedReceiver = false;
			}
			mIsWifiTo3G = false;
			setStatus(UpgradeEntity.State.READY_TO_DOWNLOAD);
			clearNotification(MSG.ID_NOTIFY_DOWNLOAD);
			startService(intent);
		}
			break;
		case MSG.REQ_BACKUP_START: {
			setStatus(UpgradeEntity.State.BACKUPING);
			startService(intent);
		}
			break;
		case MSG.REQ_BACKUP_BREAK: {
			setStatus(UpgradeEntity.State.BACKUP);
			startService(intent);
		}
			break;
		// Messages 115 and 117 only change state (and 115 clears the notification); UpdateService
		// is not started for them.
		case MSG.REQ_BACKUP_ENTER: {
			setStatus(UpgradeEntity.State.BACKUP);
			clearNotification(MSG.ID_NOTIFY_DOWNLOAD);
		}
			break;
		case MSG.REQ_BACKUP_CANCEL: {
			setStatus(UpgradeEntity.State.DOWNLOADCOMPLETE);
		}
			break;
		case MSG.REQ_UPDATE_CANCEL: {
			setStatus(UpgradeEntity.State.INITIAL);
			clearNotification(MSG.ID_NOTIFY_DOWNLOAD);
			startService(intent);
		}
			break;
		}
	}

	/**
	 * Applies state transitions for results coming from the service and then forwards every
	 * message to the observer, if one is attached. Most cases act only when mStatus matches, so a
	 * late or repeated result leaves the state unchanged.
	 */
	public synchronized void NotifyToObserver(int msgId, int arg) {
		Log.d(TAG, "NotifyToObserver(" + msgId + ", " + arg + ") !");
		boolean isToObserver = true;
		switch (msgId) {
		case MSG.NOTIFY_FOLDER_LACK: {
			if (UpgradeEntity.State.DOWNLOADING == mStatus) {
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}
		}
			break;
		// Forwarded without any state change.
		case MSG.UPDATE_DOWNLOAD_TOTAL_SIZE:
			if (UpgradeEntity.State.DOWNLOADING == mStatus) {
				isToObserver = true;
			}
			break;
		case MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR: {
			// download stalled: wait and retry shortly
			if (UpgradeEntity.State.DOWNLOADING == mStatus) {
				// Moves to DOWNLOAD_WAITING and arms a 5-second retry; checkTryToDown then resumes
				// the transfer on Wi-Fi, or on mobile data when WLAN-only is off.
				mStatus = UpgradeEntity.State.DOWNLOAD_WAITING;
				int perc = 0;
				if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
					perc = mDownloadedSize / (getUpdateTotleSize() /100);
				}
				updateNotification(getResources().getString(R.string.down_suspend), perc);
				SetTryToDownload(5000);
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}
		}
			break;
		// Ends a backup as BACKUP, or pauses any download-related state; it is stored for a later
		// observer even when neither branch matches.
		case MSG.NOTIFY_DISK_NOSPACE:
			if (UpgradeEntity.State.BACKUPING == mStatus) {
				setStatus(UpgradeEntity.State.BACKUP);
				isToObserver = true;
			} else if (UpgradeEntity.State.DOWNLOADING == mStatus
					|| UpgradeEntity.State.DOWNLOAD_WAITING == mStatus
					|| UpgradeEntity.State.READY_TO_DOWNLOAD == mStatus) {
				setStatus(UpgradeEntity.State.DOWNLOAD_PAUSE);
				isToObserver = true;
			}
			if (mServiceObserver == null) {
				setLastMsg(msgId);
			}
			break;
		case MSG.NOTIFY_BACKUP_DONE: {
			if (UpgradeEntity.State.BACKUPING == mStatus) {
				setStatus(UpgradeEntity.State.BACKUPCOMPLETE);
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}

		}

			break;
		case MSG.NOTIFY_BACKUP_CONTACTS_DONE: {
			if (UpgradeEntity.State.BACKUPING == mStatus) {
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}

		}
			break;

		case MSG.USER_CHECK_UPDATE_FAILED: {
			if (UpgradeEntity.State.CHECKING == mStatus) {
				setStatus(UpgradeEntity.State.INITIAL);
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}
		}
			break;
		// Messages 311 and 313 end a check back in INITIAL and reset the progress to 0, while 312
		// and 314 move to READY_TO_DOWNLOAD and reload the progress from UpgradeEntity. All four
		// record the check time.
		case MSG.AUTO_CHECK_UPDATE_COMPLETE_NO_NEW_VER: {
			if (UpgradeEntity.State.CHECKING == mStatus) {
				setStatus(UpgradeEntity.State.INITIAL);
				mDownloadedSize = 0;
				mSettingPreferences.edit()
						.putLong(LAST_CHECK_TIME, System.currentTimeMillis())
						.commit();
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}

			}

		}
			break;
		case MSG.AUTO_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER: {
			if (UpgradeEntity.State.CHECKING == mStatus) {
				setStatus(UpgradeEntity.State.READY_TO_DOWNLOAD);
				mDownloadedSize = mUpgradeEntity.getDownloadedSize();
				mSettingPreferences.edit()
						.putLong(LAST_CHECK_TIME, System.currentTimeMillis())
						.commit();
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}

			}

		}
			break;
		case MSG.NOTIFY_CHECK_NETWORK_ERROR: {
			if (UpgradeEntity.State.CHECKING == mStatus) {
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}
		}
			break;
		case MSG.NOTIFY_WIFI_TO_3G: {
			if (UpgradeEntity.State.DOWNLOAD_WAITING == mStatus) {
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}
		}
			break;
		case MSG.USER_CHECK_UPDATE_COMPLETE_NO_NEW_VER: {
			if (UpgradeEntity.State.CHECKING == mStatus) {
				setStatus(UpgradeEntity.State.INITIAL);
				mDownloadedSize = 0;
				mSettingPreferences.edit()
						.putLong(LAST_CHECK_TIME, System.currentTimeMillis())
						.commit();
				StartAutoCheck();
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}

			}

		}
			break;
		// Like 312, but it also re-runs StartAutoCheck, so that the alarm's first trigger is
		// counted from the check time just saved.
		case MSG.USER_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER: {
			if (UpgradeEntity.State.CHECKING == mStatus) {
				setStatus(UpgradeEntity.State.READY_TO_DOWNLOAD);
				mDownloadedSize = mUpgradeEntity.getDownloadedSize();
				mSettingPreferences.edit()
						.putLong(LAST_CHECK_TIME, System.currentTimeMillis())
						.commit();
				StartAutoCheck();
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}

			}

		}
			break;

		// The arg value is the new downloaded byte count; the observer first gets it as message
		// 322, then receives 303 itself at the end of the method.
		case MSG.DOWNLOAD_PROGRESS: {
			if (UpgradeEntity.State.DOWNLOADING == mStatus) {
				mDownloadedSize = arg;
				int perc = 0;
				if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
					perc = mDownloadedSize / (getUpdateTotleSize() /100);
				}
				updateNotification(getResources().getString(R.string.down_upgrade_file) +" "+ perc + "%", perc);
				isToObserver = true;
				if (mServiceObserver != null)
					mServiceObserver.onMessage(MSG.UPDATE_DOWNLOAD_PROGRESS_UPDATE_UI, arg);

			}
		}
			break;

		// Paused and waiting transfers can also complete, and the state is persisted directly here
		// rather than through setStatus.
		case MSG.DOWNLOAD_COMPLETE: {
			if (UpgradeEntity.State.DOWNLOADING == mStatus
					|| UpgradeEntity.State.DOWNLOAD_PAUSE == mStatus
					|| UpgradeEntity.State.DOWNLOAD_WAITING == mStatus) {
				mStatus = UpgradeEntity.State.DOWNLOADCOMPLETE;
				mSettingPreferences.edit()
						.putInt(APP_SETTING_UPDATE_STATE, mStatus.getValue())
						.commit();

				updateNotification(
						getResources().getString(R.string.down_ok_continue),
						100);
				isToObserver = true;
			}

			// The receivers are removed whatever the state was, so a stray completion still leaves
			// no listeners behind.
			if (mFlagOfConnectionChangedReceiver) {
				unregisterReceiver(ConnectionChangedReceiver);
				mFlagOfConnectionChangedReceiver = false;

				Log.d(TAG,
						"request(MSG.DOWNLOAD_COMPLETE) : unregisterReceiver(ConnectionChangedReceiver)");
			}
			if (mFlagOfMountChangedReceiver) {
				this.unregisterReceiver(mMountReceiver);
				mFlagOfMountChangedReceiver = false;
			}
			break;
		}
		// Messages 203 and 321 additionally drop the eject receiver before sharing the pause logic
		// of 205/206.
		case MSG.NOTIFY_REMOTE_FILE_NOTFOUND:
		case MSG.UPDATE_DOWNLOAD_SERVER_CONNECTION_FAILED:
			if (mFlagOfMountChangedReceiver) {
				this.unregisterReceiver(mMountReceiver);
				mFlagOfMountChangedReceiver = false;
			}
			// fall through
		case MSG.NOTIFY_FILE_MD5_ERROR:
		case MSG.NOTIFY_FILE_ERROR:
			if (UpgradeEntity.State.DOWNLOADING == mStatus) {
				setStatus(UpgradeEntity.State.DOWNLOAD_PAUSE);
				isToObserver = true;
				if (mServiceObserver == null) {
					setLastMsg(msgId);
				}
			}
			break;
		default:
			isToObserver = true;
			break;
		}
		// The observer gets the message after the state change above, so it can read the new
		// getStatus() straight away.
		if (mServiceObserver != null && isToObserver)
			mServiceObserver.onMessage(msgId, arg);

	}

	/**
	 * Each call creates its own Timer thread that runs checkTryToDown once after time ms and then
	 * cancels itself so the thread ends. Calls are not merged, so two quick calls lead to two
	 * checks.
	 */
	public void SetTryToDownload(long time) {
		Log.d(TAG, "SetTryToDownload");
		final Timer timer = new Timer();
		TimerTask ts = new TimerTask() {
			@Override
			public void run() {
				checkTryToDown();
				timer.cancel();
			}
		};
		timer.schedule(ts, time);
	}

	/**
	 * Runs on a Timer thread, and being synchronized keeps it from interleaving with request and
	 * NotifyToObserver on the same state.
	 */
	public synchronized void checkTryToDown() {
		Log.d(TAG, "checkTryToDown");
		int perc = 0;
		// On Wi-Fi, the transfer resumes if it is waiting, or if it was paused by the
		// Wi-Fi-to-mobile switch; a pause made by the user stays paused.
		if (isWIFIConnection()) {
			if (((UpgradeEntity.State.DOWNLOAD_PAUSE == mStatus) && mIsWifiTo3G)
					|| (UpgradeEntity.State.DOWNLOAD_WAITING == mStatus)) {
				if (mServiceObserver == null) {
					setLastMsg(MSG.NOTIFY_3G_TO_WIFI);
				} else {
					mServiceObserver.onMessage(
							MSG.NOTIFY_3G_TO_WIFI, 0);
				}
				Intent intent = new Intent(this, UpdateService.class);
				intent.putExtra("message",
						MSG.REQ_DOWNLOAD_START);
				if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
					perc = mDownloadedSize / (getUpdateTotleSize() /100);
				}
				showNotification(
						getResources().getString(R.string.down_upgrade_file) + " "
								+ perc + "%", perc);
				setStatus(UpgradeEntity.State.DOWNLOADING);
				startService(intent);
			}
		} else if (UpgradeEntity.State.DOWNLOAD_WAITING == mStatus
				&& isMobileNetwork() && !getOnlyWLAN()) {
			// The download had started on Wi-Fi, so it is paused and marked with mIsWifiTo3G, and
			// the next Wi-Fi connection resumes it. Otherwise it continues over mobile data.
			if (getWifiDownload()) {
				if (mServiceObserver == null) {
					setLastMsg(MSG.NOTIFY_WIFI_TO_3G);
				} else {
					mServiceObserver.onMessage(
							MSG.NOTIFY_WIFI_TO_3G, 0);
				}
				mIsWifiTo3G = true;

				Intent intent = new Intent(this, UpdateService.class);
				intent.putExtra("message",
						MSG.REQ_DOWNLOAD_PAUSE);
				setStatus(UpgradeEntity.State.DOWNLOAD_PAUSE);
				if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
					perc = mDownloadedSize / (getUpdateTotleSize() /100);
				}
				showNotification(
						getResources().getString(R.string.download_pause), perc);
				startService(intent);
			} else {
				Intent intent = new Intent(this, UpdateService.class);
				intent.putExtra("message",
						MSG.REQ_DOWNLOAD_START);
				if (getUpdateTotleSize() > 0 && mDownloadedSize > 0) {
					perc = mDownloadedSize / (getUpdateTotleSize() /100);
				}
				showNotification(
						getResources().getString(R.string.down_upgrade_file) +" "
								+ perc + "%", perc);
				setStatus(UpgradeEntity.State.DOWNLOADING);
				startService(intent);
			}
		}

	}

	/**
	 * Only set when no observer is attached; 0 is reserved to mean that nothing is pending.
	 */
	private void setLastMsg(int msg) {
		mLastMsg = msg;
	}

	/**
	 * Read-and-clear: a second call returns 0 until another message is stored.
	 */
	public synchronized int getLastMsg() {
		int tempMsg = mLastMsg;
		mLastMsg = 0;
		return tempMsg;
	}

	/**
	 * Builds a PendingIntent equal to the one in SetAutoCheck (same component, action and request
	 * code 0); only an equal PendingIntent makes cancel remove the alarm.
	 */
	public void CancelAutoCheck() {
		Log.d(TAG, "CancelAutoCheck");
		Intent intent = new Intent(this, AutoRunBootReceiver.class);
		intent.setAction("gionee.intent.action.updateAutoCheck");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * Schedules a repeating RTC_WAKEUP alarm every duration ms, and setting it again with an equal
	 * PendingIntent replaces the earlier alarm.
	 */
	public void SetAutoCheck(long duration) {
		Intent intent = new Intent(this, AutoRunBootReceiver.class);
		intent.setAction("gionee.intent.action.updateAutoCheck");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		long firstTime = 60 * 1000;
		long lastCheckTime = getLastCheckTime();
		long curTime = System.currentTimeMillis();
		// The first trigger is the next due time counted from the last check, but never sooner
		// than one minute from now. With 30 days and a check 10 days ago it fires in 20 days; if
		// the last check was 0 or is overdue, it fires in one minute.
		if (duration > curTime - lastCheckTime) {
			firstTime = duration + lastCheckTime - curTime;
			if (firstTime > 60 * 1000) {
				firstTime = firstTime + curTime;
			} else {
				firstTime = curTime + 60 * 1000;
			}
		} else {
			firstTime = curTime + 60 * 1000;
		}
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, duration, pi);
		Log.d(TAG, "SetAutoCheck firstTime :" + firstTime + "; curTime: "
				+ curTime + " duration: " + duration);
	}

	/**
	 * Counts as 3G any network type at or above UMTS, except the CDMA, 1xRTT and iDEN types, based
	 * on the type reported by GnTelephonyManagerEx; that includes LTE.
	 */
	public boolean is3G() {
		int netWorkType = GnTelephonyManagerEx.getDefault().getNetworkType();

		Log.d(TAG, "is3G  getNetworkType: " + netWorkType);
		return (netWorkType >= TelephonyManager.NETWORK_TYPE_UMTS
				&& TelephonyManager.NETWORK_TYPE_CDMA != netWorkType
				&& TelephonyManager.NETWORK_TYPE_1xRTT != netWorkType && TelephonyManager.NETWORK_TYPE_IDEN != netWorkType);
	}

	public boolean is4G() {
		int netWorkType = GnTelephonyManagerEx.getDefault().getNetworkType();

		return (TelephonyManager.NETWORK_TYPE_LTE == netWorkType);
	}

	/**
	 * True only when the active network is of the mobile type and fully CONNECTED; with no active
	 * network, it returns false.
	 */
	public boolean isMobileNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null) {
			Log.d(TAG,
					"isMobileNetwork  getType: " + activeNetInfo.getType()
							+ " activeNetworkInfo.getState(): "
							+ activeNetInfo.getState());
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isWIFIConnection() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null) {
			int netWorkType = activeNetInfo.getType();
			// Accepts only these two active-network type codes, and only once the network is
			// CONNECTED.
			if (ConnectivityManager.TYPE_WIFI == netWorkType
					|| ConnectivityManager.TYPE_WIMAX == netWorkType) {
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public void showNotification(String notify_message, int perc) {
		// Out-of-range values are shown as 0 rather than clamped, so 150 is displayed as an empty
		// bar.
		if (perc < 0 || perc > 100)
			perc = 0;
		if (mNotifyManager == null) {
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		CharSequence notify_title = getString(R.string.notify_auto_update_title);

		// The Notification object and its content intent are created once and reused until
		// clearNotification(MSG.ID_NOTIFY_DOWNLOAD) drops them. FLAG_NO_CLEAR keeps the user from swiping it away
		// during a download.
		if (mNotification == null) {

			mContentIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, SettingUpdate.class), 0);
			mNotification = new Notification(
					R.drawable.stat_sys_download_anim0,
					getString(R.string.notify_auto_update_title),
					System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
		}
		mNotification.icon = R.drawable.stat_sys_download_anim0;

		mNotification.contentIntent = mContentIntent;

		// The content view is rebuilt on every call, so the bar and text always reflect only the
		// latest values.
		mNotification.contentView = new RemoteViews(getPackageName(),
				R.layout.notifypb);

		mNotification.contentView.setProgressBar(R.id.notificationProgress,
				100, perc, false);
		mNotification.contentView.setTextViewText(R.id.notificationTitle,
				notify_title);
		mNotification.contentView.setTextViewText(R.id.notificationPercent,
				notify_message);

		mNotifyManager.notify(MSG.ID_NOTIFY_DOWNLOAD, mNotification);

	}

	/**
	 * Refreshes the progress notification only if showNotification has created one since the last
	 * clear; otherwise it does nothing, so callers cannot use it to bring the notification back.
	 */
	public void updateNotification(String notify_message, int perc) {
		if (mNotifyManager == null)
			return;
		if (mNotification == null)
			return;

		if (perc < 0 || perc > 100)
			perc = 0;
		CharSequence notify_title = getString(R.string.notify_auto_update_title);
		mNotification.contentView = new RemoteViews(getPackageName(),
				R.layout.notifypb);

		mNotification.contentView.setProgressBar(R.id.notificationProgress,
				100, perc, false);
		mNotification.contentView.setTextViewText(R.id.notificationTitle,
				notify_title);
		mNotification.contentView.setTextViewText(R.id.notificationPercent,
				notify_message);

		mNotifyManager.notify(MSG.ID_NOTIFY_DOWNLOAD, mNotification);
	}

	/**
	 * Clearing the progress id also drops the cached Notification so the next show builds a fresh
	 * one, and any other id resets the new-version flag. Nothing is cancelled if no notification
	 * was ever shown in this process.
	 */
	public void clearNotification(int id) {
		if (mNotifyManager != null) {
			mNotifyManager.cancel(id);
			if(id == MSG.ID_NOTIFY_DOWNLOAD) {
				mNotification = null;
				mContentIntent = null;
			} else {
				setHaveNewVersionNotification(false);
			}
		} else {
			Log.e(TAG, "clearNotification() mNotifyManager is null");
		}

	}

	/**
	 * Acts only once after a restart during a download: it clears the flag, resumes the transfer
	 * with message 111, and tells the observer with 215.
	 */
	public void themeChanged() {
		if (mIsThemeChangedNeedToDown) {
			mIsThemeChangedNeedToDown = false;
			Log.d(TAG, "themeChanged");
			request(MSG.REQ_DOWNLOAD_START);
			NotifyToObserver(MSG.NOTIFY_TO_DOWN, 0);
		}
	}

	/**
	 * Always 320, so a new-version notification replaces the previous one instead of stacking.
	 */
	public int getNotificationId() {
		return MSG.AUTO_CHECK_UPDATE_NOTIFY_ID;
	}

	public void notification(Context context, boolean isPush) {
		// The decision uses the status held by UpgradeEntity rather than mStatus. A new-version
		// notice is posted only while no download, backup or install is in progress.
		UpgradeEntity.State state = mUpgradeEntity.getStatus();
		if ((state == UpgradeEntity.State.READY_TO_DOWNLOAD)
				|| (state == UpgradeEntity.State.INITIAL)
				|| (state == UpgradeEntity.State.CHECKING)) {
			if (mNotifyManager == null) {
				mNotifyManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			Intent intent = new Intent(
					"gn.com.android.update.action.start");
			int id = getNotificationId();
			Notification notification = new Notification();
			notification.when = System.currentTimeMillis();
			notification.icon = R.drawable.stat_sys_download_anim0;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// A PendingIntent keeps the intent as it was when made, and an equal earlier one would be
			// reused, so it is made anew; the push variant makes it again once its extra is set.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The push variant puts today's date, formatted as yyyy.MM.dd, into the title, and
			// adds vibration only if the user's notification vibrate setting is on.
			if (isPush) {
				notification.defaults = 21;
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				boolean vibrateWhenRing = audioManager
						.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_ON;
				if (vibrateWhenRing) {
					notification.defaults |= Notification.DEFAULT_VIBRATE; // vibrator
				}
				notification.tickerText = context
						.getString(R.string.push_content);
				intent.putExtra("who", "push");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy.MM.dd");
				String now = sdf.format(new Date(System.currentTimeMillis()));
				notification.setLatestEventInfo(
						context,
						context.getString(R.string.push_title, now),
						context.getString(R.string.push_content),
						pendingIntent);
			} else {
				notification.tickerText = getString(R.string.notify_auto_update_title);
				// The pattern waits 100 ms, vibrates 250 ms, pauses 100 ms, then vibrates 400 ms.
				notification.vibrate = new long[] { 100, 250, 100, 400};
				notification.setLatestEventInfo(context,
						getString(R.string.notify_auto_update_title),
						getString(R.string.system_update_notify), pendingIntent);
			}
			mNotifyManager.notify(id, notification);
			// Records that the new-version notice is showing; clearNotification with any id other
			// than 10001 resets this.
			setHaveNewVersionNotification(true);

		}
	}

	/**
	 * Reports whether the new-version notice (id 320) is showing.
	 */
	private boolean mhaveNewVersionNotification = false;

	public boolean haveNewVersionNotification() {
		return mhaveNewVersionNotification;
	}

	public void setHaveNewVersionNotification(
			boolean haveNewVersionNotification) {
		this.mhaveNewVersionNotification = haveNewVersionNotification;
	}

	// pause a running download when the storage is ejected
	private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Acts only while downloading. request(MSG.REQ_DOWNLOAD_PAUSE) pauses and unregisters this receiver, and
			// then 204 finds DOWNLOAD_PAUSE, so it is only forwarded or stored for the observer.
			if (mStatus == UpgradeEntity.State.DOWNLOADING) {
				Log.d(TAG, "mMountReceiver onReceive() ");
				request(MSG.REQ_DOWNLOAD_PAUSE);
				NotifyToObserver(MSG.NOTIFY_DISK_NOSPACE, 0);
			}

		}
	};
}
