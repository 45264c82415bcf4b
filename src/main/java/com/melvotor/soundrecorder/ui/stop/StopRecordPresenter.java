/*
 * Forwards the stop dialog's result: the name goes out on the inherited bus as
 * "SERVICE_STOP_RECORD", and loadItems subscribes to nothing.
 */
package com.melvotor.soundrecorder.ui.stop;

import com.melvotor.soundrecorder.mvp.base.BasePresenter;
import com.melvotor.soundrecorder.util.PreferenceUtils;

import java.util.ArrayList;

import com.melvotor.soundrecorder.event.Subscription;

public class StopRecordPresenter<V extends StopRecordView> extends BasePresenter<V> {

    public StopRecordPresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {

    }

    public void saveRecording(String newName, boolean doNotShow) {
        bus.postNonSticky("SERVICE_STOP_RECORD", newName);
        // Only a ticked box writes AUTO_NAMING = true. An unticked box leaves any stored value
        // unchanged.
        if (doNotShow) {
            PreferenceUtils.putBooleanPreference("AUTO_NAMING", true);
        }
    }
}
