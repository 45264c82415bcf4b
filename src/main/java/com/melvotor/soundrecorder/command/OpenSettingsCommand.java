/*
 * Starts SettingsActivity from the host activity with an explicit intent built from this app's
 * package name and the class name. Always returns true.
 */
package com.melvotor.soundrecorder.command;

import android.content.Intent;

import com.melvotor.soundrecorder.activities.settings.SettingsActivity;

public class OpenSettingsCommand extends BaseCommand {

    @Override
    protected boolean doExecute(CommandHost commandHost, Object... args) {
        final Intent intent = new Intent();
        intent.setClassName(getAppContext().getPackageName(),
                SettingsActivity.class.getName());

        getActivity().startActivity(intent);

        return true;
    }
}
