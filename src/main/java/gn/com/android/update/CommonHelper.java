/*
 * Static helpers for an update client: they read network and storage state, report device identity
 * strings, pick an environment code from flag files on external storage, and decide whether a
 * local update zip fits this device. Most methods are stateless queries of the platform. The
 * mobile proxy host and port are static fields seeded from Config defaults and only read here.
 * checkUpdatePackage is the core check: it returns 1 to accept a package and -1 for every
 * rejection or error, and it always closes its reader and zip.
 */
package gn.com.android.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.util.Log;

import com.gionee.utils.GNDecodeUtils;
import com.gionee.utils.ProductConfiguration;

import gionee.telephony.GnTelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class CommonHelper {

	private static final String TAG = "CommonHelper:";
	private static int unicode_ = 0;
	
	/**
	 * Proxy host and port start from the Config defaults and have only getters here, so callers
	 * always see those defaults unless other code changes them.
	 */
	private static String connect_mobile_host_ = Config.CONNECTION_MOBILE_DEFAULT_HOST;
	private static int connect_mobile_port_ = Config.CONNECTION_MOBILE_DEFAULT_PORT;

	public static int getConnectMobilePort() {
		return connect_mobile_port_;
	}

	public static String getConnectMobileHost() {
		return connect_mobile_host_;
	}
	
	/**
	 * 获取文件大小
	 * 
	 * @param filename
	 * @return
	 */
	public static long getFileSize(String filename) {
		File file = new File(filename);
		return file.length();
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any network in state CONNECTED counts; a network that is only CONNECTING does not,
		// unlike in getConnectType.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 检查路径下文件是否存在
	 * 
	 * @param path
	 * @return
	 */
	public static boolean checkFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * 获得内存卡路径
	 * 
	 * @return
	 */
	public static String getExternalStorageDirectory() {
		String path = Environment.getExternalStorageDirectory().getPath();
		// The trailing slash is added because Config builds its paths by appending names such as
		// "gionee/" straight onto this value.
		if (!path.endsWith("/")) {
			path += "/";
		}
		Log.d(TAG, "CommonHelper.getExternalStorageDirectory() path = " + path);
		return path;
	}

	/**
	 * 获得APN类型
	 * 
	 * @param context
	 * @return
	 */
	public static int getConnectType(Context context) {
		ConnectivityManager lcm = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		// Wi-Fi takes precedence: if it is connected or connecting, the mobile state is never
		// examined.
		NetworkInfo.State wifi = lcm.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {
			return Config.CONNECTION_TYPE_WIFI;
		}

		NetworkInfo.State mobile = lcm.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState();
		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			NetworkInfo info = lcm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// The mobile network's extra info holds the APN name; only an exact "cmwap" gives the
			// CMWAP type, and any other or null value gives CMNET.
			String currentAPN = info.getExtraInfo();
			if ((currentAPN != null) && currentAPN.equals("cmwap")) {
				return Config.CONNECTION_TYPE_CMWAP;
			}
			return Config.CONNECTION_TYPE_CMNET;
		}
		Log.d(TAG, "CommonHelper.getConnectType() is CONNECTION_TYPE_IDLE");
		return Config.CONNECTION_TYPE_IDLE;
	}

	/**
	 * 判断sdcard是否已挂载
	 * 
	 * @return
	 */
	public static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获得sdcard的剩余空间
	 * 
	 * @return
	 */
	public static long getSDCardAvailableSpace() {
		long value = 0L;
		if (!checkSDCard())
			return value;

		File sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());
		// The block size is cast to long before multiplying so large volumes do not overflow int;
		// for example, 4096 × 1,000,000 blocks is 4,096,000,000, which is beyond int range.
		value = ((long) sf.getBlockSize() * sf.getAvailableBlocks());
		return value;
	}

	/**
	 * 获得内置存储器的剩余空间
	 * 
	 * @return
	 */
	public static long getEmmcAvailableSpace(Context context) {
		// Returns -1 rather than 0 when unavailable, so callers can tell "not present or not
		// mounted" apart from "no free space"; getSDCardAvailableSpace returns 0 in that case.
		long value = -1;
		if (!isExSdcardInserted()) {
			Log.d(TAG,
					"getEmmcAvailableSpace() : exsdcard not inserted");
			return value;
		}

		if (!checkEmmcMount(context)) {
			Log.d(TAG,
					"getEmmcAvailableSpace() : emmc not mounted");
			return value;
		}
		StatFs sf = new StatFs("/mnt/sdcard2");
		value = ((long) sf.getBlockSize() * sf.getAvailableBlocks());
		return value;
	}

	public static String getProductVersion(String model) {

		// The model argument is only logged; the result is always Build.DISPLAY.
		Log.v("version", model);
		return Build.DISPLAY;
	}

	public static String getModelNumber() {
		Log.v("getModelNumber", Build.MODEL);
		return Build.MODEL;
	}

	/**
	 * 移动文件，目标文件已存在时删除源文件
	 * 
	 * @param src
	 * @param dst
	 */
	public static void rename(String src, String dst) {
		File dstFile = new File(dst);
		// When dst already exists, the existing dst is kept and the source is deleted instead of
		// being moved over it.
		if (dstFile.exists())
			new File(src).delete();
		else
			new File(src).renameTo(dstFile);
	}

	/**
	 * 外部存储器是否存在
	 * 
	 * @return
	 */
	public static boolean isExSdcardInserted() {
		boolean cardExist = false;
		IBinder service = ServiceManager.getService("mount");
		Log.d(TAG, "Util:service is " + service);
		if (service != null) {
			IMountService mountService = IMountService.Stub
					.asInterface(service);
			Log.d(TAG, "Util:mountService is " + mountService);
			if (mountService != null) {
				try {
					// Stays false if the mount service is absent, cannot be bound, or the remote
					// call fails.
					cardExist = mountService.isSDExist();
				} catch (RemoteException e) {
					Log.d(TAG,
							"Util:RemoteException when isSDExist: " + e);
				}
			}
		}

		return cardExist;
	}

	/**
	 * 判断/mnt/sdcard2是否已挂载
	 * 
	 * @return
	 */
	public static boolean checkEmmcMount(Context context) {
		StorageManager sm = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		boolean ret = false;
		if (null != sm) {
			// Compares the volume state string for the fixed path /mnt/sdcard2 with "mounted"; it
			// returns false when the storage service is unavailable.
			ret = "mounted".equals(sm.getVolumeState("/mnt/sdcard2"));
		}

		return ret;
	}

	public static int checkUpdatePackage(String filePath) {
		if (filePath == null || filePath.length() == 0) {
			Log.e(TAG,
					"checkUpdatePackage() path == null");
			return -1;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			Log.e(TAG,
					"checkUpdatePackage() file not exists");
			return -1;
		}

		final String LOCALFINGERPRINT = "ro.build.fingerprint";
		final String LOCALPRODUCTID = "ro.product.model";

		ZipFile zipFile = null;
		BufferedReader bufferedReader = null;
		String fingerPrint;
		String productId;
		try {
			zipFile = new ZipFile(file);
			if (zipFile == null) {
				Log.e(TAG,
						"checkUpdatePackage() zipFile == null");
				return -1;
			}
			// The presence of system/build.prop decides the check: with it, the build times are
			// compared; without it, the updater-script must contain this device's fingerprint.
			ZipEntry prop = zipFile.getEntry("system/build.prop");
			productId = SystemProperties.get(LOCALPRODUCTID, "");
			if (productId.length() == 0) {
				Log.e(TAG,
						"checkUpdatePackage() get ro.gn.gnproductid null");
				return -1;
			}
			String packageBuildTime = "";
			if (prop != null) {
				String line;
				bufferedReader = new BufferedReader(new InputStreamReader(
						zipFile.getInputStream(prop)));
				while ((line = bufferedReader.readLine()) != null) {
					// Remembers the text after "=" on each line mentioning ro.build.date.utc, so
					// that build time must appear before the model line; otherwise it is still ""
					// and parsing fails, rejecting the package.
					if (line.indexOf("ro.build.date.utc") != -1) {
						packageBuildTime = line.substring(line.indexOf("=") + 1);
						Log.d(TAG,
								"checkUpdatePackage() buildTime = "
										+ packageBuildTime);
					}
					// The first line containing the device model string decides the result; for
					// example, package time 200 and phone time 100 gives 1, while 100 against 200
					// gives -1, and equal times are accepted.
					if (line.indexOf(productId) != -1) {
						int packageTime;
						int phoneTime;
						try {
							// Integer.valueOf throws on empty text or values beyond int range, and
							// that exception leads to rejection.
							packageTime = Integer.valueOf(packageBuildTime.trim());
							phoneTime = Integer.valueOf(SystemProperties.get(
									"ro.build.date.utc", "0").trim());
						} catch (Exception e) {
							// build time not comparable: reject the package
							Log.e(TAG,
									"checkUpdatePackage () " + e.toString());
							return -1;
						}
						if (packageTime < phoneTime)
							return -1;
						else
							return 1;
					}
				}
				Log.e(TAG,
						"checkUpdatePackage() build.prop not contains ro.gn.gnproductid");
			} else {
				fingerPrint = SystemProperties.get(LOCALFINGERPRINT, "");
				if (fingerPrint.length() == 0) {
					Log.e(TAG,
							"checkUpdatePackage() get ro.gn.fingerprint null");
					return -1;
				}
				ZipEntry script = zipFile
						.getEntry("META-INF/com/google/android/updater-script");
				if (script == null) {
					Log.e(TAG,
							"checkUpdatePackage() both propEntry and scriptEntry are null");
					return -1;
				}
				String line;
				bufferedReader = new BufferedReader(new InputStreamReader(
						zipFile.getInputStream(script)));
				while ((line = bufferedReader.readLine()) != null) {
					// Any line holding the fingerprint as a substring is enough to accept.
					if (line.indexOf(fingerPrint) != -1) {
						return 1;
					}
				}
				Log.e(TAG,
						"checkUpdatePackage() build.prop not contains ro.gn.fingerPrint");
			}

			// Reached when no deciding line was found in either branch.
			return -1;
		} catch (ZipException e) {
			Log.e(TAG,
					"checkUpdatePackage() " + e.toString());
			return -1;
		} catch (IOException e) {
			Log.e(TAG,
					"checkUpdatePackage() " + e.toString());
			return -1;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
				if (zipFile != null)
					zipFile.close();
			} catch (IOException e) {
				Log.e(TAG,
						"checkUpdatePackage() " + e.toString());
			}
		}
	}

	/**
	 * A missing flag entry gives NORMAL_ENVIRONMENT_NORMAL_VERSION. If it exists, "/normal" inside
	 * it is checked before "/test", so when both exist the result is
	 * NORMAL_ENVIRONMENT_TEST_VERSION; neither gives TEST_ENVIRONMENT_NORMAL_VERSION.
	 */
	public static int getEnvironment() {
		int environment = Config.NORMAL_ENVIRONMENT_NORMAL_VERSION;
		File flagFile = new File(Config.GIONEE_LOCAL_SDCARD_ROOT
				+ Config.GIONEE_OTA_TEST_FLAGE_FILE_NAME);
		File normalVersionFlag = new File(Config.GIONEE_LOCAL_SDCARD_ROOT
				+ Config.GIONEE_OTA_TEST_FLAGE_FILE_NAME
				+ Config.GIONEE_OTA_TEST_PACKAGE_FLAGE_NORMAL);
		File testVersionFlag = new File(Config.GIONEE_LOCAL_SDCARD_ROOT
				+ Config.GIONEE_OTA_TEST_FLAGE_FILE_NAME
				+ Config.GIONEE_OTA_TEST_PACKAGE_FLAGE_TEST);
		if (flagFile.exists()) {
			if (normalVersionFlag.exists()) {
				environment = Config.NORMAL_ENVIRONMENT_TEST_VERSION;
			} else if (testVersionFlag.exists()) {
				environment = Config.TEST_ENVIRONMENT_TEST_VERSION;
			} else {
				environment = Config.TEST_ENVIRONMENT_NORMAL_VERSION;
			}
		}
		Log.d(TAG, "getEnvironment() environment = "
				+ environment);
		return environment;
	}

	public static String getImei(Context context) {
		// Tries the device id for index 0 first and falls back to index 1 only when that is null;
		// the result is null if both are null.
		String imei = GnTelephonyManager.getDeviceIdGemini(0);
		if (imei == null) {
			imei = GnTelephonyManager.getDeviceIdGemini(1);
		}
		return imei;
	}

	public static String getUaString(String imei) {
		return ProductConfiguration.getUAString(imei);
	}

	public static boolean isAsci(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Only printable ASCII from 32 (space) through 126 passes; for example, a tab (9) or
			// "é" (233) makes the result false.
			if ((chars[i] > 126) || (chars[i] < 32)) {
				return false;
			}
		}
		return true;
	}

	public static String getDecodeImei(String imei) {
		return GNDecodeUtils.get(imei);
	}

}
