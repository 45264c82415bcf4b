/*
 * Presenter for the abort dialog: it subscribes to nothing and only posts a cancel request on the
 * bus.
 */
package com.melvotor.soundrecorder.ui.dialog.abort;

import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.mvp.base.BasePresenter;

import java.util.ArrayList;

public class AbortPresenter<V extends AbortDialogView> extends BasePresenter<V> {
    public AbortPresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {

    }

    public void cancelRecording() {
        // Posted non-sticky with no payload.
        bus.postNonSticky("SERVICE_CANCEL_RECORD", null);
    }
}
