/*
 * Contract a presenter uses to reach its fragment's contexts and event bus.
 */
package com.melvotor.soundrecorder.mvp.base;

import android.app.Activity;
import android.content.Context;

import com.melvotor.soundrecorder.event.EventBus;

public interface MvpView {

    Context getContext();

    Activity getActivity();

    EventBus getBlackboard();

    Context getApplicationContext();
}
