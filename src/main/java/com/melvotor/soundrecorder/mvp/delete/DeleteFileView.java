/*
 * Marker view type for the delete dialog; it adds nothing to MvpView.
 */
package com.melvotor.soundrecorder.mvp.delete;

import com.melvotor.soundrecorder.mvp.base.MvpView;

public interface DeleteFileView extends MvpView {
}
