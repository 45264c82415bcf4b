/*
 * Loads audio recordings from MediaStore through a CursorLoader and posts them as sticky events on
 * the shared EventBus. load must run first to create the callbacks; after that, reload restarts
 * the loader so the tab and sort preferences are read again. Each delivered cursor is compared
 * with the kept one, and only a differing result is posted. The kept cursor is also read by a
 * content observer off the main thread, so reading it, swapping it and closing it all take the
 * instance lock.
 */
package com.melvotor.soundrecorder.helper;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.model.RecordList.CursorReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An object to get data from MediaStore using CursorLoader to get data from
 * MediaStore
 */

public class MediaCursorLoaderHelper {
    /**
     * Fixed columns for every load. Because the array never changes, old and new cursors share
     * column positions, which isCursorUpdated relies on for _ID and DATA.
     */
    private static final String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
    };
    private static final String logTag = MediaCursorLoaderHelper.class.getSimpleName();
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built object.
     */
    private static volatile MediaCursorLoaderHelper instance = null;
    /**
     * Created once by the first load that passes the permission check. While it is null, reload
     * does nothing.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Last cursor delivered to onLoadFinished, or null before the first load and after close.
     */
    private Cursor cursor;
    private EventBus eventBus;

    private MediaCursorLoaderHelper() {
        Logger.info(logTag, "CursorLoaderHelper creator!!!");
        eventBus = EventBus.getDefault();
    }

    /**
     * The loader id comes from the top-tab preference. 0 gives every matching recording, 1 adds
     * the Sounds/SoundRecorder album filter and 2 the CallRecording filter. Any other value throws
     * out of onCreateLoader.
     */
    private String selectionForLoader(final int loadId) {
        switch (loadId) {
            case 0:
                return baseSelection();
            case 1:
                return soundsSelection();
            case 2:
                return callRecordingSelection();
            default:
                throw new IllegalArgumentException("wrong loader id: " + loadId);
        }
    }

    /**
     * A missing or closed old cursor counts as changed. Otherwise the result is true on a
     * different row count or on any row whose _ID or DATA differs. Example: old rows (5,a) (7,b)
     * against new rows (5,a) (8,b) give true at the second row. Both cursors are left where the
     * walk stopped.
     */
    private synchronized boolean isCursorUpdated(Cursor oldCursor, Cursor newCursor) {
        if (oldCursor == null || oldCursor.isClosed()) {
            Logger.info(logTag, "isCursorUpdated - oldCursor is null");
            return true;
        }
        if (oldCursor.getCount() != newCursor.getCount()) {
            Logger.info(logTag, "isCursorUpdated - oldCursor.getCount() : " + oldCursor.getCount() + " newCursor.getCount() : " + newCursor.getCount());
            return true;
        }
        final int recordIdIndex = oldCursor.getColumnIndex(MediaStore.Audio.Media._ID);
        final int pathColumnIndex = oldCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

        oldCursor.moveToFirst();
        newCursor.moveToFirst();
        while (!oldCursor.isAfterLast() && !newCursor.isAfterLast()) {
            if (oldCursor.getLong(recordIdIndex) != newCursor.getLong(recordIdIndex) ||
                    !oldCursor.getString(pathColumnIndex).equals(newCursor.getString(pathColumnIndex))) {
                Logger.info(logTag, "isCursorUpdated - there is changed");
                return true;
            }
            oldCursor.moveToNext();
            newCursor.moveToNext();
        }
        Logger.info(logTag, "isCursorUpdated - old cursor and new cursor are same");
        return false;
    }


    /**
     * Gives an empty list when there is no open cursor. It moves the shared cursor, and leaves it
     * on the last row. It holds the lock that close and the cursor swap take, because the observer
     * calls it off the main thread.
     */
    private synchronized List<String> collectDataPaths() {
        List<String> list = new ArrayList<>();
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                cursor.moveToNext();
            }
            cursor.moveToLast();
        }
        return list;
    }

    /**
     * A row must have one of the listed extensions, lie outside any .temp_recording folder, have a
     * listed MIME type and have a nonzero size. Example: /music/.temp_recording/a.m4a is excluded
     * even though its extension is valid.
     */
    private String baseSelection() {
        return "("
                + MediaStore.Audio.Media.DATA + " LIKE '%.m4a'"
                + " or " + MediaStore.Audio.Media.DATA + " LIKE '%.amr'"
                + " or " + MediaStore.Audio.Media.DATA + " LIKE '%.3gpp'"
                + " or " + MediaStore.Audio.Media.DATA + " LIKE '%.mp4'"
                + " or " + MediaStore.Audio.Media.DATA + " LIKE '%.wav'"
                + ")"
                + " and (" + MediaStore.Audio.Media.DATA + " NOT LIKE '%/.temp_recording/%'"
                + ")"
                + " and (" + MediaStore.Audio.Media.MIME_TYPE + " LIKE 'audio/amr'"
                + " or " + MediaStore.Audio.Media.MIME_TYPE + " LIKE 'audio/mp4'"
                + " or " + MediaStore.Audio.Media.MIME_TYPE + " LIKE 'audio/mpeg'"
                + " or " + MediaStore.Audio.Media.MIME_TYPE + " LIKE 'audio/3gpp'"
                + " or " + MediaStore.Audio.Media.MIME_TYPE + " LIKE 'audio/wav'"
                + " or " + MediaStore.Audio.Media.MIME_TYPE + " LIKE 'audio/acc'"
                + ")"
                + " and (" + MediaStore.Audio.Media.SIZE + " != '0'"
                + ")";
    }

    private String callRecordingSelection() {
        return baseSelection() + "and (" + MediaStore.Audio.Media.ALBUM + " == 'CallRecording'" + ")";
    }

    /**
     * Defaults to 0 when unset. The same value serves as the loader id and as the key for the
     * selection.
     */
    private int getTopTab() {
        return PreferenceUtils.getIntPreference("KEY_TOP_TAB", 0);
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists yet.
     */
    public static MediaCursorLoaderHelper getInstance() {
        if (instance == null) {
            synchronized (MediaCursorLoaderHelper.class) {
                if (instance == null) {
                    instance = new MediaCursorLoaderHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Modes 0-2 sort ascending by date added, display name and duration, and modes 3-5 descending
     * on the same columns. The default 3 puts the newest recording first. Any other stored mode
     * throws.
     */
    private String sortOrder() {
        int sortMode = PreferenceUtils.getIntPreference("KEY_SORT_MODE", 3);
        StringBuilder builder = new StringBuilder();
        final String ascending = " COLLATE LOCALIZED ASC";
        final String descending = " COLLATE LOCALIZED DESC";
        switch (sortMode) {
            case 0:
                builder.append(MediaStore.Audio.Media.DATE_ADDED).append(ascending);
                break;
            case 1:
                builder.append(MediaStore.Audio.Media.DISPLAY_NAME).append(ascending);
                break;
            case 2:
                builder.append(MediaStore.Audio.Media.DURATION).append(" ASC");
                break;
            case 3:
                builder.append(MediaStore.Audio.Media.DATE_ADDED).append(descending);
                break;
            case 4:
                builder.append(MediaStore.Audio.Media.DISPLAY_NAME).append(descending);
                break;
            case 5:
                builder.append(MediaStore.Audio.Media.DURATION).append(" DESC");
                break;
            default:
                throw new IllegalArgumentException("wrong sort mode");
        }
        return builder.toString();
    }

    /**
     * Narrows the base clause to rows whose album is Sounds or SoundRecorder.
     */
    private String soundsSelection() {
        return baseSelection() + "and (" + MediaStore.Audio.Media.ALBUM + " == 'Sounds'" + " or " + MediaStore.Audio.Media.ALBUM + " == 'SoundRecorder'" + ")";
    }

    /**
     * Takes the same lock as collectDataPaths and the swap in onLoadFinished, so the observer
     * never reads a cursor while it is closing. Clearing the field makes the next result count as
     * new.
     */
    public synchronized void close() {
        Logger.info(logTag, "close");
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }


    /**
     * Without storage permission this returns before the callbacks are created, so reload stays a
     * no-op too. initLoader reuses an existing loader with the same id instead of querying again.
     */
    public void load(LoaderManager loaderManager) {
        if (!PermissionHelper.hasStoragePermission(AppContextHolder.getAppContext())) {
            Logger.info(logTag, "No Storage Permission");
            return;
        }
        if (loaderCallbacks == null) {
            loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
                    // Selection and sort are read each time a loader is created, so a restarted
                    // loader picks up changed preferences.
                    String selection = selectionForLoader(getTopTab());
                    String sortOrder = sortOrder();
                    return new ResettingCursorLoader(
                            AppContextHolder.getAppContext(),
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            selection,
                            null, /* selectionArgs */
                            sortOrder /* sortOrder */
                    );
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
                    // A null or closed result is dropped, and the kept cursor stays as it was.
                    if (newCursor == null) {
                        Logger.error(logTag, "onLoadFinished - new cursor is NULL");
                        return;
                    }
                    if (newCursor.isClosed()) {
                        Logger.error(logTag, "onLoadFinished - new cursor is closed");
                        return;
                    }
                    // A changed result goes through CursorReader.fromCursor and is posted sticky,
                    // so subscribers that register later still get the latest list.
                    if (isCursorUpdated(cursor, newCursor)) {
                        Logger.info(logTag, "onLoadFinished - count: " + newCursor.getCount());
                        eventBus.postSticky("MEDIA_DATA_LIST_LOADED", CursorReader.fromCursor(newCursor));
                        // The previous cursor is closed only if it is a different object, because
                        // the delivered one must stay open.
                        if (cursor != null && !cursor.isClosed() && cursor != newCursor) {
                            Logger.info(logTag, "onLoadFinished - prior cursor should be closed");
                            close();
                        }
                    }
                    // The loader closes the cursor it delivered before, so the new one is kept even
                    // when its rows are the same.
                    synchronized (MediaCursorLoaderHelper.this) {
                        cursor = newCursor;
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    Logger.info(logTag, "onLoaderReset");
                }
            };
        }
        loaderManager.initLoader(getTopTab(), null, loaderCallbacks);
    }

    /**
     * Loader whose reset only stops loading and leaves closing the cursor to the helper.
     */
    private static class ResettingCursorLoader extends CursorLoader {

        ResettingCursorLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Skips the CursorLoader reset, which would also close the cursor the helper may still
         * hold in its field.
         */
        @Override
        protected void onReset() {
            Logger.info(logTag, "onReset");
            onStopLoading();
        }
    }

    /**
     * With no handler, onChange runs on the thread that delivers the notification. It posts a
     * change only when a kept path no longer exists on disk, so additions alone post nothing.
     * Example: kept a.m4a and b.m4a with b.m4a deleted posts MEDIA_DATA_LIST_CHANGED with a null
     * payload.
     */
    private ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.info(logTag, "onChange - " + selfChange);
            boolean changed = false;
            for (String path : collectDataPaths()) {
                if (path != null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        changed = true;
                    }
                }
            }
            if (changed) {
                eventBus.postSticky("MEDIA_DATA_LIST_CHANGED", null);
            }
            super.onChange(selfChange);
        }
    };

    /**
     * Descendants are included, so a change to any single item's URI also triggers onChange.
     */
    public void registerObserver() {
        AppContextHolder.getAppContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    /**
     * restartLoader drops the current loader for the tab id and builds a new one through
     * onCreateLoader, which re-reads the selection and sort preferences.
     */
    public void reload(LoaderManager loaderManager) {
        Logger.info(logTag, "reload");
        if (loaderCallbacks == null) {
            return;
        }

        if (!PermissionHelper.hasStoragePermission(AppContextHolder.getAppContext())) {
            return;
        }

        loaderManager.restartLoader(getTopTab(), null, loaderCallbacks);
    }

}
