package gn.com.android.update;

/**
 * 常用常数
 * 
 * 
 */
public final class MSG {

    /** 离线升级请求包名 */
    public static final int RQF_CLIENTUPGRADE = 100;
    
    /** 响应成功。 */
    public static final int SUCCESS = 0;
    
    /** 是否支持推送升级 true支持,false不支持 */
    public static final boolean PUSH_SUPPORT = true;
    
    /** 基本传递参数ID */
    public static final int BASE_ID = 000;

    /** 闹钟服务发出的启动检查更新请求 */
    public static final int REQ_ALARM_CHECK_UPDATE = BASE_ID + 102;

    /** 使用者点击启动服务用户检查更新 */
    public static final int REQ_USER_CHECK_UPDATE = BASE_ID + 103;

    /** 下载请求 */
    public static final int REQ_DOWNLOAD = BASE_ID + 105;

    /** 指示客户端执行软件安装请求 */
    public static final int REQ_INSTALL = BASE_ID + 107;
    
    /** 暂停下载请求 */
    public static final int REQ_DOWNLOAD_PAUSE = BASE_ID + 110;
    
    /** 重新开始下载请求 */
    public static final int REQ_DOWNLOAD_START = BASE_ID + 111;
    
    /** 停止下载请求 */
    public static final int REQ_DOWNLOAD_CANCEL = BASE_ID + 112;
    
    /** 准备下载 */
    public static final int REQ_READY_TO_DOWNLOAD = BASE_ID + 113;

    /** 取消执行升级 */
    public static final int REQ_UPDATE_CANCEL = BASE_ID + 114;

    /** 进入备份篇  */
    public static final int REQ_BACKUP_ENTER = BASE_ID + 115;

    /** 继续备份  */
    public static final int REQ_BACKUP_START = BASE_ID + 116;
    
    /** 取消备份  */
    public static final int REQ_BACKUP_CANCEL = BASE_ID + 117;

    /** 终止备份  */
    public static final int REQ_BACKUP_BREAK = BASE_ID + 118;
    
    /** 消息基本ID */
    public static final int MESSAGE_BASE = BASE_ID + 300;

    /** 启动成功 */
    public static final int INSTALL_COMPLETE = MESSAGE_BASE + 1;

    /** 开始启动 */
    public static final int INSTALL_START = MESSAGE_BASE + 2;

    /** 通知下载进度和是否OK */
    public static final int DOWNLOAD_PROGRESS = MESSAGE_BASE + 3;

    /** 数据下载完毕OK */
    public static final int DOWNLOAD_COMPLETE = MESSAGE_BASE + 4;

    /** 使用者点击启动服务用户检查更新 */
    public static final int USER_CHECK_UPDATE = MESSAGE_BASE + 5;

    /** 使用者点击启动服务用户检查更新完成 */
    public static final int USER_CHECK_UPDATE_COMPLETE = MESSAGE_BASE + 6;

    /** 使用者点击启动服务用户检查更新失败 */
    public static final int USER_CHECK_UPDATE_FAILED = MESSAGE_BASE + 7;

    /** 下载暂停完毕 */
    public static final int DOWNLOAD_PAUSE_DONE = MESSAGE_BASE + 10;
    
    /** 升级下载取消完毕 */
    public static final int UPDATE_CANCEL_DONE = MESSAGE_BASE + 9;
    
    /** 安装下一个 */
    public static final int INSTALL_NEXT = MESSAGE_BASE + 8;
    
    /** 后台定时检查更新完成，有新版本 */
    public static final int AUTO_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER = MESSAGE_BASE + 12;
    
    /** 后台定时检查更新完成，无新版本 */
    public static final int AUTO_CHECK_UPDATE_COMPLETE_NO_NEW_VER = MESSAGE_BASE + 11;
    
    /** 使用者点击启动服务用户检查更新完成，有新版本 */
    public static final int USER_CHECK_UPDATE_COMPLETE_HAVE_NEW_VER = MESSAGE_BASE + 14;
    
    /** 使用者点击启动服务用户检查更新完成，无新版本 */
    public static final int USER_CHECK_UPDATE_COMPLETE_NO_NEW_VER = MESSAGE_BASE + 13;

    /** 安装升级自己 */
    public static final int INSTALL_UPDATE_SELF = MESSAGE_BASE + 15;
    
    /** 安装失败 */
    public static final int INSTALL_FAILED = MESSAGE_BASE + 16;
    
    /** 存储空间不足，安装失败 */
    public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = MESSAGE_BASE + 17;
    
    /** 升级下载大小总数 */
    public static final int UPDATE_DOWNLOAD_TOTAL_SIZE = MESSAGE_BASE + 18;
    
    /** 升级下载文件总数 */
    public static final int UPDATE_DOWNLOAD_TOTAL_FILE_SIZE = MESSAGE_BASE + 19;
    
    /** 升级电池检测 */
    public static final int UPDATE_BATTERY_CHECK = MESSAGE_BASE + 20;
    
    /** 升级下载服务器连接失败 */
    public static final int UPDATE_DOWNLOAD_SERVER_CONNECTION_FAILED = MESSAGE_BASE + 21;
    
    /** 升级下载进度更新ui */
    public static final int UPDATE_DOWNLOAD_PROGRESS_UPDATE_UI = MESSAGE_BASE + 22;
    
    /** 升级检查本地更新信息完毕 */
    public static final int UPDATE_CHECK_LOCAL_FILE_COMPLETE = MESSAGE_BASE + 23;
    
    /** 检查进度条显示 */
    public static final int REQ_CHECK_PROCESSBAR_SHOW = MESSAGE_BASE + 24;
    
    /** 检查进度条关闭 */
    public static final int REQ_CHECK_PROCESSBAR_DISMISS = MESSAGE_BASE + 25;
    

    /** 信息提示基本ID */
    public static final int NOTIFY_BASE = BASE_ID + 200;

    /** 目录错误 */
    public static final int NOTIFY_FOLDER_LACK = NOTIFY_BASE + 1;

    /** 下载过程中网络错误 */
    public static final int NOTIFY_DOWNLOAD_NETWORK_ERROR = NOTIFY_BASE + 2;

    /** 目标文件不存在--通常是推送错误引起下载和/或安装错误 */
    public static final int NOTIFY_REMOTE_FILE_NOTFOUND = NOTIFY_BASE + 3;

    /** flash空间不足   */
    public static final int NOTIFY_DISK_NOSPACE = NOTIFY_BASE + 4;

    /** 文件校验错误 */
    public static final int NOTIFY_FILE_MD5_ERROR = NOTIFY_BASE + 5;

    /** 文件错误 */
    public static final int NOTIFY_FILE_ERROR = NOTIFY_BASE + 6;

    /** 网络错误，检查失败 */
    public static final int NOTIFY_CHECK_NETWORK_ERROR = NOTIFY_BASE + 7;

    /** 电池电量低，无法安装  */
    public static final int NOTIFY_BATTERY_LEVEL = NOTIFY_BASE + 8;
    
    /** WIFI到3G切换。 */
    public static final int NOTIFY_WIFI_TO_3G = NOTIFY_BASE + 9;

    /** 尝试下载的通知 */
    public static final int NOTIFY_TRY_TO_DOWN= NOTIFY_BASE + 10;
    
    /** 备份短信完成  */
    public static final int NOTIFY_BACKUP_SMS_DONE = NOTIFY_BASE + 11;
    
    /** 备份通讯录完成  */
    public static final int NOTIFY_BACKUP_CONTACTS_DONE = NOTIFY_BASE + 12;

    /** 备份完成  */
    public static final int NOTIFY_BACKUP_DONE = NOTIFY_BASE + 13;
    
    /** 3G到WIFI切换。 */
    public static final int NOTIFY_3G_TO_WIFI = NOTIFY_BASE + 14;

    /** 下载按钮 */
    public static final int NOTIFY_TO_DOWN= NOTIFY_BASE + 15;
    
    /** 暂停下载完成 */
    public static final int NOTIFY_PAUSE_OK= NOTIFY_BASE + 16;

    /** 消息传递参数 */
    public static final String INTENT_MESSAGE = "message";

    /** 文件管理器返回码。 */
    public static final int RESULT_CODE_FOR_FILEMANAGER = 100001;

    /** 备份的返回码。 */
    public static final int RESULT_CODE_FOR_BACKUP = 100000;

    /** 定时检查更新的广播 */
    public static final String AUTOCHECKACTION = "gionee.intent.action.updateAutoCheck";
    
    /** 检查到时间了 */
    public static final int ID_NOTIFY_TIME_TO_CHECK = BASE_ID + 0;
    
    /** 下载状态栏 ID */
    public static final int ID_NOTIFY_DOWNLOAD = 10001;
    
    /** 自动升级check notify */
    public static final int AUTO_CHECK_UPDATE_NOTIFY_ID = BASE_ID + 320;
    
    /** 开始执行下一个的广播 */
    public static final String TRYTODOWNLOAD = "gionee.intent.action.tryToDownload";
}
