/*
 * Maps names of the app's resources to the int IDs that Android resource lookups take, with one
 * nested class per resource kind, such as string, layout, id, drawable and attr. Every field is
 * public static final and no method is declared, so there is no state to set up and no call order
 * to follow; callers read a value as R.<kind>.<name>, for example R.string.sure. The one array,
 * styleable.ProgressButton, lists attr IDs, and the ProgressButton_* ints are positions in that
 * array. The int fields are compile-time constants, so Java copies their values into every class
 * that reads them, and a changed value reaches those classes only when they are recompiled.
 */
package gn.com.android.update;

/**
 * Only holds nested classes of constants; the class declares no constructor, so Java gives it a
 * public no-argument one, but nothing here needs an instance because every member is static.
 */
public final class R {

	/**
	 * Describes the attribute set of a custom view named ProgressButton: an array of attr IDs plus
	 * index constants that pick entries out of it, in the Android styleable pattern used with
	 * obtainStyledAttributes and TypedArray.
	 */
	public static final class styleable {
		/**
		 * Holds the six values of attr.max, attr.fill, attr.paintwidth, attr.paintcolor,
		 * attr.showbottom and attr.insideinterval, in that order, so position n of this array
		 * matches the ProgressButton_* constant whose value is n. The reference is final but the
		 * elements are not, so every reader shares the same six elements.
		 */
		public static final int[] ProgressButton = { 0x7f010000, 0x7f010001,
				0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005 };
		/**
		 * Worked example: ProgressButton_max is 0 and ProgressButton[0] is 0x7f010000, the same
		 * value as attr.max, so a TypedArray obtained with this array returns the max attribute at
		 * index 0. Each of the six index constants follows the same rule, so reordering the array
		 * without renumbering them would make every read return the wrong attribute.
		 */
		public static final int ProgressButton_max = 0;
		public static final int ProgressButton_fill = 1;
		public static final int ProgressButton_paintwidth = 2;
		public static final int ProgressButton_paintcolor = 3;
		public static final int ProgressButton_showbottom = 4;
		/**
		 * Last valid index: ProgressButton has six elements, so indexes run from 0 to 5, and
		 * ProgressButton[5] equals attr.insideinterval, 0x7f010005.
		 */
		public static final int ProgressButton_insideinterval = 5;
	}

	/**
	 * Holds a single XML resource constant; it is the only member of this class.
	 */
	public static final class xml {
		public static final int setting_preferences = 0x7f050000;
	}

	/**
	 * Style and theme IDs; a caller passes one where Android expects a style resource, such as
	 * Context.setTheme or a theme attribute of an activity.
	 */
	public static final class style {
		public static final int SettingsUpdate_Theme_NoTitleBar = 0x7f0b0000;
		public static final int AuroraSettingUpdateTheme = 0x7f0b0001;
		public static final int StatusBarBackground = 0x7f0b0002;
		public static final int GnSettingUpdateLightNoTitleTheme = 0x7f0b0003;
		public static final int GnSettingUpdateLightTheme = 0x7f0b0004;
		public static final int GnSettingUpdateDarkTheme = 0x7f0b0005;
		public static final int SettingUpdateLightTheme = 0x7f0b0006;
		public static final int GNTextAppearance = 0x7f0b0007;
		public static final int LightActionBarStyle = 0x7f0b0008;
		public static final int actionbar_title_text_color = 0x7f0b0009;

		public static final int DarkActionBarStyle = 0x7f0b000a;
		public static final int ButtonLightStyle = 0x7f0b000b;
		public static final int ButtonDarkStyle = 0x7f0b000c;
	}

	/**
	 * String IDs for text shown to the user; a caller turns one into text with Context.getString
	 * or hands it to a view, for example R.string.cancel to a button label. The simple names here
	 * are a separate namespace from the other nested classes, so R.string.title (0x7f0c000d) and
	 * R.id.title (0x7f0e0030) are two different values.
	 */
	public static final class string {
		public static final int setting = 0x7f0c0000;
		public static final int select_file = 0x7f0c0001;
		public static final int current_version_desc = 0x7f0c0002;
		public static final int menu_setting = 0x7f0c0003;
		public static final int notify_auto_update_title = 0x7f0c0004;
		public static final int notify_auto_check_notify = 0x7f0c0005;
		public static final int down_upgrade_file = 0x7f0c0006;
		public static final int down_suspend = 0x7f0c0007;
		public static final int down_ok_continue = 0x7f0c0008;
		public static final int auto_download_when_wlan = 0x7f0c0009;
		public static final int automatic_check_update = 0x7f0c000a;
		public static final int auto_check_when_3g = 0x7f0c000b;
		public static final int round_autoCheck = 0x7f0c000c;
		public static final int title = 0x7f0c000d;
		public static final int def_auto_check_round = 0x7f0c000e;
		public static final int text_new_version = 0x7f0c000f;
		public static final int text_old_version = 0x7f0c0010;
		public static final int text_current_download = 0x7f0c0011;
		public static final int now_version = 0x7f0c0012;
		public static final int cancel = 0x7f0c0013;
		public static final int sure = 0x7f0c0014;
		public static final int sd_card_abnormal = 0x7f0c0015;
		public static final int title_error = 0x7f0c0016;
		public static final int local_file_md5_error = 0x7f0c0017;
		public static final int file_MD5_Err = 0x7f0c0018;
		/**
		 * Declaration order does not follow value order: download_3G_to_WLAN is 0x7f0c001a and the
		 * next field, netPrompt, is 0x7f0c0019. Only each field's own value matters, so code must
		 * never derive one string ID from another by adding or subtracting.
		 */
		public static final int download_3G_to_WLAN = 0x7f0c001a;
		public static final int netPrompt = 0x7f0c0019;
		public static final int mobile_net = 0x7f0c001b;
		public static final int wlanset = 0x7f0c001c;
		public static final int giveup_down = 0x7f0c001d;
		public static final int giveup_title = 0x7f0c001e;
		public static final int exitUpdate = 0x7f0c001f;
		public static final int restart_upgrade = 0x7f0c0020;
		public static final int restart_upgrade_message = 0x7f0c0021;
		public static final int upgrade_now = 0x7f0c0022;
		public static final int check_local_file = 0x7f0c0023;
		public static final int check_local_file_failed = 0x7f0c0024;
		public static final int battery_title = 0x7f0c0025;
		public static final int battery_summery2 = 0x7f0c0026;
		public static final int download_complete_title = 0x7f0c0027;
		public static final int sdcard_no_space = 0x7f0c0028;
		public static final int interanl_card_no_space = 0x7f0c0029;
		public static final int network_error = 0x7f0c002a;
		public static final int use_emmc = 0x7f0c002b;
		public static final int not_ascii = 0x7f0c002c;
		public static final int file_not_exists = 0x7f0c002d;
		public static final int kown_more_no_info = 0x7f0c002e;
		public static final int remote_file_not_found = 0x7f0c0032;
		public static final int file_delete = 0x7f0c0031;
		public static final int no_update = 0x7f0c002f;
		public static final int storage_unuseful = 0x7f0c0030;
		public static final int kown_more_no_info_content = 0x7f0c0036;
		public static final int download_again = 0x7f0c0033;
		public static final int poor_moblie_net = 0x7f0c0035;
		public static final int wap_moblie_net = 0x7f0c0034;
		public static final int check_wait = 0x7f0c0039;
		public static final int start_down = 0x7f0c003a;
		public static final int continue_dowm = 0x7f0c003b;
		public static final int pause_down = 0x7f0c003c;
		public static final int check_update = 0x7f0c0038;
		public static final int progress_info = 0x7f0c0037;
		public static final int download_over_half = 0x7f0c003e;
		public static final int net_speed_slow = 0x7f0c003d;
		public static final int download_pause = 0x7f0c003f;
		public static final int download_suspend = 0x7f0c0040;
		public static final int download_wait_WLAN = 0x7f0c0041;
		public static final int download_wait_storage = 0x7f0c0042;
		public static final int verfy_file = 0x7f0c0043;
		public static final int push_content = 0x7f0c0044;
		public static final int push_title = 0x7f0c0045;
		public static final int have_no_network = 0x7f0c0046;
		public static final int have_network_error = 0x7f0c0047;
		public static final int have_network_error_info = 0x7f0c0048;
		public static final int have_new_version = 0x7f0c0049;
		public static final int have_new_version_extpkg = 0x7f0c004a;
		public static final int have_no_update = 0x7f0c004b;
		public static final int new_version_info = 0x7f0c004c;
		public static final int last_update_time = 0x7f0c004d;
		public static final int start_check = 0x7f0c004e;
		public static final int start_update = 0x7f0c004f;
		public static final int start_download = 0x7f0c0050;
		public static final int pause_download = 0x7f0c0051;
		public static final int continue_download = 0x7f0c0053;
		public static final int cancel_download = 0x7f0c0052;
		public static final int verfy_download_file = 0x7f0c0057;
		public static final int exit_upgrade_dialog_message = 0x7f0c0056;
		public static final int cancel_download_dialog_title = 0x7f0c0054;
		public static final int cancel_download_dialog_message = 0x7f0c0055;
		public static final int new_version_detail = 0x7f0c0058;
		public static final int current_version_detail = 0x7f0c0059;
		public static final int pause_download_no_network = 0x7f0c005a;
		public static final int notice_mobile_net = 0x7f0c005b;
		public static final int start_download_mobile_net = 0x7f0c005c;
		public static final int continue_download_mobile_net = 0x7f0c005d;
		public static final int system_upgrade = 0x7f0c005e;
		public static final int system_upgrade_message = 0x7f0c005f;
		public static final int restart_now = 0x7f0c0060;
		public static final int upgrade_latter = 0x7f0c0061;
		public static final int upgrade_successful_title = 0x7f0c0062;
		public static final int upgrade_successful_message = 0x7f0c0063;
		public static final int start_reboot = 0x7f0c0064;
		public static final int new_recovery_msg = 0x7f0c0067;
		public static final int have_new_recovery = 0x7f0c0066;
		public static final int msg_for_check_network = 0x7f0c0065;
		public static final int default_location_country = 0x7f0c0069;
		public static final int click_to_check_current_version = 0x7f0c0068;
		public static final int has_no_storage = 0x7f0c006a;
		public static final int dialog_notice_title = 0x7f0c006b;
		public static final int connection_time_out = 0x7f0c006c;
		public static final int server_error = 0x7f0c006d;
		public static final int link_error = 0x7f0c006e;
		public static final int request_error = 0x7f0c006f;
		public static final int bad_data = 0x7f0c0070;
	}

	/**
	 * One raw resource; Android opens raw resources as streams, for example through
	 * Resources.openRawResource, or passes their ID to media APIs.
	 */
	public static final class raw {
		public static final int dingdong = 0x7F060000;
	}

	/**
	 * The single menu resource; it is separate from R.id.menu_setting and R.string.menu_setting,
	 * which share a name fragment but hold different values.
	 */
	public static final class menu {
		public static final int menu = 0x7f0d0000;
	}

	/**
	 * Layout IDs for setContentView or LayoutInflater.inflate. The nine values run from 0x7f030000
	 * to 0x7f030008 and follow the alphabetical order of the names, from
	 * aurora_confirmm_dialog_layout up to title_item.
	 */
	public static final class layout {
		public static final int aurora_confirmm_dialog_layout = 0x7f030000;
		public static final int aurora_detail_layout = 0x7f030001;
		public static final int aurora_main_layout = 0x7f030002;
		public static final int blank_item = 0x7f030003;
		public static final int content_item = 0x7f030004;
		public static final int detail_info_layout = 0x7f030005;
		public static final int gn_new_layout = 0x7f030006;
		public static final int head_item = 0x7f030007;
		public static final int title_item = 0x7f030008;

	}

	/**
	 * Integer resource IDs, read with Resources.getInteger; the ID is not the number itself, so
	 * code needs that call to get the configured value.
	 */
	public static final class integer {
		public static final int download_button_max = 0x7f0a0001;
		public static final int download_button_paintwidth = 0x7f0a0002;
		public static final int download_button_insideinterval = 0x7f0a0000;
		public static final int new_version_popup_speed = 0x7f0a0004;
		public static final int new_version_filesize_textsize = 0x7f0a0003;
	}

	
	/**
	 * View IDs passed to findViewById or matched against View.getId and MenuItem.getItemId.
	 * Several names also appear in other nested classes, for example dot in drawable and
	 * network_error in string, and each kind has its own value, so the class prefix must be right:
	 * R.id.dot is 0x7f0e0022 while R.drawable.dot is 0x7f020048.
	 */
	public static final class id {
		public static final int logo_layout = 0x7f0e0000;
		public static final int dialog_title = 0x7f0e0001;
		public static final int dialog_message = 0x7f0e0002;
		public static final int dialog_negative_button = 0x7f0e0003;
		public static final int dialog_positive_button = 0x7f0e0004;
		public static final int info_more = 0x7f0e0005;
		public static final int download_info = 0x7f0e0006;
		public static final int progress_webview = 0x7f0e0007;
		public static final int progress_textview = 0x7f0e0008;
		public static final int detail_and_download_view = 0x7f0e0009;
		public static final int download_button_layout = 0x7f0e000c;
		public static final int download_button = 0x7f0e000d;
		public static final int ready_webview = 0x7f0e000a;
		public static final int version_detail = 0x7f0e000b;
		public static final int network_error = 0x7f0e000e;
		public static final int no_detail = 0x7f0e000f;
		public static final int logo_view = 0x7f0e0010;
		public static final int frame_anim_view = 0x7f0e0011;
		public static final int init_index = 0x7f0e0012;
		public static final int shadow_view = 0x7f0e0013;
		public static final int rotate_anim_view = 0x7f0e0014;
		public static final int rotate_nail = 0x7f0e0015;
		public static final int progress_view = 0x7f0e0016;
		public static final int status_view = 0x7f0e0017;
		public static final int version_view = 0x7f0e0018;
		public static final int info_view_layout = 0x7f0e0019;
		public static final int info_view = 0x7f0e001a;
		public static final int result_view = 0x7f0e001b;
		public static final int version_info_view = 0x7f0e001c;
		public static final int button_view = 0x7f0e001e;
		public static final int aurora_clickable_arrow = 0x7f0e001d;
		public static final int start_button = 0x7f0e001f;
		public static final int cancel_download_button = 0x7f0e0020;
		public static final int pause_download_button = 0x7f0e0021;
		public static final int check_info_layout = 0x7f0e0025;
		public static final int check_download_info_gnlayout = 0x7f0e0024;
		public static final int download_info_layout = 0x7f0e0026;
		public static final int new_version_button = 0x7f0e0027;
		public static final int current_download_text = 0x7f0e0028;
		public static final int download_new_version_text = 0x7f0e0029;
		public static final int check_current_version_text = 0x7f0e002a;
		public static final int check_button = 0x7f0e002b;
		public static final int roate_animation = 0x7f0e002c;
		public static final int bottom_text = 0x7f0e002d;
		public static final int bottom_status_text = 0x7f0e002e;
		public static final int head = 0x7f0e002f;
		/**
		 * Declaration order does not match value order here either: title is 0x7f0e0030, while
		 * content and dot, declared after it, are 0x7f0e0023 and 0x7f0e0022.
		 */
		public static final int title = 0x7f0e0030;
		public static final int content = 0x7f0e0023;
		public static final int dot = 0x7f0e0022;
		public static final int upgrade_from_local = 0x7f0e0031;
		public static final int version_improving_information = 0x7f0e0032;
		public static final int menu_setting = 0x7f0e0033;
	}

	/**
	 * Drawable IDs for Resources.getDrawable, ImageView.setImageResource or setBackgroundResource.
	 * Hex digits appear in both upper and lower case, which does not change any value, so
	 * 0x7f02003A and 0x7f02003a are the same int.
	 */
	public static final class drawable {
		public static final int icon = 0x7f020057;
		public static final int checking_animation = 0x7f020046;
		public static final int aurora_big_ring = 0x7f02000b;
		public static final int aurora_small_ring = 0x7f02003e;
		public static final int aurora_big_circel = 0x7f02000a;
		public static final int aurora_right = 0x7f020039;
		public static final int aurora_small_circel = 0x7f02003d;
		public static final int network_error_big = 0x7f02006b;
		public static final int icon_app = 0x7f020058;

		public static final int gn_ic_bg_pressed_light = 0x7f020051;
		public static final int gn_ic_bg_pressed_dark = 0x7f020050;
		
		public static final int aurora_nail = 0x7f020037;
		public static final int aurora_bg = 0x7f020009;
		public static final int aurora_index = 0x7f020035;
		public static final int aurora_logo = 0x7f020036;
		public static final int aurora_rotate_anim = 0x7f02003A;
		public static final int aurora_rotate_bg = 0x7f02003B;
		public static final int aurora_shadow = 0x7f02003C;
		public static final int pulse = 0x7f02006F;
		/**
		 * The values of the sixteen init_index constants follow the order of the names as strings,
		 * not as numbers: init_index1 is 0x7f020059, then init_index10 through init_index16 take
		 * 0x7f02005A to 0x7f020060, and init_index2 is only 0x7f020061. Code that walks these
		 * frames in numeric order therefore has to list each constant by name; adding an offset to
		 * init_index1 would jump to init_index10.
		 */
		public static final int init_index1 = 0x7f020059;
		public static final int init_index2 = 0x7f020061;
		public static final int init_index3 = 0x7f020062;
		public static final int init_index4 = 0x7f020063;
		public static final int init_index5 = 0x7f020064;
		public static final int init_index6 = 0x7f020065;
		public static final int init_index7 = 0x7f020066;
		public static final int init_index8 = 0x7f020067;
		public static final int init_index9 = 0x7f020068;
		/**
		 * Worked example of the ordering above: init_index10 (0x7f02005A) is exactly one more than
		 * init_index1 (0x7f020059), while init_index2 is 0x7f020061, eight more.
		 */
		public static final int init_index10 = 0x7f02005A;
		public static final int init_index11 = 0x7f02005B;
		public static final int init_index12 = 0x7f02005C;
		public static final int init_index13 = 0x7f02005D;
		public static final int init_index14 = 0x7f02005E;
		public static final int init_index15 = 0x7f02005F;
		public static final int init_index16 = 0x7f020060;
		public static final int aurora_baseline_horizontal = 0x7f020008;
		/**
		 * Unlike init_index, the thirty frames aurora_frame_anim_00 to aurora_frame_anim_29 take
		 * consecutive values from 0x7f020017 to 0x7f020034, because their two-digit suffixes sort
		 * the same way as strings and as numbers.
		 */
		public static final int aurora_frame_anim_00 = 0x7f020017;
		public static final int aurora_frame_anim_01 = 0x7f020018;
		public static final int aurora_frame_anim_02 = 0x7f020019;
		public static final int aurora_frame_anim_03 = 0x7f02001A;
		public static final int aurora_frame_anim_04 = 0x7f02001B;
		public static final int aurora_frame_anim_05 = 0x7f02001C;
		public static final int aurora_frame_anim_06 = 0x7f02001D;
		public static final int aurora_frame_anim_07 = 0x7f02001E;
		public static final int aurora_frame_anim_08 = 0x7f02001F;
		public static final int aurora_frame_anim_09 = 0x7f020020;
		public static final int aurora_frame_anim_10 = 0x7f020021;
		public static final int aurora_frame_anim_11 = 0x7f020022;
		public static final int aurora_frame_anim_12 = 0x7f020023;
		public static final int aurora_frame_anim_13 = 0x7f020024;
		public static final int aurora_frame_anim_14 = 0x7f020025;
		public static final int aurora_frame_anim_15 = 0x7f020026;
		public static final int aurora_frame_anim_16 = 0x7f020027;
		public static final int aurora_frame_anim_17 = 0x7f020028;
		public static final int aurora_frame_anim_18 = 0x7f020029;
		public static final int aurora_frame_anim_19 = 0x7f02002A;
		public static final int aurora_frame_anim_20 = 0x7f02002B;
		public static final int aurora_frame_anim_21 = 0x7f02002C;
		public static final int aurora_frame_anim_22 = 0x7f02002D;
		public static final int aurora_frame_anim_23 = 0x7f02002E;
		public static final int aurora_frame_anim_24 = 0x7f02002F;
		public static final int aurora_frame_anim_25 = 0x7f020030;
		public static final int aurora_frame_anim_26 = 0x7f020031;
		public static final int aurora_frame_anim_27 = 0x7f020032;
		public static final int aurora_frame_anim_28 = 0x7f020033;
		public static final int aurora_frame_anim_29 = 0x7f020034;
		public static final int aurora_btn_normal = 0x7f02000F;
		public static final int aurora_btn_pressed = 0x7f020010;
		public static final int aurora_btn_small_normal = 0x7f020011;
		public static final int aurora_btn_small_pressed = 0x7f020012;
		public static final int download_progress_anim = 0x7f02004E;
		/**
		 * anim1 to anim8 are the eight consecutive values 0x7f020000 to 0x7f020007.
		 */
		public static final int anim1 = 0x7f020000;
		public static final int anim2 = 0x7f020001;
		public static final int anim3 = 0x7f020002;
		public static final int anim4 = 0x7f020003;
		public static final int anim5 = 0x7f020004;
		public static final int anim6 = 0x7f020005;
		public static final int anim7 = 0x7f020006;
		public static final int anim8 = 0x7f020007;
		public static final int aurora_ota_has_no_detail = 0x7f020038;
		public static final int check_update_background_check = 0x7f020045;
		public static final int download_button = 0x7f020049;
		public static final int button_more = 0x7f020043;
		public static final int download_button_click = 0x7f02004B;
		public static final int download_button_nenable = 0x7f02004C;
		public static final int white_background = 0x7f020076;
		public static final int download_new_version_back = 0x7f02004D;
		public static final int dot = 0x7f020048;
		public static final int new_version_text_normal = 0x7f02006D;
		public static final int new_version_text_press = 0x7f02006E;
		public static final int stat_button_light = 0x7f020071;
		public static final int btn_normal_holo_light = 0x7f020040;
		public static final int btn_normal_holo_dark = 0x7f02003F;
		public static final int btn_pressed_holo_light = 0x7f020042;
		public static final int btn_pressed_holo_dark = 0x7f020041;
		public static final int menu_item_setting_disabled = 0x7f02006A;
		public static final int check_update_background = 0x7f020044;
		public static final int zzzzz_gn_progress_bg_light = 0x7f020077;
		public static final int zzzzz_gn_progress_primary_light = 0x7f020078;
		public static final int ic_menu_moreoverflow_normal_holo_dark = 0x7f020055;

		public static final int aurora_btn_cancel = 0x7f02000c;
		public static final int aurora_btn_download_normal = 0x7f02000d;
		public static final int aurora_btn_download_pressed = 0x7f02000e;
		public static final int aurora_button = 0x7f020013;
		public static final int aurora_button_cancel = 0x7f020014;
		public static final int aurora_button_small = 0x7f020015;
		public static final int aurora_download_button = 0x7f020016;

		public static final int gn_background_light = 0x7f02004f;
		public static final int gn_tab_bg = 0x7f020052;
		public static final int gn_tab_light_bg = 0x7f020053;
		public static final int gn_title_bg_pressed_light = 0x7f020054;
		public static final int menu_item_setting = 0x7f020069;
		public static final int stat_button_dark = 0x7f020070;
		public static final int stat_sys_download_anim0 = 0x7f020072;
		public static final int ic_notify_quicksettings_normal = 0x7f020056;
		public static final int dark_background = 0x7f020047;
		public static final int download_button_bg = 0x7f02004a;
		public static final int new_version_back = 0x7f02006c;
		public static final int status_button_background = 0x7f020073;
		public static final int status_more_background = 0x7f020074;
		public static final int status_more_background_dark = 0x7f020075;
	}


	/**
	 * Dimension IDs; Resources.getDimension or getDimensionPixelSize turns one into a size for the
	 * current screen, so the int here is never itself a pixel count.
	 */
	public static final class dimen {
		public static final int progress_text_size = 0x7f090000;
		public static final int progress_text_start_size = 0x7f090001;
		public static final int bottom_text_marginTop = 0x7f090002;
		public static final int bottom_text_status_marginTop = 0x7f090003;
		public static final int bottom_text_textSize = 0x7f090004;
		public static final int bottom_text_status_textSize = 0x7f090005;
		public static final int gn_new_layout_frame_marginTop = 0x7f090006;
		public static final int check_current_version_text_textSize = 0x7f090007;
		public static final int check_current_version_text_marginTop = 0x7f090008;
		public static final int check_current_version_text_marginLeft = 0x7f090009;
		public static final int current_download_text_height = 0x7f09000a;
		public static final int current_download_text_marginLeft = 0x7f09000b;
		public static final int current_download_text_textSize = 0x7f09000c;
		public static final int new_version_button_marginTop= 0x7f09000d;
		public static final int download_new_version_text_paddingLeft= 0x7f09000e;
		public static final int download_new_version_text_textSize= 0x7f09000f;
		public static final int check_update_textSize= 0x7f090010;
		public static final int check_current_version_text_marginRight= 0x7f090011;
		public static final int bottom_text_status_marginBottom= 0x7f090012;	
	}

	/**
	 * Color IDs read with Resources.getColor; as with the other kinds, the int is a resource ID,
	 * not an ARGB color value, so passing it directly to a setter that expects a color would draw
	 * the wrong color.
	 */
	public static final class color {
		public static final int blue = 0x7f080000;
		public static final int bottom_text_color = 0x7F080003;
		/**
		 * white is 0x7F080002 and black, declared after it, is 0x7F080001; each name keeps its own
		 * value whatever its position in the class.
		 */
		public static final int white =  0x7F080002;
		public static final int black =  0x7F080001;
		public static final int download_progress_color = 0x7F080005;
		public static final int new_version_text_color = 0x7F080004;
		public static final int progress_text_color = 0x7F080006;
		public static final int paint_color = 0x7F080007;
	}


	/**
	 * Attribute IDs of the ProgressButton view. Each value also appears in
	 * styleable.ProgressButton at the position given by the matching ProgressButton_* index, so an
	 * attribute added or removed here has to be matched in that array and its index constants.
	 */
	public static final class attr {
		public static final int max = 0x7f010000;
		public static final int fill = 0x7f010001;
		public static final int paintwidth = 0x7f010002;
		public static final int paintcolor = 0x7f010003;
		public static final int showbottom = 0x7f010004;
		public static final int insideinterval = 0x7f010005;
	}

	/**
	 * Two array resources, read with Resources.getStringArray or getIntArray depending on their
	 * item type; which of those calls applies is not visible from the ID alone.
	 */
	public static final class array {
		public static final int round_time = 0x7f070000;
		public static final int round_time_values = 0x7f070001;
	}

	/**
	 * Animation resource IDs for AnimationUtils.loadAnimation or similar loaders. The nine values
	 * run from 0x7F040000 to 0x7f040008 in name order, while the fields are declared in a
	 * different order, starting with frameanim at 0x7f040007.
	 */
	public static final class anim {
		public static final int frameanim = 0x7f040007;
		public static final int index_init_anim = 0x7f040008;
		public static final int aurora_frame_anim = 0x7f040002;
		public static final int aurora_init_index_frame_anim = 0x7f040003;
		public static final int aurora_main_page_translate = 0x7f040004;
		/**
		 * Worked example of that mismatch: aurora_nail_alpha_anim is 0x7F040005, yet
		 * aurora_check_result_show (0x7F040001) and aurora_check_bottom_show (0x7F040000), which
		 * come after it in the class, hold smaller values.
		 */
		public static final int aurora_nail_alpha_anim = 0x7F040005;
		public static final int aurora_check_result_show = 0x7F040001;
		public static final int aurora_check_bottom_show = 0x7F040000;
		public static final int aurora_option_btn_show_anim = 0x7F040006;
	}
}
