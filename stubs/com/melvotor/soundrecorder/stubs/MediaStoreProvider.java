/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks. One
 * SQLite table serves both the audio and the files URIs of the external volume with the columns
 * the app reads and writes, and every change notifies the audio URI so loaders reload.
 */
package com.melvotor.soundrecorder.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, title TEXT, _display_name TEXT, mime_type TEXT,"
                        + " duration INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " track INTEGER, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER,"
                        + " artist TEXT, album TEXT, is_drm INTEGER, is_music INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** "content://media/external/audio/media/7" selects row 7 on top of the selection. */
    private static String withId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + last;
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The table holds every row, so a query on the files URI and one on the audio URI see the
        // same rows, unlike MediaStore, which limits the audio URI to audio.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, withId(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        if (id == -1) {
            return null;
        }
        notifyChanged();
        // The returned URI is always under the audio URI, even when the row was inserted through
        // the files URI; MediaStore answers with a URI under the collection inserted into.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, withId(uri, selection), selectionArgs);
        notifyChanged();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, withId(uri, selection), selectionArgs);
        notifyChanged();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/*";
    }
}
