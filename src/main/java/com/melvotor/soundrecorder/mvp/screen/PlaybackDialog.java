/*
 * Plays one recording from a shared list in a dialog through a MediaPlayer, with seek, play/pause
 * and previous/next controls. onCreate reads the path, position, date and duration from the
 * fragment arguments, onCreateView binds the widgets, and the first onResume starts playback
 * through togglePlayback. The state is kept in playState and copied to MediaSessionController
 * after each change, so session commands (play, pause, resume, stop) and the on-screen buttons act
 * on the same player. Audio focus changes, phone calls and noisy-audio broadcasts pause playback
 * and set flags that decide whether a later focus gain or call end resumes it. A Handler repaints
 * progress every 100 ms while playing, and a FileObserver closes the dialog when the playing file
 * no longer exists.
 */
package com.melvotor.soundrecorder.mvp.screen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotor.soundrecorder.state.PlaybackState;
import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.helper.DateFormatUtils;
import com.melvotor.soundrecorder.helper.DoNotDisturbHelper;
import com.melvotor.soundrecorder.util.FileNameUtils;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.MediaUtils;
import com.melvotor.soundrecorder.model.RecordItem;
import com.melvotor.soundrecorder.model.RecordList;
import com.melvotor.soundrecorder.session.MediaSessionController;
import com.melvotor.soundrecorder.mvp.base.BaseFragment;
import com.vsmart.soundrecorder.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class PlaybackDialog<V extends PlaybackView, P extends PlaybackPresenter>
        extends BaseFragment<V, P>
        implements PlaybackView, MediaSessionController.PlaybackControl {

    /**
     * Message codes for volumeHandler: FADING_DOWN steps the gain toward 0.2, FADING_UP steps it
     * back to 1.0, and FADING_SET applies arg1 and arg2 directly.
     */
    private static final int VOLUME_FADING_DOWN = 4010;

    private static final int VOLUME_FADING_UP = 4011;

    private static final int VOLUME_FADING_SET = 4012;

    /**
     * Shared list from StateQueries; position indexes into it for previous/next navigation.
     */
    private RecordList recordingList;

    /**
     * Position of current playing item;
     */
    private int position;

    /**
     * Current recording to play
     */
    private RecordItem recording;

    /**
     * Path of the recording being played, first from the arguments and then from each item
     * loadRecording switches to; every MediaPlayer and FileWatcher is built from it.
     */
    private String filePath;

    /**
     * Treated as seconds, since it is multiplied by 1000 before being formatted.
     */
    private long date;

    /**
     * Duration in milliseconds shown in maxDurationText; onCreate replaces the argument value with
     * the file's metadata duration when that can be read.
     */
    private int maxDuration;

    /**
     * Media player reference
     */
   private MediaPlayer mediaPlayer;

    /**
     * Set when a transient focus loss or a call pauses playback; while it or pausedByCall is set,
     * a later AUDIOFOCUS_GAIN or CALL_STATE_IDLE resumes. A permanent focus loss while paused
     * clears both.
     */
    private boolean pausedByFocusLoss;

    /**
     * Set together with pausedByFocusLoss; cleared on every focus gain, and at call end only after
     * focus was regained.
     */
    private boolean pausedByCall;

    /**
     * True after a can-duck focus loss started fading the volume down; the next focus gain that
     * does not resume playback fades it back up or resets it.
     */
    private boolean volumeDucked;

    /**
     * Handler for progress updates
     */
    private Handler handler = new Handler();

    /**
     * Current playback state
     */
    private PlaybackState playState = PlaybackState.IDLE;

    // UI widgets
    private TextView fileNameView;
    private TextView dateText;
    private TextView maxDurationText;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton closeButton;
    private TextView playedTimeText;
    private TextView remainingTimeText;

    /**
     * Lets onResume start playback only on the first resume, not on each return to the foreground.
     */
    private boolean resumed = false;

    /**
     * Audio manager to request audio focus
     */
    private AudioManager audioManager;
    /**
     * Steps the player volume for ducking; created in onCreate before any focus change can reach
     * it.
     */
    private VolumeFadeHandler volumeHandler;
    /**
     * Non-null exactly while the noisy-audio receiver is registered, which keeps registration to a
     * single receiver.
     */
    private BroadcastReceiver noisyReceiver;
    /**
     * Kept so stopPlaying can remove phoneStateListener; assigned again each time a player is
     * prepared.
     */
    private TelephonyManager telephonyManager;
    /**
     * Null when nothing is being watched, which lets resumePlaying create a watcher only if none
     * exists.
     */
    private FileWatcher fileWatcher;
    /**
     * Last position read by progressUpdater, in milliseconds.
     */
    private int currentPosition;
    /**
     * Updates play progress (SeekBar and Now Time/Remaining Time TextViews)
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                // Reschedules itself only while PLAYING, so after a pause or a seek the runnable
                // paints once and then stops until scheduleProgressUpdate is called again.
                if (playState == PlaybackState.PLAYING) {
                    scheduleProgressUpdate();
                }
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);

                // update now time
                playedTimeText.setText(MediaUtils.formatDuration(currentPosition));

                // update remaining time
                String remainingTime = MediaUtils.formatDuration(
                        mediaPlayer.getDuration() - currentPosition);
                // Shows duration minus position with a leading minus, e.g. a 65000 ms file at 5000
                // ms shows the formatted 60000 ms.
                remainingTimeText.setText("-" + remainingTime);
            }
        }
    };

    /**
     * The forward button that calls this is hidden on the last item, so from the UI position + 1
     * names an existing item.
     */
    private void playNext() {
        Logger.info(tag, "doPlayNext()");
        loadRecording(recordingList.getItem(position + 1), position + 1);
    }

    /**
     * The back button that calls this is hidden on the first item, so from the UI position - 1 is
     * never negative.
     */
    private void playPrevious() {
        Logger.info(tag, "doPlayPrevious");
        loadRecording(recordingList.getItem(position - 1), position - 1);
    }

    /**
     * Shows or hides previous/next button depending on the position of the current recording
     */
    private void updateNavigationButtons() {
        // Each arrow is GONE at its own end of the list, so a single-item list hides both.
        if (isFirstRecording()) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

        if (isLastRecording()) {
            forwardButton.setVisibility(View.GONE);
        } else {
            forwardButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isFirstRecording() {
        return (position == 0);
    }

    private boolean isLastRecording() {
        // E.g. position 4 in a list of size 5 is last.
        return (position == recordingList.getSize() - 1);
    }

    /**
     * Pauses current playing, SeekBar update callbacks are cancelled
     */
    private void pausePlaying() {
        Logger.info(tag, "pausePlaying");
        // The icon and the progress callbacks change even when nothing is playing; only the player
        // and playState depend on the guard below.
        playPauseButton.setImageDrawable(
                getResources().getDrawable(R.drawable.playback_dialog_play_button, null));
        handler.removeCallbacks(progressUpdater);
        // MediaPlayer.pause throws in states other than started or paused, and the guard also
        // keeps a STOPPED or IDLE state from turning into PAUSED.
        if (mediaPlayer != null && playState == PlaybackState.PLAYING) {
            mediaPlayer.pause();
            playState = PlaybackState.PAUSED;
            MediaSessionController.getInstance().setPlayState(playState);
        }
    }

    /**
     * Asks for music-stream focus up to 10 times, sleeping 50 ms after each refusal, so it can
     * block the calling thread for about 500 ms. It returns false only when the last result is
     * AUDIOFOCUS_REQUEST_FAILED.
     */
    private boolean requestAudioFocus() {
        Logger.info(tag, "requestAudioFocus()");
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        for (int i = 0; i < 10; i++) {
            result = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                break;
            }
            SystemClock.sleep(50);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.error(tag, "requestAudioFocus is failed");
            return false;
        }
        return true;
    }

    private void resumePlaying() {
        Logger.info(tag, "resumePlaying");
        // With no player there is nothing to resume; togglePlayback builds one through
        // startPlaying instead.
        if (mediaPlayer == null) {
            return;
        }
        if (!requestAudioFocus()) return;

        playPauseButton.setImageDrawable(
                getResources().getDrawable(R.drawable.playback_dialog_pause_button, null));
        // Cleared before rescheduling so only one progressUpdater is queued.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.start();
        // A watcher may already exist from the earlier start; creating one only when null avoids a
        // second observer on the same file.
        if (fileWatcher == null) {
            fileWatcher = new FileWatcher(filePath,
                    FileObserver.ATTRIB | FileObserver.DELETE | FileObserver.MOVE_SELF);
            fileWatcher.setPath(filePath);
            fileWatcher.startWatching();
        }
        playState = PlaybackState.PLAYING;
        MediaSessionController.getInstance().setPlayState(playState);
        scheduleProgressUpdate();
    }

    /**
     * Starts play of current recording
     */
    private void startPlaying() {
        Logger.info(tag, "start playing");

        // Without focus nothing is built, so the dialog keeps its current state.
        if (!requestAudioFocus()) return;

        playPauseButton.setImageDrawable(
                getResources().getDrawable(R.drawable.playback_dialog_pause_button, null));

        // Callers reach this only with mediaPlayer null or right after loadRecording has stopped
        // and released the old player.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            // Call-state listening starts only once the file is prepared; stopPlaying removes it.
            telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            // The duration in milliseconds becomes the SeekBar range, so progress values map
            // directly to seek positions.
            seekBar.setMax(mediaPlayer.getDuration());

            // The listener starts the player, marks it PLAYING and watches the file for attribute
            // changes, deletion and moves.
            mediaPlayer.setOnPreparedListener(mp -> {
                mediaPlayer.start();
                playState = PlaybackState.PLAYING;
                MediaSessionController.getInstance().setPlayState(playState);
                fileWatcher = new FileWatcher(filePath,
                        FileObserver.ATTRIB | FileObserver.DELETE | FileObserver.MOVE_SELF);
                fileWatcher.setPath(filePath);
                fileWatcher.startWatching();
            });

        } catch (IOException e) {
            Logger.error(tag, "prepare() failed");
            // can't prepare audio file for play so close dialog, as onCreate does
            mediaPlayer.release();
            // Nulling the field makes a later play attempt build a new player instead of using the
            // released one.
            mediaPlayer = null;
            // Focus was granted above, so it is given back here.
            audioManager.abandonAudioFocus(focusListener);
            Toast.makeText(getContext(), R.string.file_can_not_be_played, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        // At the natural end the player is released but playState is left STOPPED, not IDLE, which
        // play() checks to allow a restart.
        mediaPlayer.setOnCompletionListener(mp -> stopPlaying(false));
        scheduleProgressUpdate();
        //Don't allow to go asleep while playing
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Queues one repaint 100 ms ahead; resumePlaying and the seek handlers remove any pending one
     * first so repaints don't pile up.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Switches to another list item: the old player is stopped with the state reset to IDLE, the
     * fields and header texts are refilled from the item, and startPlaying is called for the new
     * file.
     */
    private void loadRecording(RecordItem recording, int position) {
        stopPlaying(true);
        this.recording = recording;
        this.position = position;
        maxDuration = this.recording.getDuration();
        filePath = this.recording.getPath();
        date = this.recording.getDateAdded();

        fileNameView.setText(FileNameUtils.removeExtension(this.recording.getDisplayName()));
        dateText.setText(DateFormatUtils.formatFullDateTime(getContext(), date * 1000));
        maxDurationText.setText(MediaUtils.formatDuration(maxDuration));
        // Arrow visibility follows the new position.
        updateNavigationButtons();
        startPlaying();

    }

    /**
     * Starts play at given position
     *
     * @param position position to seek to, in milliseconds
     */
    private void startPlayingAt(int position) {
        // Used when the SeekBar is moved with no player: prepares a new one and seeks to the
        // chosen millisecond without requesting focus or starting it, so a later play button press
        // or session play resumes from that point.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.seekTo(position);
            mediaPlayer.setOnCompletionListener(mp -> stopPlaying(false));
            telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        } catch (IOException e) {
            // Unlike startPlaying, no focus was requested here, so none is abandoned.
            Logger.error(tag, "prepare() failed");
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(getContext(), R.string.file_can_not_be_played, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        // Keeps the screen on as long as the prepared player exists; stopPlaying clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @param pause <code>true</code>, if need to pause playing
     */
    private void togglePlayback(boolean pause) {
        if (!pause) {
            // Chooses by whether a player exists: none means build one, while an existing one,
            // paused or prepared by startPlayingAt, is resumed.
            if (mediaPlayer == null) {
                startPlaying();
            } else {
                resumePlaying();
            }
        } else {
            pausePlaying();
        }
    }

    /**
     * Registers or unregisters a broadcast receiver for headsets noisy events
     * @param enable <code>true</code>, if need to register broadcast receiver
     */
    private void registerNoisyReceiver(boolean enable) {
        if (enable) {
            // Skipped when a receiver is already held or no Activity is attached, so repeated
            // calls register at most one.
            if (noisyReceiver != null) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        Logger.debug(tag, "AudioManager.ACTION_AUDIO_BECOMING_NOISY");
                        // pause() acts only while PLAYING; no resume flag is set, so playback
                        // stays paused after this broadcast.
                        pause();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            getActivity().registerReceiver(noisyReceiver, intentFilter);
        } else {
            // Only a receiver this object registered is unregistered, so a second disable call
            // does nothing.
            if (noisyReceiver != null) {
                getActivity().unregisterReceiver(noisyReceiver);
                noisyReceiver = null;
            }
        }


    }

    /**
     * Watches the playing file and, on any watched event, checks on the main thread whether it
     * still exists, dismissing the dialog when it does not. FileObserver delivers events on its
     * own background thread, hence the posted check.
     */
    private class FileWatcher extends FileObserver {

        private final Handler mainHandler;
        private String path = null;

        /**
         * Creates a FileObserver to monitor changes on the file-system entry pointed to by path.
         *
         * @param path  File or directory to watch for changes
         * @param mask  The event or events (added together) to watch for
         */
        public FileWatcher(String path, int mask) {
            super(path, mask);
            // A main-looper Handler makes the existence check and the dismissal run on the UI
            // thread.
            mainHandler = new Handler(getContext().getMainLooper());
        }

        /**
         * Stores the path the check reads; callers set it right after construction.
         */
        public void setPath(String path) {
            this.path = path;
        }

        private final Runnable checkFileRunnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(path)) {
                    Logger.debug(tag, "path is empty");
                }
                File f = new File(path);
                // Only a missing file closes the dialog; an attribute change with the file still
                // present leaves playback running.
                if (!f.exists()) {
                    Logger.debug(tag, "run - stop play and close play scene");
                    // The state-loss variant lets the dismissal go ahead even after the host's
                    // state has been saved.
                    dismissAllowingStateLoss();
                }
            }
        };

        @Override
        public void onEvent(int event, String path) {
            Logger.info(tag, "onEvent - playing file is something changed");
            // Each event posts the same runnable, so a burst of events gives several checks.
            mainHandler.post(checkFileRunnable);
        }
    }


    /**
     * Tears down everything tied to the current file: watcher, call listener, icon, progress
     * callbacks, player, focus and the keep-screen-on flag. resetState true ends in IDLE, as when
     * switching items or destroying; false leaves STOPPED after a player was released, or the old
     * state if there was none.
     */
    private void stopPlaying(boolean resetState) {
        Logger.info(tag, "stopPlaying");
        if (fileWatcher != null) {
            fileWatcher.stopWatching();
            fileWatcher = null;
        }
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.playback_dialog_play_button, null));
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            // Stop, reset and release free the native player; nulling the field tells
            // togglePlayback to build a new one.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = PlaybackState.STOPPED;
        }
        if (resetState) {
            playState = PlaybackState.IDLE;
        }
        // The bar is pushed to its end, as after a completed play.
        seekBar.setProgress(seekBar.getMax());
        MediaSessionController.getInstance().setPlayState(playState);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // Stops any player, unregisters the noisy receiver and releases the media session before
        // the base teardown.
        Logger.info(tag, "onDestroy");
        if (mediaPlayer != null) {
            stopPlaying(true);
        }
        registerNoisyReceiver(false);
        MediaSessionController.getInstance().release();
        super.onDestroy();


    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(tag, "onPause");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds widgets from the base view, wires the seek and button handlers, and fills the
        // header from the values onCreate read.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        fileNameView = root.findViewById(R.id.playback_dialog_file_name);
        dateText = root.findViewById(R.id.playback_dialog_date);
        maxDurationText = root.findViewById(R.id.playback_dialog_max_duration);
        seekBar = root.findViewById(R.id.playback_dialog_seek_bar);
        playedTimeText = root.findViewById(R.id.playback_dialog_played_time);
        remainingTimeText = root.findViewById(R.id.playback_dialog_remaining_time);
        closeButton = root.findViewById(R.id.playback_dialog_close_button);

        // initialize seekbar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // User moves seek a live player and cancel the pending repaint; with no player a
                // new one is prepared at that point. Changes made by code, such as
                // progressUpdater's own setProgress, return early so they trigger nothing.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    handler.removeCallbacks(progressUpdater);
                } else if (mediaPlayer == null && fromUser) {
                    startPlayingAt(progress);
                } else {
                    return;
                }
                // One repaint follows each user move, so the times update even while paused.
                scheduleProgressUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Repaints stop while the thumb is held so it is not pulled back to the player
                // position.
                if (mediaPlayer != null) {
                    handler.removeCallbacks(progressUpdater);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    handler.removeCallbacks(progressUpdater);
                    // Seeks again to the final thumb position when the drag ends.
                    mediaPlayer.seekTo(seekBar.getProgress());

                    scheduleProgressUpdate();
                }
            }
        });
        closeButton.setOnClickListener(v -> dismiss());
        playPauseButton = root.findViewById(R.id.playback_dialog_play_pause_button);
        playPauseButton.setOnClickListener(
                v -> togglePlayback(playState == PlaybackState.PLAYING)
        );

        backButton = root.findViewById(R.id.playback_dialog_back_button);
        forwardButton = root.findViewById(R.id.playback_dialog_forward_button);

        backButton.setOnClickListener(v -> playPrevious());

        forwardButton.setOnClickListener(v -> playNext());
        // Uses the position taken from the arguments.
        updateNavigationButtons();
        // The name here comes from the path, while loadRecording uses the item's display name.
        String fileName = FileNameUtils.getFileName(filePath);
        fileNameView.setText(FileNameUtils.removeExtension(fileName));
        maxDurationText.setText(MediaUtils.formatDuration(maxDuration));
        dateText.setText(DateFormatUtils.formatFullDateTime(getContext(), date * 1000));

        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_playback_layout;
    }

    @Override
    protected PlaybackPresenter createPresenter(PlaybackView view) {
        return new PlaybackPresenter<>(view);
    }

    /**
     * Applies per-channel gain to the current player; with no player it does nothing, and an
     * IllegalStateException from a player in the wrong state is logged, not thrown.
     */
    public void setVolume(float left, float right) {
        Logger.info(tag, String.format(Locale.US, "setVolume L : %f / R : %f", left, right));
        try {
            if (mediaPlayer != null)
                mediaPlayer.setVolume(left, right);
        } catch (IllegalStateException e) {
            Logger.errorWithThrowable(tag, "IllegalStateException", e);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Logger.info(tag, "onAudioFocusChange - focusChange : " + focusChange);
                    switch (focusChange) {
                        // A transient loss while playing pauses and sets both flags, so the next
                        // gain resumes.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // if another app starts playing or recording audio
                            if (playState == PlaybackState.PLAYING) {
                                pausedByFocusLoss = true;
                                pausedByCall = true;
                                pausePlaying();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // permanent loss: pause without resuming on a later gain
                            if (playState == PlaybackState.PLAYING) {
                                pausePlaying();
                            } else if (playState == PlaybackState.PAUSED) {
                                pausedByFocusLoss = false;
                                pausedByCall = false;
                            }
                            break;
                        // Resuming takes priority over unducking, and pausedByCall is cleared on
                        // every gain.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (playState == PlaybackState.PAUSED &&
                                    (pausedByFocusLoss || pausedByCall)) {
                                pausedByFocusLoss = false;
                                resumePlaying();
                            } else if (volumeDucked) {
                                volumeDucked = false;

                                if (playState == PlaybackState.PLAYING) {
                                    // Pending fade-down steps are removed first so the two fades
                                    // do not alternate.
                                    volumeHandler.removeMessages(VOLUME_FADING_DOWN);
                                    volumeHandler.sendEmptyMessage(VOLUME_FADING_UP);
                                } else if (playState == PlaybackState.PAUSED) {
                                    // Paused playback is reset straight to full volume instead of
                                    // faded.
                                    setVolume(1, 1);
                                }
                            }
                            pausedByCall = false;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Fades to 20% in 0.05 steps every 10 ms, about 16 steps from full
                            // volume.
                            if (playState == PlaybackState.PLAYING) {
                                Logger.debug(tag,
                                        "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : fade down until volume 20%");
                                volumeDucked = true;
                                volumeHandler.removeMessages(VOLUME_FADING_UP);
                                volumeHandler.sendEmptyMessage(VOLUME_FADING_DOWN);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    // Pauses playback on ringing or off hook and resumes it when the call ends
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.info(tag, "mPhoneStateListener : " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // With Do Not Disturb on, ringing or an active call leaves playback untouched.
                    if (DoNotDisturbHelper.isDndEnabled(getContext())) {
                        // ignore incoming call when DnD is enabled
                        Logger.info(tag, "Ringing or Off hook but DnD enabled");
                        break;
                    } else {
                        if (playState == PlaybackState.PLAYING) {
                            pausedByFocusLoss = true;
                            pausedByCall = true;
                            pausePlaying();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only if a pause flag is set and focus is granted again; the inner
                    // branch follows the AUDIOFOCUS_GAIN case.
                    if (playState == PlaybackState.PAUSED &&
                            (pausedByFocusLoss || pausedByCall) &&
                            requestAudioFocus()) {
                        Logger.info(tag, "request audio focus success");
                        if (playState == PlaybackState.PAUSED &&
                                (pausedByFocusLoss || pausedByCall)) {
                            pausedByFocusLoss = false;
                            resumePlaying();
                        } else if (volumeDucked) {
                            volumeDucked = false;
                            if (playState == PlaybackState.PLAYING) {
                                volumeHandler.removeMessages(VOLUME_FADING_DOWN);
                                volumeHandler.sendEmptyMessage(VOLUME_FADING_UP);
                            } else if (playState == PlaybackState.PAUSED) {
                                setVolume(1, 1);
                            }
                        }
                        pausedByCall = false;
                    }
                    break;
                default:
                    break;

            }
        }
    };


    /**
     * Static, so it holds no implicit reference to the dialog; the WeakReference lets the dialog
     * be collected while messages are queued, and messages handled after that are dropped.
     */
    private static class VolumeFadeHandler extends Handler {
        WeakReference<PlaybackDialog> owner;
        /**
         * Current gain per channel; each message adjusts it and passes it to setVolume.
         */
        float leftVolume = 1;
        float rightVolume = 1;

        VolumeFadeHandler(PlaybackDialog dialog) {
            owner = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackDialog dialog = owner.get();
            if (dialog == null) {
                return;
            }
            switch (msg.what) {

                case VOLUME_FADING_UP:
                    // Fades up by 0.01 every 10 ms, e.g. from 0.2 that is about 80 steps, roughly
                    // 0.8 s.
                    leftVolume += 0.01f;
                    rightVolume += 0.01f;
                    if (leftVolume < 1 && rightVolume < 1) {
                        // Removing before re-sending keeps at most one pending step per direction.
                        removeMessages(VOLUME_FADING_UP);
                        sendEmptyMessageDelayed(VOLUME_FADING_UP, 10);
                    } else {
                        // Clamped so the float steps end at exactly full volume.
                        leftVolume = 1.0f;
                        rightVolume = 1.0f;
                    }
                    break;
                case VOLUME_FADING_DOWN:
                    leftVolume -= 0.05f;
                    rightVolume -= 0.05f;
                    if (leftVolume > 0.2f && rightVolume > 0.2f) {
                        removeMessages(VOLUME_FADING_DOWN);
                        sendEmptyMessageDelayed(VOLUME_FADING_DOWN, 10);
                    } else {
                        // Clamped to the 20% floor.
                        leftVolume = 0.2f;
                        rightVolume = 0.2f;
                    }
                    break;
                case VOLUME_FADING_SET:
                    // Takes both gains from the message's int arguments as given.
                    leftVolume = msg.arg1;
                    rightVolume = msg.arg2;
                    break;
                default:
                    return;
            }
            // Each handled code ends by applying the new gains to the player.
            dialog.setVolume(leftVolume, rightVolume);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume starts playback; later resumes leave the state as it was, e.g. paused
        // by the user.
        if (!resumed) {
            resumed = true;
            togglePlayback(playState == PlaybackState.PLAYING);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the item's arguments and the shared list, gets audio services and the media
        // session ready, and replaces the argument duration with the file's metadata duration.
        MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
        volumeHandler = new VolumeFadeHandler(this);
        recordingList = StateQueries.getMediaData();
        position = getArguments().getInt("KEY_PLAY_FILE_POSITION");
        maxDuration = getArguments().getInt("KEY_PLAY_MAX_DURATION");
        filePath = getArguments().getString("KEY_PLAY_PATH");
        date = getArguments().getLong("KEY_PLAY_DATE");
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The session starts with the initial IDLE state and gets this dialog as the target of its
        // play, pause, resume and stop commands.
        MediaSessionController.getInstance().activatePlayState(playState);
        MediaSessionController.getInstance().setControl(this);
        try {
            // Reading metadata here also shows whether the file is readable before the view is
            // built; a failure shows a toast and dismisses.
            mediaMetadata.setDataSource(filePath);
            String dur = mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (dur != null) {
                // The metadata duration is a decimal millisecond string, e.g. "65000" becomes
                // 65000.
                maxDuration = Integer.parseInt(dur);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(tag, "can not setDataSource for MediaMetadata", e);
            Toast.makeText(getContext(), R.string.file_can_not_be_played, Toast.LENGTH_SHORT).show();
            // can't prepare audio file for play so close dialog
            dismiss();
        } finally {
            try {
                // Released in finally so the retriever is freed on both paths.
                mediaMetadata.release();
            } catch (IOException e) {
                Logger.errorWithThrowable(tag, "MediaMetadataRetriever release failed", e);
            }
        }
        // Registered here and unregistered in onDestroy.
        registerNoisyReceiver(true);


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void play() {
        // Session play only restarts a STOPPED item, from a seeked player if there is one, as the
        // play button does. Pause/resume covers the PAUSED state.
        if (playState == PlaybackState.STOPPED) {
            togglePlayback(false);
        }
    }

    @Override
    public void stop() {
        // Only PLAYING and PAUSED have a player to tear down; IDLE and STOPPED are left alone.
        if (playState != PlaybackState.STOPPED && playState != PlaybackState.IDLE) {
            stopPlaying(false);
        }
    }

    @Override
    public void pause() {
        // In any other state a session pause does nothing.
        if (playState == PlaybackState.PLAYING) {
            pausePlaying();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void resume() {
        // Only a paused player is resumed; resumePlaying requests focus itself.
        if (playState == PlaybackState.PAUSED) {
            resumePlaying();
        }
    }
}
