package ovh.maestro.stagelink.server;

public final class R {
    private R() {}

    public static final class animator {
        public static int splash_icon_scale = 2130771968;

        private animator() {}
    }

    public static final class color {
        public static int stagelink_accent = 2130903046;
        public static int stagelink_accent2 = 2130903047;
        public static int stagelink_accent_text = 2130903048;
        public static int stagelink_background = 2130903049;
        public static int stagelink_danger = 2130903050;
        public static int stagelink_muted = 2130903051;
        public static int stagelink_panel = 2130903052;
        public static int stagelink_panel2 = 2130903053;
        public static int stagelink_text = 2130903054;

        private color() {}
    }

    public static final class drawable {
        public static int avd_splash_icon = 2131034112;
        public static int ic_back = 2131034113;
        public static int ic_launcher_background = 2131034121;
        public static int ic_launcher_foreground = 2131034122;
        public static int ic_screen_share = 2131034117;
        public static int splash_icon_shape = 2131034137;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 2131361792;
        public static int accessibility_service_label = 2131361793;
        public static int activation_choose_license = 2131361794;
        public static int activation_code_hint = 2131361795;
        public static int activation_code_sent = 2131361796;
        public static int activation_email_hint = 2131361797;
        public static int app_name = 2131361801;
        public static int btn_activate_by_email = 2131361802;
        public static int btn_back = 2131361846;
        public static int btn_browse_shared_files = 2131361847;
        public static int btn_buy_license = 2131361803;
        public static int btn_cancel = 2131361804;
        public static int btn_confirm_code = 2131361805;
        public static int btn_continue = 2131361806;
        public static int btn_copy_fingerprint = 2131361807;
        public static int btn_enable_keyboard = 2131361808;
        public static int btn_new_code = 2131361809;
        public static int btn_open_accessibility_settings = 2131361810;
        public static int btn_push_folder = 2131361848;
        public static int btn_request_code = 2131361811;
        public static int btn_revoke = 2131361812;
        public static int btn_send_file = 2131361813;
        public static int btn_send_folder = 2131361814;
        public static int btn_start_sharing = 2131361815;
        public static int btn_stop_sharing = 2131361816;
        public static int btn_switch_keyboard = 2131361817;
        public static int device_row = 2131361829;
        public static int devices_none = 2131361830;
        public static int devices_title = 2131361831;
        public static int file_picker_change_root = 2131361849;
        public static int file_picker_choose_root = 2131361850;
        public static int file_picker_help_body = 2131361851;
        public static int file_picker_help_secondary = 2131361852;
        public static int file_picker_help_title = 2131361853;
        public static int file_picker_root_explanation = 2131361854;
        public static int files_last_received_placeholder = 2131361855;
        public static int files_multiselect_hint = 2131361856;
        public static int files_push_placeholder = 2131361857;
        public static int files_push_result = 2131361865;
        public static int files_push_sending = 2131361858;
        public static int fingerprint_copied = 2131361833;
        public static int folder_push_empty = 2131361859;
        public static int folder_push_missing_device = 2131361860;
        public static int folder_push_no_client = 2131361861;
        public static int folder_push_result = 2131361862;
        public static int ime_label = 2131361834;
        public static int license_fetch_timed_out = 2131361837;
        public static int license_status_demo_active = 2131361838;
        public static int license_status_demo_exhausted = 2131361839;
        public static int license_status_demo_limited = 2131361840;
        public static int license_status_licensed = 2131361841;
        public static int license_status_licensed_blocked = 2131361842;
        public static int license_status_licensed_warning = 2131361843;
        public static int license_status_revoked = 2131361844;
        public static int license_waiting_payment = 2131361845;
        public static int pairing_code_none = 2131361914;
        public static int pairing_code_value = 2131361915;
        public static int remote_control_active = 2131361918;
        public static int remote_control_inactive = 2131361919;
        public static int remote_keyboard_active = 2131361920;
        public static int remote_keyboard_inactive = 2131361921;
        public static int screen_share_channel = 2131361881;
        public static int screen_share_notification = 2131361882;
        public static int screen_share_protected_content_notice = 2131361922;
        public static int shared_files_title = 2131361863;
        public static int shared_folder_none = 2131361864;

        private string() {}
    }

    public static final class style {
        public static int Theme_App_Starting = 2131427344;
        public static int Theme_StageLinkServer = 2131427348;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131558400;
        public static int method = 2131558401;

        private xml() {}
    }
}
