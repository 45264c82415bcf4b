/*
 * Starts AboutPageActivity from the host activity, naming it by class within this app's package so
 * the intent resolves only to it. Always returns true.
 */
package com.melvotor.soundrecorder.command;

import android.content.Intent;

import com.melvotor.soundrecorder.activities.settings.AboutPageActivity;

public class OpenAboutCommand extends BaseCommand {

    @Override
    protected boolean doExecute(CommandHost commandHost, Object... args) {
        final Intent intent = new Intent();
        intent.setClassName(getAppContext().getPackageName(),
                AboutPageActivity.class.getName());

        getActivity().startActivity(intent);

        return true;
    }
}
