package com.zalratec.juanyu;

public final class R {

    private R() {
    }

    public static final class color {

        public static int juanyu_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_foreground = 2130968583;
        public static int ic_launcher_monochrome = 2130968584;
        public static int juanyu_brand_icon = 2130968585;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {

        public static int about_intro = 2131296256;
        public static int app_name = 2131296258;
        public static int brand_english = 2131296259;
        public static int brand_name = 2131296260;
        public static int brand_slogan = 2131296261;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Juanyu = 2131361802;

        private style() {
        }
    }
}
