package com.melvotor.soundrecorder.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.FileNameUtils;
import com.melvotor.soundrecorder.util.Logger;

import java.io.File;

/**
 * Recording files and their MediaStore audio rows.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    private static ContentResolver getResolver() {
        return AppContextHolder.getAppContext().getContentResolver();
    }

    /**
     * "/x/memo.m4a" gives "/x/memo_1.m4a", or the first "_n" whose file does not exist yet.
     */
    public static String makeUniquePath(String path, String extension) {
        String base = path.endsWith(extension) ? path.substring(0, path.length() - extension.length()) : path;
        int n = 1;
        String uniquePath = base + "_" + n + extension;
        while (new File(uniquePath).exists()) {
            n++;
            uniquePath = base + "_" + n + extension;
        }
        return uniquePath;
    }

    public static Uri insertAudio(String path, ContentValues values) {
        try {
            return getResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(TAG, "insertAudio failed : " + path, e);
            return null;
        }
    }

    public static long getAudioIdByPath(String path) {
        try (Cursor cursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(TAG, "getAudioIdByPath failed : " + path, e);
        }
        return -1;
    }

    /**
     * The row keeps its id; its path, title and display name follow the renamed file.
     */
    public static void updateMediaFile(long id, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, FileNameUtils.removeExtension(file.getName()));
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        getResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * True when a recording of that name and extension is already in the recording folder.
     */
    public static boolean fileExists(String name, String extension) {
        return new File(StorageUtils.getDefaultRecordingDir(), name + extension).exists();
    }
}
