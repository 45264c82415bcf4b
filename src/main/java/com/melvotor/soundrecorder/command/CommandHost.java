/*
 * Gives a command the context, activity, application context and event bus it runs against.
 */
package com.melvotor.soundrecorder.command;

import android.app.Activity;
import android.content.Context;

import com.melvotor.soundrecorder.event.EventBus;

public interface CommandHost {

    Context getContext();

    Activity getActivity();

    EventBus getBus();

    Context getApplicationContext();
}
