/*
 * Turns a downloaded config payload into numeric settings. parseCfgDataFromStream buffers the
 * whole input stream, decrypts it, gunzips the result and copies fixed-width slices from the front
 * into the byte-array fields. Each getter then turns one slice into an int with
 * ByteUtil.bytesToInt. The slices are read back to back in one fixed order, so the payload layout
 * and the length constants must change together. The parse must run before the getters; until then
 * they read zero-filled arrays.
 */
package com.zaltavia.statistics.rule;

import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.GioneeRC4;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.UnGZIP;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Parses the synced config data.
 */
public class ParseSyncCfgManager {

	public static final String TAG = "ParseSyncCfgManager";

	// 各配置字段的字节长度
	public static final int CFG_VER_NUMBER_LENGTH = 1;

	/**
	 * Width of the table-count slice, copied into mCfgDatabaseTableMaxNumber after the one-byte
	 * local store size.
	 */
	public static final int CFG_MAX_STORAGE_NUMBER = 2;

	public static final int CFG_WIFI_MIN_UPLOAD_SIZE_LEN = 2;
	public static final int CFG_WIFI_MAX_UPLOAD_SIZE_LEN = 2;
	public static final int CFG_GPRS_MIN_UPLOAD_SIZE_LEN = 2;
	public static final int CFG_GPRS_MAX_UPLOAD_SIZE_LEN = 2;
	public static final int CFG_MAX_LOCAL_STORE_SIZE = 1;
	public static final int CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD = 2;

	/**
	 * The arrays are overwritten in place on each parse, so a later parse replaces earlier values.
	 * Their lengths come from the constants above and fix how many bytes each getter converts.
	 */
	final byte[] mCfgVERNumber = new byte[CFG_VER_NUMBER_LENGTH];

	final byte[] mCfgWifiMinUploadSize = new byte[CFG_WIFI_MIN_UPLOAD_SIZE_LEN];
	final byte[] mCfgGprsMiniUploadSize = new byte[CFG_GPRS_MIN_UPLOAD_SIZE_LEN];

	final byte[] mCfgWifiMaxUploadSize = new byte[CFG_WIFI_MAX_UPLOAD_SIZE_LEN];
	final byte[] mCfgGprsMaxUploadSize = new byte[CFG_GPRS_MAX_UPLOAD_SIZE_LEN];

	final byte[] mCfgMaxLocalStoreSize = new byte[CFG_MAX_LOCAL_STORE_SIZE];

	final byte[] mCfgDatabaseTableMaxNumber = new byte[CFG_MAX_STORAGE_NUMBER];
	final byte[] mCfgAppEventCountWhenCheckUpload = new byte[CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD];

	/**
	 * Any read, decryption, decompression or bounds failure is thrown to the caller, and the
	 * stream is closed either way.
	 */
	public void parseCfgDataFromStream(InputStream is) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int index = 0;
		try {
			LogUtils.log(TAG, Utils.getFunctionName());
			int res = 0;
			// The whole stream is buffered before decoding because decryption and decompression
			// here each take one complete byte array.
			while ((res = is.read()) != -1) {
				baos.write(res);
			}

			baos.flush();
			byte[] cfgData = baos.toByteArray();
			// 解密
			cfgData = GioneeRC4.code(cfgData);
			// 解压缩
			cfgData = UnGZIP.decompress(cfgData);
			// 现在获取的Config数据，按照规则转换
			index = 0;

			// Layout traced from the increments: version at offset 0, Wi-Fi min 1-2, Wi-Fi max
			// 3-4, mobile min 5-6, mobile max 7-8, local store 9, table count 10-11, event count
			// 12-13. A decoded payload shorter than 14 bytes makes an arraycopy throw
			// IndexOutOfBoundsException, and any slices copied before it stay overwritten. Bytes
			// past offset 13 are ignored.
			System.arraycopy(cfgData, index, mCfgVERNumber, 0,
					CFG_VER_NUMBER_LENGTH);
			index += CFG_VER_NUMBER_LENGTH;

			System.arraycopy(cfgData, index, mCfgWifiMinUploadSize, 0,
					CFG_WIFI_MIN_UPLOAD_SIZE_LEN);
			index += CFG_WIFI_MIN_UPLOAD_SIZE_LEN;

			// The payload puts Wi-Fi max right after Wi-Fi min and ahead of both mobile values,
			// which is not the order the fields are declared in.
			System.arraycopy(cfgData, index, mCfgWifiMaxUploadSize, 0,
					CFG_WIFI_MAX_UPLOAD_SIZE_LEN);
			index += CFG_WIFI_MAX_UPLOAD_SIZE_LEN;

			System.arraycopy(cfgData, index, mCfgGprsMiniUploadSize, 0,
					CFG_GPRS_MIN_UPLOAD_SIZE_LEN);
			index += CFG_GPRS_MIN_UPLOAD_SIZE_LEN;

			System.arraycopy(cfgData, index, mCfgGprsMaxUploadSize, 0,
					CFG_GPRS_MAX_UPLOAD_SIZE_LEN);
			index += CFG_GPRS_MAX_UPLOAD_SIZE_LEN;

			System.arraycopy(cfgData, index, mCfgMaxLocalStoreSize, 0,
					CFG_MAX_LOCAL_STORE_SIZE);
			index += CFG_MAX_LOCAL_STORE_SIZE;

			System.arraycopy(cfgData, index, mCfgDatabaseTableMaxNumber, 0,
					CFG_MAX_STORAGE_NUMBER);
			index += CFG_MAX_STORAGE_NUMBER;

			System.arraycopy(cfgData, index, mCfgAppEventCountWhenCheckUpload, 0,
					CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD);
			index += CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD;

			LogUtils.log(TAG, Utils.getFunctionName() + "leave =>");
		} finally {
			// Closes the caller's stream as well as the buffer, so the caller must not read from
			// it after this call.
			Utils.closeIOStream(is, baos);
		}
	}

	/**
	 * Each getter converts its raw slice through ByteUtil.bytesToInt, so byte order and sign
	 * handling are whatever that helper applies. Values are converted on every call, not cached.
	 */
	public int getCfgVERNumber() {
		return ByteUtil.bytesToInt(this.mCfgVERNumber);
	}

	public int getCfgWifiMiniUploadSize() {
		return ByteUtil.bytesToInt(this.mCfgWifiMinUploadSize);
	}

	public int getCfgWifiMaxUploadSize() {
		return ByteUtil.bytesToInt(this.mCfgWifiMaxUploadSize);
	}

	public int getCfgGprsMiniUploadSize() {
		return ByteUtil.bytesToInt(this.mCfgGprsMiniUploadSize);
	}

	public int getCfgGprsMaxSUploadSize() {
		return ByteUtil.bytesToInt(this.mCfgGprsMaxUploadSize);
	}

	public int getCfgMaxLocalStoreSize() {
		return ByteUtil.bytesToInt(this.mCfgMaxLocalStoreSize);
	}

	public int getCfgDatabaseTableMaxNumber() {
		return ByteUtil.bytesToInt(this.mCfgDatabaseTableMaxNumber);
	}

	public int getAppEventCountWhenCheckUpload() {
		return ByteUtil.bytesToInt(this.mCfgAppEventCountWhenCheckUpload);
	}
}
