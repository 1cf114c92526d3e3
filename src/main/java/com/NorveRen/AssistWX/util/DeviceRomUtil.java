package com.NorveRen.AssistWX.util;

import android.os.Build;

/**
 * Tells the phone maker's ROM apart by Build's manufacturer and brand.
 */
public class DeviceRomUtil {

    public static boolean isMiui() {
        return isMaker("Xiaomi");
    }

    public static boolean isOppo() {
        return isMaker("OPPO");
    }

    private static boolean isMaker(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }
}
