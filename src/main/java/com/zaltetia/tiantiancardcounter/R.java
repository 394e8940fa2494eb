package com.zaltetia.tiantiancardcounter;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int card_quantity_enter = 0x7f010018;
        public static int card_quantity_exit = 0x7f010019;
    }

    public static final class color {
        private color() {}

        public static int amber = 0x7f05001b;
        public static int icon_background = 0x7f050041;
        public static int ink = 0x7f050042;
        public static int paper = 0x7f050051;
        public static int teal = 0x7f050066;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_mark = 0x7f07004f;
        public static int ic_account = 0x7f07006d;
        public static int ic_copy_uid = 0x7f070074;
        public static int ic_customer_service = 0x7f070075;
        public static int ic_dropdown = 0x7f070076;
        public static int ic_game_grid = 0x7f070077;
        public static int ic_game_modes = 0x7f070078;
        public static int ic_invite = 0x7f070079;
        public static int ic_launcher = 0x7f07007a;
        public static int ic_launcher_foreground = 0x7f07007b;
        public static int ic_launcher_foreground_inset = 0x7f07007c;
        public static int ic_membership = 0x7f07007d;
        public static int ic_settings_chevron = 0x7f07007e;
        public static int ic_settings_gear = 0x7f07007f;
        public static int ic_system_permissions = 0x7f070080;
        public static int ic_system_update = 0x7f070081;
        public static int ic_usage_guide = 0x7f070082;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0005;
        public static int CardQuantityAnimation = 0x7f0e00a2;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 0x7f100000;
    }
}
