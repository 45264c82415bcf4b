/*
 * Gives the application context to the static helpers when the process starts. Android runs this
 * before any activity or service is created, so their static accessors have a context from then
 * on.
 */
package com.melvotor.soundrecorder;

import android.app.Application;

import com.melvotor.soundrecorder.helper.StorageUtils;
import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.session.MediaSessionController;

import java.lang.ref.WeakReference;

public class SoundRecorderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		AppContextHolder.setAppContext(this);
		// This helper gets only a weak reference, while the others receive the context object
		// itself.
		PreferenceUtils.setContextRef(new WeakReference<>(this));
		StorageUtils.setContext(this);
		MediaSessionController.getInstance().setContext(this);
	}
}
