/*
 * Stand-in for the phone's speaker: Robolectric's MediaPlayer plays only the sources it has been
 * told about. This describes every source it is given: a recording made by the Microphone
 * stand-in lasts what its file says; any other source (a system sound) lasts one second.
 */
package com.melvotor.soundrecorder.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class Speaker implements ShadowMediaPlayer.MediaInfoProvider {

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new Speaker());
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        int duration = Microphone.durationOf(pathOf(source));
        return new ShadowMediaPlayer.MediaInfo(duration >= 0 ? duration : 1000, 0);
    }

    private static String pathOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
