package app.renvovel.members;

public final class R {
    private R() {}

    public static final class drawable {
        public static int venom = 2130968609;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131296275;
        public static int google_api_key = 2131296276;
        public static int google_app_id = 2131296277;
        public static int google_crash_reporting_api_key = 2131296278;
        public static int google_storage_bucket = 2131296279;
        public static int member_app_version = 2131296280;
        public static int project_id = 2131296281;

        private string() {}
    }
}
