package com.hrms.payroll.mobile;

public final class R {
    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int hrms_accent_dark = 2131034218;
        public static int hrms_bg = 2131034219;
        public static int hrms_gold = 2131034220;
        public static int hrms_navy = 2131034221;
        public static int hrms_navy_dark = 2131034222;
        public static int hrms_text_muted = 2131034223;
        public static int hrms_white = 2131034224;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131165349;
        public static int ic_launcher_foreground = 2131165350;
        public static int ic_launcher_monochrome = 2131165351;
        public static int ic_nt_cake = 2131165359;
        public static int ic_nt_calendar = 2131165360;
        public static int ic_nt_clock = 2131165361;
        public static int ic_nt_payments = 2131165362;
        public static int ic_stat_notification = 2131165364;
    }

    public static final class id {

        private id() {
        }

        public static int batteryValue = 2131230811;
        public static int changeServerButton = 2131230834;
        public static int connectButton = 2131230847;
        public static int dndValue = 2131230883;
        public static int errorText = 2131230906;
        public static int errorView = 2131230907;
        public static int helpText = 2131230937;
        public static int pageProgress = 2131231071;
        public static int retryButton = 2131231092;
        public static int rowBattery = 2131231099;
        public static int rowDnd = 2131231100;
        public static int rowServer = 2131231101;
        public static int rowSound = 2131231102;
        public static int rowSystem = 2131231103;
        public static int rowUpdate = 2131231104;
        public static int rowVibrate = 2131231105;
        public static int serverValue = 2131231130;
        public static int settingsToolbar = 2131231131;
        public static int soundValue = 2131231146;
        public static int splashLogo = 2131231150;
        public static int splashName = 2131231151;
        public static int splashProgress = 2131231152;
        public static int splashTagline = 2131231153;
        public static int swipeRefresh = 2131231175;
        public static int testButton = 2131231190;
        public static int titleText = 2131231210;
        public static int updateValue = 2131231228;
        public static int urlInput = 2131231229;
        public static int urlInputLayout = 2131231230;
        public static int vibrateSwitch = 2131231233;
        public static int webView = 2131231242;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_server_config = 2131427357;
        public static int activity_settings = 2131427358;
        public static int activity_splash = 2131427359;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131755036;
        public static int birthday_channel_name = 2131755038;
        public static int birthday_text = 2131755039;
        public static int birthday_title = 2131755040;
        public static int birthday_title_named = 2131755041;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755059;
        public static int confirm_change_server = 2131755078;
        public static int confirm_exit = 2131755079;
        public static int error_load_retry = 2131755082;
        public static int error_load_title = 2131755083;
        public static int nav_change_server = 2131755191;
        public static int nt_action_attendance = 2131755192;
        public static int nt_action_open = 2131755193;
        public static int nt_action_review = 2131755194;
        public static int nt_action_view = 2131755195;
        public static int nt_label_attendance = 2131755196;
        public static int nt_label_birthday = 2131755197;
        public static int nt_label_general = 2131755198;
        public static int nt_label_leave = 2131755199;
        public static int nt_label_punch = 2131755200;
        public static int nt_label_reimbursement = 2131755201;
        public static int nt_label_reminder = 2131755202;
        public static int nt_label_ta = 2131755203;
        public static int nt_summary_title = 2131755204;
        public static int perm_alarm_allow = 2131755210;
        public static int perm_alarm_message = 2131755211;
        public static int perm_alarm_title = 2131755212;
        public static int perm_not_now = 2131755213;
        public static int perm_notif_continue = 2131755214;
        public static int perm_notif_message = 2131755215;
        public static int perm_notif_open_settings = 2131755216;
        public static int perm_notif_title = 2131755217;
        public static int pin_add = 2131755218;
        public static int pin_message = 2131755219;
        public static int pin_title = 2131755220;
        public static int pin_unsupported = 2131755221;
        public static int prompt_battery_message = 2131755222;
        public static int prompt_battery_title = 2131755223;
        public static int prompt_dnd_message = 2131755224;
        public static int prompt_dnd_title = 2131755225;
        public static int prompt_open_settings = 2131755226;
        public static int prompt_sound_choose = 2131755227;
        public static int prompt_sound_message = 2131755228;
        public static int prompt_sound_title = 2131755229;
        public static int prompt_sound_use_default = 2131755230;
        public static int reminder_channel_desc = 2131755231;
        public static int reminder_channel_name = 2131755232;
        public static int reminder_in_due_text = 2131755233;
        public static int reminder_in_due_title = 2131755234;
        public static int reminder_in_late_text = 2131755235;
        public static int reminder_in_late_title = 2131755236;
        public static int reminder_in_pre_text = 2131755237;
        public static int reminder_in_pre_title = 2131755238;
        public static int reminder_out_due_text = 2131755239;
        public static int reminder_out_due_title = 2131755240;
        public static int reminder_out_late_text = 2131755241;
        public static int reminder_out_late_title = 2131755242;
        public static int requests_channel_desc = 2131755243;
        public static int requests_channel_name = 2131755244;
        public static int server_config_connect = 2131755249;
        public static int server_config_error_empty = 2131755250;
        public static int server_config_error_invalid = 2131755251;
        public static int server_config_help = 2131755252;
        public static int server_config_hint = 2131755253;
        public static int server_config_title = 2131755254;
        public static int settings_battery = 2131755255;
        public static int settings_battery_ok = 2131755256;
        public static int settings_battery_restricted = 2131755257;
        public static int settings_dnd = 2131755258;
        public static int settings_dnd_off = 2131755259;
        public static int settings_dnd_on = 2131755260;
        public static int settings_notifications_off = 2131755261;
        public static int settings_section_about = 2131755262;
        public static int settings_section_notifications = 2131755263;
        public static int settings_section_reliability = 2131755264;
        public static int settings_section_server = 2131755265;
        public static int settings_server = 2131755266;
        public static int settings_server_hint = 2131755267;
        public static int settings_sound = 2131755268;
        public static int settings_sound_custom = 2131755269;
        public static int settings_sound_default = 2131755270;
        public static int settings_sound_phone_default = 2131755271;
        public static int settings_sound_picker_title = 2131755272;
        public static int settings_system = 2131755273;
        public static int settings_system_hint = 2131755274;
        public static int settings_test = 2131755275;
        public static int settings_test_blocked_title = 2131755276;
        public static int settings_test_category_off = 2131755277;
        public static int settings_test_not_shown = 2131755278;
        public static int settings_test_open = 2131755279;
        public static int settings_test_sent = 2131755280;
        public static int settings_test_silent = 2131755281;
        public static int settings_test_text = 2131755282;
        public static int settings_test_title = 2131755283;
        public static int settings_test_xiaomi = 2131755284;
        public static int settings_title = 2131755285;
        public static int settings_update = 2131755286;
        public static int settings_update_value = 2131755287;
        public static int settings_vibrate = 2131755288;
        public static int splash_tagline = 2131755291;
        public static int update_allow_message = 2131755293;
        public static int update_allow_title = 2131755294;
        public static int update_bad_file = 2131755295;
        public static int update_check_failed = 2131755296;
        public static int update_download_failed = 2131755297;
        public static int update_downloading = 2131755298;
        public static int update_later = 2131755299;
        public static int update_message = 2131755300;
        public static int update_now = 2131755301;
        public static int update_required_message = 2131755302;
        public static int update_required_title = 2131755303;
        public static int update_title = 2131755304;
        public static int update_unavailable = 2131755305;
        public static int update_up_to_date = 2131755306;
    }

    public static final class style {

        private style() {
        }

        public static int SettingsRow = 2131820885;
        public static int SettingsRowTitle = 2131820886;
        public static int SettingsRowValue = 2131820887;
        public static int SettingsSection = 2131820888;
        public static int Theme_HrmsMobile = 2131821099;
        public static int Theme_HrmsMobile_Splash = 2131821100;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
    }
}
