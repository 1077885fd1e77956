/*
 * Routes scheduling actions to the network, rule and data collaborators that callers inject
 * through the four setters. checkSchedule is the single entry point. An upload check hands the
 * DataManager to NetTransmitManager. A successful upload purges sent rows and refreshes the stored
 * MD5, while a failed one resets the ruler's gathered state. A sync request fetches the server
 * config, and a rules update copies the parsed config values into the Ruler. Each setter must run
 * before checkSchedule reaches a branch that uses its field, or that branch throws
 * NullPointerException.
 */
package com.zaltavia.statistics.schedule;

import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.rule.ParseSyncCfgManager;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.rule.RulesObject;
import com.zaltavia.statistics.transmit.NetTransmitManager;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

public class ScheduleManager {
	public final static String TAG = "ScheduleManager";
	private NetTransmitManager mNetTransmitManager;
	private ParseSyncCfgManager mParseSyncCfgManager;
	private DataManager mManager;
	private Ruler mRuler;

	public void setDataManager(DataManager manager) {
		mManager = manager;
	}

	public void setNetTransmitManager(NetTransmitManager manager) {
		mNetTransmitManager = manager;
	}

	public void setParseSyncCfgManager(ParseSyncCfgManager parseManager) {
		mParseSyncCfgManager = parseManager;
	}
	
	public void setRulerModuleInstance(Ruler rulerInstance) {
		mRuler = rulerInstance;
	}

	/**
	 * An action that matches no case is only logged. After either upload result the send status is
	 * set back to waiting, which lets the next ACTION_NEED_TO_UPLOAD start a new transfer, because
	 * NetTransmitManager leaves the flag at uploading after a completed request.
	 */
	public void checkSchedule(int action) {
		LogUtils.log(TAG, Utils.getFunctionName() + " action = " + action);
		switch (action) {
		case Constants.ScheduleAction.ACTION_NEED_TO_UPLOAD:// 检查是否需要上传
			checkNeedToUpload();
			break;
		case Constants.ScheduleAction.ACTION_UPLOAD_SUCCESS:// 上传成功
			doAfterUploadSuccess();
			mNetTransmitManager.setUploadStatus(Constants.STATUS_WAIT_UPLOAD);
			break;
		case Constants.ScheduleAction.ACTION_UPLOAD_FAILED:// 上传失败
			doAfterUploadFailed();
			mNetTransmitManager.setUploadStatus(Constants.STATUS_WAIT_UPLOAD);
			break;
		case Constants.ScheduleAction.ACTION_UPDATE_RULES:// 更新规则
			doUpdateRules();
			break;
		case Constants.ScheduleAction.ACTION_SYNC_CFG:// 同步配置
			doSyncCfg();
			break;
		}
	}

	private void doSyncCfg() {
		mNetTransmitManager.requestSyncCfg();
	}

	/**
	 * Only submits work here: the actual send is queued on the single-thread service inside
	 * NetTransmitManager.
	 */
	private void checkNeedToUpload() {
		mNetTransmitManager.sendStatisticsInfos(mManager);
	}

	/**
	 * 上传成功后,各种状态更新及无用数据清理
	 */
	private void doAfterUploadSuccess() {
		// 最新的上传时间
		mRuler.setDataInfoIfSuccess();
		// 需要清除最后一条数据的rowid之前的所有数据
		mManager.deleteSessionByMaxRowId();
		mManager.deleteActivityByMaxRowId();
		mManager.deleteAppEventByMaxRowId();
		mManager.deleteExceptionByMaxRowId();
		// 更新本地的共有信息MD5信息
		mRuler.setPublicInfoMD5Code(mManager.getPublicInfoMD5Code());
	}

	private void doAfterUploadFailed() {
		mRuler.resetDataInfoGotten();
	}

	/**
	 * 从后台更新规则
	 */
	private void doUpdateRules() {
		//从收到的配置文件中获取配置信息
		int versionNum = mParseSyncCfgManager.getCfgVERNumber();
		int miniWifiUploadSize = mParseSyncCfgManager.getCfgWifiMiniUploadSize();
		int maxWifiUploadSize = mParseSyncCfgManager.getCfgWifiMaxUploadSize();
		int minGprsUploadSize = mParseSyncCfgManager.getCfgGprsMiniUploadSize();
		int maxGprsUploadSize = mParseSyncCfgManager.getCfgGprsMaxSUploadSize();
		int mbMaxStore = mParseSyncCfgManager.getCfgMaxLocalStoreSize();
		int maxTableNumber = mParseSyncCfgManager.getCfgDatabaseTableMaxNumber();
		int appEventCountWhenCheckUpload = mParseSyncCfgManager.getAppEventCountWhenCheckUpload();
		// All eight values are read before the RulesObject is built, and that object is given to
		// the Ruler before DataManager.getRulesValues receives the same Ruler, so the manager
		// reads the updated rules.
		LogUtils.log(TAG, Utils.getFunctionName() + " versionNum = "
				+ versionNum + " miniWifiUploadSize = " + miniWifiUploadSize
				+ " maxWifiUploadSize = " + maxWifiUploadSize
				+ " minGprsUploadSize = " + minGprsUploadSize
				+ " maxGprsUploadSize = " + maxGprsUploadSize
				+ " mbMaxStore = " + mbMaxStore + " maxTableNumber = "
				+ maxTableNumber + " appEventCountWhenCheckUpload = "
				+ appEventCountWhenCheckUpload);
		//新建一个后台规则对象
		RulesObject object = new RulesObject(versionNum, miniWifiUploadSize, maxWifiUploadSize,
				minGprsUploadSize, maxGprsUploadSize, mbMaxStore, maxTableNumber,
				appEventCountWhenCheckUpload);
		//将后台规则设置给规则管理器
		mRuler.updateRules(object);
		//更新获取到的规则信息
		mManager.getRulesValues(mRuler);
	}

}
