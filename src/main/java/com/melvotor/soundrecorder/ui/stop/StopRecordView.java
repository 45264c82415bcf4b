/*
 * View contract for the stop dialog; adds nothing to MvpView.
 */
package com.melvotor.soundrecorder.ui.stop;

import com.melvotor.soundrecorder.mvp.base.MvpView;

public interface StopRecordView extends MvpView {
}
