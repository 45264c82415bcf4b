/*
 * Holds one recording row's fields as read from a cursor, plus a mutable selected flag used by
 * SelectionList.
 */
package com.melvotor.soundrecorder.model;

public class RecordItem
{

    /**
     * Taken from the cursor's date_added column as a long, unconverted.
     */
    private long dateAdded;
    private String displayName;
    /**
     * Taken from the cursor's duration column as an int, with no unit conversion.
     */
    private int duration;
    private int id;
    private String mimeType;
    private String path;
    /**
     * Changed only through setSelected; SelectionList.clearSelection resets it to false on every
     * item it held.
     */
    private boolean selected;

    public RecordItem(int id, int duration, String mimeType, long dateAdded, long dateModified, String title, String displayName, String path)
    {
        selected = false;
        this.id = id;
        this.duration = duration;
        this.mimeType = mimeType;
        this.dateAdded = dateAdded;
        this.displayName = displayName;
        this.path = path;
    }

    public long getDateAdded()
    {
        return dateAdded;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getId()
    {
        return id;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
