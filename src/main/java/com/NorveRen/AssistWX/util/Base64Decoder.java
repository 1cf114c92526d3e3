package com.NorveRen.AssistWX.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;

/**
 * The device id that licence keys are made for, and Base64 decoding of key text.
 */
public class Base64Decoder {

    /**
     * This device's id (ANDROID_ID); empty when the platform has none, never null.
     */
    public static String getDeviceKey(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The bytes of Base64 text; line breaks are allowed. Bad text throws IOException.
     */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
