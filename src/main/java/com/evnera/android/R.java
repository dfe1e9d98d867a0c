package com.evnera.android;

public final class R {

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_evnera = 2130771968;
        public static int ic_evnera_notification = 2130771969;

        private drawable() {
        }
    }

    private R() {
    }
}
