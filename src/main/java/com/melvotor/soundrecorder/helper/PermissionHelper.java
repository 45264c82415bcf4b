package com.melvotor.soundrecorder.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvotor.soundrecorder.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static final String logTag = PermissionHelper.class.getSimpleName();

    /**
     * Code 1 is the storage pair and 2 is audio recording. Any other code throws, so a group is
     * never empty.
     */
    private static ArrayList<String> requestedPermissions(final int requestCode) {
        final ArrayList<String> permissions = new ArrayList<>();

        switch (requestCode) {
            case 1: {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            }
            case 2: {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                break;
            }
            default:
                throw new IllegalArgumentException("wrong request code when request permission");
        }
        return permissions;
    }

    /**
     * Utility function to signal that permission alert was shown
     */
    public static void setPermissionRequested(final Context context, final String permission,
                                              final boolean show) {
        // One boolean per permission name in SHARE_PREFER_PERMISSION; wasPermissionRequested reads
        // the same file.
        SharedPreferences.Editor edit = context.getSharedPreferences("SHARE_PREFER_PERMISSION",
                Context.MODE_PRIVATE).edit();
        edit.putBoolean(permission, show);
        edit.apply();
    }

    /**
     * the method check if Permission EXTERNAL_STORAGE or Audio permission is blocked.
     * @return check permission is blocked or not.
     */
    public static boolean isAnyPermissionPermanentlyDenied(final Activity activity) {
        return isPermissionPermanentlyDenied(activity, Manifest.permission.RECORD_AUDIO)
                || isPermissionPermanentlyDenied(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || isPermissionPermanentlyDenied(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * the method check if permission is blocked
     *
     * @param permission - the permission checked for blocking.
     * @return check permission is blocked.
     */
    private static boolean isPermissionPermanentlyDenied(final Activity activity,
                                                         final String permission) {
        // True whenever the stored "requested" flag and the rationale flag differ while the
        // permission is not granted. For example, requested before and no rationale now gives true.
        return wasPermissionRequested(activity, permission)
                != activity.shouldShowRequestPermissionRationale(permission)
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if the RecordAudio permission was granted
     * @param context - the context used to check permissions
     * @return true if the permissions were granted, false otherwise.
     */
    public static boolean hasRecordAudioPermission(@Nullable final Context context) {
        return context != null && hasPermissionGroup(context, 2);
    }

    /**
     * Check if the permissions were granted
     *
     * @param context - the context used to check permissions
     * @param type    The app need permission type(read or write or record audio)
     * @return true if the permissions were granted, false otherwise.
     */
    private static boolean hasPermissionGroup(@Nullable final Context context,
                                              final int type) {
        if (context == null) {
            Logger.error(logTag, "hasPermission activity is null");
            return false;
        }

        // Every permission in the group must be granted. The first denial returns false.
        final List<String> permissions = requestedPermissions(type);

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.info(logTag, "hasPermission requestCode : " + type + " denied");
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the permission was recorded as requested before
     *
     * @param context    - the context used to read the stored flag
     * @param permission - android manifest permission
     * @return true if the permission was recorded as requested.
     */
    private static boolean wasPermissionRequested(final Context context, final String permission) {
        SharedPreferences prefs = context.getSharedPreferences("SHARE_PREFER_PERMISSION",
                Context.MODE_PRIVATE);
        return prefs.getBoolean(permission, false);
    }

    public static void requestAllPermissions(final Activity activity) {
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);

        // Request code 99 is what the activity's permission result callback receives.
        ActivityCompat.requestPermissions(activity,
                permissions.toArray(new String[permissions.size()]),
                99);
    }

    /**
     * Check if the Storage permissions were granted
     * @param context - the context used to check permissions
     * @return true if the permissions were granted, false otherwise.
     */
    public static boolean hasStoragePermission(@Nullable final Context context) {
        return context != null && hasPermissionGroup(context, 1);
    }

    /**
     * open app setting
     *
     * @param activity - the activity that trigger the open setting
     */
    public static void openAppSettings(@NonNull final Activity activity) {
        // The package name is fixed here rather than read from the context. Request code 100
        // identifies the return from settings.
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.vsmart.soundrecorder"));
        activity.startActivityForResult(intent, 100);
    }
}
