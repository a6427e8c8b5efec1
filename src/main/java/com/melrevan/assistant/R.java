package com.melrevan.assistant;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int background_service_channel_name = 0x7f0d001e;
        public static int background_service_notification_title = 0x7f0d001f;

        private string() {}
    }

    public static final class style {
        public static int Theme_AccessibleAssistant = 0x7f0e00f4;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f100000;
        public static int file_paths = 0x7f100001;

        private xml() {}
    }
}
