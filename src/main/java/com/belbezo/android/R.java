package com.belbezo.android;

public final class R {
    public static final class anim {
        public static final int spinner = 2130968598;
    }
    public static final class drawable {
        public static final int progress_hud_bg = 2130837947;
        public static final int spinner_0 = 2130838019;
        public static final int spinner_1 = 2130838020;
        public static final int spinner_10 = 2130838021;
        public static final int spinner_11 = 2130838022;
        public static final int spinner_2 = 2130838023;
        public static final int spinner_3 = 2130838024;
        public static final int spinner_4 = 2130838025;
        public static final int spinner_5 = 2130838026;
        public static final int spinner_6 = 2130838027;
        public static final int spinner_7 = 2130838028;
        public static final int spinner_8 = 2130838029;
        public static final int spinner_9 = 2130838030;
    }
    public static final class id {
        public static final int message = 2131427947;
        public static final int spinnerImageView = 2131427946;
    }
    public static final class layout {
        public static final int main = 2130903170;
        public static final int progress_hud = 2130903219;
    }
    public static final class string {
        public static final int simple_indeterminate = 2131100089;
    }
    public static final class style {
        public static final int ProgressHUD = 2131296292;
    }
}
