/*
 * Static helpers for the statistics code: multi-SIM platform detection from system properties,
 * stack-based labels for logs, a same-local-day test, connectivity checks, null-or-blank tests,
 * app version strings and quiet closing of streams and cursors. isNull underlies several of the
 * other null checks, including those in both close helpers.
 */
package com.zaltavia.statistics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.util.Log;

import com.zaltavia.statistics.Constants;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.TimeZone;

public class Utils{
	private static final String TAG = "Utils";
	///////////////////////////////  多卡相关 ////////////////////////////////////////
	public static final String SINGLE_SIM = "single_sim";
	public static final String MTK_MULTISIM = "mtk_multisim";
	public static final String QC_MULTISIM = "qcom_multisim";

	/**
	 * These flags are computed once at class initialization from system properties, so a property
	 * changed later is not seen. QC_MULTISIM_SUPPORT is true only for the exact values "dsds" or
	 * "dsda".
	 */
	public static final  boolean MTK_GEMINI_SUPPORT = SystemProperties.get("ro.mediatek.gemini_support") .equals("true");
	public static final String QC_MULTISIM_CONFIG = SystemProperties.get("persist.multisim.config");
	public static final boolean QC_MULTISIM_SUPPORT =QC_MULTISIM_CONFIG.equals("dsds") || QC_MULTISIM_CONFIG.equals("dsda");
	public static final boolean IS_GIONEE_ROM = SystemProperties.get("ro.product.manufacturer", "").equals("GiONEE");

	public static  String getFunctionName() {
		StringBuffer sb = new StringBuffer();
		try{
			// Takes the method name at stack depth 3, counted from the getStackTrace call. If the
			// stack is shallower, the exception is swallowed and the result is empty.
			sb.append(Thread.currentThread().getStackTrace()[3].getMethodName());
			sb.append("()");
			sb.append(" ");
		}catch (Exception e){
		}
		return sb.toString();
	}

	public static String getThreadName() {
		StringBuffer sb = new StringBuffer();
		try{
			sb.append("-> ");
			// Example result: "-> run() -> main". If the lookup throws, the error is logged and
			// the string holds only the "-> " already appended.
			sb.append(Thread.currentThread().getStackTrace()[3].getMethodName());
			sb.append("()");
			sb.append(" -> ");
			sb.append(Thread.currentThread().getName());
		}catch (Exception e){
			LogUtils.loge(TAG, e.getMessage());
		}

		return sb.toString();

	}


	public static boolean isDateToday(long time) {
		long currentTime = System.currentTimeMillis();
		// The day number counts whole local days since the epoch: the time zone's offset is added
		// first. For example, in UTC 86_400_000 ms gives day 1, and the "+1" on both sides cancels out.
		long dayT1 = (time + TimeZone.getDefault().getOffset(time)) / (1000 * 3600 * 24);// 除以天数的毫秒数，去掉余数，则为天数
		int totalDays1 = (int) dayT1 + 1;

		long dayT = (currentTime + TimeZone.getDefault().getOffset(currentTime)) / (1000 * 3600 * 24);// 除以天数的毫秒数，去掉余数，则为天数
		int totalDays = (int) dayT + 1;
		return (totalDays1 == totalDays);
	}

	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			// Only the wifi and mobile types map to their codes. Any other active type, such as
			// ethernet, reports NO_NETWORK, just like having no active network.
			switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return Constants.NetworkCode.NETWORK_WIFI;
				case ConnectivityManager.TYPE_MOBILE:
					return Constants.NetworkCode.NETWORK_MOBILE;
				default:
					return Constants.NetworkCode.NO_NETWORK;
			}

		}

		return Constants.NetworkCode.NO_NETWORK;
	}

	public static boolean isNetworkAvailable(Context context) {
		boolean isNetAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (isNotNull(connectivityManager)) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (isNotNull(networkInfo)) {
				isNetAvailable = networkInfo.isAvailable();
			}
		}
		return isNetAvailable;
	}

	/**
	 * 判断对象是否为空
	 * 
	 * @param object
	 *            需要判断的对象
	 * @return true-为空 false-不为空
	 */
	public static boolean isNull(Object object) {

		// Example: null, "" and "  " all count as null here, while 0 gives "0" and does not. An
		// empty array does not count as null either, because its toString is never blank.
		if (object == null || "".equals(object.toString().trim())) {
			return true;
		}
		return false;
	}

	/**
	 * 判断对象是否为空
	 * 
	 * @param object
	 *            需要判断的对象
	 * @return true-不为空 false-为空
	 */
	public static boolean isNotNull(Object object) {
		return !isNull(object);
	}

	/**
	 * 获取异常的堆栈信息
	 * 
	 * @param throwable
	 * @return
	 */
	public static String getErrorInfo(Throwable throwable) {
		PrintWriter pw = null;
		try {
			Writer writer = new StringWriter();
			pw = new PrintWriter(writer);
			throwable.printStackTrace(pw);
			pw.flush();
			return writer.toString();
		} finally {
			Utils.closeIOStream(pw);
		}
	}

	public static String getVersionInfo(Context context) {
		String versionInfo = "App version: ";
		try {
			String pkName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(pkName, 0);
			versionInfo += pinfo.versionName + " ";
		} catch (Exception e) {
			e.printStackTrace();
			versionInfo = "Unkown version: ";
		}
		return versionInfo;
	}

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty versionName ends as "", and so does any exception, so the result is
			// never null.
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * Close stream.
	 */
	public static void closeIOStream(Closeable... closeables) {
		if (isNull(closeables)) {
			return;
		}
		// Each close has its own try, so one failing stream does not stop the rest. Streams close
		// in argument order, which compressToByte relies on.
		for (Closeable closeable : closeables) {
			try {
				if (isNull(closeable)) {
					continue;
				}
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * 查询多卡运营商信息
	 */
	public static String getOperatorForMutiSimCard(int slot,String plateform) {
		String operators = null;
		// Slot 0 reads the same property on every platform. Slot 1 needs a platform string exactly
		// equal to one of the two literals below; any other slot or platform returns null.
		switch (slot){
			case 0:
				operators = SystemProperties.get("gsm.operator.alpha");
				break;
			case 1:
				if(plateform.equals("mtk")) {
					operators = SystemProperties.get("gsm.operator.alpha.2");
				}else if(plateform.equals("qcom")){
					operators = SystemProperties.get("gsm.operator2.alpha");
				}
				break;
			default:
				break;

		}

		return operators;
	}

	public  static String getMultiSImSupportPlatform() {
		String platform = SINGLE_SIM;
		// The first check wins, so a device reporting both flags is classed as MTK_MULTISIM.
		if(MTK_GEMINI_SUPPORT){
				platform = MTK_MULTISIM;
		}
		else if(QC_MULTISIM_SUPPORT){
				platform = QC_MULTISIM;
		}

		return platform;
	}

	/**
	 * Mirrors closeIOStream for cursors: null entries are skipped, and each close failure is
	 * printed without stopping the loop.
	 */
	public static void closeCursor(Cursor... cursors){
		if (isNull(cursors)) {
			return;
		}
		for (Cursor cursor : cursors) {
			try {
				if (isNull(cursor)) {
					continue;
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
