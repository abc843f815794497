package ru.braririo.screen;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;

        public static int ic_launcher_monochrome = 0x7f040007;

        public static int ic_notification = 0x7f040008;

        public static int ic_screen = 0x7f040009;

        public static int tv_banner = 0x7f040017;

        public static int ui_arrow_left = 0x7f040018;

        public static int ui_bluetooth = 0x7f040019;

        public static int ui_cast = 0x7f04001a;

        public static int ui_chevron_down = 0x7f04001b;

        public static int ui_chevron_up = 0x7f04001c;

        public static int ui_download = 0x7f04001d;

        public static int ui_ellipsis = 0x7f04001e;

        public static int ui_info = 0x7f04001f;

        public static int ui_keyboard = 0x7f040020;

        public static int ui_languages = 0x7f040021;

        public static int ui_leaf = 0x7f040022;

        public static int ui_maximize_2 = 0x7f040023;

        public static int ui_minimize_2 = 0x7f040024;

        public static int ui_monitor = 0x7f040025;

        public static int ui_mouse = 0x7f040026;

        public static int ui_mouse_left = 0x7f040027;

        public static int ui_mouse_right = 0x7f040028;

        public static int ui_pause = 0x7f040029;

        public static int ui_pen_tool = 0x7f04002a;

        public static int ui_play = 0x7f04002b;

        public static int ui_plus = 0x7f04002c;

        public static int ui_qr_code = 0x7f04002d;

        public static int ui_redo_2 = 0x7f04002e;

        public static int ui_refresh_cw = 0x7f04002f;

        public static int ui_settings_2 = 0x7f040030;

        public static int ui_share_2 = 0x7f040031;

        public static int ui_trash = 0x7f040032;

        public static int ui_tv_remote = 0x7f040033;

        public static int ui_undo_2 = 0x7f040034;

        public static int ui_unplug = 0x7f040035;

        public static int ui_x = 0x7f040036;

        public static int braririo_background_tall = 0x7f040037;

        public static int braririo_background_wide = 0x7f040038;

        public static int braririo_pairing_roots = 0x7f040039;

        public static int braririo_roots_icon = 0x7f04003a;
    }

    public static final class id {
        private id() {}

        public static int widget_next = 0x7f05004e;

        public static int widget_remote = 0x7f05004f;

        public static int widget_root = 0x7f050050;

        public static int widget_status = 0x7f050051;

        public static int widget_toggle = 0x7f050052;

        public static int widget_tv = 0x7f050053;
    }

    public static final class layout {
        private layout() {}

        public static int remote_widget = 0x7f070009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0b0000;

        public static int BaseAppTheme = 0x7f0b0001;

        public static int BaseDarkAppTheme = 0x7f0b0002;

        public static int DarkAppTheme = 0x7f0b0003;

        public static int RemoteWidgetActionTheme = 0x7f0b0004;

        public static int RemoteWidgetDarkActionTheme = 0x7f0b0005;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;

        public static int remote_widget_info = 0x7f0d0001;

        public static int update_paths = 0x7f0d0002;
    }
}
