/*
 * Runs the same viewer-then-browser flow as its parent, with a different mode extra and terms
 * address.
 */
package com.melvotor.soundrecorder.command;

public class ViewTermsCommand extends ViewPolicyAndTermsCommand {

    @Override
    protected int getMode() {
        return 3;
    }

    @Override
    protected String getUrl() {
        return "https://policy-gateway.example/view/policyAndTerm?tab=term";
    }
}
