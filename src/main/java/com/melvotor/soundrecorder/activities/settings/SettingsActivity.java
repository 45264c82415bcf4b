/*
 * Lets the user pick recording quality, mono or stereo mode, automatic naming and ringer muting,
 * and saves each choice straight to preferences. onCreate finds the views, wires the click
 * handlers and then calls each apply method with the stored value, so the screen opens showing
 * what was saved. Every apply method both redraws its views and writes its preference, whether it
 * is called from a click or from onCreate, so the check marks and the stored values stay in step.
 * The about row opens the about screen through a command that uses this activity as its
 * CommandHost.
 */
package com.melvotor.soundrecorder.activities.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

import com.melvotor.soundrecorder.command.CommandHost;
import com.melvotor.soundrecorder.command.OpenAboutCommand;
import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.device.DeviceChecker;
import com.vsmart.soundrecorder.R;

public class SettingsActivity extends FragmentActivity implements CommandHost {

    private Toolbar toolbar;
    /**
     * There is one check image per quality option, and applyQuality sets exactly one of the three
     * to check_on.
     */
    private ImageView highCheck;
    private ImageView midCheck;
    private ImageView lowQualityCheck;
    /**
     * These images are always looked up, but applyRecordMode is only called when stereo is
     * supported. Otherwise they stay as the layout draws them.
     */
    private ImageView monoCheck;
    private ImageView stereoCheck;
    private View qualityHighArea;
    private View qualityMidArea;
    private View qualityLowArea;
    /**
     * Parent of the mono and stereo rows, hidden as a whole on devices without stereo support.
     */
    private ViewGroup recordModeArea;
    private View recordModeMonoArea;
    private View recordModeStereoArea;
    private Switch autoNamingSwitch;
    private Switch muteRingerSwitch;
    private View aboutPageArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.settings));

        setActionBar(toolbar);

        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        highCheck = findViewById(R.id.quality_high_check_box);
        midCheck = findViewById(R.id.quality_mid_check_box);
        lowQualityCheck = findViewById(R.id.quality_low_check_box);

        monoCheck = findViewById(R.id.record_mode_mono_check_box);
        stereoCheck = findViewById(R.id.record_mode_stereo_check_box);

        // Quality: 0 = high, 1 = medium, 2 = low
        qualityHighArea = findViewById(R.id.quality_high);
        qualityHighArea.setOnClickListener((View view) -> {
            applyQuality(0);
        });
        qualityMidArea = findViewById(R.id.quality_mid);
        qualityMidArea.setOnClickListener((View view) -> {
            applyQuality(1);
        });
        qualityLowArea = findViewById(R.id.quality_low);
        qualityLowArea.setOnClickListener((View view) -> {
            applyQuality(2);
        });

        // Applying the stored value also writes it back. A missing value reads as 0 and selects
        // high quality.
        final int quality = PreferenceUtils.getIntPreference("KEY_REC_QUALITY", 0);
        applyQuality(quality);

        recordModeArea = findViewById(R.id.record_mode_area);

        // On devices without stereo, the mode rows get no handlers and KEY_REC_MODE is neither
        // read nor written here.
        if (DeviceChecker.isStereoSupported) {
            // Record mode: 1 = mono, 2 = stereo
            recordModeMonoArea = findViewById(R.id.record_mode_mono);
            recordModeMonoArea.setOnClickListener((View view) -> {
                applyRecordMode(1);
            });

            recordModeStereoArea = findViewById(R.id.record_mode_stereo);
            recordModeStereoArea.setOnClickListener((View view) -> {
                applyRecordMode(2);
            });

            // A missing mode reads as 1, so mono is the default.
            final int mode = PreferenceUtils.getIntPreference("KEY_REC_MODE", 1);
            applyRecordMode(mode);
        } else {
            recordModeArea.setVisibility(View.GONE);
        }

        autoNamingSwitch = findViewById(R.id.auto_naming_switch);
        // A click listener on a Switch runs after the toggle, so isChecked already holds the new
        // state that gets saved.
        autoNamingSwitch.setOnClickListener((View view) -> {
            applyAutoNaming(autoNamingSwitch.isChecked());
        });
        final boolean isAutoNaming = PreferenceUtils.getBooleanPreference(
                "AUTO_NAMING",
                false);
        applyAutoNaming(isAutoNaming);

        muteRingerSwitch = findViewById(R.id.mute_ringer_switch);
        muteRingerSwitch.setOnClickListener((View view) -> {
            applyMuteRinger(muteRingerSwitch.isChecked());
        });

        final boolean isMuteRinger = PreferenceUtils.getBooleanPreference(
                "KEY_MUTE_RINGER",
                false
        );
        applyMuteRinger(isMuteRinger);

        aboutPageArea = findViewById(R.id.about_page_area);
        aboutPageArea.setOnClickListener((View view) -> {
            // The command opens AboutPageActivity by class name within this app's package.
            new OpenAboutCommand().execute(SettingsActivity.this);
        });

    }

    /**
     * Keeps the switch and AUTO_NAMING in agreement. setChecked does not fire the click listener,
     * so calling it here causes no loop.
     */
    private void applyAutoNaming(boolean enable) {
        autoNamingSwitch.setChecked(enable);
        PreferenceUtils.putBooleanPreference("AUTO_NAMING", enable);
    }

    /**
     * Any mode other than 2 falls back to mono and stores 1. For example, a stored 0 or 3 is
     * rewritten as 1.
     */
    private void applyRecordMode(int mode) {
        switch (mode) {
            case 2:
                stereoCheck.setImageDrawable(getDrawable(R.drawable.check_on));
                monoCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                PreferenceUtils.putIntPreference("KEY_REC_MODE", 2);
                break;
            default:
                stereoCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                monoCheck.setImageDrawable(getDrawable(R.drawable.check_on));
                PreferenceUtils.putIntPreference("KEY_REC_MODE", 1);
                break;
        }
    }

    /**
     * Follows the same pattern as applyAutoNaming, but for KEY_MUTE_RINGER.
     */
    private void applyMuteRinger(boolean enable) {
        muteRingerSwitch.setChecked(enable);
        PreferenceUtils.putBooleanPreference("KEY_MUTE_RINGER", enable);
    }

    /**
     * Values 0, 1 and 2 select high, medium and low. Anything else is treated as high and stored
     * as 0, so a stored 7 is reset to 0 the next time the screen opens.
     */
    private void applyQuality(int quality) {
        switch (quality) {
            case 0:
                highCheck.setImageDrawable(getDrawable(R.drawable.check_on));
                midCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                lowQualityCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                PreferenceUtils.putIntPreference("KEY_REC_QUALITY", 0);
                break;
            case 1:
                highCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                midCheck.setImageDrawable(getDrawable(R.drawable.check_on));
                lowQualityCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                PreferenceUtils.putIntPreference("KEY_REC_QUALITY", 1);
                break;
            case 2:
                highCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                midCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                lowQualityCheck.setImageDrawable(getDrawable(R.drawable.check_on));
                PreferenceUtils.putIntPreference("KEY_REC_QUALITY", 2);
                break;
            default:
                highCheck.setImageDrawable(getDrawable(R.drawable.check_on));
                midCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                lowQualityCheck.setImageDrawable(getDrawable(R.drawable.check_off));
                PreferenceUtils.putIntPreference("KEY_REC_QUALITY", 0);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes the screen, and the item is still passed on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Host methods used by the commands started here: this activity serves as context and
     * activity, alongside the default EventBus.
     */
    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public EventBus getBus() {
        return EventBus.getDefault();
    }
}
