/*
 * Covers the settings screen, the about page and the boot receiver. Menu and view clicks start
 * activities, and startNext takes each one from the shadow app's queue of started intents and
 * builds it. Preferences are read back from the shared preferences file as text. The settings test
 * then records in the same MainActivity to check that the choices reached MediaRecorder and
 * AudioManager, and the boot test counts created MediaPlayer instances.
 */
package com.melvotor.soundrecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;

import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.activities.settings.AboutPageActivity;
import com.melvotor.soundrecorder.activities.settings.SettingsActivity;
import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.state.RecordState;
import com.vsmart.soundrecorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 15: settings, about, boot. */
public class SettingsTest extends AppTest {

    /**
     * Takes the next started intent, checks its target class, and builds the activity from that
     * same intent so its extras carry over; when no activity was started, next is null and the
     * test fails.
     */
    private <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle(0);
        return activity;
    }

    /**
     * Returns the stored value as text whatever its type, so a boolean compares as "true" and a
     * missing key as "null".
     */
    private String pref(String key) {
        return String.valueOf(app.getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE)
                .getAll().get(key));
    }

    @Test
    public void settingsAreStoredAndUsedByTheNextRecording() throws Exception {
        grantAll();
        MainActivity main = launch(null);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = startNext(SettingsActivity.class);
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.record_mode_area).getVisibility());

        // The low-quality option is stored as "2", and the auto naming and mute ringer switches
        // flip to true.
        settings.findViewById(R.id.quality_low).performClick();
        settings.findViewById(R.id.auto_naming_switch).performClick();
        settings.findViewById(R.id.mute_ringer_switch).performClick();
        assertEquals("2", pref("KEY_REC_QUALITY"));
        assertEquals("true", pref("AUTO_NAMING"));
        assertEquals("true", pref("KEY_MUTE_RINGER"));
        settings.finish();

        // The next recording must use these settings: a bit rate of 64000, a sampling rate of
        // 44100, one channel, and a muted ring stream.
        record(main);
        Field field = com.melvotor.soundrecorder.session.RecordingManager.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((android.media.MediaRecorder)
                field.get(com.melvotor.soundrecorder.session.RecordingManager.getInstance()));
        assertEquals(64000, recorder.getAudioEncodingBitRate());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(1, recorder.getAudioChannels());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));

        // Because auto naming is now on, the save tap stops at once without a dialog, so the state
        // is STOPPED right after the tap.
        tap(main, R.id.save_button);
        assertEquals(RecordState.STOPPED, StateQueries.getRecordState());
    }

    @Test
    public void aboutShowsVersionAndOpensTerms() {
        grantAll();
        launch(null);
        // The settings activity is built directly after launch, not reached through the menu as in
        // the first test.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.about_page_area).performClick();
        AboutPageActivity about = startNext(AboutPageActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_page_version)).getText().toString());

        about.findViewById(R.id.about_page_privacy_policy_button).performClick();
        Intent terms = shadowOf(app).getNextStartedActivity();
        // Only the end of the action is checked, along with the int extra mode set to 4.
        assertTrue(terms.getAction().endsWith(".VIEW_TERMS"));
        assertEquals(4, terms.getIntExtra("mode", 0));

        // Where no app has the terms screen, the web page opens.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        about.findViewById(R.id.about_page_terms_and_conditions_button).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://policy-gateway.example/view/policyAndTerm?tab=term"), page.getData());
    }

    @Test
    public void bootPlaysNotificationSoundOnlyWhileFakePlayIsNeeded() {
        // Every MediaPlayer the code creates is collected here, so the list size shows how many
        // sounds boot triggered.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // The first boot creates one player and leaves it in the END state, which means it was
        // released.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // With KEY_NEED_TO_FAKE_PLAY set to false, another boot must create no new player, so the
        // count stays at one.
        app.getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_NEED_TO_FAKE_PLAY", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(1, players.size());
    }
}
