package com.ralnotra.tech.bpm;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        // 基础资源
        public static int app_name = 0x7f10001c;
        public static int brand_title = 0x7f10009d;
        public static int switch_lang = 0x7f100134;

        // 索引页资源
        public static int index_founded = 0x7f1000b6;
        public static int index_searching = 0x7f1000bd;
        public static int index_connect_failed = 0x7f1000b4;
        public static int index_device_found = 0x7f1000b5;
        public static int index_no_signal = 0x7f1000b9;
        public static int index_no_device = 0x7f1000b7;
        public static int index_no_device_hint = 0x7f1000b8;
        public static int index_scan = 0x7f1000ba;
        public static int index_search = 0x7f1000bc;
        public static int index_scan_failed = 0x7f1000bb;
        public static int index_access = 0x7f1000b1;
        public static int index_admin_mode = 0x7f1000b3;
        public static int index_admin_exit = 0x7f1000b2;

        // BPMA页面资源
        public static int bpma_firmware = 0x7f10005c;
        public static int bpma_connect_id = 0x7f100032;
        public static int bpma_device_iccid = 0x7f100040;
        public static int bpma_unbind_device = 0x7f100093;
        public static int bpma_on_off = 0x7f100072;
        public static int bpma_proximity = 0x7f100078;
        public static int bpma_motion_detect = 0x7f100067;
        public static int bpma_voltage = 0x7f10009c;
        public static int bpma_current = 0x7f100037;
        public static int bpma_temperature = 0x7f100092;
        public static int bpma_on_voltage = 0x7f100073;
        public static int bpma_off_voltage = 0x7f100070;
        public static int bpma_physical = 0x7f100075;
        public static int bpma_reserved = 0x7f100088;
        public static int bpma_none = 0x7f10006e;
        public static int bpma_g4_mode = 0x7f10005e;
        public static int bpma_off_line = 0x7f10006f;
        public static int bpma_on_line = 0x7f100071;
        public static int bpma_led_flash = 0x7f100062;
        public static int bpma_low_battery = 0x7f100065;
        public static int bpma_ble_mode = 0x7f100029;
        public static int bpma_sleep_mode = 0x7f10008e;
        public static int bpma_connected = 0x7f100034;
        public static int bpma_linked = 0x7f100063;
        public static int bpma_linking = 0x7f100064;
        public static int bpma_connecting_mqtt = 0x7f100036;
        public static int bpma_disconnected_auto = 0x7f100047;
        public static int bpma_disconnected_manual = 0x7f100048;
        public static int bpma_connect_secure = 0x7f100033;
        public static int bpma_pin_no_response = 0x7f100076;
        public static int bpma_connecting = 0x7f100035;
        public static int bpma_disconnected = 0x7f100046;
        public static int bpma_enter_pin = 0x7f10004e;
        public static int bpma_enter_id = 0x7f10004c;
        public static int bpma_default_value = 0x7f10003e;
        public static int bpma_connect_for_settings_apply = 0x7f100031;
        public static int bpma_bluetooth = 0x7f10002a;
        public static int bpma_remote_control = 0x7f100085;
        public static int bpma_user_manual_title = 0x7f100096;
        public static int bpma_extend_settings = 0x7f100058;
        public static int bpma_extend_model_set = 0x7f100055;
        public static int bpma_extend_current_set = 0x7f100052;
        public static int bpma_extend_voltage_set = 0x7f10005b;
        public static int bpma_extend_temp_set = 0x7f10005a;
        public static int bpma_remote_service = 0x7f100086;
        public static int bpma_rename_device = 0x7f100087;
        public static int bpma_save = 0x7f100089;
        public static int bpma_save_extend = 0x7f10008a;
        public static int bpma_vibration = 0x7f100099;
        public static int bpma_vibration_on = 0x7f10009a;
        public static int bpma_exit_settings = 0x7f100050;
        public static int bpma_bt_feature = 0x7f10002b;
        public static int bpma_deactivated = 0x7f10003c;
        public static int bpma_unknown = 0x7f100094;
        public static int bpma_rc_feature = 0x7f100083;
        public static int bpma_default_password = 0x7f10003d;
        public static int bpma_cancel = 0x7f10002c;
        public static int bpma_confirm = 0x7f10002e;
        public static int bpma_iccid_hint = 0x7f10005f;
        public static int msg_connecting = 0x7f1000e3;
        public static int msg_please_wait = 0x7f1000e4;

        // Motion Settings
        public static int bpma_motion_detect_function = 0x7f100068;
        public static int bpma_motion_detect_hint = 0x7f100069;
        public static int bpma_auto_on_voltage = 0x7f100025;
        public static int bpma_auto_on_voltage_hint = 0x7f100026;
        public static int bpma_auto_off_voltage = 0x7f100021;
        public static int bpma_auto_off_voltage_hint = 0x7f100022;
        public static int bpma_cutoff_time = 0x7f100038;
        public static int bpma_cutoff_time_hint = 0x7f100039;
        public static int bpma_proximity_detection = 0x7f10007c;
        public static int bpma_proximity_detection_hint = 0x7f10007d;
        public static int bpma_proximity_activation = 0x7f100079;
        public static int bpma_search_device = 0x7f10008b;
        public static int bpma_enter_password_to_unbind = 0x7f10004d;
        public static int bpma_set_params = 0x7f10008d;
        public static int bpma_switch_on = 0x7f100090;
        public static int bpma_switch_off = 0x7f10008f;
        public static int bpma_dc_converter = 0x7f10003b;
        public static int bpma_proximity_detect = 0x7f10007a;
        public static int bpma_launch_ota_updater = 0x7f100061;
        public static int bpma_proximity_detect_btn = 0x7f10007b;
        public static int bpma_motion_lock = 0x7f10006a;
        public static int bpma_engage_motion_lock = 0x7f10004a;
        public static int bpma_proximity_off = 0x7f10007e;
        public static int bpma_proximity_on = 0x7f10007f;
        public static int bpma_proximity_short = 0x7f100080;
        public static int bpma_proximity_turn_off = 0x7f100081;
        public static int bpma_proximity_turn_on = 0x7f100082;
        public static int bpma_extend_dcdc = 0x7f100053;
        public static int bpma_extend_led = 0x7f100054;
        public static int bpma_extend_remote = 0x7f100057;
        public static int bpma_extend_near = 0x7f100056;
        public static int bpma_extend_ble = 0x7f100051;
        public static int bpma_extend_sleep = 0x7f100059;
        public static int bpma_verifying_password = 0x7f100098;
        public static int bpma_model = 0x7f100066;
        public static int bpma_batt = 0x7f100028;
        public static int bpma_motion_lock_new = 0x7f10006b;
        public static int bpma_engage_auto = 0x7f100049;
        public static int bpma_disconnect_in = 0x7f100045;
        public static int bpma_device_title = 0x7f100043;
        public static int bpma_input_voltage = 0x7f100060;
        public static int bpma_output_voltage = 0x7f100074;
        public static int bpma_departure_cut_off = 0x7f10003f;
        public static int bpma_auto_on_v = 0x7f100024;
        public static int bpma_auto_off_v = 0x7f100020;
        public static int bpma_confirm_time = 0x7f10002f;
        public static int bpma_vibration_on_new = 0x7f10009b;
        public static int bpma_engage_voltage_lock = 0x7f10004b;
        public static int bpma_sys_bt_off_action = 0x7f100091;
        public static int bpma_device_offline_action = 0x7f100041;

        // User Manual
        public static int bpma_user_manual = 0x7f100095;

        // OTA 升级页面资源
        public static int ota_title = 0x7f100110;
        public static int ota_enter_iap = 0x7f10010b;
        public static int ota_success = 0x7f10010f;
        public static int ota_back = 0x7f100109;
        public static int ota_check = 0x7f10010a;
        public static int ota_no_update = 0x7f10010c;
        public static int ota_notice = 0x7f10010d;
        public static int ota_progress = 0x7f10010e;
        public static int ota_update = 0x7f100111;
        public static int ota_version = 0x7f100112;

        // Hello（欢迎页）
        public static int hello_title_text = 0x7f1000ad;
        public static int hello_subtitle_text = 0x7f1000ac;
        public static int hello_skip = 0x7f1000ab;
        public static int hello_lang_label = 0x7f1000aa;
        public static int hello_version_label = 0x7f1000ae;

        // MainActivity error messages
        public static int error_bluetooth_disabled = 0x7f1000a3;
        public static int error_device_not_found = 0x7f1000a5;
        public static int error_connect_failed = 0x7f1000a4;
        
        // Privacy Dialog
        public static int privacy_title = 0x7f10012e;
        public static int privacy_link = 0x7f10012d;
        public static int privacy_agree = 0x7f100129;
        public static int privacy_disagree = 0x7f10012c;
        public static int privacy_dialog_title = 0x7f10012b;
        public static int privacy_dialog_message = 0x7f10012a;
        public static int privacy_view = 0x7f10012f;
        
        // Update Dialog
        public static int update_available_title = 0x7f100136;
        public static int update_available_message = 0x7f100135;
        public static int update_now = 0x7f100138;
        public static int update_later = 0x7f100137;
        
        // Service Errors
        public static int reconnect_limit_reached = 0x7f100130;
        public static int scan_service_error = 0x7f100131;

        // WebView
        public static int webview_title = 0x7f10013a;
        public static int webview_load_error = 0x7f100139;

        // Runtime Permission Rationale
        public static int permission_rationale_loc_title = 0x7f100124;
        public static int permission_rationale_message_loc = 0x7f100127;
        public static int permission_rationale_bt_title = 0x7f100122;
        public static int permission_rationale_message_bt = 0x7f100126;
        public static int permission_rationale_message = 0x7f100125;
        public static int permission_rationale_continue = 0x7f100123;
        public static int permission_rationale_not_now = 0x7f100128;

        // Runtime Permission Denied
        public static int permission_loc_denied_title = 0x7f100121;
        public static int permission_loc_denied_message = 0x7f100120;
        public static int permission_bt_denied_title = 0x7f10011c;
        public static int permission_bt_denied_title_v2 = 0x7f10011d;
        public static int permission_bt_denied_message = 0x7f10011a;
        public static int permission_bt_denied_message_v2 = 0x7f10011b;
        public static int permission_bt_retry = 0x7f10011f;
        public static int permission_bt_go_settings = 0x7f10011e;

        // Permission Hint bars
        public static int perm_hint_bar_loc = 0x7f100119;
        public static int perm_hint_bar_bt = 0x7f100118;

        public static int bpma_firmware_update_requires_bluetooth = 0x7f10005d;
        public static int bpma_enter_remember_pairing_code = 0x7f10004f;
        public static int bpma_cutoff_time_s = 0x7f10003a;
        public static int bpma_auto_on_voltage_v = 0x7f100027;
        public static int bpma_auto_off_voltage_v = 0x7f100023;
        public static int bpma_no_network_title = 0x7f10006d;
        public static int bpma_no_network_content = 0x7f10006c;
        public static int bpma_uuid_error = 0x7f100097;
        public static int bpma_device_pin = 0x7f100042;
        public static int bpma_device_unbound = 0x7f100044;
        public static int bpma_channel_not_ready = 0x7f10002d;
        public static int bpma_connect_device_first = 0x7f100030;
        public static int bpma_please_open_bluetooth = 0x7f100077;
        public static int bpma_read_characteristic = 0x7f100084;
        public static int bpma_self_induction = 0x7f10008c;
    }

    public static final class color {
        private color() {}
        
        public static int white = 0x7f060265;
        public static int primary = 0x7f060244;
        public static int primaryLight = 0x7f060246;
        public static int primaryDark = 0x7f060245;
        public static int background = 0x7f06001e;
        public static int textPrimary = 0x7f060260;
        public static int textSecondary = 0x7f060261;
        public static int success = 0x7f060256;
        public static int error = 0x7f06005e;
        public static int warning = 0x7f060264;
        public static int accent = 0x7f060019;
        public static int ic_launcher_background = 0x7f060065;
        
        // 通道按钮颜色
        public static int buttonEnabled = 0x7f06002a;
        public static int buttonDisabled = 0x7f060029;
        
        // 链路状态颜色
        public static int linkOn = 0x7f060068;
        public static int linkOff = 0x7f060067;
        public static int linkDelay = 0x7f060066;
        
        // 卡片背景颜色
        public static int cardBackground = 0x7f06002d;
        
        // 分隔线颜色
        public static int divider = 0x7f06005d;
    }

    public static final class array {
        private array() {}
        
        public static int announcement_titles = 0x7f030000;
    }

    public static final class dimen {
        private dimen() {}
        
        // 间距
        public static int spacing_small = 0x7f07023c;
        public static int spacing_normal = 0x7f07023b;
        public static int spacing_large = 0x7f07023a;
        
        // 尺寸
        public static int progress_bar_height = 0x7f070239;  // 进度条高度
        public static int button_height = 0x7f070053;  // 按钮高度
        public static int divider_height = 0x7f070093;  // 分割线高度
        
        // 文字大小
        public static int text_size_tiny = 0x7f07024d;    // 超小文字
        public static int text_size_small = 0x7f07024c;   // 小文字
        public static int text_size_normal = 0x7f07024b;  // 正常文字
        public static int text_size_large = 0x7f07024a;   // 大文字
        public static int text_size_xlarge = 0x7f07024e;  // 特大文字
        public static int text_size_xxlarge = 0x7f07024f; // 超特大文字
    }

    public static final class style {
        private style() {}
        
        public static int Theme_BpmBatteryProtector = 0x7f11020e;
        public static int ThemeOverlay_BpmBatteryProtector_Dialog = 0x7f110267;
    }

    public static final class drawable {
        private drawable() {}

        // 边框
        public static int border_gray = 0x7f080057;
        public static int tohu = 0x7f080099;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class id {
        private id() {}
        
        // Activity IDs
        public static int main_layout = 0x7f090181;
        public static int refresh = 0x7f090200;
        public static int btn_scan = 0x7f09009b;
        public static int device_name = 0x7f09010c;
        public static int device_rssi = 0x7f09010d;
        public static int cb_led = 0x7f0900ac;
        public static int cb_dcdc = 0x7f0900ab;
        public static int cb_remote = 0x7f0900b6;
        public static int cb_near = 0x7f0900ad;
        public static int cb_ble = 0x7f0900aa;
        public static int flipper = 0x7f09014a;
        public static int btn_rename = 0x7f090097;
        public static int btn_unbind = 0x7f0900a0;
        public static int hello_title = 0x7f090160;
        public static int hello_logo = 0x7f09015c;
        public static int hello_subtitle = 0x7f09015f;
        public static int hello_skip = 0x7f09015e;
        public static int hello_lang_picker = 0x7f09015b;
        public static int hello_version = 0x7f090161;
        public static int hello_privacy = 0x7f09015d;
        
        // MainActivity views
        public static int scan_button = 0x7f09020c;       // 搜索卡片按钮
        public static int step1_row = 0x7f090242;         // Step 1 指示
        public static int step3_row = 0x7f090243;         // Step 3 指示
        public static int wiz_step1 = 0x7f0902aa;         // 向导步骤1
        public static int wiz_step2 = 0x7f0902ab;         // 向导步骤2
        public static int wiz_step3 = 0x7f0902ac;         // 向导步骤3
        public static int wiz_step4 = 0x7f0902ad;         // 向导步骤4
        public static int scan_button_text = 0x7f09020d;  // 搜索按钮文字
        public static int device_list = 0x7f09010a;
        public static int devices_title = 0x7f090110;
        public static int guideline_top_33 = 0x7f090159;
        
        public static int et_iccid_input = 0x7f090132;
        public static int et_pin_input = 0x7f090135;
        public static int btn_proximity_toggle = 0x7f090094;
        public static int tv_proximity_status = 0x7f09028e;
        public static int tv_proximity_value = 0x7f090291;
        public static int btn_motion_detect = 0x7f090091;
        public static int tv_motion_value = 0x7f090289;
        public static int btn_switch_on = 0x7f09009f;
        public static int btn_switch_off = 0x7f09009e;
        public static int btn_ota = 0x7f090092;
        public static int et_voltage = 0x7f090138;
        public static int et_current = 0x7f090130;
        public static int et_temp = 0x7f090136;

        public static int btn_rename_device = 0x7f090098;
        public static int btn_unbind_device = 0x7f0900a1;
        public static int cb_sleep = 0x7f0900ce;
        public static int cb_readonly_phy = 0x7f0900b1;
        public static int cb_readonly_mqtt = 0x7f0900af;
        public static int cb_readonly_vibrate = 0x7f0900b5;
        public static int cb_readonly_remoter = 0x7f0900b2;
        public static int cb_readonly_near = 0x7f0900b0;
        public static int cb_readonly_ble = 0x7f0900ae;
        public static int cb_readonly_unknown5 = 0x7f0900b4;
        public static int cb_readonly_unknown4 = 0x7f0900b3;
        public static int cb_set_phy = 0x7f0900c6;
        public static int cb_set_mqtt = 0x7f0900c3;
        public static int cb_set_vibrate = 0x7f0900cd;
        public static int cb_set_remoter = 0x7f0900c8;
        public static int cb_set_near = 0x7f0900c4;
        public static int cb_set_remote = 0x7f0900c7;
        public static int cb_set_group = 0x7f0900c1;
        public static int cb_set_ble = 0x7f0900bf;
        public static int cb_set_unknown5 = 0x7f0900cc;
        public static int cb_set_unknown4 = 0x7f0900cb;
        public static int cb_set_dc = 0x7f0900c0;
        public static int cb_set_led = 0x7f0900c2;
        public static int cb_set_ph = 0x7f0900c5;
        public static int cb_set_self = 0x7f0900c9;
        public static int cb_set_sleep = 0x7f0900ca;

        public static int tv_bt_status = 0x7f090280;
        
        // Motion Settings views
        public static int btn_auto_on_voltage = 0x7f090085;
        public static int btn_auto_off_voltage = 0x7f090084;
        public static int btn_cutoff_time = 0x7f09008a;
        
        // Devices Management views
        public static int btn_search_device = 0x7f09009c;
        public static int btn_proximity_detect = 0x7f090093;
        public static int card_12p = 0x7f0900a6;
        public static int voltage_settings_row = 0x7f0902a6;
        public static int col_auto_on_v = 0x7f0900e6;
        public static int tv_auto_on_v_val = 0x7f09027d;
        public static int col_auto_off_v = 0x7f0900e5;
        public static int tv_auto_off_v_val = 0x7f09027b;
        public static int col_confirm_time = 0x7f0900e8;
        public static int tv_confirm_time_val = 0x7f090282;
        public static int tv_voltage_12p = 0x7f090298;
        public static int tv_percent_12p = 0x7f09028b;
        
        // BPM Control views
        public static int bpm_current_single = 0x7f09006f;
        
        // Feature buttons card
        public static int feature_row = 0x7f09013e;
        public static int col_bt_feature = 0x7f0900e7;
        public static int btn_bt_feature = 0x7f090087;
        public static int tv_bt_feature = 0x7f09027f;
        public static int col_rc_feature = 0x7f0900ea;
        public static int btn_rc_feature = 0x7f090095;
        public static int tv_rc_feature = 0x7f090292;
        public static int col_proximity = 0x7f0900e9;
        public static int tv_bt_title = 0x7f090281;
        public static int tv_rc_title = 0x7f090294;
        public static int tv_rc_status = 0x7f090293;
        public static int tv_proximity_title = 0x7f09028f;
        public static int tv_proximity_toggle = 0x7f090290;
        public static int tv_remote_value = 0x7f090295;
        
        public static int bpm_temperature_single = 0x7f09007c;
        public static int bpm_sub_state_single = 0x7f090078;
        
        // Extend Settings views
        public static int btn_save_extend = 0x7f090099;
        
        // BPMA Control views
        public static int bpm_current = 0x7f09006d;
        public static int bpm_sub_state = 0x7f090075;
        public static int modal_mask = 0x7f0901a2;
        public static int modal_overlay = 0x7f0901a3;
        public static int modal_dialog = 0x7f09019f;
        public static int modal_title = 0x7f0901a4;
        public static int modal_hint = 0x7f0901a0;
        public static int modal_input = 0x7f0901a1;
        public static int modal_cancel = 0x7f09019d;
        public static int modal_confirm = 0x7f09019e;
        public static int bpm_voltage_out_dual = 0x7f090081;
        public static int bpma_feature_buttons = 0x7f090083;
        public static int btn_connect_iccid = 0x7f090088;
        public static int btn_connect_iccid_text = 0x7f090089;
        public static int btn_enter_iap = 0x7f09008b;
        public static int btn_enter_iap_text = 0x7f09008c;
        public static int btn_exit_iap = 0x7f09008d;
        public static int btn_get_firmware = 0x7f09008e;
        public static int iccid_input_section = 0x7f090167;
        public static int action_toggle_settings = 0x7f090044;
        public static int btn_remote_service = 0x7f090096;
        
        // Extend Settings views
        public static int et_model_set = 0x7f090134;
        public static int et_current_set = 0x7f090131;
        public static int et_voltage_set = 0x7f090139;
        public static int et_temp_set = 0x7f090137;
        public static int bottom_section = 0x7f090063;
        public static int bottom_bar = 0x7f090062;
        
        // BPM Control views
        public static int bpm_sub_state_bpm300 = 0x7f090076;
        public static int bpm_voltage_bpm300 = 0x7f09007e;
        public static int bpm_current_dual = 0x7f09006e;
        public static int bpm_sub_state_dual = 0x7f090077;
        public static int bpm_input_voltage_container = 0x7f090071;
        public static int bpm_output_voltage_container = 0x7f090072;
        public static int data_card_bpm15c_a10 = 0x7f0900fb;
        public static int data_card_bpm_300 = 0x7f0900fc;
        public static int data_card_bpm_a20 = 0x7f0900fd;
        
        public static int card_15h = 0x7f0900a8;
        
        public static int bpm_temperature_bpm300 = 0x7f09007a;
        
        // BPM-15A/15H Control views
        public static int tv_percent_15a = 0x7f09028c;
        public static int tv_temp_15a = 0x7f090296;
        public static int tv_input_v_15a = 0x7f090287;
        public static int tv_output_v_15a = 0x7f09028a;
        public static int tv_current_15a = 0x7f090283;
        public static int tv_current_15h = 0x7f090284;
        public static int tv_input_v_15h = 0x7f090288;
        public static int tv_auto_on_val = 0x7f09027e;
        public static int tv_auto_off_val = 0x7f09027c;
        public static int tv_cutoff_val = 0x7f090286;
        
        // BPM-15C/15A A10 views
        public static int bpm15_title = 0x7f09006c;
        public static int bpm15_state_text = 0x7f09006b;
        public static int bpm_current_temp_container = 0x7f090070;
        public static int bpm15_data_section = 0x7f090068;
        public static int bpm15_feature_buttons = 0x7f09006a;
        public static int btn_save_extend_bpm15 = 0x7f09009a;
        public static int bpm15_extend_section = 0x7f090069;
        
        // Additional view IDs
        public static int btn_goto_back = 0x7f09008f;
        public static int cb_ro_sleep = 0x7f0900be;
        public static int cb_ro_near = 0x7f0900ba;
        public static int cb_ro_self = 0x7f0900bd;
        public static int cb_ro_dc = 0x7f0900b8;
        public static int cb_ro_led = 0x7f0900b9;
        public static int cb_ro_ph = 0x7f0900bb;
        public static int cb_ro_remote = 0x7f0900bc;
        public static int cb_ro_ble = 0x7f0900b7;
        public static int bpm_percent = 0x7f090073;
        public static int bpm_temperature = 0x7f090079;
        public static int bpm_voltage_out = 0x7f090080;
        public static int bpm_voltage = 0x7f09007d;
        public static int bpm_temperature_dual = 0x7f09007b;
        public static int bpm_voltage_dual = 0x7f09007f;
        public static int bpm_state = 0x7f090074;
        public static int admin_extend_section = 0x7f090048;

        // Announcement item
        public static int announce_image = 0x7f090050;
        public static int announce_title = 0x7f090051;

        public static int device_summary = 0x7f09010f;
        public static int device_status = 0x7f09010e;
        public static int device_model = 0x7f09010b;

        public static int et_model = 0x7f090133;
        public static int tv_current_label = 0x7f090285;
        public static int btn_back = 0x7f090086;
        public static int bpm_voltage_single = 0x7f090082;
        public static int tv_temp_15h = 0x7f090297;

        public static int card_15a = 0x7f0900a7;

        // Manual / User Manual views
        public static int manual_webview = 0x7f090182;

        public static int tv_percent_15h = 0x7f09028d;

        // Privacy dialog bar views
        public static int privacy_title = 0x7f0901fa;
        public static int privacy_link = 0x7f0901f8;
        public static int privacy_bar = 0x7f0901f7;
        public static int privacy_message = 0x7f0901f9;

        // Runtime permission layout views
        public static int perm_hint = 0x7f0901f3;

        // Firmware version display views
        public static int ota_fw_name = 0x7f0901dc;

        // OTA views
        public static int ota_device_list   = 0x7f0901da;
        public static int ota_step          = 0x7f0901e4;
        public static int ota_progress_card = 0x7f0901e3;
        public static int ota_actions       = 0x7f0901d9;
        public static int ota_log_card      = 0x7f0901e1;
        public static int ota_firmware_info = 0x7f0901db;
        public static int ota_info_box      = 0x7f0901dd;
        public static int ota_info_status   = 0x7f0901de;
        public static int ota_info_title    = 0x7f0901df;
        public static int ota_log           = 0x7f0901e0;
        public static int ota_progress      = 0x7f0901e2;
        public static int btn_local_hex     = 0x7f090090;
        public static int btn_start_upgrade = 0x7f09009d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001f;
        public static int item_device = 0x7f0c0034;
        public static int dialog_privacy = 0x7f0c0032;
        public static int activity_bpm_control = 0x7f0c001d;
        public static int activity_hello = 0x7f0c001e;
        public static int item_announcement = 0x7f0c0033;
        public static int activity_bpm15 = 0x7f0c001c;
        public static int activity_ota = 0x7f0c0020;
        public static int activity_user_manual = 0x7f0c0021;
    }
    
    public static final class menu {
        private menu() {}
        
        public static int menu_bpm_control = 0x7f0d0000;
    }
}
