/*
 * Builds the two binary headers placed before uploaded statistics: a public header of device and
 * app identity, and an event data header. The void get* methods return nothing; each reads a
 * platform source and fills byte-array fields, falling back to fixed defaults when that source is
 * absent. getPublicHeaderParams runs dataInit to refresh the fields before writing, while
 * getEventDataHeaderParams only reads them, so it needs an earlier fill plus setStatisticsDataSum.
 * Both headers start with the same 27-byte prefix, and the size methods compute the exact buffer
 * length that the writers then fill in order.
 */
package com.zaltavia.statistics.business.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.gionee.account.aidl.GNAccountInterface;
import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.NetworkUtils;
import com.zaltavia.statistics.util.Utils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicHeaderParamsManager {
    public static final String TAG = "PublicHeaderParamsManager";
    /**
     * Protocol version 3 is fixed and is the first byte of both headers.
     */
    final byte mDataFormatProtocolVerNum = 3;// 数据格式协议版本号(1字节)
    /**
     * Set to 1 or 2 by the header builders just before writing and read by getPartialHeaderParams,
     * so it is instance state rather than a parameter.
     */
    byte mDataCategory;// 数据类别(1字节)
    byte mCfgVerNum;// 配置版本号(1字节)
    /**
     * Final fixed-size arrays are overwritten in place by the getters, so their widths and header
     * offsets stay constant.
     */
    final byte mAppKey[] = new byte[16];// APPKEY(16字节)
    final byte mUnEncryptIMEI[] = new byte[8];// 加密前的IMEI(8字节)
    /**
     * Variable-length fields are replaced by each getter and paired with a one-byte length that
     * the writers put just before the bytes.
     */
    byte mModel[] = null;// 手机型号(1+n)字节
    byte mModelLength;// 手机型号长度(1字节)
    byte mSystemVersion[];// 操作系统版本(1+n)字节
    byte mSystemVersionLength;// 操作系统版本长度(1字节)
    byte mRomVersion[];// ROM版本(1+n)字节
    byte mRomVersionLength;// ROM版本长度(1字节)
    final byte mAccountNumber[] = new byte[8];// 账号(8字节)
    final byte mOperatorsA[] = new byte[2];// 运营商1(2字节)
    final byte mOperatorsB[] = new byte[2];// 运营商2(2字节)
    byte mChannelId[];// 渠道ID(1+n)字节
    byte mChannelIdLength;// 渠道ID长度(1字节)
    /**
     * Encoded once at construction; its length byte comes from the same array, 7 for this string.
     */
    byte mSdkVersion[] = "1.1.0.j".getBytes();// SDK版本(1+n)字节
    byte mSdkVersionLength = (byte) mSdkVersion.length;// SDK版本长度(1字节)
    byte mAppVersionName[];// 应用版本名称(1+n)字节
    byte mAppVersionNameLength;// 应用版本名称长度(1字节)
    final byte mNetworkingMode[] = new byte[2];// 联网方式(2字节)
    final byte mUploadTime[] = new byte[4];
    final byte mLoginState[] = new byte[1];
    final byte mLogSizeSum[] = new byte[2];
    /**
     * Stays null unless setGNAccountInterface is called; getAccountStatus then only logs and
     * leaves the account and login bytes unchanged.
     */
    private GNAccountInterface mGnAccountInterface = null;
    private Context mContext = null;
    private TelephonyManager mTelephonyManager = null;

    /**
     * These byte widths both size the buffers and advance the write offsets, so changing one moves
     * every later field in the layout.
     */
    public static final int DATA_CATEGORY_LENGTH = 1;
    public static final int APP_KEY_LENGTH = 16;
    public static final int MODEL_LENGTH_BYTE = 1;
    public static final int SYSTEN_VERSION_LENGTH = 1;

    public static final int ROM_VERSION_LENGTH = 1;
    public static final int CHANNEL_ID_LENGTH = 1;
    public static final int ACCOUNT_NEMBER_LENGTH = 8;
    public static final int OPERATORS_LENGTH = 2;
    public static final int SDK_VERSION_LENGTH = 1;
    public static final int APP_VERSION_LENGTH = 1;
    public static final int NETWORKING_MODE_LENGTH = 2;
    public static final int UPLOAD_TIME_LENGTH = 4;
    public static final int LOGIN_STATE_LENGTH = 1;
    public static final int IMEI_LENGTH = 8;
    public static final int LOG_SUM_LENGTH = 2;
    public static final int PROTOCAL_VER_LENGTH = 1;
    public static final int PROTOCAL_CFG_VER_LENGTH = 1;

    /**
     * The TelephonyManager is fetched once here and later read by getIMEINumber for the device id.
     */
    public PublicHeaderParamsManager(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void setGNAccountInterface(GNAccountInterface accountInterface) {
        mGnAccountInterface = accountInterface;
    }

    public void getCfgVerNum() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        int vernumber = sp.getInt("cfg_ver_num", Constants.DefaultConfigParameters.CFG_VERSION_NUMBER);// 默认为1
        // The stored int is narrowed to a byte, so only its low 8 bits reach the header; for
        // example 300 becomes 44.
        mCfgVerNum = (byte) vernumber;
    }

    public void getAppKey() {
        PackageManager packageManager = mContext.getPackageManager();
        ApplicationInfo metadata = null;
        try {
            // 获取AndroidMainFest的meta-data内容
            metadata = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves metadata null, which the check below turns into the default
            // key.
            e.printStackTrace();
        }

        String appkey = null;
        if (Utils.isNull(metadata) || Utils.isNull(metadata.metaData)) {
            LogUtils.logd(TAG, "metadata is null");
            appkey = "0123456789ABCDEF";
        } else {
            appkey = metadata.metaData.getString("YJ_APP_ID");
        }

        if (Utils.isNull(appkey)) {
            appkey = "0123456789ABCDEF";
        }
        // Keys are forced to exactly 16 characters: a 20-character key keeps its last 16, and a
        // 10-character key gets the first 6 characters of the default appended.
        if (appkey.length() > APP_KEY_LENGTH) {
            appkey = appkey.substring(appkey.length() - APP_KEY_LENGTH, appkey.length());
        }
        if (appkey.length() < APP_KEY_LENGTH) {
            appkey += "0123456789ABCDEF".substring(0, APP_KEY_LENGTH - appkey.length());
        }

        LogUtils.logd(TAG, "appkey = " + appkey);

        // Only the first 16 bytes of the encoded key are copied, so characters that encode to more
        // than one byte push the tail of the key out.
        byte appKeyByteArray[] = appkey.getBytes();
        System.arraycopy(appKeyByteArray, 0, mAppKey, 0, APP_KEY_LENGTH);
    }

    public void getIMEINumber() {
        String IMEI = mTelephonyManager.getDeviceId();

        // Anything other than a 15-character id, including null, is replaced by a fixed 15-digit
        // default.
        if (IMEI == null || IMEI.length() != 15) {
            IMEI = "123456789012345";
        }

        LogUtils.log(TAG, Utils.getThreadName() + " IMEI = " + IMEI);
        if (IMEI != null) {
            // The digits are parsed as a long and the first 8 bytes of ByteUtil.longToByte's
            // result are copied; a 15-character id with non-digits makes Long.valueOf throw
            // NumberFormatException.
            long value = Long.valueOf(IMEI);
            byte[] imeiArray = ByteUtil.longToByte(value);
            System.arraycopy(imeiArray, 0, mUnEncryptIMEI, 0, IMEI_LENGTH);
        }
    }

    public void getModel() {
        String model = Build.MODEL;
        LogUtils.log(TAG, Utils.getThreadName() + " model = " + model);
        mModel = model.getBytes();
        if (mModel != null) {
            mModelLength = (byte) mModel.length;
        } else {
            mModelLength = 0;
        }
    }

    public void getSystemVersion() {
        mSystemVersion = Build.VERSION.RELEASE.getBytes();
        // Release strings longer than 255 bytes get a length byte of 0.
        mSystemVersionLength = (byte) (mSystemVersion.length > 255 ? 0 : mSystemVersion.length);
        LogUtils.log(TAG, Utils.getThreadName() + " System version = " + Build.VERSION.RELEASE);
    }

    public void getRomVersion() {
        String romVersion = "";

        try {
            // SystemProperties is looked up by reflection and its static get is invoked with a
            // null receiver; any failure, including a null result reaching getBytes, leaves an
            // empty ROM version.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            romVersion = (String) getMethod.invoke(null, "ro.gn.gnromvernumber");
            LogUtils.log(TAG, Utils.getThreadName() + "Rom version = " + romVersion);
            mRomVersion = romVersion.getBytes();
        } catch (Exception e) {
            romVersion = "";
            mRomVersion = romVersion.getBytes();
        }

        mRomVersionLength = (byte) (mRomVersion.length > 255 ? 0 : mRomVersion.length);
    }

    public void getChannelId() {
        PackageManager packageManager = mContext.getPackageManager();
        ApplicationInfo metadata = null;
        try {
            // 获取AndroidMainFest的meta-data内容
            metadata = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String channalId = null;
        // Missing metadata uses a 32-character default channel, but metadata without the
        // YJ_CHANNEL_ID key gives an empty channel and a length byte of 0.
        if (Utils.isNull(metadata) || Utils.isNull(metadata.metaData)) {
            LogUtils.logd(TAG, "metadata is null");
            channalId = "0123456789ABCDEF0123456789ABCDEF";
        } else {
            channalId = metadata.metaData.getString("YJ_CHANNEL_ID");
        }

        if (Utils.isNull(channalId)) {
            channalId = "";
        }

        LogUtils.logd(TAG, "channalId = " + channalId);

        mChannelId = channalId.getBytes();
        mChannelIdLength = (byte) mChannelId.length;
    }

    /**
     * 账号(有登录返回true,未登录返回false)
     */
    public boolean getAccountStatus() {
        boolean bLogin = true;
        String account = null;

        // Returns true only when tel_no is present and parses as a long; its 8 bytes then go to
        // mAccountNumber and the login byte becomes the character 1.
        if (null != mGnAccountInterface) {
            try {
                account = mGnAccountInterface.getAccountStatus();
                LogUtils.log(TAG, Utils.getThreadName() + " getAccountStatus() = " + account);
                if (null != account) {
                    try {
                        JSONObject object = new JSONObject(account);
                        // optString with a null fallback yields null when tel_no is missing; if
                        // the JSON can't be parsed, account keeps the raw status string and still
                        // goes on to Long.valueOf.
                        account = object.optString("tel_no", null);
                        LogUtils.log(TAG, Utils.getThreadName() + " account = " + account);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (null != account) {
                    // A non-numeric value throws here and lands in the outer catch, which returns
                    // false without touching the account or login bytes.
                    long value = Long.valueOf(account);
                    byte[] accountArray = ByteUtil.longToByte(value);
                    System.arraycopy(accountArray, 0, mAccountNumber, 0, ACCOUNT_NEMBER_LENGTH);
                    System.arraycopy("1".getBytes(), 0, mLoginState, 0, LOGIN_STATE_LENGTH);
                    return bLogin;
                }
                // No phone number means logged out: the account is zero-filled and the login byte
                // is set to the character 0.
                System.arraycopy(new byte[ACCOUNT_NEMBER_LENGTH], 0, mAccountNumber, 0, ACCOUNT_NEMBER_LENGTH);
                System.arraycopy("0".getBytes(), 0, mLoginState, 0, LOGIN_STATE_LENGTH);
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.log(TAG, Utils.getThreadName() + " mGnAccountInterface = null");
        }

        return false;
    }

    public void getOperators() {
        String operatorAname = null;
        String operatorBname = null;

        // Dual-SIM platforms read both slots through Utils; anywhere else only the first operator
        // is read from a system property, so operator B stays null and maps to **.
        if ("mtk_multisim".equals(Utils.getMultiSImSupportPlatform())) {
            operatorAname = Utils.getOperatorForMutiSimCard(0, "mtk");
            operatorBname = Utils.getOperatorForMutiSimCard(1, "mtk");
        } else if ("qcom_multisim".equals(Utils.getMultiSImSupportPlatform())) {
            operatorAname = Utils.getOperatorForMutiSimCard(0, "qcom");
            operatorBname = Utils.getOperatorForMutiSimCard(1, "qcom");
        } else {
            operatorAname = SystemProperties.get("gsm.operator.alpha");
        }
        LogUtils.log(TAG, Utils.getThreadName() + " operatorAname = " + operatorAname + " operatorBname = " + operatorBname);

        String operatorACode = getOperatorName(operatorAname);
        // Every code getOperatorName returns is two ASCII characters, matching the 2-byte copy
        // into each operator field.
        byte[] operatorA = operatorACode.getBytes();
        if (operatorA != null) {
            System.arraycopy(operatorA, 0, mOperatorsA, 0, OPERATORS_LENGTH);
        }

        String operatorBCode = getOperatorName(operatorBname);
        LogUtils.log(TAG, Utils.getThreadName() + " operatorACode = " + operatorACode + " operatorBCode = " + operatorBCode);
        byte[] operatorB = operatorBCode.getBytes();
        if (operatorB != null) {
            System.arraycopy(operatorB, 0, mOperatorsB, 0, OPERATORS_LENGTH);
        }

    }

    //运营商名称与运营商简称映射表
    private String getOperatorName(String operatorName) {
        // Chinese names must match exactly, and China Mobile is compared case-sensitively while
        // the other English names ignore case, so china mobile maps to ** but china unicom maps to
        // CU; unknown names and names Utils.isNotNull rejects also give **.
        return Utils.isNotNull(operatorName) ? operatorName.equals("中国移动") || operatorName.equals("China Mobile") ? "CM"
                : operatorName.equals("中国联通") || operatorName.equalsIgnoreCase("China Unicom") ? "CU"
                : operatorName.equals("中国电信") || operatorName.equalsIgnoreCase("China Telecom") ? "CT"
                : operatorName.equals("中国铁通") || operatorName.equalsIgnoreCase("China Railway Communication") ? "TT"
                : operatorName.equals("中国网通") || operatorName.equalsIgnoreCase("China NetCom") ? "NT"
                : operatorName.equals("中国卫通") || operatorName.equalsIgnoreCase("China Satcom") ? "ST" : "**" : "**";

    }

    public void getNetworkingMode() {
        String curNetType = NetworkUtils.getCurrentNetworkType(mContext);

        // Only the length of the network type string picks the branch: a 4-character type becomes
        // WF, a 7-character type becomes **, and any other value is kept and its first 2 bytes
        // copied.
        int length = curNetType.length();
        switch (length) {
            case 4:
                curNetType = "WF";
                break;
            case 7:
                curNetType = "**";
                break;
        }

        LogUtils.log(TAG, Utils.getThreadName() + " curNetType = " + curNetType);
        if (curNetType != null) {
            byte[] curNetTypeBytes = curNetType.getBytes();
            System.arraycopy(curNetTypeBytes, 0, mNetworkingMode, 0, NETWORKING_MODE_LENGTH);
        }
    }

    public void getVersionNameAndLength() {
        // The version name's byte length goes in the one-byte field placed before it in the event
        // data header.
        mAppVersionName = Utils.getAppVersionName(mContext).getBytes();
        mAppVersionNameLength = (byte) mAppVersionName.length;
    }

    /**
     * 获取公共信息长度总和
     *
     * @return Header信息所占字节总数
     */
    public int getPublicInfoSizeSum() {

        // Reads the variable arrays directly, so they must be filled first; the fixed parts add up
        // to 51 bytes, so a 7-byte model, a 2-byte system version, an empty ROM and an empty
        // channel give 60.
        int publicMessageSizeSum = PROTOCAL_VER_LENGTH // 数据格式协议版本号
                + APP_KEY_LENGTH // APPKEY
                + DATA_CATEGORY_LENGTH // 数据类别
                + PROTOCAL_CFG_VER_LENGTH // 配置版本号
                + IMEI_LENGTH // IMEI
                + MODEL_LENGTH_BYTE // 手机型号长度
                + mModel.length // 手机型号
                + SYSTEN_VERSION_LENGTH // 操作系统版本长度
                + mSystemVersion.length // 操作系统版本
                + ROM_VERSION_LENGTH // ROM版本长度
                + mRomVersion.length // ROM版本
                + mAccountNumber.length // 账号
                + OPERATORS_LENGTH * 2 // 运营商1、运营商2
                + CHANNEL_ID_LENGTH // 渠道ID长度
                + mChannelId.length // 渠道ID
                + SDK_VERSION_LENGTH// SDK版本长度
                + mSdkVersion.length;// SDK版本

        return publicMessageSizeSum;
    }

    public int getEventDataHeaderSizeSum() {
        // The fixed parts total 32 bytes, so a 5-byte version name gives a 37-byte event header;
        // mAppVersionName must already be set.
        int publicMessageSizeSum = PROTOCAL_VER_LENGTH // 数据格式协议版本号
                + APP_KEY_LENGTH // APPKEY
                + DATA_CATEGORY_LENGTH // 数据类别
                + PROTOCAL_CFG_VER_LENGTH // 配置版本号
                + IMEI_LENGTH // IMEI
                + APP_VERSION_LENGTH // 应用版本名称长度
                + mAppVersionName.length // 应用版本名称
                + NETWORKING_MODE_LENGTH // 联网方式
                + LOG_SUM_LENGTH;// 有效日志条数
        return publicMessageSizeSum;
    }

    /**
     * 上传日志条数
     */
    public void setStatisticsDataSum(short sum) {

        LogUtils.log(TAG, Utils.getThreadName() + "sum = " + sum);
        // The count is encoded by ByteUtil.intToByte with width 2 and kept in mLogSizeSum, which
        // getEventDataHeaderParams writes last; until this is called those two bytes are zero.
        byte[] sumBytes = ByteUtil.intToByte(sum, PublicHeaderParamsManager.LOG_SUM_LENGTH);
        System.arraycopy(sumBytes, 0, mLogSizeSum, 0, 2);
    }

    int getPartialHeaderParams(byte[] headerParams) {

        // Writes the prefix shared by both headers from offset 0 and returns the next offset, 27
        // in every case, so callers must set mDataCategory first.
        int localPos = 0;

        headerParams[localPos] = mDataFormatProtocolVerNum; //数据格式协议版本号(1字节)
        localPos += PROTOCAL_VER_LENGTH;
        System.arraycopy(mAppKey, 0, headerParams, localPos, APP_KEY_LENGTH);// AppKey
        localPos += APP_KEY_LENGTH;
        headerParams[localPos] = mDataCategory;//数据类别(1字节)
        localPos += DATA_CATEGORY_LENGTH;
        headerParams[localPos] = mCfgVerNum;// 配置版本号 1字节
        localPos += PROTOCAL_CFG_VER_LENGTH;
        System.arraycopy(mUnEncryptIMEI, 0, headerParams, localPos, IMEI_LENGTH);// IMEI 8字节
        localPos += IMEI_LENGTH;
        return localPos;
    }

    /**
     * 获取事件数据头部
     */
    public byte[] getEventDataHeaderParams() {
        // Category 2 marks event data; unlike getPublicHeaderParams this does not call dataInit,
        // so the key, IMEI, app version and network mode come from the last fill.
        mDataCategory = 0x02;

        int sum = getEventDataHeaderSizeSum();
        byte[] headerParams = new byte[sum];
        LogUtils.log(TAG, Utils.getThreadName() + "sum = " + sum);
        int localPos = getPartialHeaderParams(headerParams);

        headerParams[localPos] = mAppVersionNameLength;//应用版本名称长度(1字节)
        localPos += APP_VERSION_LENGTH;
        System.arraycopy(mAppVersionName, 0, headerParams, localPos, mAppVersionNameLength);// 应用版本名称
        localPos += mAppVersionNameLength;
        System.arraycopy(mNetworkingMode, 0, headerParams, localPos, NETWORKING_MODE_LENGTH); // 联网方式
        localPos += NETWORKING_MODE_LENGTH;
        System.arraycopy(mLogSizeSum, 0, headerParams, localPos, LOG_SUM_LENGTH); // 有效日志条数
        localPos += LOG_SUM_LENGTH;

        return headerParams;
    }

    /**
     * 获取公共头部信息
     */
    public byte[] getPublicHeaderParams() {
        // dataInit must run first because the size sum below reads the freshly filled arrays;
        // category 1 marks the public header.
        dataInit();//init public info data
        mDataCategory = 0x01;
        int sum = getPublicInfoSizeSum();
        byte[] headerParams = new byte[sum];
        LogUtils.log(TAG, Utils.getThreadName() + "sum = " + sum);
        int localPos = getPartialHeaderParams(headerParams);

        // headerParams后面的参数
        headerParams[localPos] = mModelLength; // 手机型号长度(1字节)
        localPos += MODEL_LENGTH_BYTE;
        // Each variable field is written as a one-byte length followed by that many bytes, so a
        // reader walks the buffer in this same order.
        System.arraycopy(mModel, 0, headerParams, localPos, mModelLength);// 手机型号
        localPos += mModelLength;
        headerParams[localPos] = mSystemVersionLength;// 操作系统版本长度(1字节)
        localPos += SYSTEN_VERSION_LENGTH;
        System.arraycopy(mSystemVersion, 0, headerParams, localPos, mSystemVersionLength);// 操作系统版本
        localPos += mSystemVersionLength;
        headerParams[localPos] = mRomVersionLength;// ROM版本长度(1字节)
        localPos += ROM_VERSION_LENGTH;
        System.arraycopy(mRomVersion, 0, headerParams, localPos, mRomVersionLength);// ROM版本
        localPos += mRomVersionLength;
        // Account and operators are fixed-width with no length byte; the account stays all zero
        // when getAccountStatus never set it.
        System.arraycopy(mAccountNumber, 0, headerParams, localPos, ACCOUNT_NEMBER_LENGTH);// 账号
        localPos += ACCOUNT_NEMBER_LENGTH;
        System.arraycopy(mOperatorsA, 0, headerParams, localPos, OPERATORS_LENGTH);// 运营商1
        localPos += OPERATORS_LENGTH;
        System.arraycopy(mOperatorsB, 0, headerParams, localPos, OPERATORS_LENGTH);// 运营商2
        localPos += OPERATORS_LENGTH;
        headerParams[localPos] = mChannelIdLength;//渠道ID长度(1字节)
        localPos += CHANNEL_ID_LENGTH;
        System.arraycopy(mChannelId, 0, headerParams, localPos, mChannelIdLength);// 渠道ID
        localPos += mChannelIdLength;
        headerParams[localPos] = mSdkVersionLength;// SDK版本长度(1字节)
        localPos += SDK_VERSION_LENGTH;
        System.arraycopy(mSdkVersion, 0, headerParams, localPos, mSdkVersionLength);// SDK版本
        localPos += mSdkVersionLength;

        return headerParams;
    }

    private void dataInit() {
        // Refreshes the device, app and network fields read by both headers; the log count and
        // category are set elsewhere, and getAccountStatus is called only for its effect on the
        // account and login bytes.
        getCfgVerNum();
        getAppKey();
        getIMEINumber();
        getModel();
        getSystemVersion();
        getRomVersion();
        getAccountStatus();
        getOperators();
        getChannelId();
        getVersionNameAndLength();
        getNetworkingMode();
    }
}
