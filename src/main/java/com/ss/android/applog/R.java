package com.ss.android.applog;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 2131427359;
        public static final int hours_ago = 2131427363;
        public static final int just_now = 2131427364;
        public static final int minutes_ago = 2131427365;
    }
}
