/*
 * Lazily created singleton whose tasks run on a cached thread pool, so submitted commands may run
 * concurrently.
 */
package com.zaltavia.statistics.service;

import com.zaltavia.statistics.util.LogUtils;

import java.util.concurrent.Executors;

public class GnCachedThreadService extends GnBaseService {
	private static GnCachedThreadService sInstance = null;
	public static final String TAG = GnCachedThreadService.class
			.getSimpleName();

	private GnCachedThreadService() {
		mExecutorService = Executors.newCachedThreadPool();
	}

	// 单例实例化
	public static synchronized GnCachedThreadService getInStance() {
		if (sInstance == null) {
			sInstance = new GnCachedThreadService();
		}
		return sInstance;
	}

	@Override
	public void shutdown() {
		// shutdownNow interrupts running commands and drops queued ones; clearing sInstance makes
		// the next getInStance build a fresh pool.
		mExecutorService.shutdownNow();
		sInstance = null;
		removeAll();
		LogUtils.logv(TAG, "=============mTaskSet=" + mTaskSet);
	}
}
