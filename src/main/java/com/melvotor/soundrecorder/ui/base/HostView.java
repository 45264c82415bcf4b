package com.melvotor.soundrecorder.ui.base;

import android.app.Activity;
import android.content.Context;

import com.melvotor.soundrecorder.event.EventBus;

/**
 * What a presenter needs from its host: contexts and the event bus it subscribes through.
 */
public interface HostView {
    // Satisfied by Fragment's own getters in BaseFragment
    Activity getActivity();
    Context getContext();
    Context getApplicationContext();
    EventBus getBlackboard();
}
