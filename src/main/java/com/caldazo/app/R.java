package com.caldazo.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060025;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f04002c;

        private color() {}
    }

    public static final class string {
        public static int next_duty_widget_description = 0x7f0d004c;

        private string() {}
    }

    public static final class style {
        public static int Theme_CaldaZo = 0x7f0e002a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int next_duty_widget_info = 0x7f100003;

        private xml() {}
    }
}
