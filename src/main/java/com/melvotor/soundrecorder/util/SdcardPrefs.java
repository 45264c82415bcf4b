/*
 * Returns a private preference file kept apart from the one PreferenceUtils uses.
 */
package com.melvotor.soundrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SdcardPrefs {
    public static SharedPreferences getSdcardPreferences(Context context) {
        return context.getSharedPreferences("com.melvotor.soundrecorder.sdcard.pref", Context.MODE_PRIVATE);
    }
}
