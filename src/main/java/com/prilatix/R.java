package com.prilatix;

public final class R {
    private R() {}

    public static final class layout {
        public static final int launch_screen = 2131558576;

        private layout() {}
    }

    public static final class style {
        public static final int SplashScreen_SplashAnimation = 2131952090;
        public static final int SplashScreen_SplashTheme = 2131952091;
        public static final int SplashViewTheme = 2131952092;

        private style() {}
    }
}
