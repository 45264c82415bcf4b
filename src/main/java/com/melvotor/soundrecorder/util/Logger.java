/*
 * Wraps Android Log and puts "SR_" in front of every tag so the app's logs can be filtered
 * together; tag "ApkInfo" becomes "SR_ApkInfo".
 */
package com.melvotor.soundrecorder.util;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d("SR_" + tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        Log.e("SR_" + tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e("SR_" + tag, message);
    }

    public static void info(String tag, String message) {
        Log.i("SR_" + tag, message);
    }
}
