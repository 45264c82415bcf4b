/*
 * Wraps a list of recording items built from a media cursor and gives indexed and whole-list
 * access to it.
 */
package com.melvotor.soundrecorder.model;

import android.database.Cursor;

import java.util.ArrayList;

public class RecordList
{
    public static class CursorReader
    {

        /**
         * Builds one RecordItem per cursor row, reading each column by name. A null or empty
         * cursor still yields a RecordList backed by an empty list. The cursor is moved but not
         * closed here.
         */
        public static RecordList fromCursor(Cursor cursor)
        {
            ArrayList<RecordItem> items = new ArrayList<>();
            if(cursor != null && cursor.getCount() > 0)
            {
                // The cursor must be on row 0 before the do-while reads from it; the count check
                // above keeps the loop from reading a row that is not there.
                cursor.moveToFirst();
                do
                {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    items.add(new RecordItem(id, duration, cursor.getString(cursor.getColumnIndex("mime_type")), cursor.getLong(cursor.getColumnIndex("date_added")), cursor.getLong(cursor.getColumnIndex("date_modified")), cursor.getString(cursor.getColumnIndex("title")), cursor.getString(cursor.getColumnIndex("_display_name")), cursor.getString(cursor.getColumnIndex("_data"))));
                } while(cursor.moveToNext());
            }
            return new RecordList(items);
        }
    }


    private ArrayList<RecordItem> items;

    public RecordList()
    {
    }

    public RecordList(ArrayList<RecordItem> items)
    {
        this.items = items;
    }

    public RecordItem getItem(int index)
    {
        return items.get(index);
    }

    public ArrayList<RecordItem> getItems()
    {
        return items;
    }

    public int getSize()
    {
        return items.size();
    }
}
