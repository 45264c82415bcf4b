/*
 * Presenter that reports the user's choice to open permission settings as a bus event.
 */
package com.melvotor.soundrecorder.mvp.permission;

import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.mvp.base.BasePresenter;

import java.util.ArrayList;

public class PermissionPresenter<V extends PermissionView> extends BasePresenter<V> {

    public PermissionPresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {

    }

    public void openPermissionSettings() {
        // Carries a null payload, so the event name alone requests the settings screen.
        bus.postNonSticky("PERMISSION_IN_SETTING", null);
    }

}
