package com.brararia.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296257;

        private string() {}
    }

    public static final class style {
        public static int Theme_Yiko = 2131361802;

        private style() {}
    }

    public static final class font {
        public static int instrument_sans = 2131034112;
        public static int newsreader = 2131034113;

        private font() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130968582;

        private drawable() {}
    }
}
