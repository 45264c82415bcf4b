package com.melvotor.soundrecorder;

import android.view.View;

import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.activities.settings.SettingsActivity;
import com.melvotor.soundrecorder.session.RecordingManager;
import com.vsmart.soundrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the brand's own newer phones (a model outside the old list, with its OS feature) the Files
 * tab has the filter tabs and Settings offers stereo. DeviceChecker reads this once per JVM.
 */
public class DeviceFeaturesTest extends AppTest {

    @Before
    public void brandPhone() {
        ShadowSystemProperties.override("ro.product.brand", "Melvotor");
        ShadowSystemProperties.override("ro.product.name", "ranger");
        shadowOf(app.getPackageManager()).setSystemFeature("net.vsmart.config.vos.version", true);
    }

    @Test
    public void filterTabsAndStereoAreOffered() {
        grantAll();
        MainActivity main = launch("MAIN_ACTIVITY_LAUNCH_TAB_FILES");
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_filter_file_tab).getVisibility());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.record_mode_area).getVisibility());
        settings.findViewById(R.id.record_mode_stereo).performClick();
        assertEquals("2", app.getSharedPreferences("com.vsmart.soundrecorder_preferences", 0).getString("KEY_REC_MODE", null));

        tap(main, R.id.bottom_menu_record);
        record(main);
        assertEquals(2, recorderChannels());
    }

    private static int recorderChannels() {
        try {
            java.lang.reflect.Field field = RecordingManager.class.getDeclaredField("mediaRecorder");
            field.setAccessible(true);
            return shadowOf((android.media.MediaRecorder) field.get(RecordingManager.getInstance())).getAudioChannels();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
