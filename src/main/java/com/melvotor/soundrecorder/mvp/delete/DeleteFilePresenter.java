/*
 * Presenter that turns the dialog's delete choice into a bus event for other subscribers to
 * handle.
 */
package com.melvotor.soundrecorder.mvp.delete;

import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.mvp.base.BasePresenter;

import java.util.ArrayList;

public class DeleteFilePresenter<V extends DeleteFileView> extends BasePresenter<V> {

    public DeleteFilePresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {

    }

    public void deleteSelected() {
        // Carries a null payload, so the event name alone asks for the current selection to be
        // deleted.
        bus.postNonSticky("DELETE_SELECTED_ITEM", null);
    }
}
