/*
 * On any broadcast it receives, posts a sticky SET_SELECTED_MODE event carrying false on the
 * default EventBus. The intent and the context are not read.
 */
package com.melvotor.soundrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.Logger;

public class ShareTaskReceiver extends BroadcastReceiver {

    private final String tag = ShareTaskReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(tag, "onReceive ShareTaskReceiver - exit selection mode");
        EventBus.getDefault().postSticky("SET_SELECTED_MODE", false);
    }
}
