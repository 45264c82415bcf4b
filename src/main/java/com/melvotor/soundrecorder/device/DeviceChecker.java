/*
 * Computes two device capability flags once, when the class loads, from the brand, the device name
 * and a system feature.
 */
package com.melvotor.soundrecorder.device;

import android.annotation.SuppressLint;

public class DeviceChecker {
    // Must be initialized before the flags below, which read it.
    private static final String[] prefixes = new String[]{
            "v530",
            "v4",
            "v3",
            "v2",
            "clover",
            "casuarina",
            "sugarcane",
            "coconut",
            "willow"
    };

    /**
     * True only on a matching brand whose lowercased device name starts with none of the listed
     * prefixes. For example, a name "v4abc" matches "v4" and gives false.
     */
    public static final boolean isStereoSupported = DeviceInfo.isBrandVsmart() && !isKnownModel();
    /**
     * Evaluated during class loading, so the application context must already be set in
     * AppContextHolder before this class is first touched.
     */
    public static final boolean supportsFileFilter = DeviceInfo.isBrandVsmart() && hasVosFeature();

    @SuppressLint("PrivateApi")
    private static boolean isKnownModel() {
        String model = DeviceInfo.getDeviceName();
        // An unreadable name counts as an unknown model, so on a matching brand the stereo flag
        // ends up true.
        if (model == null) return false;
        for (String prefix : prefixes) {
            if (model.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasVosFeature() {
        return DeviceInfo.hasVosFeature();
    }
}
