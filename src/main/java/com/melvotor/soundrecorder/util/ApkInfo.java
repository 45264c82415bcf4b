/*
 * Reads the app's versionName from the package manager. The result is an empty string when the
 * manager is null, the package is not found, versionName is null, or a NullPointerException
 * occurs, for example before AppContextHolder has a context.
 */
package com.melvotor.soundrecorder.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkInfo {

    //hàm này để lấy versionName của app
    @SuppressWarnings("TryWithIdenticalCatches")
    public static String getVersionName() {
        String version = "";
        try {
            PackageManager pm = AppContextHolder.getAppContext().getPackageManager();
            if (pm != null) {
                // Flags 0 requests no extra package details.
                PackageInfo appInfo = pm.getPackageInfo(AppContextHolder.getAppContext().getPackageName(), 0);
                if (appInfo.versionName != null) {
                    version = appInfo.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ApkInfo", "PackageManager.NameNotFoundException : " + e);
        } catch (NullPointerException e) {
            Logger.error("ApkInfo", "NullPointerException : " + e);
        }
        return version;
    }

}
