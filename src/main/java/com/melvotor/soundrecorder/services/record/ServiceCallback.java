package com.melvotor.soundrecorder.services.record;

import android.content.Context;

import com.melvotor.soundrecorder.state.RecordState;

/**
 * Calls from the recording logic into its hosting service; RecordingService implements them.
 */
public interface ServiceCallback {
    /**
     * Get Context from the service
     */
    Context getContext();

    /**
     * Update the elapsed time in the notification
     */
    void updateDuration(int elapsedSeconds);

    /**
     * Update layout of the notification
     */
    void updateRecorderState(RecordState recorderState);

    /**
     * Called when the recording should be saved under the given name
     */
    void onRecordingSaved(String savedFileName, boolean saveLimitReached);

    /**
     * Called when the recording should be paused
     */
    void onRecordingPaused();

    /**
     * Called when the recording should be canceled
     */
    void onRecordingCanceled();

    /**
     * Called when the recording should be resumed
     */
    void onRecordingResumed();

}
