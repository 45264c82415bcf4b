/*
 * Shows the about screen: a toolbar with an up arrow, the version line, and buttons for the
 * privacy policy and the terms. Each button runs a new command with this activity as its
 * CommandHost. The command then takes its context, activity and event bus from the overrides at
 * the end of the class.
 */
package com.melvotor.soundrecorder.activities.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

import com.melvotor.soundrecorder.command.CommandHost;
import com.melvotor.soundrecorder.command.ViewPolicyAndTermsCommand;
import com.melvotor.soundrecorder.command.ViewTermsCommand;
import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.ApkInfo;
import com.vsmart.soundrecorder.R;

public class AboutPageActivity extends FragmentActivity implements CommandHost {

    private Toolbar toolbar;
    private TextView versionText;
    private View privacyPolicyButton;
    private View termsButton;

    private void openPrivacyPolicy() {
        new ViewPolicyAndTermsCommand().execute(this);
    }

    private void openTerms() {
        new ViewTermsCommand().execute(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_page);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.about_us));

        // getActionBar below reads the bar installed here, so this call has to come first.
        setActionBar(toolbar);

        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        versionText = findViewById(R.id.about_page_version);
        // For example, a label of Version and a version name of 2.1 give "Version 2.1".
        String version = getString(R.string.version) + " " + ApkInfo.getVersionName();
        versionText.setText(version);

        privacyPolicyButton = findViewById(R.id.about_page_privacy_policy_button);
        // Both policy commands try a dedicated viewer activity first and fall back to a browser.
        privacyPolicyButton.setOnClickListener((View view) -> {
            openPrivacyPolicy();
        });

        termsButton = findViewById(R.id.about_page_terms_and_conditions_button);
        termsButton.setOnClickListener((View view) -> {
            openTerms();
        });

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
