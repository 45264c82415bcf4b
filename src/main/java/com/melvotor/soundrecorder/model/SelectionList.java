/*
 * Tracks the records the user has chosen and keeps its own list, so changes here do not alter a
 * list passed to the constructor.
 */
package com.melvotor.soundrecorder.model;

import java.util.ArrayList;

public class SelectionList
{

    private ArrayList<RecordItem> items;

    public SelectionList()
    {
        items = new ArrayList<>();
    }

    public SelectionList(ArrayList<RecordItem> items)
    {
        this.items = new ArrayList<>(items);
    }

    public void addItem(RecordItem item)
    {
        items.add(item);
    }

    /**
     * Unmarks each held item before emptying the list, so no item stays flagged after it leaves
     * the selection.
     */
    public void clearSelection()
    {
        for(RecordItem item : items)
            item.setSelected(false);
        items.clear();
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

    public void removeItem(RecordItem item)
    {
        items.remove(item);
    }
}
