/*
 * Holds RecordProgress pages in the order they are added and finds the page for a list position;
 * out-of-range lookups return null instead of throwing.
 */
package com.melvotor.soundrecorder.model;

import java.util.ArrayList;

public class PageList
{

    private ArrayList<RecordProgress> pages;

    public PageList()
    {
        pages = new ArrayList<>();
    }

    private RecordProgress getPageAt(int index)
    {
        if(index >= 0 && index < getPageCount())
            return pages.get(index);
        else
            return null;
    }

    public void addPage(RecordProgress progress)
    {
        pages.add(progress);
    }

    public void clear()
    {
        pages.clear();
    }

    public RecordProgress getLastPage()
    {
        // On an empty list this asks for index -1, which getPageAt turns into null.
        return getPageAt(getPageCount() - 1);
    }

    // Each page covers 40 consecutive positions
    public RecordProgress getPage(int position)
    {
        return getPageAt(position / 40);
    }

    public int getPageCount()
    {
        return pages.size();
    }
}
