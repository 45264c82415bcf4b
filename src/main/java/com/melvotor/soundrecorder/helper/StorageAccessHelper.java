/*
 * Storage checks: one reports whether a volume still lacks a persisted URI grant, the other
 * whether a non-null path lies outside /storage/emulated/.
 */
package com.melvotor.soundrecorder.helper;

import android.content.Context;
import android.content.UriPermission;
import android.os.storage.StorageVolume;

import java.util.List;

public class StorageAccessHelper {
    public static boolean isVolumeUnpersisted(Context context, StorageVolume volume) {
        if (volume == null) {
            return false;
        }
        //check volume is in persisted list
        List<UriPermission> uriPermissionList =
                context.getContentResolver().getPersistedUriPermissions();
        if (uriPermissionList != null && uriPermissionList.size() > 0) {
            for (UriPermission uriPermission : uriPermissionList) {
                String uriSegment = uriPermission.getUri().getLastPathSegment();
                // A grant matches when the last path segment of its URI starts with the volume
                // UUID. A null volume gives false, and an empty grant list gives true.
                if (uriSegment != null && uriSegment.startsWith(volume.getUuid())) {
                    return false;
                }
            }
        }
        return true;
    }

    public  static boolean isSdCardPath(String path) {
        return (path != null) && !path.startsWith("/storage/emulated/");
    }
}
