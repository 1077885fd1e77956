package com.zaltavia.statistics.service;

import com.zaltavia.statistics.util.LogUtils;

import java.util.concurrent.Executors;

public class GnCachedThreadService extends GnBaseService {
	private static GnCachedThreadService sGetMessageService = null;
	public static final String TAG = GnCachedThreadService.class
			.getSimpleName();

	private GnCachedThreadService() {
		mExecutorService = Executors.newCachedThreadPool();
	}

	// 单例实例化
	public static synchronized GnCachedThreadService getInStance() {
		if (sGetMessageService == null) {
			sGetMessageService = new GnCachedThreadService();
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
