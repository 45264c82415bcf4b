package com.melvotor.soundrecorder.model;

import java.util.ArrayList;

public class PageList
{

    private ArrayList<RecordProgress> pages;

    public PageList()
    {
        pages = new ArrayList<>();
    }

    /**
     * An out-of-range index yields null instead of throwing. This also covers getLastPage on an
     * empty list.
     */
    private RecordProgress getPageAt(int i)
    {
        if(i >= 0 && i < getPageCount())
            return pages.get(i);
        else
            return null;
    }

    public void addPage(RecordProgress recordprogress)
    {
        pages.add(recordprogress);
    }

    public void clear()
    {
        pages.clear();
    }

    public RecordProgress getLastPage()
    {
        return getPageAt(getPageCount() - 1);
    }

    // Each page covers 40 consecutive positions
    public RecordProgress getPage(int i)
    {
        // For example, position 85 maps to page 2. Positions -1 to -39 map to page 0, because
        // integer division truncates toward zero.
        return getPageAt(i / 40);
    }

    public int getPageCount()
    {
        return pages.size();
    }
}
