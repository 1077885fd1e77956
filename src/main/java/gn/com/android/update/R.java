package gn.com.android.update;

/** Aapt-generated resource class holding compile-time IDs for this app's resources. */

public final class R {

    /** Provides an id to refer to the XML preference file. */
    public static final class xml {
        /** Provides a reference id for setting_preferences.xml. */
        public static final int setting_preferences = 0x7f040000;
    } // class xml

    /** Style resource ID definitions. */
    public static final class style {
        public static final int Button = 0x7f0b0012;
        public static final int ButtonDarkStyle = 0x7f0b000c;
        public static final int ButtonLightStyle = 0x7f0b000b;

        public static final int DarkActionBarStyle = 0x7f0b000a;
        public static final int Divider = 0x7f0b0011;

        public static final int GNTextAppearance = 0x7f0b0007;
        public static final int GnSettingUpdateDarkNoTitleTheme = 0x7f0b0004;
        public static final int GnSettingUpdateDarkTheme = 0x7f0b0006;
        public static final int GnSettingUpdateLightNoTitleTheme = 0x7f0b0003;
        public static final int GnSettingUpdateLightTheme = 0x7f0b0005;

        public static final int Group = 0x7f0b000f;
        public static final int Item = 0x7f0b0010;
        public static final int LightActionBarStyle = 0x7f0b0008;

        public static final int SettingsUpdate_Theme = 0x7f0b0000;
        public static final int SettingsUpdate_Theme_NoTitleBar = 0x7f0b0001;
        public static final int StatusBarBackground = 0x7f0b0002;
        public static final int TextLarge = 0x7f0b000d;
        public static final int TextSmall = 0x7f0b000e;
        public static final int actionbar_title_text_color = 0x7f0b0009;
    } // class style

    /** String resource ID definitions. */
    public static final class string {
        public static final int about = 0x7f08001e;
        public static final int about_manage_set = 0x7f080072;
        public static final int about_menu = 0x7f080055;
        public static final int about_title = 0x7f08004e;
        public static final int alarm = 0x7f08006f;
        public static final int auto_check_summary_value1 = 0x7f08000d;
        public static final int auto_check_summary_value2 = 0x7f08000e;
        public static final int auto_check_summary_value3 = 0x7f08000f;
        public static final int auto_check_summary_value4 = 0x7f080010;
        public static final int auto_update_frequency_title = 0x7f08000b;
        public static final int auto_update_notify_summary_off = 0x7f080013;
        public static final int auto_update_notify_summary_on = 0x7f080012;
        public static final int auto_update_notify_title = 0x7f080011;
        public static final int automatic_check_update = 0x7f0800b4;
        public static final int backup = 0x7f080075;
        public static final int backup_over_cancel = 0x7f080090;
        public static final int backup_over_giveup = 0x7f08008f;
        public static final int backup_over_summay = 0x7f08008e;
        public static final int backup_over_title = 0x7f08008c;
        public static final int backup_start = 0x7f080067;
        public static final int backup_summay = 0x7f080066;
        public static final int backup_tips = 0x7f080065;
        public static final int battery_charger_title = 0x7f080091;
        public static final int battery_summery = 0x7f080093;
        public static final int battery_summery2 = 0x7f080094;
        public static final int battery_summery_charge = 0x7f080095;
        public static final int battery_title = 0x7f080092;
        public static final int button = 0x7f080060;
        public static final int call_records = 0x7f08006c;
        public static final int cancel = 0x7f08005f;
        public static final int cannel = 0x7f08001d;
        public static final int checkAll = 0x7f080074;
        public static final int check_local_file = 0x7f0800a7;
        public static final int check_local_file_failed = 0x7f0800a8;
        public static final int check_update = 0x7f080015;
        public static final int check_update_title = 0x7f080014;
        public static final int check_wait = 0x7f080019;
        public static final int composer_failed_to_get_database_infomation = 0x7f08007c;
        public static final int composer_has_no_exportable_contact = 0x7f08007d;
        public static final int composer_not_initialized = 0x7f08007e;
        public static final int config_export_dir = 0x7f080002;
        public static final int config_export_extensions_to_consider = 0x7f080006;
        public static final int config_export_file_extension = 0x7f080005;
        public static final int config_export_file_prefix = 0x7f080003;
        public static final int config_export_file_suffix = 0x7f080004;
        public static final int config_export_vcard_type = 0x7f080001;
        public static final int config_import_vcard_type = 0x7f080000;
        public static final int confirm_export_message = 0x7f080087;
        public static final int confirm_export_title = 0x7f08008a;
        public static final int contacts = 0x7f08006a;
        public static final int continue_dowm = 0x7f080033;
        public static final int copyright = 0x7f08004b;
        public static final int current_gionee_version = 0x7f0800a6;
        public static final int current_theme = 0x7f08006e;
        public static final int current_version = 0x7f08009a;
        public static final int current_version_desc = 0x7f08009d;
        public static final int current_version_time = 0x7f08009b;
        public static final int data_backup = 0x7f080076;
        public static final int data_backup_title = 0x7f08008d;
        public static final int date_format1 = 0x7f080097;
        public static final int date_format2 = 0x7f080098;
        public static final int date_format3 = 0x7f080099;
        public static final int def_auto_check_round = 0x7f0800b3;
        public static final int des_net2GSummery = 0x7f08002f;
        public static final int des_net3Gsummery = 0x7f080030;
        public static final int des_netPrompt = 0x7f08002e;
        public static final int des_round_autoCheck = 0x7f080017;
        public static final int des_update_autoCheck = 0x7f080062;
        public static final int des_wlanset = 0x7f080031;
        public static final int desktop_layout_position = 0x7f080071;
        public static final int dialog_check_wifi_button = 0x7f0800b2;
        public static final int dialog_check_wifi_message = 0x7f0800b0;
        public static final int dialog_check_wifi_text = 0x7f0800b1;
        public static final int dialog_check_wifi_title = 0x7f0800af;
        public static final int down_ok_continue = 0x7f080042;
        public static final int down_suspend = 0x7f080041;
        public static final int down_upgrade_file = 0x7f080040;
        public static final int downing_size = 0x7f080034;
        public static final int download_3G_to_WLAN = 0x7f08003d;
        public static final int download_cancel = 0x7f080035;
        public static final int download_cancel_summay = 0x7f080037;
        public static final int download_cancel_title = 0x7f080036;
        public static final int download_center = 0x7f080039;
        public static final int download_complete_title = 0x7f080045;
        public static final int download_ok = 0x7f08003a;
        public static final int download_pause = 0x7f080038;
        public static final int download_suspend = 0x7f08003b;
        public static final int download_wait_WLAN = 0x7f08003c;
        public static final int exitUpdate = 0x7f080027;
        public static final int explain = 0x7f08004c;
        public static final int exporting_contact_failed_message = 0x7f080082;
        public static final int exporting_contact_failed_title = 0x7f080081;
        public static final int exporting_contact_list_message = 0x7f080086;
        public static final int exporting_contact_list_progress = 0x7f08007a;
        public static final int exporting_contact_list_title = 0x7f080085;
        public static final int fail_reason_could_not_initialize_exporter = 0x7f080078;
        public static final int fail_reason_could_not_open_file = 0x7f080077;
        public static final int fail_reason_error_occurred_during_export = 0x7f08007b;
        public static final int fail_reason_io_error = 0x7f08007f;
        public static final int fail_reason_no_exportable_contact = 0x7f080079;
        public static final int fail_reason_too_long_filename = 0x7f080089;
        public static final int fail_reason_too_many_vcard = 0x7f080080;
        public static final int fail_reason_unknown = 0x7f08008b;
        public static final int file_delete = 0x7f0800a0;
        public static final int file_md5_error = 0x7f080053;
        public static final int file_not_exists = 0x7f0800ab;
        public static final int gionee_logo = 0x7f08002b;
        public static final int gionee_net = 0x7f08002c;
        public static final int gionee_server = 0x7f08002a;
        public static final int giveup_down = 0x7f080026;
        public static final int giveup_title = 0x7f080025;
        public static final int gn_exportDirectoryName = 0x7f080088;
        public static final int gn_import_export_file_path = 0x7f080096;
        public static final int have_new_version = 0x7f08001f;
        public static final int have_not_been_update = 0x7f08001b;
        public static final int install = 0x7f080044;
        public static final int install_failed = 0x7f080049;
        public static final int install_failed_no_space = 0x7f08004a;
        public static final int install_success = 0x7f080048;
        public static final int installing = 0x7f080046;
        public static final int kown_more = 0x7f080029;
        public static final int language_type = 0x7f08005a;
        public static final int menu_setting = 0x7f0800a4;
        public static final int netPrompt = 0x7f08002d;
        public static final int net_state = 0x7f08005c;
        public static final int network_error = 0x7f080050;
        public static final int new_down_desc = 0x7f080028;
        public static final int new_feature_desc = 0x7f080021;
        public static final int new_function_desc = 0x7f08001c;
        public static final int new_version_summary = 0x7f0800ae;
        public static final int no_current_version_dese = 0x7f08009c;
        public static final int no_sdcard_message = 0x7f080084;
        public static final int no_sdcard_title = 0x7f080083;
        public static final int no_space = 0x7f080051;
        public static final int no_space2 = 0x7f080052;
        public static final int no_space3 = 0x7f08009e;
        public static final int no_update = 0x7f08001a;
        public static final int not_ascii = 0x7f0800ac;
        public static final int note = 0x7f08006b;
        public static final int notify = 0x7f080043;
        public static final int notify_auto_update_title = 0x7f080008;
        public static final int notify_before_auto_check_notify = 0x7f080009;
        public static final int notify_install_self = 0x7f080047;
        public static final int now_version = 0x7f080023;
        public static final int ok = 0x7f08005e;
        public static final int old_version_warning_message = 0x7f0800aa;
        public static final int old_version_warning_title = 0x7f0800a9;
        public static final int only_WLAN_update = 0x7f08005b;
        public static final int pause_down = 0x7f080032;
        public static final int popupmenu_cancel = 0x7f0800ad;
        public static final int progress_info = 0x7f080069;
        public static final int push_content = 0x7f0800a1;
        public static final int push_title = 0x7f0800a3;
        public static final int quit_menu = 0x7f080054;
        public static final int quit_update = 0x7f080057;
        public static final int quit_update_ok = 0x7f080058;
        public static final int restart_upgrade = 0x7f080068;
        public static final int round_autoCheck = 0x7f080063;
        public static final int sd_card_abnormal = 0x7f08003e;
        public static final int sd_card_abnormal_summay = 0x7f08003f;
        public static final int select_file = 0x7f0800a5;
        public static final int set_WLAN = 0x7f080070;
        public static final int set_net_work = 0x7f08005d;
        public static final int setting = 0x7f080007;
        public static final int setting_menu = 0x7f080056;
        public static final int setting_title = 0x7f08000a;
        public static final int software_program = 0x7f080073;
        public static final int start_down = 0x7f080022;
        public static final int sure = 0x7f080059;
        public static final int system_setting = 0x7f08006d;
        public static final int system_update_notify = 0x7f08000c;
        public static final int title = 0x7f080064;
        public static final int title_error = 0x7f08004f;
        public static final int update_autoCheck = 0x7f080061;
        public static final int update_file_size = 0x7f080020;
        public static final int update_time = 0x7f080018;
        public static final int use_emmc = 0x7f08009f;
        public static final int version = 0x7f0800a2;
        public static final int version_local = 0x7f080016;
        public static final int verynew_version = 0x7f080024;
        public static final int warning = 0x7f08004d;
    } // class string

    /** Menu resource ID definitions. */
    public static final class menu {
        public static final int menu = 0x7f0c0000;
    } // class menu

    /** Layout resource ID definitions. */
    public static final class layout {
        public static final int backup_item = 0x7f030000;
        public static final int custom_title = 0x7f030001;

        public static final int custom_title_check_update = 0x7f030002;
        public static final int dialog_checkbox = 0x7f030003;
        public static final int dialog_content_layout = 0x7f030004;
        public static final int down_ready_more = 0x7f030005;
        public static final int download_layout = 0x7f030006;
        public static final int list = 0x7f030007;
        public static final int notifypb = 0x7f030008;
        public static final int update_check_layout = 0x7f030009;
    } // class layout

    /** Integer resource ID definitions. */
    public static final class integer {
        public static final int config_export_file_min_index = 0x7f090000;
        public static final int config_export_file_max_index = 0x7f090001;
    } // class integer

    /** Identifier resource ID definitions. */
    public static final class id {
        public static final int backup_item = 0x7f0d0004;
        public static final int button2 = 0x7f0d0003;
        public static final int button3 = 0x7f0d0002;
        public static final int cb = 0x7f0d0025;
        public static final int check_progressbar = 0x7f0d0030;
        public static final int check_update = 0x7f0d0032;
        public static final int check_update_background = 0x7f0d002a;
        public static final int check_update_title_icon = 0x7f0d0006;
        public static final int check_wait = 0x7f0d0031;
        public static final int current_desc = 0x7f0d0034;
        public static final int custom_title_layout = 0x7f0d0005;
        public static final int dialog_checkbox = 0x7f0d0008;
        public static final int dialog_text = 0x7f0d0009;
        public static final int diviver = 0x7f0d001c;
        public static final int down_animoprocessview = 0x7f0d0021;
        public static final int down_text = 0x7f0d0023;
        public static final int downed_percent = 0x7f0d001e;
        public static final int downing_size = 0x7f0d001f;
        public static final int download_info = 0x7f0d000c;
        public static final int download_pause = 0x7f0d001d;
        public static final int download_progress_layout = 0x7f0d001b;
        public static final int download_ready_layout = 0x7f0d0018;
        public static final int giveup = 0x7f0d0022;
        public static final int giveup_text = 0x7f0d0019;
        public static final int img_update_setting = 0x7f0d0007;
        public static final int info_more = 0x7f0d000b;
        public static final int last_check_update = 0x7f0d002c;
        public static final int linearLayout1 = 0x7f0d0001;
        public static final int menu_setting = 0x7f0d0035;
        public static final int morelinear = 0x7f0d0015;
        public static final int moretext = 0x7f0d0017;
        public static final int network_error = 0x7f0d0010;
        public static final int new_func_desc = 0x7f0d0014;
        public static final int new_version_num_and_fileSize = 0x7f0d0012;
        public static final int new_version_summary = 0x7f0d0011;
        public static final int notificationImage = 0x7f0d0026;
        public static final int notificationPercent = 0x7f0d0028;
        public static final int notificationProgress = 0x7f0d0029;
        public static final int notificationTitle = 0x7f0d0027;
        public static final int now_gionee_version = 0x7f0d002e;
        public static final int now_version = 0x7f0d002d;
        public static final int now_version_time = 0x7f0d002f;
        public static final int progress_textview = 0x7f0d000e;
        public static final int progress_webview = 0x7f0d000d;
        public static final int ready_webview = 0x7f0d000f;
        public static final int realse_note_layout = 0x7f0d0013;
        public static final int relativeLayout1 = 0x7f0d0000;
        public static final int select_file = 0x7f0d0033;
        public static final int start_down = 0x7f0d001a;
        public static final int text = 0x7f0d000a;
        public static final int text_background = 0x7f0d002b;
        public static final int title = 0x7f0d0024;
        public static final int update_file_size = 0x7f0d0020;
        public static final int webview_diviver = 0x7f0d0016;
    } // class id

    /** Graphics resource ID definitions. */
    public static final class drawable {
        public static final int btn_normal_holo_dark = 0x7f020000;
        public static final int btn_normal_holo_light = 0x7f020001;
        public static final int btn_pressed_holo_dark = 0x7f020002;
        public static final int btn_pressed_holo_light = 0x7f020003;
        public static final int button_more = 0x7f020004;
        public static final int button_more_back = 0x7f020005;
        public static final int button_more_back_pressed = 0x7f020006;
        public static final int button_more_pressed = 0x7f020007;
        public static final int check_update_text_background_dark = 0x7f020008;
        public static final int check_update_text_background_light = 0x7f020009;
        public static final int dark_background = 0x7f02000a;
        public static final int divider = 0x7f02000b;
        public static final int gn_background_dark = 0x7f02000c;
        public static final int gn_background_light = 0x7f02000d;
        public static final int gn_backup_prompt = 0x7f02000e;
        public static final int gn_battery = 0x7f02000f;
        public static final int gn_check_update_background = 0x7f020010;
        public static final int gn_check_update_background_320_light = 0x7f020011;
        public static final int gn_check_update_background_hasnavigationbar_light = 0x7f020012;
        public static final int gn_check_update_background_light = 0x7f020013;
        public static final int gn_ic_action_back = 0x7f020014;
        public static final int gn_ic_bg_pressed_dark = 0x7f020015;
        public static final int gn_ic_bg_pressed_light = 0x7f020016;
        public static final int gn_ota_check_text_divider = 0x7f020017;
        public static final int gn_tab_bg = 0x7f020018;
        public static final int gn_tab_light_bg = 0x7f020019;
        public static final int gn_title_bg_pressed_light = 0x7f02001a;
        public static final int ic_menu_moreoverflow_normal_holo_dark = 0x7f02001b;
        public static final int ic_notify_quicksettings_normal = 0x7f02001c;
        public static final int icon = 0x7f02001d;
        public static final int icon_app = 0x7f02001e;
        public static final int icon_backup = 0x7f02001f;
        public static final int m_back_dark = 0x7f020020;
        public static final int m_back_light = 0x7f020021;
        public static final int network_error_big = 0x7f020022;
        public static final int network_error_small = 0x7f020023;
        public static final int pulse = 0x7f020024;
        public static final int stat_button_dark = 0x7f020025;
        public static final int stat_button_light = 0x7f020026;
        public static final int stat_sys_download_anim0 = 0x7f020027;
        public static final int status_button_background = 0x7f020028;
        public static final int status_button_background_light = 0x7f020029;
        public static final int status_button_more_back_src = 0x7f02002a;
        public static final int status_button_more_src = 0x7f02002b;
        public static final int status_more_background = 0x7f02002c;
        public static final int status_more_background_dark = 0x7f02002d;
        public static final int white_background = 0x7f02002e;
        public static final int zzzzz_gn_button_default = 0x7f02002f;
        public static final int zzzzz_gn_ic_ab_back_light = 0x7f020030;
        public static final int zzzzz_gn_progress_bg_light = 0x7f020031;

        public static final int zzzzz_gn_progress_primary_light = 0x7f020032;
    } // class drawable

    /** Dimension resource ID definitions. */
    public static final class dimen {
        public static final int check_progressbar_layout_height = 0x7f0a0014;
        public static final int check_progressbar_layout_marginBottom = 0x7f0a0015;
        public static final int check_progressbar_layout_marginTop = 0x7f0a0024;
        public static final int check_progressbar_width = 0x7f0a000c;
        public static final int check_update_background_layout_marginTop = 0x7f0a0002;

        public static final int check_update_textSize = 0x7f0a0018;
        public static final int check_update_text_background_light_height = 0x7f0a0001;
        public static final int check_update_text_background_light_width = 0x7f0a0000;
        public static final int check_update_width = 0x7f0a000d;
        public static final int check_wait_marginLeft = 0x7f0a0016;
        public static final int current_gionee_version_layout_marginTop = 0x7f0a0012;
        public static final int current_gionee_version_marginLeft = 0x7f0a0008;
        public static final int current_version_layout_marginTop = 0x7f0a0011;
        public static final int current_version_marginLeft = 0x7f0a0006;
        public static final int current_version_time_layout_marginTop = 0x7f0a0013;
        public static final int current_version_time_marginLeft = 0x7f0a000a;
        public static final int giveup_text_layout_width = 0x7f0a001a;
        public static final int gn_ota_check_text_divider_height = 0x7f0a0017;
        public static final int info_version_layout_marginBottom = 0x7f0a000e;
        public static final int info_version_layout_marginTop = 0x7f0a000f;
        public static final int kown_more_paddingLeft = 0x7f0a0020;

        public static final int kown_more_paddingRight = 0x7f0a0021;

        public static final int last_check_update_marginRight = 0x7f0a0005;

        public static final int new_version_summary_marginLeft = 0x7f0a0022;
        public static final int new_version_summary_marginRight = 0x7f0a0023;
        public static final int now_gionee_version_marginRight = 0x7f0a0009;
        public static final int now_version_marginRight = 0x7f0a0007;
        public static final int now_version_time_marginRight = 0x7f0a000b;
        public static final int start_down_layout_height = 0x7f0a001f;

        public static final int start_down_layout_marginBottom = 0x7f0a001d;

        public static final int start_down_layout_marginLeft = 0x7f0a001b;
        public static final int start_down_layout_marginRight = 0x7f0a001c;
        public static final int start_down_layout_width = 0x7f0a001e;

        public static final int textsize = 0x7f0a0004;

        public static final int update_time_layout_marginTop = 0x7f0a0010;

        public static final int update_time_marginLeft = 0x7f0a0003;
        public static final int webview_height = 0x7f0a0019;
    } // class dimen

    /** Color resource ID definitions. */
    public static final class color {
        public static final int black = 0x7f060001;
        public static final int blue = 0x7f060000;
        public static final int white = 0x7f060002;
    } // class color

    /** Boolean resource ID definitions. */
    public static final class bool {
        public static final int config_allow_export_to_sdcard = 0x7f070003;

        public static final int config_allow_import_from_sdcard = 0x7f070000;

        public static final int config_allow_users_select_all_vcard_import = 0x7f070002;

        public static final int config_import_all_vcard_from_sdcard_automatically = 0x7f070001;

        public static final int config_allow_share_visible_contacts = 0x7f070004;
        public static final int config_enable_dialer_key_vibration = 0x7f070005;
        public static final int config_show_onscreen_dial_button = 0x7f070006;
        public static final int config_sort_order_user_changeable = 0x7f070007;
        public static final int config_default_sort_order_primary = 0x7f070008;
        public static final int config_default_display_order_primary = 0x7f07000a;

        public static final int config_display_order_user_changeable = 0x7f070009;

        public static final int config_editor_field_order_primary = 0x7f07000b;
    } // class bool

    /** Attribute resource ID definitions. */
    public static final class attr {
    } // class attr

    /** Array resource ID definitions. */
    public static final class array {
        public static final int auto_check_notify_time_entries = 0x7f050000;
        public static final int auto_check_notify_time_values = 0x7f050001;

        public static final int round_time = 0x7f050002;
        public static final int round_time_values= 0x7f050004;

        public static final int sns_type_list = 0x7f050005;
        public static final int backup_item = 0x7f050003;
    } // class array
} // class R
