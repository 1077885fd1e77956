/*
 * Holds the shared fixed values of the statistics code as static fields of one final class and its
 * nested static classes, grouped by topic: string keys, record version bytes, content codes,
 * message codes, intent actions, size units, preference keys, default limits, network labels and
 * codes, HTTP codes and endpoint addresses. Every field except sCurrentDateConnectType is a static
 * final primitive or String literal, so the compiler copies its value into each class that reads
 * it, and a changed value only takes effect once those classes are recompiled. The int groups
 * reuse the same small numbers, so a value only means something together with the nested class it
 * came from.
 */
package com.zaltavia.statistics;

public final class Constants
{
    /**
     * String keys for an activity name, event id, event label, parameter map and exception;
     * callers agree only on the literal text, so both sides must use these fields rather than
     * retyping the strings.
     */
    public static final String ACTIVITY_NAME = "activityName";
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_LABEL = "eventLabel";
    public static final String PARAM_MAP = "paramMap";
    public static final String ERROR_EXCEPTION = "errorException";
    
    public static final String  GN_APP_ID = "YJ_APP_ID";    
    public static final String  GN_CHANNEL_ID = "YJ_CHANNEL_ID";
    public static final String GN_VERSION_NAME = "1.1.0.j";

    /**
     * Two mobile-data states, 2 and 0, with 1 left unassigned; 2 also equals
     * Message.NETWORK_TYPE_3G and URI.ITEM_ID, so compare only against these two fields.
     */
    public static final int MOBILE_DATA_CONNECTED = 2;
    public static final int MOBLIE_DATA_DISCONNECTED = 0;

    /**
     * This 5000 is separate from DefaultConfigParameters.LOCAL_MAX_DATABASES_TABLE_NUMBER, which
     * also holds 5000; changing one leaves the other untouched.
     */
    public static final int MAX_MESSSAGES_COUNT = 5000;
    /**
     * Byte widths of Java int and long, equal to Integer.BYTES and Long.BYTES; for example, one
     * int followed by one long takes 4 + 8 = 12 bytes.
     */
    public static final int INT_TYPE_LENGTH = 4;
    public static final int LONG_TYPE_LENGTH = 8;

    /**
     * One distinct byte per record kind, numbered 1 to 4; the byte type keeps each value within a
     * single byte.
     */
    public static final byte BYTE_SESSION_VERSION_NUMBER = 1;
    public static final byte BYTE_ACTIVITY_VERSION_NUMBER = 2;
    public static final byte BYTE_APP_EVENT_VERSION_NUMBER = 3;
    public static final byte BYTE_EXCEPTION_VERSION_NUMBER = 4;

    public static final int STATUS_WAIT_UPLOAD = 0;
    public static final int STATUS_UPLOADING = 1;

    /**
     * Codes come in pairs: each collection code is odd and its ..._ID code is the next even
     * number, for example SESSION 5 and SESSION_ID 6; continuing at 13 and 14 keeps every code
     * unique.
     */
    public static final class URI
    {
        public static final int ITEM = 1;
        public static final int ITEM_ID = 2;
        public static final int METADATA = 3;
        public static final int METADATA_ID = 4;
        public static final int SESSION = 5;
        public static final int SESSION_ID = 6;
        public static final int ACTIVITY = 7;
        public static final int ACTIVITY_ID = 8;
        public static final int APP_EVENT = 9;
        public static final int APP_EVENT_ID = 10;
        public static final int ERROR_REPORT = 11;
        public static final int ERROR_REPORT_ID = 12;
    }

    /**
     * Codes sit in ranges: 0 to 4 for network types, 100 to 106 for recording requests, 201 to 205
     * for transmit results, and 600 to 603 for upload checks and network changes; keeping a new
     * code inside its range avoids clashes within this class.
     */
    public static final class Message
    {
        public static final int NETWORK_TYPE_NONE = 0;
        public static final int NETWORK_TYPE_WIFI = 1;
        public static final int NETWORK_TYPE_3G = 2;
        public static final int NETWORK_TYPE_2G = 3;
        public static final int NETWORK_TYPE_OTHER = 4;

        public static final int WRITE_STATISTICS_INFO = 100;
        public static final int USE_IMPROVE_PLAN = 101;
        public static final int CANCEL_IMPROVE_PLAN = 102;

        public static final int ACTIVITY_START = 103;
        public static final int ACTIVITY_QUIT = 104;
        public static final int ACTIVITY_APP_EVENT = 105;
        public static final int ACTIVITY_ERROR_EXCEPTION = 106;

        public static final int TRANSMIT_OK_HAS_UPDATE = 201;
        public static final int TRANSMIT_OK_NO_UPDATE = 202;
        public static final int TRANSMIT_FAIL = 203;
        public static final int TRANSMIT_REQUEST_SYNC_CFG = 204;
        public static final int TRANSMIT_OK_SYNC_CFG = 205;

        public static final int CHECK_UPLOAD = 600;

        public static final int NETWORK_CHANGED = 601;
        public static final int NETWORK_INVALID = 602;
        public static final int NETWORK_AVALABLE = 603;
    }

    /**
     * Each action string begins with this class's package name followed by a distinct suffix, so
     * all four differ from one another.
     */
    public static final class Intent
    {
        public static final String ACTION_ACTIVITY_START = "com.zaltavia.statistics.activity.start";
        public static final String ACTION_ACTIVITY_QUIT = "com.zaltavia.statistics.activity.quit";
        public static final String ACTION_APP_EVENT = "com.zaltavia.statistics.app_event";
        public static final String ACTION_ERROR_EXCEPTION = "com.zaltavia.statistics.error_exception";
    }

    /**
     * MB is folded at compile time to 1024 * 1024 = 1048576; as an int, MB times any count above
     * 2047 overflows, since 1048576 * 2048 = 2^31, so larger byte totals need long arithmetic.
     */
    public static final class DataFormat
    {
        public static final int KB = 1024;
        public static final int MB = 1024 * 1024;
        public static final int MONTH = 30;
    }

    /**
     * Lookups match the literal text, so renaming a field is harmless, but editing its string
     * stops matching values saved under the old text. Most keys begin with GNKey_ or cfg_, but not
     * all do.
     */
    public static final class PreferenceKeys
    {
        public static final String KEY_SESSION_ID = "GNKey_session_id";

        public static final String KEY_TIME_INIT = "GNKey_time_init";

        public static final String KEY_TIME_START = "GNKey_time_start";
        public static final String KEY_TIME_SEND = "GNKey_time_send";

        public static final String KEY_TIME_LAST_SESSION_START = "GNKey_time_last_session_start";
        public static final String KEY_LAST_ACTIVITY_NAME = "GNKey_last_activity_name";
        public static final String KEY_TIME_ACTIVITY_START = "GNKey_time_activity_start";
        public static final String KEY_TIME_ACTIVITY_QUIT = "GNKey_time_activity_quit";
        public static final String KEY_PUBLIC_INFO_MD5_CODE = "GNKey_public_info_md5_code";

        public static final String KEY_LAST_SYNC_TIME_STRING = "syncTime";

        public static final String KEY_MAX_ID_GOTTEN = "max_id_gotten";
        public static final String KEY_MAX_ID_GOTTEN_SESSION = "max_id_gotten_session";
        public static final String KEY_MAX_ID_GOTTEN_ACTIVITY = "max_id_gotten_activity";
        public static final String KEY_MAX_ID_GOTTEN_APP_EVENT = "max_id_gotten_app_event";
        public static final String KEY_MAX_ID_GOTTEN_EXCEPTION = "max_id_gotten_session_exception";

        public static final String KEY_UPLOADED_BYTES_TODAY = "uploaded_bytes_today";
        public static final String KEY_DATE_TODAY = "date_today";
        public static final String KEY_DATA_BYTES_GOTTEN = "data_bytes_gotten";
        public static final String KEY_TIME_PREVIOUS_UPLOAD = "time_previous_upload";
        public static final String KEY_HAS_UPLOADED_TODAY = "has_uploaded_today";
        public static final String KEY_TIME_PREVIOUS_SYNC_CFG = "time_previous_sync_cfg";

        public static final String KEY_CFG_VER_NUMBER = "cfg_ver_num";
        public static final String KEY_CFG_TABLE_STORAGE_NUMBER = "cfg_table_storage_number";
        public static final String KEY_CFG_MB_MAX_STORE = "cfg_mb_max_store";
        public static final String KEY_CFG_WIFI_MAX_UPLOAD_SIZE = "cfg_wifi_max_upload_size";
        public static final String KEY_CFG_GPRS_MAX_UPLOAD_SIZE = "cfg_gprs_max_upload_size";
        public static final String KEY_CFG_MIN_FOLW_UPLOAD_ONCE_WIFI = "cfg_min_flow_upload_once_wifi";
        public static final String KEY_CFG_MIN_FOLW_UPLOAD_ONCE_MOBILE = "cfg_min_flow_upload_once_mobile";
        public static final String KEY_CFG_APPEVENT_COUNT_WHEN_CHECK_UPLOAD = "cfg_appevent_count_when_check_upload";

    }

    /**
     * Bare ints with no unit recorded; each network has a MAX and a MIN, 100 over 0 for WIFI and 3
     * over 1 for GPRS, so every max is above its min.
     */
    public static final class DefaultConfigParameters
    {
        public static final int CFG_VERSION_NUMBER = 1;
        public static final int LOCAL_MAX_DATABASES_TABLE_NUMBER = 5000;
        public static final int LOCAL_MAX_STORAGY_SIZE = 1;
        public static final int WIFI_MAX_UPLOAD_FLOW = 100;
        public static final int WIFI_MIN_UPLOAD_FLOW = 0;
        public static final int GPRS_MAX_UPLOAD_FLOW = 3;
        public static final int GPRS_MIN_UPLOAD_FLOW = 1;
        public static final int DEFAULT_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD = 10;
    }

    /**
     * Plain text labels for mobile radio technologies; the exact text, including letter case such
     * as 1xRTT and iDen, is what any reader of these fields gets.
     */
    public static final class NetworkType
    {
        public static final String NETWORK_UNKOWN = "Unknown";
        public static final String NETWORK_CDMA = "CDMA";
        public static final String NETWORK_EDGE = "EDGE";
        public static final String NETWORK_EVDO_0 = "EVDO_0";
        public static final String NETWORK_EVDO_A = "EVDO_A";
        public static final String NETWORK_EVDO_B = "EVDO_B";
        public static final String NETWORK_GPRS = "GPRS";
        public static final String NETWORK_HSDPA = "HSDPA";
        public static final String NETWORK_HSPA = "HSPA";
        public static final String NETWORK_HSUPA = "HSUPA";
        public static final String NETWORK_UMTS = "UMTS";
        public static final String NETWORK_1X_RTT = "1xRTT";
        public static final String NETWORK_IDEN = "iDen";
        public static final String NETWORK_LTE = "LTE";
        public static final String NETWORK_EHRPD = "EHRPD";
        public static final String NETWORK_HSPAP = "HSPAP";
    }

    /**
     * This encoding differs from Message.NETWORK_TYPE_*: here no network is -1, while there none
     * is 0, even though wifi is 1 in both; values from the two groups must not be compared with
     * each other.
     */
    public static final class NetworkCode
    {
        public static final int NO_NETWORK = -1;
        public static final int NETWORK_MOBILE = 0x0000;
        public static final int NETWORK_WIFI = 0x0001;
        public static final int NETWORK_UNKNOWN = 0x0002;
    }

    /**
     * Five action codes from 0 to 4, written in hex; 0x0004 is simply 4.
     */
    public static final class ScheduleAction
    {
        public static final int ACTION_NEED_TO_UPLOAD = 0x0000;
        public static final int ACTION_UPLOAD_SUCCESS = 0x0001;
        public static final int ACTION_UPLOAD_FAILED = 0x0002;
        public static final int ACTION_UPDATE_RULES = 0x0003;
        public static final int ACTION_SYNC_CFG = 0x0004;
    }

    public static final class HttpRequestType
    {
        public static final int TYPE_TRANSMIT_STATISTICS_DATA = 1;
        public static final int TYPE_REQUEST_SYNC_CFG = 2;
    }

    /**
     * 200, 400, 405, 500 and 502 are standard HTTP status codes, while 900, 901, 4000 and 4001
     * fall outside the 100 to 599 range that HTTP defines, so they cannot be confused with
     * standard codes.
     */
    public static final class HttpStatusCode
    {
        public static final int CODE_OK = 200; // 处理成功
        public static final int CODE_BAD_REQUEST = 400; // 请求格式错误
        public static final int CODE_NOT_ALLOWED = 405; // 使用了错误的请求方式
        public static final int CODE_SERVER_ERROR = 500; // 内部错误
        public static final int CODE_GATE_WAY_ERROR = 502; // 网关错误
        public static final int CODE_DATA_ERROR = 4000; // 上传数据格数错误
        public static final int CODE_APP_KEY_INVALID = 4001; // appkey 错误
        public static final int CODE_HAS_UPDATE = 900; // 回传规则有更新
        public static final int CODE_HAS_NOT_UPDATE = 901; // 回传规则没有更新
    }

    /**
     * The values 12 to 15 equal the same-named fields of android.telephony.TelephonyManager;
     * inside Constants, the simple name TelephonyManager resolves to this nested class, so the
     * platform class must be fully qualified there.
     */
    public static final class TelephonyManager
    {
        public static final int NETWORK_TYPE_EVDO_B = 12;
        public static final int NETWORK_TYPE_LTE = 13;
        public static final int NETWORK_TYPE_EHRPD = 14;
        public static final int NETWORK_TYPE_HSPAP = 15;
    }

    /**
     * Each endpoint has a test-host address and a _PRODUCE address on the production host; only
     * URL_UPLOAD_STATISTICS_DATA carries a vno=2 query parameter, and its _PRODUCE counterpart has
     * none.
     */
    public static final class URL
    {
        public static final String URL_SYNC_CFG = "http://test1.statsvendor.example/stats/sysncfg";
        public static final String URL_SYNC_CFG_PRODUCE = "http://stats.statsvendor.example/stats/sysncfg";
        public static final String URL_UPLOAD_STATISTICS_DATA = "http://test1.statsvendor.example/stats/uploadData?vno=2";
        public static final String URL_UPLOAD_STATISTICS_DATA_PRODUCE = "http://stats.statsvendor.example/stats/uploadData";
    }

    /**
     * The only non-final field: it starts as null and can be reassigned at run time, so unlike the
     * others its current value is read on each access rather than copied in at compile time.
     */
    public static String sCurrentDateConnectType = null;

}
