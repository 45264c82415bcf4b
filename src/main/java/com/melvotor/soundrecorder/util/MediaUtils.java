package com.melvotor.soundrecorder.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vsmart.soundrecorder.R;

import java.util.Locale;

//class hỗ trợ cho file nghe Media
public class MediaUtils {

    //hàm tìm uri của file âm thanh dc lưu trong máy
    public static Uri getMediaUriByPath(String path) {
        if (path == null) {
            return null;
        }

        Cursor cursor = null; // cursor giống như rowSet trong việc get value của db, column trá đến còn con trỏ cursor trỏ đến
        long id = -1;
        try {
            //query lựa chọn loại tệp từ external storage
            cursor = AppContextHolder.getAppContext().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, "_data = ?", new String[]{path}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex((MediaStore.Files.FileColumns._ID)));
                }
                cursor.close();
            }
            //tìm uri từ _id
            return id == -1 ? null : ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
    }

    //format ms + duration cuộc ghi
    public static String formatDurationPrecise(long ms) {
        ms = Math.round(ms / 10.0F);
        int milliseconds = (int) (ms % 100);
        long totalSeconds = ms / 100;
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d.%02d", hours, minutes, seconds, milliseconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d.%02d", minutes, seconds, milliseconds);
        }
    }

    // show toast ra
    public static void showToastFromResource(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        View layout = toast.getView();
        layout.setBackground(context.getDrawable(R.drawable.toast_background));
        TextView text = layout.findViewById(android.R.id.message);
        text.setTextColor(context.getColor(R.color.toast_text_color));
        toast.show();
    }

    //format duration của file ghi âm
    public static String formatDuration(long ms) {
        ms = Math.round((float) ms/10);
        long totalSeconds = ms / 100;
        int seconds = (int) (totalSeconds  % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }
}
