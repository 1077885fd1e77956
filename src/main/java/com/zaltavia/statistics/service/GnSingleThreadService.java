/*
 * Lazily created singleton whose one worker thread runs submitted commands one at a time in
 * submission order, which serialises both network requests NetTransmitManager queues here.
 */
package com.zaltavia.statistics.service;

import com.zaltavia.statistics.util.LogUtils;

import java.util.concurrent.Executors;

public class GnSingleThreadService extends GnBaseService {
	private static GnSingleThreadService sInstance = null;
	public static final String TAG = GnSingleThreadService.class
			.getSimpleName();

	private GnSingleThreadService() {
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	// 单例实例化
	public static synchronized GnSingleThreadService getInStance() {
		if (sInstance == null) {
			sInstance = new GnSingleThreadService();
		}
		return sInstance;
	}

	@Override
	public void shutdown() {
		// The next getInStance after this returns a new instance with its own thread rather than
		// reusing the stopped one.
		mExecutorService.shutdownNow();
		sInstance = null;
		removeAll();
		LogUtils.logv(TAG, "=============mTaskSet=" + mTaskSet);
	}

}
