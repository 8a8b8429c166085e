package eu.valtavik.sapporo.misc;

import android.os.Build;

public class BuildConfig {
    public static int sdkInt() {
        return Build.VERSION.SDK_INT;
    }
    public boolean sdkIntAtLeast(int i) { return sdkInt() >= i; }
}
