/*
 * Fragment that draws the recorder screen: elapsed time, a wave view, and abort, record/pause and
 * save buttons with their captions. Clicks go straight to the presenter built by createPresenter.
 * The presenter calls back updateRecorderState, which picks one of three layouts (idle, recording,
 * paused), and updateRecordInfo, which advances the time and redraws the wave. All view fields are
 * filled in onCreateView, so both callbacks depend on it having run first. The paused layout reads
 * the last wave page from StateQueries to show the time reached.
 */
package com.melvotor.soundrecorder.recording.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.MediaUtils;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.model.PageList;
import com.melvotor.soundrecorder.model.RecordProgress;
import com.melvotor.soundrecorder.ui.base.BaseFragment;
import com.melvotor.soundrecorder.widget.wave.WaveView;
import com.vsmart.soundrecorder.R;

public class RecordingFragment<V extends RecordingView, P extends RecordingPresenter>
        extends BaseFragment<V, P> implements RecordingView {

    private TextView timeText;
    private WaveView waveView;
    private ImageButton abortButton;
    private ImageButton recordPauseButton;
    private ImageButton saveButton;

    private TextView abortDescription;
    private TextView recordPauseDescription;
    private TextView saveDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_recording;
    }

    // Start of UI utility methods
    private void showTime(int seconds) {
        // formatDurationPrecise turns a count of seconds into the displayed text; showTime(0)
        // resets the counter in the idle layout.
        timeText.setText(MediaUtils.formatDurationPrecise(seconds));
    }

    private void setWaveActive(boolean state) {
        // The argument is passed through as the paused flag, so true freezes the wave:
        // showPausedState passes true and showRecordingState passes false.
        waveView.setPaused(state);
    }

    // Latest chunk of wave data, or null if there is none yet
    private RecordProgress getLastWavePage() {
        // There may be no wave data before any recording has produced pages, hence the null check;
        // callers must also handle a null page.
        PageList waveData = StateQueries.getWaveData();
        if (waveData != null) {
            return waveData.getLastPage();
        } else {
            return null;
        }
    }

    private void resetWave() {
        waveView.clear();
    }
    // End of UI utility methods

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        timeText = view.findViewById(R.id.time_recording);
        waveView = view.findViewById(R.id.wave_view);

        // Every view must be found before the listeners below are set, because the presenter's
        // callbacks write to these fields.
        abortButton = view.findViewById(R.id.abort_button);
        recordPauseButton = view.findViewById(R.id.record_pause_button);
        saveButton = view.findViewById(R.id.save_button);

        abortDescription = view.findViewById(R.id.abort_button_description);
        recordPauseDescription = view.findViewById(R.id.record_pause_button_description);
        saveDescription = view.findViewById(R.id.save_button_description);

        // Each button only forwards to the presenter, which decides from the current record state
        // what the click means.
        abortButton.setOnClickListener(v -> presenter.onAbortClicked());
        recordPauseButton.setOnClickListener(v -> presenter.onPauseResumeClicked());
        saveButton.setOnClickListener(v -> presenter.onSaveClicked());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected RecordingPresenter createPresenter(RecordingView view) {
        return new RecordingPresenter<>(view);
    }

    @Override
    public void updateRecorderState(RecordState recorderState) {
        Logger.info(tag, "updateViewByRecorderStateChanged: " + recorderState.toString());
        // IDLE, CANCELED and STOPPED share the idle layout, so after a save or an abort the screen
        // returns to tap to record with an empty wave and a zero time.
        switch (recorderState) {
            case IDLE:
            case CANCELED:
            case STOPPED:
                showIdleState();
                break;
            case RECORDING:
                showRecordingState();
                break;
            case PAUSED:
                showPausedState();
                break;
        }
    }

    private void showIdleState() {
        // With no session to end, abort and save are hidden together with their captions, and the
        // main button shows the start drawable.
        abortButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        abortDescription.setVisibility(View.GONE);
        saveDescription.setVisibility(View.GONE);

        recordPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.record_start_button,null));
        recordPauseDescription.setText(getString(R.string.tap_to_record));

        resetWave();
        showTime(0);
    }

    private void showPausedState() {
        abortButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        abortDescription.setVisibility(View.VISIBLE);
        saveDescription.setVisibility(View.VISIBLE);
        recordPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.record_resume_button,null));
        recordPauseDescription.setText(getString(R.string.record));

        // The time comes from the last wave page rather than from a progress event, so a screen
        // recreated while paused still shows the time reached; with no page the previous text
        // stays.
        RecordProgress chunk = getLastWavePage();
        if (chunk != null) {
            showTime(chunk.getDuration());
        }
        setWaveActive(true);
    }

    private void showRecordingState() {
        abortButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        abortDescription.setVisibility(View.VISIBLE);
        saveDescription.setVisibility(View.VISIBLE);

        // Only the drawable depends on getContext(); the caption below is set either way.
        if (getContext() != null) {
            recordPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.record_pause_button,null));
        }
        recordPauseDescription.setText(getString(R.string.pause));

        setWaveActive(false);
    }

    @Override
    public void updateRecordInfo(RecordProgress recordProgress) {
        // A null page leaves both the time and the wave unchanged.
        if (recordProgress == null) {
            return;
        }

        showTime(recordProgress.getDuration());
        // The wave view is not handed the progress here; refresh only makes it redraw.
        waveView.refresh();
    }
}
