/*
 * Presenter for the playback screen; it passes the view to BasePresenter and its loadItems adds
 * nothing to the given list.
 */
package com.melvotor.soundrecorder.mvp.screen;

import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.mvp.base.BasePresenter;

import java.util.ArrayList;

public class PlaybackPresenter<V extends PlaybackView> extends BasePresenter<V> {

    public PlaybackPresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subs) {

    }
}
