/*
 * On each broadcast it receives, unless the stored flag KEY_NEED_TO_FAKE_PLAY is false, prepares a
 * MediaPlayer on the system default notification sound, starts it, stops it at once and releases
 * it. The player is created, used and released within the single onReceive call.
 */
package com.melvotor.soundrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.PreferenceUtils;

import java.io.IOException;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing preference counts as true, so the playback runs unless the flag was stored as
        // false.
        if (!PreferenceUtils.getBooleanPreference("KEY_NEED_TO_FAKE_PLAY", true)) {
            return;
        }
        Logger.info("BootCompleteReceiver", "receiver BOOT_COMPLETE - and fake a player");

        MediaPlayer player = new MediaPlayer();
        try {
            // The default notification sound is prepared, then started and stopped at once. An
            // IOException from setDataSource or prepare is logged, and the player released.
            Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
            // The data source is resolved with the application context from AppContextHolder, not
            // the context argument passed to onReceive.
            player.setDataSource(AppContextHolder.getAppContext(), uri);
            player.prepare();
            player.start();
            player.stop();
            player.release();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
        }
    }
}
