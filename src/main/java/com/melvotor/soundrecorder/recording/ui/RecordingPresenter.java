/*
 * Presenter between the recorder screen and the recording service, talking to the service through
 * the event bus. It subscribes to RECORD_STATE_CHANGED and WAVE_DATA_CHANGED and passes the state,
 * and the last page of the wave data, to the view; it also pushes the current state once when the
 * view is created. Button clicks read the current state from StateQueries and either start
 * RecordingService or post SERVICE_ commands and ACTIVITY_ dialog requests on the bus.
 */
package com.melvotor.soundrecorder.recording.ui;

import android.content.Intent;
import android.os.Bundle;

import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.helper.RecordingFileNames;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.model.PageList;
import com.melvotor.soundrecorder.services.record.RecordingService;
import com.melvotor.soundrecorder.session.RecordingManager;
import com.melvotor.soundrecorder.ui.base.ViewPresenter;

import java.util.ArrayList;

public class RecordingPresenter<V extends RecordingView> extends ViewPresenter<V> {

    protected RecordingPresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {
        // Both subscriptions are marked sticky and added to the list handed in by the base class,
        // which owns their registration.
        Subscription subRecorderState = new Subscription("RECORD_STATE_CHANGED",
                this::onRecorderStateEvent    );
        subRecorderState.setSticky();
        subscriptions.add(subRecorderState);

        Subscription subWaveData = new Subscription("WAVE_DATA_CHANGED",
                this::onRecordInfoEvent    );
        subWaveData.setSticky();
        subscriptions.add(subWaveData);
    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // The new view shows the current state at once, before the next state event arrives.
        view.updateRecorderState(StateQueries.getRecordState());
    }

    /*
     * respond to bus events
     */
    private void onRecorderStateEvent(Object data) {
        // The cast assumes a RecordState payload for RECORD_STATE_CHANGED; any other payload type
        // throws ClassCastException.
        RecordState recorderState = (RecordState) data;
        view.updateRecorderState(recorderState);
    }

    private void onRecordInfoEvent(Object data) {
        // Only the newest page is passed on; updateRecordInfo ignores a null page.
        PageList pageList = (PageList) data;
        view.updateRecordInfo(pageList.getLastPage());
    }

    private void pauseService() {
        bus.postNonSticky("SERVICE_PAUSE_RECORD", null);
    }

    private void resumeService() {
        bus.postNonSticky("SERVICE_RESUME_RECORD", null);
    }

    private void startRecordingService() {
        // Recording starts in the service's onStartCommand, so starting the service is the whole
        // start action; getContext must not return null here.
        Intent intent = new Intent(getContext(), RecordingService.class);
        getContext().startService(intent);
    }

    // buttons clicked handler
    protected void onAbortClicked() {
        // Abort does nothing unless RecordingManager reports isRecordLongEnough as true, whatever
        // the record state.
        boolean isRecordingSessionActive = RecordingManager.getInstance().isRecordLongEnough();
        if (!isRecordingSessionActive) {
            return;
        }

        RecordState recorderState = StateQueries.getRecordState();
        if (recorderState == RecordState.RECORDING || recorderState == RecordState.PAUSED) {
            // The recording is paused first, then the activity is asked, with an empty bundle, to
            // show the delete/abort confirmation.
            pauseService();
            bus.postNonSticky("ACTIVITY_SHOW_DELETE_ABORT", new Bundle());
        }
    }

    protected void onPauseResumeClicked() {
        RecordState recorderState = StateQueries.getRecordState();
        Logger.debug(tag, "onStartPauseResumeRecord with recordState " + recorderState);
        // Example: in STOPPED a click starts the service again, in RECORDING it pauses, and in
        // PAUSED it resumes.
        switch (recorderState) {
            case IDLE:
            case CANCELED:
            case STOPPED:
                startRecordingService();
                break;
            case RECORDING:
                pauseService();
                break;
            case PAUSED:
                resumeService();
                break;
            default:
                throw new IllegalStateException("wrong record state: " + recorderState.toString());
        }
    }

    protected void onSaveClicked() {
        // Like abort, save is ignored unless isRecordLongEnough is true.
        boolean isRecordingSessionActive = RecordingManager.getInstance().isRecordLongEnough();
        if (!isRecordingSessionActive) {
            return;
        }

        RecordState recorderState = StateQueries.getRecordState();
        if (recorderState == RecordState.RECORDING || recorderState == RecordState.PAUSED) {
            // With AUTO_NAMING on (off by default), the default file name goes straight to the
            // service with the stop command. Otherwise the recording is paused, and the stop
            // dialog receives the same name as its suggestion under KEY_STOP_DIALOG_SUGGEST_NAME.
            String suggestedName = RecordingFileNames.getDefaultFileName();
            boolean isAutoNaming = PreferenceUtils.getBooleanPreference("AUTO_NAMING", false);
            if (isAutoNaming) {
                bus.postNonSticky("SERVICE_STOP_RECORD", suggestedName);
            } else {
                bus.postNonSticky("SERVICE_PAUSE_RECORD", null);

                Bundle bundle = new Bundle();
                bundle.putString("KEY_STOP_DIALOG_SUGGEST_NAME", suggestedName);
                bus.postNonSticky("ACTIVITY_SHOW_STOP_RECORD_DIALOG", bundle);
            }
        }
    }

}
