/*
 * Reads build properties through reflection on the hidden android.os.SystemProperties.get(String),
 * and asks the package manager whether a system feature is present. Property values are lowercased
 * before use, so callers compare against lowercase strings. The feature check depends on the
 * context that the application stored at startup.
 */
package com.melvotor.soundrecorder.device;

import android.annotation.SuppressLint;

import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.ReflectionUtils;

import java.lang.reflect.Method;

class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    @SuppressLint("PrivateApi")
    static String getDeviceName() {
        Class<?> systemProperties = ReflectionUtils.findClass("android.os.SystemProperties");
        Method get = ReflectionUtils.getMethod(systemProperties, "get", String.class);
        // The receiver is null because SystemProperties.get is a static method.
        String deviceName = (String) ReflectionUtils.invoke(null, get, "ro.product.name");
        // A null name is logged and passed on, and DeviceChecker treats it as an unknown model.
        if (deviceName == null) {
            Logger.error(TAG, "fail to get device name");
            return null;
        }
        // Lowercased so the lowercase prefix list in DeviceChecker matches regardless of how the
        // property is cased.
        return deviceName.toLowerCase();
    }

    static boolean hasVosFeature() {
        // Throws if called before the application context has been stored.
        return AppContextHolder.getAppContext()
                .getPackageManager()
                .hasSystemFeature("net.vsmart.config.vos.version");
    }

    @SuppressLint("PrivateApi")
    static boolean isBrandVsmart() {
        Class<?> systemProperties = ReflectionUtils.findClass("android.os.SystemProperties");
        Method get = ReflectionUtils.getMethod(systemProperties, "get", String.class);
        String brand = (String) ReflectionUtils.invoke(null, get, "ro.product.brand");
        if (brand == null) {
            Logger.error(TAG, "fail to get device branch");
            return false;
        }
        brand = brand.toLowerCase();
        // Either of two brand strings qualifies; an unreadable brand gives false.
        return "vsmart".equals(brand) || "melvotor".equals(brand);
    }
}
