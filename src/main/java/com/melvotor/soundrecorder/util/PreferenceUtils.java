/*
 * Reads and writes values in the private preference file "com.vsmart.soundrecorder_preferences"
 * through a weakly held context. Ints are stored as strings and parsed back, while booleans use
 * native boolean entries. When no context was set, or it has since been collected, reads return
 * the given default and writes are dropped without notice.
 */
package com.melvotor.soundrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class PreferenceUtils {
    private static WeakReference<Context> contextRef;

    /***
     * hàm set tham chiếu contextRef để dùng cho việc savePreferences
     * nếu contextRef đang null thì nó mới gọi setContextRef, nếu đã có tham chiếu rồi
     * thi ko set nữa
     */
    public static void setContextRef(WeakReference<Context> contextRef) {
        // The first reference set wins, even after its context is collected, because later calls
        // find the field non-null.
        if (PreferenceUtils.contextRef == null) {
            PreferenceUtils.contextRef = contextRef;
        }
    }

    /**
     * Hàm get SharedPreference
     */
    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        if (contextRef != null && contextRef.get() != null) {
            SharedPreferences sharedPreferences = contextRef.get().getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static int getIntPreference(String key, int defaultValue) {
        if (contextRef != null && contextRef.get() != null) {
            SharedPreferences preferences = contextRef.get().getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE);
            // A stored value that is not a decimal integer throws NumberFormatException; "1" gives
            // 1, but "abc" throws.
            return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)));
        }
        return defaultValue;
    }

    /**
     * Hàm save SharedPreference
     */
    public static void putIntPreference(String key, int value) {
        if (contextRef != null && contextRef.get() != null) {
            SharedPreferences sharedPreferences = contextRef.get().getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, String.valueOf(value));
            // apply updates memory at once and writes to disk in the background, so no result is
            // reported.
            editor.apply();
        }
    }

    public static void putBooleanPreference(String key, boolean value) {
        if (contextRef != null && contextRef.get() != null) {
            SharedPreferences sharedPreferences = contextRef.get().getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }
}
