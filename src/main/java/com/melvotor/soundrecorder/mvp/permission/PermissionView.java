/*
 * Marker view type for the permission dialog, with no members beyond MvpView.
 */
package com.melvotor.soundrecorder.mvp.permission;

import com.melvotor.soundrecorder.mvp.base.MvpView;

public interface PermissionView extends MvpView {
}
