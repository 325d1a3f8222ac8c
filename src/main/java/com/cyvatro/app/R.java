package com.cyvatro.app;

/**
 * Android resource constants.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0001;
        public static int channel_name = 0x7f0c0009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg        = 0x7f07000c;
        public static int ic_fg_royal           = 0x7f07000a;
        public static int ic_fg_navy_gold       = 0x7f070009;
        public static int ic_fg_blue            = 0x7f070007;
        public static int ic_fg_teal            = 0x7f07000b;
        public static int ic_fg_maroon          = 0x7f070008;
        public static int ic_fg_black_gold      = 0x7f070006;
        public static int logo_royal            = 0x7f070011;
        public static int logo_navy_gold        = 0x7f070010;
        public static int logo_blue             = 0x7f07000e;
        public static int logo_teal             = 0x7f070012;
        public static int logo_maroon           = 0x7f07000f;
        public static int logo_black_gold       = 0x7f07000d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f0b0000;
        public static int ic_launcher_royal      = 0x7f0b0005;
        public static int ic_launcher_navy_gold  = 0x7f0b0004;
        public static int ic_launcher_blue       = 0x7f0b0002;
        public static int ic_launcher_teal       = 0x7f0b0006;
        public static int ic_launcher_maroon     = 0x7f0b0003;
        public static int ic_launcher_black_gold = 0x7f0b0001;
    }

    public static final class color {
        private color() {}
        public static int navy   = 0x7f050007;
        public static int gold   = 0x7f050004;
        public static int ink_bg = 0x7f050006;
        public static int icon_bg= 0x7f050005;
    }

    public static final class style {
        private style() {}
        public static int Theme_RMA = 0x7f0d000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
        public static int network_security = 0x7f0f0001;
    }
}
