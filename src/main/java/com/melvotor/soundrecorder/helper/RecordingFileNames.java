/*
 * Builds the default name for a new recording from a localized base string and a timestamp. It
 * returns null when there is no app context or no storage permission.
 */
package com.melvotor.soundrecorder.helper;

import com.vsmart.soundrecorder.R;
import com.melvotor.soundrecorder.util.AppContextHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RecordingFileNames {

    public static String getDefaultFileName() {
        if (AppContextHolder.getAppContext() == null) {
            return null;
        }
        if (!PermissionHelper.hasStoragePermission(AppContextHolder.getAppContext())) {
            return null;
        }

        String baseName = AppContextHolder.getAppContext().getString(R.string.default_file_name);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // yyMMdd_HHmmss gives a two-digit year, month and day, then 24-hour time. Locale.US keeps
        // the digits ASCII.
        return new StringBuilder(baseName)
                .append("_")
                .append(new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(c.getTime()))
                .toString();
    }
}
