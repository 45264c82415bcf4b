/*
 * Marker view type for the abort dialog, adding nothing to MvpView.
 */
package com.melvotor.soundrecorder.ui.dialog.abort;

import com.melvotor.soundrecorder.mvp.base.MvpView;

public interface AbortDialogView extends MvpView {
}
