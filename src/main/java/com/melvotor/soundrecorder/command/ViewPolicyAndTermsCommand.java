/*
 * Shows a policy document. It first tries an external viewer activity by explicit package and
 * class with a mode extra. If that activity is missing, it opens the address from getUrl in a
 * browser. Subclasses change only getMode and getUrl.
 */
package com.melvotor.soundrecorder.command;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class ViewPolicyAndTermsCommand extends BaseCommand {

    private boolean startTermsActivity() {
        Intent intent = new Intent();
        intent.setClassName("com.vsmart.android.vinaccount",
                "com.vsmart.android.vinaccount.terms.ViewTermsActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.vsmart.android.vinaccount.VIEW_TERMS");
        intent.putExtra("mode", getMode());
        try {
            getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean openTermsInBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
        try {
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected boolean doExecute(CommandHost commandHost, Object... args) {
        if (startTermsActivity()) {
            return true;
        }

        return openTermsInBrowser();
    }

    /**
     * Value sent as the mode extra, overridden by ViewTermsCommand.
     */
    protected int getMode() {
        return 4;
    }

    protected String getUrl() {
        return "https://policy-gateway.example/view/policyAndTerm";
    }
}
