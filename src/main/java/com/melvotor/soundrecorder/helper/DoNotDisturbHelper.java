/*
 * Reports whether Do Not Disturb is on: any nonzero global zen_mode value counts as on.
 */
package com.melvotor.soundrecorder.helper;

import android.content.Context;
import android.provider.Settings;

import com.melvotor.soundrecorder.util.Logger;

public class DoNotDisturbHelper {

    public static String zenModeKey = "zen_mode"; // Settings.Global.ZEN_MODE

    public static boolean isDndEnabled(Context context) {
        // A missing setting defaults to 0 and a SecurityException returns false, so an unreadable
        // value reads as off.
        try {
            int value = Settings.Global.getInt(context.getContentResolver(), zenModeKey, 0);
            Logger.debug("DNDHelper", "DNDMode : " + value);
            return value != 0;
        } catch (SecurityException e) {
            Logger.errorWithThrowable("DNDHelper", "It failed to get DND value", e);
            return false;
        }
    }
}
