package com.bravanix.shell;

public final class R {
    private R() {}

    public static final class drawable {
        public static int glass_dialog_bg = 0x7f040000;
        public static int ic_launcher_background = 0x7f040001;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() {}
    }
    public static final class style {
        public static int BravaNixAppTheme = 0x7f0a0000;
        public static int BravaNixCloudAuthTheme = 0x7f0a0001;
        public static int BravaNixGlassDialog = 0x7f0a0002;
        private style() {}
    }
}
