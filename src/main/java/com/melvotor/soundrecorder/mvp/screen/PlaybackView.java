package com.melvotor.soundrecorder.mvp.screen;

import com.melvotor.soundrecorder.mvp.base.MvpView;

/**
 * Marker type with no members beyond MvpView; PlaybackDialog implements it.
 */
public interface PlaybackView extends MvpView {
}
