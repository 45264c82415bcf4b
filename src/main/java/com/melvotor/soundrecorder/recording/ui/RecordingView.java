package com.melvotor.soundrecorder.recording.ui;

import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.model.RecordProgress;
import com.melvotor.soundrecorder.ui.base.HostView;

/**
 * Implemented by RecordingFragment; RecordingPresenter calls both methods from bus events and
 * updateRecorderState when the view is created.
 */
public interface RecordingView extends HostView {

    /**
     * Recorder state is changed, update the view
     */
    void updateRecorderState(RecordState recorderState);

    /**
     * Recorded info is changed, update the elapsed time and the wave
     */
    void updateRecordInfo(RecordProgress recordProgress);
}
