/*
 * Keeps the statistics module's persistent state in the app's default SharedPreferences: synced
 * config limits, per-day upload accounting, and session and activity markers. One editor is taken
 * in the constructor and reused by every write method, and each of those commits before returning.
 * Config getters fall back to Constants.DefaultConfigParameters until updateRules has stored a
 * RulesObject. Upload accounting runs as a cycle: resetAllDataInfoIfNextDay restarts the day,
 * saveMaxIdAndDataSize records a pending byte count, setDataInfoIfSuccess adds it to the day's
 * total, and resetDataInfoGotten clears it along with the saved max ids.
 */
package com.zaltavia.statistics.rule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.util.Utils;

/**
 * 数据操作管理类：此为SharedPreferences类型数据管理类，管理规则数据以及数据的保存、获取。
 * 规则分别保存在SharedPreferences中，程序需要规则的时候，通过对应的getxxx()方法获取。
 */
public class Ruler {
	public static final String TAG = "Ruler";

	// 应用规则相关的保存方式
	private static final String KEY_DATA_BYTES_GOTTEN = "data_bytes_gotten";
	/**
	 * Holds a millisecond timestamp of the day the counters were last restarted, unlike
	 * KEY_TIME_UPLOAD, which holds seconds.
	 */
	private static final String KEY_TIME_UPDATE_TODAY = "date_today";
	private static final String KEY_SENT_BYTES_TODAY = "uploaded_bytes_today";
	private static final String KEY_HAS_UPLOADED_TODAY = "has_uploaded_today";
	/**
	 * Despite the similar value, this key is separate from the four max_id_gotten_* keys below,
	 * and resetDataInfoGotten leaves it untouched.
	 */
	private static final String KEY_MAX_ID_TODAY = "max_id_gotten";
	private static final String KEY_TIME_UPLOAD = "time_previous_upload";

	private static final String KEY_SESSION_ID = "GNKey_session_id";
	private static final String KEY_TIME_LAST_SESSION_START = "GNKey_time_last_session_start";
	private static final String KEY_TIME_SESSION_START = "GNKey_time_start";
	private static final String KEY_TIME_ACTIVITY_QUIT = "GNKey_time_activity_quit";
	private static final String KEY_TIME_INIT = "GNKey_time_init";
	private static final String KEY_TIME_SEND = "GNKey_time_send";
	private static final String KEY_TIME_ACTIVITY_START = "GNKey_time_activity_start";
	private static final String KEY_ACTIVITY_NAME_CURRENT = "GNKey_last_activity_name";
	private static final String KEY_PUBLIC_INFO_MD5_CODE = "GNKey_public_info_md5_code";// 存储publicinfo的MD5信息

	private static final String KEY_MAX_SESSION_ID_GOTTEN = "max_id_gotten_session";

	private static final String KEY_MAX_ACTIVITY_ID_GOTTEN = "max_id_gotten_activity";

	private static final String KEY_MAX_APP_EVENT_ID_GOTTEN = "max_id_gotten_app_event";

	private static final String KEY_MAX_EXCEPTION_ID_GOTTEN = "max_id_gotten_session_exception";

	/**
	 * These two keys are written both by updateRules and by the setMinFlowUploadOnce* setters, so
	 * whichever runs last wins.
	 */
	private static final String KEY_CFG_MIN_FLOW_UPLOAD_ONCE_MOBILE = "cfg_min_flow_upload_once_mobile";
	private static final String KEY_CFG_MIN_FLOW_UPLOAD_ONCE_WIFI = "cfg_min_flow_upload_once_wifi";

	private static final String KEY_CFG_VERSION_NUM = "cfg_ver_num";
	private static final String KEY_CFG_WIFI_MAX_UPLOAD_SIZE = "cfg_wifi_max_upload_size";
	private static final String KEY_CFG_GPRS_MAX_UPLOAD_SIZE = "cfg_gprs_max_upload_size";
	private static final String KEY_CFG_MB_MAX_STORE = "cfg_mb_max_store";
	private static final String KEY_CFG_DATABASE_TABLE_MAX = "cfg_table_storage_number";

	private static final String KEY_CFG_APPEVENT_COUNT_WHEN_CHECK_UPLOAD = "cfg_appevent_count_when_check_upload";

	private static final String KEY_TIME_PREVIOUS_SYNC_RULE = "time_previous_sync_cfg";

	/**
	 * Shared by every write method; each one calls commit, which writes synchronously before
	 * returning.
	 */
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPreferences;

	public Ruler(Context context) {
		// 获取SharedPreferences 相关信息，包括信息的保存和获取
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPreferences.edit();
	}

	/**
	 * 更新规则信息接口
	 * 
	 * @return int 返回更新状态，更新成功为1，syncRuleObject为null时为0.
	 * @param syncRuleObject
	 */
	public int updateRules(RulesObject syncRuleObject) {
		// Copies every field of the synced rules into its own key and commits once. It returns 1
		// whenever the object is non-null, without checking the commit's result. For null it
		// writes nothing and returns 0.
		int updateRuleResult = 0;
		if (null != syncRuleObject) {
			// 保存同步到的配置信息。
			mEditor.putInt(KEY_CFG_VERSION_NUM, syncRuleObject.getVersionNum());
			mEditor.putInt(KEY_CFG_MIN_FLOW_UPLOAD_ONCE_WIFI, syncRuleObject.getMinWifiUploadSize());
			mEditor.putInt(KEY_CFG_WIFI_MAX_UPLOAD_SIZE, syncRuleObject.getMaxWifiUploadSize());
			mEditor.putInt(KEY_CFG_MIN_FLOW_UPLOAD_ONCE_MOBILE, syncRuleObject.getMinGprsUploadSize());
			mEditor.putInt(KEY_CFG_GPRS_MAX_UPLOAD_SIZE, syncRuleObject.getMaxGprsUploadSize());
			mEditor.putInt(KEY_CFG_MB_MAX_STORE, syncRuleObject.getMbMaxStore());
			mEditor.putInt(KEY_CFG_DATABASE_TABLE_MAX, syncRuleObject.getMaxTableNumber());
			mEditor.putInt(KEY_CFG_APPEVENT_COUNT_WHEN_CHECK_UPLOAD, syncRuleObject.getAppEventCountWhenCheckUpload());

			updateRuleResult = 1;
			mEditor.commit();
		}
		return updateRuleResult;
	}

	/**
	 * 重新设置数据获取相关的重要信息。
	 * 
	 */
	public void resetDataInfoGotten() {
		// Putting null removes each max-id key, so the matching getSavedMax*Id getters return ""
		// afterwards. The pending byte count is zeroed, so a later setDataInfoIfSuccess adds
		// nothing. KEY_MAX_ID_TODAY is not touched.
		mEditor.putString(KEY_MAX_SESSION_ID_GOTTEN, null);
		mEditor.putString(KEY_MAX_ACTIVITY_ID_GOTTEN, null);
		mEditor.putString(KEY_MAX_APP_EVENT_ID_GOTTEN, null);
		mEditor.putString(KEY_MAX_EXCEPTION_ID_GOTTEN, null);
		mEditor.putInt(KEY_DATA_BYTES_GOTTEN, 0);
		mEditor.commit();
	}

	/**
	 * @return the max_rowid_gotten
	 */
	public String getMaxRowIdGotten() {
		// Returns null, not "", when saveMaxIdAndDataSize has never stored an id.
		return mPreferences.getString(KEY_MAX_ID_TODAY, null);
	}

	/**
	 * @return the time_previous_sync_rule
	 */
	public long getPreviousSyncCfgTime() {
		// Returns 0 when no sync time has been stored.
		return mPreferences.getLong(KEY_TIME_PREVIOUS_SYNC_RULE, 0);
	}

	/**
	 * 设置上传成功的时候的，相关信息
	 * 
	 */
	public void setDataInfoIfSuccess() {
		// 设置是否上传过
		if (!mPreferences.getBoolean(KEY_HAS_UPLOADED_TODAY, false)) {
			mEditor.putBoolean(KEY_HAS_UPLOADED_TODAY, true);
		}

		// 今天一共上传了多少字节
		int sumData = mPreferences.getInt(KEY_SENT_BYTES_TODAY, 0);
		// Example: 1200 bytes already counted today and 300 pending gives 1500; a pending count of
		// 0 or less leaves the total as it is. The pending count itself is not cleared, so the
		// same bytes are added again if this runs twice before saveMaxIdAndDataSize or
		// resetDataInfoGotten replaces it.
		int dataGotten = mPreferences.getInt(KEY_DATA_BYTES_GOTTEN, 0);
		// 是否添加了上传的数据相关信息
		if (dataGotten > 0) {
			mEditor.putInt(KEY_SENT_BYTES_TODAY, sumData + dataGotten);
		}

		// Committed unconditionally, since the uploaded-today flag may be the only pending change.
		mEditor.commit();

	}

	/**
	 * 重置所有的上传数据的时候相关信息，检测上一次记录的日期与当前是否是同一天，否的话
	 * 将一些数据隔天重新开始
	 * 
	 */
	public void resetAllDataInfoIfNextDay() {
		// 判断是不是应该重置数据相关的信息了
		long updateTime = mPreferences.getLong(KEY_TIME_UPDATE_TODAY, 0);

		// When the stored stamp is not today, the stamp moves to now in milliseconds and the day's
		// flag and byte total restart. The pending count and saved max ids carry over, and nothing
		// is written on the same day.
		if (!Utils.isDateToday(updateTime)) {
			mEditor.putLong(KEY_TIME_UPDATE_TODAY, System.currentTimeMillis());
			mEditor.putBoolean(KEY_HAS_UPLOADED_TODAY, false);
			mEditor.putInt(KEY_SENT_BYTES_TODAY, 0);
			mEditor.commit();
		}
	}

	/**
	 * @return the sent_bytes_today
	 */
	public int getUploadedSizeToday() {
		return mPreferences.getInt(KEY_SENT_BYTES_TODAY, 0);
	}

	/**
	 * @return the has_uploaded_today
	 */
	public boolean isHasUploadedToday() {
		return mPreferences.getBoolean(KEY_HAS_UPLOADED_TODAY, false);
	}

	/**
	 * @return the time_previous_upload
	 */
	public long getTimePreviousUpload() {
		// Seconds since the epoch, as saveMaxIdAndDataSize stores it, or 0 if never stored.
		return mPreferences.getLong(KEY_TIME_UPLOAD, 0);
	}

	/**
	 * 保存最大id值、数据大小以及上传时刻（秒）。注：这里的值是全局的
	 * 
	 * @param maxId
	 * @param dataSize
	 */
	public void saveMaxIdAndDataSize(String maxId, int dataSize) {
		// The byte count stored here stays pending until setDataInfoIfSuccess adds it to today's
		// total. The time is kept in seconds, so 1,700,000,000,000 ms is stored as 1,700,000,000.
		mEditor.putString(KEY_MAX_ID_TODAY, maxId);
		mEditor.putInt(KEY_DATA_BYTES_GOTTEN, dataSize);
		mEditor.putLong(KEY_TIME_UPLOAD, System.currentTimeMillis() / 1000);
		mEditor.commit();
	}

	/**
	 * @param datasize
	 *            update the data_bytes_gotten value
	 */
	public void setDataBytesGotten(int datasize) {
		// Replaces only the pending count, leaving the saved id and upload time as they were.
		mEditor.putInt(KEY_DATA_BYTES_GOTTEN, datasize);
		mEditor.commit();
	}

	/**
	 * Each config getter returns the stored value or, before updateRules has run, the matching
	 * default from Constants.DefaultConfigParameters.
	 */
	public int getWifiMaxUploadSize() {
		return mPreferences.getInt(KEY_CFG_WIFI_MAX_UPLOAD_SIZE, Constants.DefaultConfigParameters.WIFI_MAX_UPLOAD_FLOW);
	}

	public int getGprsMaxUploadSize() {
		return mPreferences.getInt(KEY_CFG_GPRS_MAX_UPLOAD_SIZE, Constants.DefaultConfigParameters.GPRS_MAX_UPLOAD_FLOW);
	}

	public int getMbMaxStore() {
		return mPreferences.getInt(KEY_CFG_MB_MAX_STORE, Constants.DefaultConfigParameters.LOCAL_MAX_STORAGY_SIZE);
	}

	public int getDatabaseTableMaxNumber() {
		return mPreferences.getInt(KEY_CFG_DATABASE_TABLE_MAX, Constants.DefaultConfigParameters.LOCAL_MAX_DATABASES_TABLE_NUMBER);
	}

	public int getAppeventCountWhenCheckUpload() {
		return mPreferences.getInt(KEY_CFG_APPEVENT_COUNT_WHEN_CHECK_UPLOAD, Constants.DefaultConfigParameters.DEFAULT_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD);
	}

	/**
	 * String getters in this group return "" when the key was never written.
	 */
	public String getSessionID() {
		return mPreferences.getString(KEY_SESSION_ID, "");
	}

	public void setSessionID(String sessionID) {
		mEditor.putString(KEY_SESSION_ID, sessionID);
		mEditor.commit();
	}

	/**
	 * Time getters return 0 when never set; the setters store the value as given, with no unit
	 * conversion.
	 */
	public long getLastSessionStartTime() {
		return mPreferences.getLong(KEY_TIME_LAST_SESSION_START, 0);
	}

	public void setLastSessionStartTime(long sessionStartTime) {
		mEditor.putLong(KEY_TIME_LAST_SESSION_START, sessionStartTime);
		mEditor.commit();
	}

	public long getSessionStartTime() {
		return mPreferences.getLong(KEY_TIME_SESSION_START, 0);
	}

	public void setSessionStartTime(long sessionStartTime) {
		mEditor.putLong(KEY_TIME_SESSION_START, sessionStartTime);
		mEditor.commit();
	}

	public long getActivityQuitTime() {
		return mPreferences.getLong(KEY_TIME_ACTIVITY_QUIT, 0);
	}

	public void setActivityQuitTime(long ActivityQuitTime) {
		mEditor.putLong(KEY_TIME_ACTIVITY_QUIT, ActivityQuitTime);
		mEditor.commit();
	}

	public long getInitTime() {
		return mPreferences.getLong(KEY_TIME_INIT, 0);
	}

	public void setInitTime(long InitTime) {
		mEditor.putLong(KEY_TIME_INIT, InitTime);
		mEditor.commit();
	}

	public long getSendTime() {
		return mPreferences.getLong(KEY_TIME_SEND, 0);
	}

	public void setSendTime(long sendTime) {
		mEditor.putLong(KEY_TIME_SEND, sendTime);
		mEditor.commit();
	}

	public long getActivityStartTime() {
		return mPreferences.getLong(KEY_TIME_ACTIVITY_START, 0);
	}

	public void setActivityStartTime(long activityStartTime) {
		mEditor.putLong(KEY_TIME_ACTIVITY_START, activityStartTime);
		mEditor.commit();
	}

	public String getLastActivityName() {
		return mPreferences.getString(KEY_ACTIVITY_NAME_CURRENT, "");
	}

	public void setLastActivityName(String activity) {
		mEditor.putString(KEY_ACTIVITY_NAME_CURRENT, activity);
		mEditor.commit();
	}

	public String getPublicInfoMD5Code() {
		return mPreferences.getString(KEY_PUBLIC_INFO_MD5_CODE, "");
	}

	public void setPublicInfoMD5Code(String md5) {
		mEditor.putString(KEY_PUBLIC_INFO_MD5_CODE, md5);
		mEditor.commit();
	}

	/**
	 * Returns "" both when never written and after resetDataInfoGotten has removed the key.
	 */
	public String getSavedMaxSessionId() {
		return mPreferences.getString(KEY_MAX_SESSION_ID_GOTTEN, "");
	}

	public void setSavedMaxSessionId(String maxSessionId) {
		mEditor.putString(KEY_MAX_SESSION_ID_GOTTEN, maxSessionId);
		mEditor.commit();
	}

	public String getSavedMaxActivityId() {
		return mPreferences.getString(KEY_MAX_ACTIVITY_ID_GOTTEN, "");
	}

	public void setSavedMaxActivityId(String maxActivityId) {
		mEditor.putString(KEY_MAX_ACTIVITY_ID_GOTTEN, maxActivityId);
		mEditor.commit();
	}

	public String getSavedMaxAppEventId() {
		return mPreferences.getString(KEY_MAX_APP_EVENT_ID_GOTTEN, "");
	}

	public void setSavedMaxAppEventId(String maxAppEventId) {
		mEditor.putString(KEY_MAX_APP_EVENT_ID_GOTTEN, maxAppEventId);
		mEditor.commit();
	}

	public String getSavedMaxExceptionId() {
		return mPreferences.getString(KEY_MAX_EXCEPTION_ID_GOTTEN, "");
	}

	public void setSavedMaxExceptionId(String maxExceptionId) {
		mEditor.putString(KEY_MAX_EXCEPTION_ID_GOTTEN, maxExceptionId);
		mEditor.commit();
	}

	/**
	 * Falls back to the GPRS minimum default; updateRules fills the same key from
	 * getMinGprsUploadSize.
	 */
	public int getMinFlowUploadOnceMobile() {
		return mPreferences.getInt(KEY_CFG_MIN_FLOW_UPLOAD_ONCE_MOBILE, Constants.DefaultConfigParameters.GPRS_MIN_UPLOAD_FLOW);
	}

	public void setMinFlowUploadOnceMobile(int flowSize) {
		mEditor.putInt(KEY_CFG_MIN_FLOW_UPLOAD_ONCE_MOBILE, flowSize);
		mEditor.commit();
	}

	public int getMinFlowUploadOnceWifi() {
		return mPreferences.getInt(KEY_CFG_MIN_FLOW_UPLOAD_ONCE_WIFI, Constants.DefaultConfigParameters.WIFI_MIN_UPLOAD_FLOW);
	}

	public void setMinFlowUploadOnceWifi(int flowSize) {
		mEditor.putInt(KEY_CFG_MIN_FLOW_UPLOAD_ONCE_WIFI, flowSize);
		mEditor.commit();
	}
}
