/*
 * Shared constants for the update client: storage paths, connection type codes, timeouts, proxy
 * defaults, flag-file names and environment codes. GIONEE_LOCAL_SDCARD_ROOT is computed when this
 * class is first loaded, by calling CommonHelper.getExternalStorageDirectory, so every path
 * derived from it is fixed at that time.
 */
package gn.com.android.update;

public class Config {

	public static final String GIONEE_LOCAL_SDCARD_ROOT = CommonHelper
			.getExternalStorageDirectory();

	public static final String GIONEE_LOCAL_ROOT_PATH = GIONEE_LOCAL_SDCARD_ROOT
			+ "gionee/";

	public static final String GIONEE_LOCAL_APK_PATH = GIONEE_LOCAL_SDCARD_ROOT
			+ "gionee/apk/";

	public static final String GIONEE_LOCAL_CONFIG_PATH = GIONEE_LOCAL_SDCARD_ROOT
			+ "gionee/config/";

	public static final String TEST_HOST = "test1.update.example";

	public static final int GIONEE_CONNECT_TIMEOUT = 30000;

	public static final int GIONEE_DOWNLOAD_WIFI_TIMEOUT = 30000;

	public static final int GIONEE_APK_DOWNLOAD_TIMEOUT = 30000;
	
    /**
     * Connection type codes returned by CommonHelper.getConnectType; IDLE (0) means neither Wi-Fi
     * nor mobile is connected or connecting.
     */
    public static final int CONNECTION_TYPE_CMWAP = 1;

    public static final int CONNECTION_TYPE_CMNET = 2;

    public static final int CONNECTION_TYPE_IDLE = 0;

    public static final int CONNECTION_TYPE_WIFI = 3;
    
    public static final boolean GEMINI_SUPPORT = true;
    
    /**
     *test environment 
     */
	public static final String GIONEE_OTA_TEST_FLAGE_FILE_NAME = "otatest1234567890";

	public static final String GIONEE_OTA_TEST_PACKAGE_FLAGE_NORMAL = "/normal";

	public static final String GIONEE_OTA_TEST_PACKAGE_FLAGE_TEST = "/test";

	/* When the proxy is cmwap the default proxy */
	public static final String CONNECTION_MOBILE_DEFAULT_HOST = "10.0.0.172";

	/* When the proxy is cmwap the default port */
	public static final int CONNECTION_MOBILE_DEFAULT_PORT = 80;

	/**
	 * Environment codes chosen by CommonHelper.getEnvironment: positive values mean the normal
	 * environment and negative values mean the test environment, with 1 or -1 for the normal
	 * version and 2 or -2 for the test version.
	 */
	public static final int NORMAL_ENVIRONMENT_NORMAL_VERSION = 1;

	public static final int NORMAL_ENVIRONMENT_TEST_VERSION = 2;

	public static final int TEST_ENVIRONMENT_NORMAL_VERSION = -1;

	public static final int TEST_ENVIRONMENT_TEST_VERSION = -2;
	
}
