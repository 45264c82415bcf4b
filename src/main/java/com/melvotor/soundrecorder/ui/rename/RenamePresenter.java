/*
 * Turns a confirmed rename into a bus event: renameItem posts the name under
 * "RENAME_SELECTED_ITEM", and loadItems subscribes to nothing.
 */
package com.melvotor.soundrecorder.ui.rename;

import com.melvotor.soundrecorder.mvp.base.BasePresenter;

import java.util.ArrayList;

import com.melvotor.soundrecorder.event.Subscription;

public class RenamePresenter<V extends RenameView> extends BasePresenter<V> {

    public RenamePresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {

    }

    public void renameItem(String newName) {
        bus.postNonSticky("RENAME_SELECTED_ITEM", newName);
    }
}
