/*
 * Operations HomePresenter calls to swap child screens and update the bottom bar; HomeFragment
 * implements them.
 */
package com.melvotor.soundrecorder.ui.home;

import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.ui.base.HostView;

public interface HomeView extends HostView {
    void showFragment(String fragmentTag);
    void setRecordState(RecordState recordState);
    void showBottomBar();
    void hideBottomBar();
}
