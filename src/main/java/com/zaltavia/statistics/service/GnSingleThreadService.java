package com.zaltavia.statistics.service;

import com.zaltavia.statistics.util.LogUtils;

import java.util.concurrent.Executors;

public class GnSingleThreadService extends GnBaseService {
	private static GnSingleThreadService sGetMessageService = null;
	public static final String TAG = GnSingleThreadService.class
			.getSimpleName();

	private GnSingleThreadService() {
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	// 单例实例化
	public static synchronized GnSingleThreadService getInStance() {
		if (sGetMessageService == null) {
			sGetMessageService = new GnSingleThreadService();
		}
		return sGetMessageService;
	}

	@Override
	public void shutdown() {
		mExecutorService.shutdownNow();
		sGetMessageService = null;
		removeAll();
		LogUtils.logv(TAG, "=============mTaskSet=" + mTaskSet);
	}

}
