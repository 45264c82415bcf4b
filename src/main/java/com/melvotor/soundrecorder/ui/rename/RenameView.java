/*
 * View contract for the rename dialog; adds nothing to MvpView.
 */
package com.melvotor.soundrecorder.ui.rename;

import com.melvotor.soundrecorder.mvp.base.MvpView;

public interface RenameView extends MvpView {
}
