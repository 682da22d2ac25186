package com.sytenia.campfire;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034238;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_action_name = 2131165360;
        public static int ic_launcher_foreground = 2131165371;
        public static int ic_notification = 2131165379;
        public static int splash = 2131165456;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int capacitor_background_geolocation_notification_icon = 2131755050;
        public static int channel_description = 2131755051;
        public static int channel_name = 2131755052;
        public static int custom_url_scheme = 2131755099;
        public static int default_web_client_id = 2131755100;
        public static int facebook_app_id = 2131755106;
        public static int facebook_client_token = 2131755107;
        public static int fb_login_protocol_scheme = 2131755111;
        public static int gcm_defaultSenderId = 2131755113;
        public static int google_api_key = 2131755114;
        public static int google_app_id = 2131755115;
        public static int google_crash_reporting_api_key = 2131755116;
        public static int google_storage_bucket = 2131755117;
        public static int package_name = 2131755223;
        public static int project_id = 2131755229;
        public static int reply_name = 2131755230;
        public static int sharing_background_location = 2131755235;
        public static int sharing_background_location_description = 2131755236;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951619;
        public static int file_paths = 2131951620;
        public static int network_security_config = 2131951622;
    }
}
