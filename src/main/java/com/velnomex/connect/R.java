package com.velnomex.connect;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        public static int shortcut_log_food_long = 2131624066;
        public static int shortcut_log_food_short = 2131624067;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int shortcuts = 2131820546;
        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034180;
        private color() {}
    }

    public static final class drawable {
        public static int cord_logo = 2131165290;
        public static int ohd_identity_logo = 2131165312;
        public static int ohd_logo = 2131165313;
        private drawable() {}
    }

    public static final class font {
        public static int ohd_body = 2131230720;
        public static int ohd_mono = 2131230721;
        private font() {}
    }
}
