/*
 * Runs one microphone recording session at a time: it checks storage, battery, calls and screen
 * capture, configures and starts a MediaRecorder, samples its amplitude every 40 ms, and on stop
 * moves the temporary file into the recording directory and registers it with MediaStore. The
 * public start, pause, resume, stop and cancel calls each delegate to a synchronized internal
 * method, so they share one instance lock and the single `state` field. Each state change is
 * posted sticky on the event bus, while audio-focus loss and size or duration limits only post
 * stop requests for a listener to act on. While recording, status-bar alerts are suppressed and
 * the ringer may be muted; the release and pause paths restore them.
 */
package com.melvotor.soundrecorder.session;

import android.app.StatusBarManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.melvotor.soundrecorder.helper.FileUtils;
import com.melvotor.soundrecorder.helper.StorageUtils;
import com.melvotor.soundrecorder.util.AppContextHolder;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.util.ReflectionUtils;
import com.melvotor.soundrecorder.model.EncoderConfig;
import com.melvotor.soundrecorder.model.PageList;
import com.melvotor.soundrecorder.model.RecordProgress;
import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.state.ResultCode;

import java.io.File;
import java.io.IOException;

public class RecordingManager {
    /**
     * Instance field, so each use reads it through the singleton.
     */
    private final String TAG = RecordingManager.class.getSimpleName();
    /**
     * Static monitor held by the wave timer tick while it reads and advances `waveData` and
     * `elapsedTime`; it is separate from the instance lock the synchronized methods use.
     */
    private static final Object LOCK = new Object();
    private MediaRecorder mediaRecorder;
    /**
     * Only `setRecorderState` assigns this, and it posts an event only when the value really
     * changes.
     */
    private RecordState state = RecordState.IDLE;
    /**
     * Wall-clock millis taken right after `MediaRecorder.start()` succeeds. It stays 0 until the
     * first start, so `isRecordLongEnough` is true before any recording.
     */
    private long recordStartTime;
    /**
     * Temporary output path for the current session; reset to an empty string after stop or
     * cancel.
     */
    private String filePath;
    /**
     * Milliseconds of recording as counted by the wave timer, 40 per tick, not measured from a
     * clock.
     */
    private int elapsedTime;
    private Handler handler;
    private Runnable waveTimerTask;
    private PageList waveData;
    /**
     * Holds the VIBRATE_WHEN_RINGING value read by `disableSystemSound`; -1 means there is nothing
     * to restore.
     */
    private int savedVibrateSetting = -1;

    private EncoderConfig recordConfig;
    private final EventBus eventBus = EventBus.getDefault();
    private AudioManager audioManager;
    private static RecordingManager instance;

    /**
     * Private so instances come only from `getInstance`.
     */
    private RecordingManager() {
    }

    /**
     * Builds a prepared but unstarted recorder for `recordingFile`. Storage and battery are
     * checked before any recorder exists, so those failures need no cleanup. Every later failure
     * goes through `releaseUnstartedRecorder`, which also gives back audio focus, so on any non-OK
     * result `mediaRecorder` is null and focus is not held. On OK the caller must still call
     * `start()`.
     */
    private synchronized ResultCode prepareRecord(String recordingFile, EncoderConfig encoderConfig) {
        if (StorageUtils.getAvailableStorage(recordingFile) <= 0) {
            return ResultCode.NOT_ENOUGH_STORAGE;
        }
        if (isLowBattery()) {
            return ResultCode.LOW_BATTERY;
        }
        try {
            mediaRecorder = new MediaRecorder();
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(TAG, "MediaRecorder RuntimeException !", e);
            return ResultCode.FAIL;
        }
        // Created lazily here and kept. `disableSystemSound`, `enableSystemSound` and
        // `requestAudioFocus` use it without a null check, so they rely on this method having run
        // once.
        if (audioManager == null) {
            audioManager = (AudioManager) AppContextHolder.getAppContext().getSystemService(Context.
                    AUDIO_SERVICE);
        }
        boolean requestFocusSuccess = requestAudioFocus();
        if (!requestFocusSuccess) {
            Logger.error(TAG, "prepareRecord: request audiofocus fail");
            releaseUnstartedRecorder();
            return ResultCode.REQUEST_AUDIO_FOCUS_FAIL;
        }
        // Read again from preferences, so a quality change between construction of the config and
        // this point wins.
        int quality = PreferenceUtils.getIntPreference("KEY_REC_QUALITY", 1);
        encoderConfig.setQuality(quality);
        try {
            // The audio source has to be set before the output format and encoder, which is why it
            // comes first and is the only setter given its own failure path.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "prepareRecord Exception", e);
            releaseUnstartedRecorder();
            return ResultCode.FAIL;
        }
        // Get mode: 1 mean mono, 2 mean stereo
        int recMode = PreferenceUtils.getIntPreference("KEY_REC_MODE", 1);
        mediaRecorder.setAudioChannels(recMode);
        mediaRecorder.setOutputFile(recordingFile);
        mediaRecorder.setMaxDuration(encoderConfig.getMaxDuration());
        mediaRecorder.setOutputFormat(encoderConfig.getOutputFormat());
        mediaRecorder.setAudioEncoder(encoderConfig.getEncoder());
        // The size limit comes from the config for this target path; crossing it or the duration
        // limit fires the info listener installed in `startRecordInternal`.
        long maxFileSize = encoderConfig.getMaxFileSize(recordingFile);
        mediaRecorder.setMaxFileSize(maxFileSize);
        mediaRecorder.setAudioEncodingBitRate(encoderConfig.getBitRate());
        mediaRecorder.setAudioSamplingRate(encoderConfig.getSamplingRate());
        try {
            mediaRecorder.prepare();
        } catch (IOException exception) {
            Logger.errorWithThrowable(TAG, "IOException", exception);
            releaseUnstartedRecorder();
            return ResultCode.FAIL;
        }
        playFakeSoundOnFirstRecord();
        return ResultCode.OK;
    }

    /** Frees a recorder that did not start, and gives back the audio focus taken for it. */
    private void releaseUnstartedRecorder() {
        mediaRecorder.release();
        mediaRecorder = null;
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Posts sticky so a late subscriber gets the current state. Setting the same value twice, e.g.
     * STOPPED after STOPPED, posts nothing.
     */
    private synchronized void setRecorderState(RecordState value) {
        Logger.debug(TAG, "setRecorderState " + value.name());
        boolean changed = (state != value);
        state = value;
        if (changed)
            eventBus.postSticky("RECORD_STATE_CHANGED", value);

    }
    /**
     * Returns whatever `File.renameTo` reports; false means the file was not moved.
     */
    private boolean renameFile(String oldPath, String newPath) {
        File file = new File(oldPath);
        File newFile = new File(newPath);
        return file.renameTo(newFile);
    }
    /**
     * Turns the temporary recording into a named file and returns its MediaStore id, or -1. For
     * name "Memo", the target is the default recording dir + "/Memo" + the config's extension. If
     * that exists, `FileUtils.makeUniquePath` picks another path, and a file still found there is
     * deleted before the rename. After a failed rename or insert, `cancelRecord` runs, so the
     * state passes through CANCELED before the caller sets STOPPED.
     */
    private long saveFile(String name) {
        String tempSavingPath = filePath;
        File file = new File(tempSavingPath);
        if (file.exists() && !file.isDirectory()) {
            long duration;
            // Duration is read before the move, from the temporary path, and becomes 0 when the
            // metadata lacks it.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(tempSavingPath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                retriever.release();
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "MediaMetadataRetriever release failed", e);
            }
            if (durationStr != null) {
                duration = Long.parseLong(durationStr);
            } else {
                duration = 0;
            }
            String fileExtension = recordConfig.getFileExtension();
            Logger.debug(TAG, "saveFile save to new file !!!");
            String newFilePath = StorageUtils.getDefaultRecordingDir() + "/" + name +
                    fileExtension;
            Logger.debug(TAG, "saveFile - newFilePath : " + newFilePath);
            File newFile = new File(newFilePath);
            if (!StorageUtils.isExistFile(file)) {
                Logger.error(TAG, "cancel recording while save by Hidden file doesn't exist");
                cancelRecord();
                return -1;
            }
            if (StorageUtils.isExistFile(newFile)) {
                Logger.error(TAG, "rename saving file while save by saving file already exist");
                newFilePath = FileUtils.makeUniquePath(newFilePath, fileExtension);
                Logger.debug(TAG, "saveFile - new newFilePath : " + newFilePath);
                newFile = new File(newFilePath);
                if (StorageUtils.isExistFile(newFile)) {
                    Logger.debug(TAG, "saveFile - newFilePath : " + newFilePath);
                    if (!newFile.delete()) {
                        Logger.error(TAG, "Fail to delete saveFile !!");
                    }
                }
            }
            boolean result = renameFile(tempSavingPath, newFilePath);
            Logger.debug(TAG, "move result : " + result);
            if (!result) {
                Logger.error(TAG, "cancel recording while save by can not rename file");
                cancelRecord();
                return -1;
            }
            // Drops the extension again for TITLE: "Memo" plus the extension gives back "Memo".
            String musicName = newFile.getName().substring(0, newFile.getName().lastIndexOf('.'));
            Logger.debug(TAG, "saveFile name : " + musicName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, musicName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, musicName + fileExtension);
            values.put(MediaStore.MediaColumns.MIME_TYPE, recordConfig.getMimeType());
            values.put(MediaStore.MediaColumns.DATA, newFile.getPath());
            values.put(MediaStore.MediaColumns.DURATION, duration);
            values.put(MediaStore.MediaColumns.SIZE, newFile.length());
            // MediaStore date columns are in seconds, hence the division of the millisecond
            // timestamp.
            values.put(MediaStore.MediaColumns.DATE_ADDED, newFile.lastModified() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, newFile.lastModified() / 1000);
            values.put(MediaStore.Audio.Media.TRACK, 0);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, 0);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
            values.put(MediaStore.Audio.Media.ARTIST, "Sound Recorder");
            values.put(MediaStore.Audio.Media.ALBUM, "Sounds");
            values.put(MediaStore.Audio.Media.IS_DRM, 0);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
            Uri uri = FileUtils.insertAudio(newFile.getPath(), values);
            if (uri != null) {
                Logger.info(TAG, "insertDB success : " + newFile.getPath());
                return FileUtils.getAudioIdByPath(newFile.getPath());
            } else {
                Logger.error(TAG, "cancel recording while save by Content Resolver insert failed");
                cancelRecord();
                if (!newFile.delete()) {
                    Logger.error(TAG, "Fail to delete saveFile !!");
                }
                return -1;
            }
        } else {
            Logger.error(TAG, "Abnormal hiddenPath - path : " + tempSavingPath);
            return -1;
        }
    }

    /**
     * Returns -1 without touching the recorder when less than a second has run, so the session
     * keeps recording. It also returns -1 when the state is neither RECORDING nor PAUSED. The wave
     * timer stops before the recorder is released so no tick reads a released recorder. STOPPED is
     * set whatever `saveFile` returned.
     */
    private synchronized long stopRecordInternal(String name) {
        Logger.info(TAG, "stopRecordInternal - mRecorderState : " + state);
        if (!isRecordLongEnough()) {
            return -1;
        }
        stopWaveTimer();
        if (!releaseMediaRecorder()) {
            return -1;
        }
        long fileID = saveFile(name);
        setRecorderState(RecordState.STOPPED);
        elapsedTime = 0;
        filePath = "";
        StorageUtils.clearTempFiles();
        releaseWaveData();
        return fileID;
    }

    /**
     * Sets CANCELED and clears the session even when `releaseMediaRecorder` returns false (e.g.
     * nothing was recording); the return value only reports whether a recorder was released.
     */
    private synchronized boolean cancelRecordInternal() {
        stopWaveTimer();
        boolean ret = releaseMediaRecorder();
        setRecorderState(RecordState.CANCELED);
        elapsedTime = 0;
        filePath = "";
        StorageUtils.clearTempFiles();
        releaseWaveData();
        return ret;
    }
    /**
     * Needs `audioManager` set, which `prepareRecord` does first. A SecurityException from the
     * reflective call or the settings write is logged and stops the remaining steps.
     */
    private void disableSystemSound() {
        Logger.info(TAG, "disableSystemSound");
        try {
            StatusBarManager statusBarManager =
                    AppContextHolder.getAppContext().
                    getSystemService(StatusBarManager.class);
            if (statusBarManager != null) {
                // Suppress notification alerts from the status bar while recording
                ReflectionUtils.invoke(statusBarManager, ReflectionUtils.getMethod(
                                StatusBarManager.class, "disable", int.class),
                        262144);
            }
            // With the ringer mute preference on, the ring stream is muted and the current
            // vibrate-when-ringing value is saved before it may be changed, so `enableSystemSound`
            // can write the old value back.
            boolean isMuteRinger = PreferenceUtils.getBooleanPreference(
                    "KEY_MUTE_RINGER", false);
            if (isMuteRinger) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.
                        ADJUST_MUTE, 0);
                savedVibrateSetting = Settings.System.getInt(AppContextHolder.getAppContext().
                                getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                        savedVibrateSetting == 0) {
                    Settings.System.putInt(AppContextHolder.getAppContext().getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING, 1);
                }
            }
        } catch (SecurityException e) {
            Logger.error(TAG, "disableSystemSound : " + e);
        }
    }
    /**
     * Undoes `disableSystemSound`. Flag 0 clears the status-bar disable. The ringer is unmuted and
     * the vibrate setting restored only when the ringer mode is normal, so in silent or vibrate
     * mode the saved value stays for a later call.
     */
    private void enableSystemSound() {
        if (AppContextHolder.getAppContext() == null) {
            return;
        }
        Logger.info(TAG, "enableSystemSound");
        try {
            StatusBarManager statusBarManager =
                    AppContextHolder.getAppContext().
                            getSystemService(StatusBarManager.class);
            if (statusBarManager != null) {
                ReflectionUtils.invoke(statusBarManager, ReflectionUtils.getMethod(
                                StatusBarManager.class, "disable", int.class),
                        0);
            }
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE,
                        0);
                // savedVibrateSetting is written back only when disableSystemSound read it; -1
                // means it did not.
                if (savedVibrateSetting != -1) {
                    Settings.System.putInt(AppContextHolder.getAppContext().getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING, savedVibrateSetting);
                    savedVibrateSetting = -1;
                }
            }
        } catch (SecurityException e) {
            Logger.error(TAG, "enableSystemSound : "  + e);
        }
    }
    /**
     * Opens the default notification sound and stops it right after start, so nothing is heard for
     * any length. An IOException is printed and the player still released.
     */
    private void playFakeSoundOnFirstRecord() {
        // todo: check whether it has been played before or not
        if(!PreferenceUtils.getBooleanPreference("KEY_NEED_TO_FAKE_PLAY", true)) {
            return;
        }
        Logger.info(TAG,"fake a player when record first time");
        MediaPlayer player = new MediaPlayer();
        try {

            Uri res = Settings.System.DEFAULT_NOTIFICATION_URI;
            player.setDataSource(AppContextHolder.getAppContext(), res);
            player.prepare();
            player.start();
            player.stop();
            player.release();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
        }
    }
    /**
     * Double-checked lazy creation: the unsynchronized test skips locking once the instance
     * exists, and the second test inside the block stops two racing threads from each constructing
     * one.
     */
    public static RecordingManager getInstance() {
        if (null == instance) {
            synchronized (RecordingManager.class) {
                if (null == instance) {
                    instance = new RecordingManager();
                }
            }
        }
        return instance;
    }
    /**
     * Called from `startRecordInternal` before the wave timer starts, so the first tick finds a
     * list to add to.
     */
    private void initWaveData() {
        waveData = new PageList();
    }
    /**
     * Two checks: a cellular call (any state but CALL_STATE_IDLE) and the audio mode, which is not
     * MODE_NORMAL during in-app communication calls too. A missing telephony or audio service
     * counts as idle for that check.
     */
    private boolean isCallIdle() {
        TelephonyManager telephonyManager = ((TelephonyManager) AppContextHolder.getAppContext().
                getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Logger.info(TAG, "isCallIdle - phone call is not idle");
                return false;
            }
        }
        AudioManager audioManager = (AudioManager) AppContextHolder.getAppContext().
                getSystemService(Context.AUDIO_SERVICE);
        int audioModeHold = AudioManager.MODE_NORMAL;
        if (audioManager != null)
            audioModeHold = audioManager.getMode();
        if (audioModeHold != AudioManager.MODE_NORMAL) {
            Logger.info(TAG, "isCallIdle - communication call is not idle");
            return false;
        }
        return true;
    }
    /**
     * A sticky intent is read by registering a null receiver, so nothing stays registered.
     * Example: level 1 of scale 100 gives 1%, which is low unless the status is charging; a
     * missing level defaults to the scale, i.e. 100%. A scale of 0 is treated as low to avoid
     * dividing by zero.
     */
    private boolean isLowBattery() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = AppContextHolder.getAppContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, scale);
        if (scale == 0) {
            return true;
        }
        float batteryPct = (level * 100f) / (float) scale;
        if (batteryPct <= 1 && status != BatteryManager.BATTERY_STATUS_CHARGING) {
            Logger.info(TAG, "isLowBattery - Battery Level = " + level + "/" + scale);
            Logger.info(TAG, "isLowBattery - Battery Status = " + status);
            return true;
        }
        return false;
    }

    /**
     * True only when both global settings equal 1; either one missing reads as 0.
     */
    private boolean isScreenRecording() {
        int isScreenRecord = Settings.Global.getInt(AppContextHolder.getAppContext().
                getContentResolver(), "scren_recording", 0);
        int isScreenRecordAudio = Settings.Global.getInt(AppContextHolder.getAppContext().
                getContentResolver(), "key_screen_record_audio_perm", 0);
        return isScreenRecord == 1 && isScreenRecordAudio == 1;
    }
    /**
     * Both the ring and notification volumes must be 0; with no `audioManager` the answer is
     * false.
     */
    private boolean isVolumeMuted() {
        boolean isVolumeMuted = false;
        if (audioManager != null) {
            int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            if (ringVolume == 0 && notificationVolume == 0) {
                isVolumeMuted = true;
            }
        }
        return isVolumeMuted;
    }
    /**
     * Refuses within the first second and outside RECORDING. The timer stops first so the elapsed
     * count freezes. A failed `pause()` is only logged, and the state still becomes PAUSED.
     */
    private synchronized boolean pauseRecordInternal() {
        Logger.info(TAG, "pauseRecord - mRecorderState : " + state);
        if (!isRecordLongEnough()) {
            return false;
        }
        if (null == mediaRecorder) {
            Logger.error(TAG, "pauseRecord MediaRecorder is null !!!");
            return false;
        }
        if (state != RecordState.RECORDING) {
            return false;
        }
        stopWaveTimer();
        try {
            mediaRecorder.pause();
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(TAG, "pauseRecord failed", e);
        }
        setRecorderState(RecordState.PAUSED);
        enableSystemSound();
        return true;
    }
    /**
     * Does not change `state`; callers set STOPPED or CANCELED afterwards. Returns true for
     * RECORDING or PAUSED even when `stop()` throws, because the finally block still drops the
     * recorder and restores system sound. Focus is abandoned also when the recorder was already
     * null.
     */
    private synchronized boolean releaseMediaRecorder() {
        Logger.info(TAG, "releaseMediaRecorder - mRecorderState : " + state);
        if ((state != RecordState.RECORDING) && (state !=
                RecordState.PAUSED))
            return false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (IllegalStateException e) {
                Logger.errorWithThrowable(TAG, "IllegalStateException", e);
            } catch (RuntimeException e) {
                Logger.errorWithThrowable(TAG, "RuntimeException:", e);
            } finally {
                mediaRecorder = null;
                enableSystemSound();
            }
        }
        if (null != audioManager) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        return true;
    }
    /**
     * Both callers stop the wave timer first, so no tick reads the list after it is nulled.
     */
    private void releaseWaveData() {
        if (waveData != null) {
            waveData.clear();
            waveData = null;
        }
    }
    /**
     * Tries up to 10 times with 50 ms sleeps after each refusal, about half a second at most,
     * blocking the calling thread. Only AUDIOFOCUS_REQUEST_FAILED counts as failure, so any other
     * final result returns true.
     */
    private boolean requestAudioFocus() {
        Logger.info(TAG, "requestAudioFocus()");
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        for (int i = 0; i < 10 ; i++) {
            result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                SystemClock.sleep(50L);
            } else {
                break;
            }
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.error(TAG, "requestAudioFocus is failed");
            return false;
        }
        return true;
    }
    /**
     * Only PAUSED can resume; every other state gets the same result code. System sound is
     * suppressed again unless ring and notification volumes are both already 0. With no recorder,
     * the state still becomes RECORDING and the timer restarts.
     */
    private synchronized ResultCode resumeRecordInternal() {
        Logger.info(TAG, "resumeRecord - mRecorderState : " + state);
        if (state != RecordState.PAUSED) {
            return ResultCode.CAN_NOT_RESUME_RECORD_WHILE_IDLE;
        }
        boolean requestSuccess = requestAudioFocus();
        if (!requestSuccess) {
            Logger.error(TAG, "resumeRecord: request audio focus fail");
            return ResultCode.REQUEST_AUDIO_FOCUS_FAIL;
        }
        if (state == RecordState.PAUSED) {
            boolean isVolumeMuted = isVolumeMuted();
            if (!isVolumeMuted)
                disableSystemSound();

            if (mediaRecorder != null) {
                try {
                    mediaRecorder.resume();
                } catch (RuntimeException e) {
                    Logger.errorWithThrowable(TAG, "resumeRecord failed", e);
                    return ResultCode.FAIL;
                }
            }
        }
        setRecorderState(RecordState.RECORDING);
        startWaveTimer();
        return ResultCode.OK;
    }
    /**
     * Only the RECORDING state is refused here. A fresh config and temporary path are made for
     * each start, and `saveFile` later reads that config's extension and MIME type.
     */
    private synchronized ResultCode startRecordInternal() {
        if (state == RecordState.RECORDING) {
            Logger.error(TAG, "startRecord - it is already recording state");
            return ResultCode.CAN_NOT_START_RECORD_WHILE_RECORDING;
        }
        if (!isCallIdle()) {
            Logger.error(TAG, "startRecord - can not record during call");
            return ResultCode.RECORD_DURING_CALL;
        }
        if (isScreenRecording()) {
            Logger.error(TAG, "startRecord - is screen recording");
            return ResultCode.SCREEN_RECORDING_ACTIVE;
        }

        int quality = PreferenceUtils.getIntPreference("KEY_REC_QUALITY", 1);
        recordConfig = new EncoderConfig(quality);
        filePath = StorageUtils.newTempFilePath(recordConfig.getFileExtension());
        Logger.info(TAG, "startRecord - mRecorderState : " + state);
        ResultCode prepareResult = prepareRecord(filePath, recordConfig);
        if (prepareResult == ResultCode.OK) {
            // Both the size and duration limits post the same stop request; the recorder is not
            // stopped here.
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                Logger.info(TAG, "onInfo what: " + what + " extra: " + extra);
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    Logger.info(TAG, "onInfo max file size has reached");
                    eventBus.postNonSticky("SERVICE_STOP_RECORD_MAX_LENGTH", null);
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Logger.info(TAG, "onInfo max file duration has reached");
                    eventBus.postNonSticky("SERVICE_STOP_RECORD_MAX_LENGTH", null);
                }
            });
            // System sound is suppressed before `start()` so the start itself is covered; each
            // failure path undoes both the recorder setup and that suppression.
            try {
                disableSystemSound();
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                Logger.errorWithThrowable(TAG, "startRecord failed due to illegalStateException",
                        e);
                releaseUnstartedRecorder();
                enableSystemSound();
                return ResultCode.FAIL;
            } catch (RuntimeException e) {
                Logger.errorWithThrowable(TAG, "startRecord failed due to RuntimeException",
                        e);
                releaseUnstartedRecorder();
                enableSystemSound();
                return ResultCode.FAIL;
            }
            // Start time, wave list, state and timer are set only after `start()` succeeded, so a
            // failed start leaves the previous state as it was.
            recordStartTime = System.currentTimeMillis();
            initWaveData();
            setRecorderState(RecordState.RECORDING);
            startWaveTimer();
        }
        return prepareResult;
    }
    /**
     * Reuses an existing task; otherwise creates one that reposts itself every 40 ms. After 25
     * ticks `elapsedTime` is 1000. The Handler binds to the Looper of the thread that first calls
     * this method.
     */
    private void startWaveTimer() {
        if (null == waveTimerTask) {
            waveTimerTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        try {
                            waveData.addPage(new RecordProgress(
                                    elapsedTime,
                                    mediaRecorder.getMaxAmplitude()));
                        } catch (RuntimeException e) {
                            // A failed amplitude read skips the sample, but the list is still
                            // posted and the elapsed time still advances.
                            Logger.error("TIMBER", "timer run fail!");
                            e.printStackTrace();
                        }
                        eventBus.postSticky("WAVE_DATA_CHANGED", waveData);
                        elapsedTime += 40;
                    }
                    // `stopWaveTimer` nulls `handler`, so a tick already running does not post
                    // itself again.
                    if (handler != null) {
                        handler.postDelayed(this, 40L);
                    }
                }
            };
        }
        if (null == handler) {
            handler = new Handler();
        }
        handler.postDelayed(waveTimerTask, 40L);
    }
    /**
     * Nulling the task makes the next `startWaveTimer` build a new one.
     */
    private void stopWaveTimer() {
        if (handler != null) {
            handler.removeCallbacks(waveTimerTask);
            handler = null;
            waveTimerTask = null;
        }
    }

    /**
     * Reacts to every kind of focus loss, including duck-able transient loss, only while RECORDING
     * or PAUSED, and only by posting a stop request for a listener.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.
            OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            Logger.info(TAG, "onAudioFocusChange - focusChange : " + focusChange);

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (state == RecordState.RECORDING || state == RecordState.PAUSED) {
                    eventBus.postNonSticky("SERVICE_STOP_RECORD", null);
                }
            }
        }
        // Appends the calling Binder uid to the default text.
        @Override
        public String toString() {
            return super.toString() + Binder.getCallingUid();
        }
    };
    /**
     * Returns the MediaStore id of the saved file, or -1 when the session was too short, not
     * active, or could not be saved.
     */
    public long stopRecord(String name) {
        return stopRecordInternal(name);
    }
    public boolean cancelRecord() {
        return cancelRecordInternal();
    }
    /**
     * Strictly over 1000 ms: stopping 800 ms or exactly 1000 ms after start returns false, so stop
     * and pause are refused.
     */
    public boolean isRecordLongEnough() {
        return (System.currentTimeMillis() - recordStartTime > 1000L);
    }
    public boolean pauseRecord() {
        return pauseRecordInternal();
    }
    public ResultCode resumeRecord() {
        return resumeRecordInternal();
    }
    public ResultCode startRecord() {
        return startRecordInternal();
    }
}
