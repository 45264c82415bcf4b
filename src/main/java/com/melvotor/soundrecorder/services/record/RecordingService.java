/*
 * Android service that runs one recording session. onStartCommand starts RecordingManager's
 * recorder and, on success, moves the service to the foreground with a custom notification; on
 * failure it sets CANCELED and stops. MediaSessionController holds the record state: each command
 * method calls RecordingManager and, on success, sets the new state there. ServiceEventBridge gets
 * this service as its ServiceCallback and is registered from onCreate to onDestroy, and the media
 * session reaches pause and resume through PlaybackControl. One fixed notification id is rebuilt
 * by updateRecorderState for RECORDING, PAUSED and STOPPED, and patched by updateDuration. An
 * off-hook call or a shutdown broadcast while RECORDING saves under a default name.
 */
package com.melvotor.soundrecorder.services.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.helper.RecordingFileNames;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.MediaUtils;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.state.ResultCode;
import com.melvotor.soundrecorder.session.MediaSessionController;
import com.melvotor.soundrecorder.session.RecordingManager;
import com.vsmart.soundrecorder.R;

public class RecordingService extends Service implements ServiceCallback, MediaSessionController.PlaybackControl {

    private final static String TAG = RecordingService.class.getSimpleName();

    private ServiceEventBridge eventBridge;
    private MediaSessionController sessionController;
    /**
     * Built by startRecording and updateRecorderState; updateDuration edits its contentView in
     * place, so it has to be set before the first duration update.
     */
    private Notification notification = null;
    private String savedFileName;
    /**
     * Set by onRecordingSaved and read only when the STOPPED layout is built, to show the
     * max-length line.
     */
    private boolean saveLimitReached;
    /**
     * Last value passed to updateDuration; the recording and paused layouts show it each time they
     * are rebuilt.
     */
    private int elapsedSeconds;
    private TelephonyManager telephonyManager;
    private ShutdownReceiver shutdownReceiver;
    private EventBus eventBus;

    /**
     * Registered in onCreate and unregistered in onDestroy. It saves only for ACTION_SHUTDOWN
     * while the state is RECORDING, so a paused recording is not saved on shutdown.
     */
    private class ShutdownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((Intent.ACTION_SHUTDOWN.equals(action)) &&
                    (sessionController != null) && (sessionController.getRecordState().equals(RecordState.RECORDING))) {
                saveOnCall();
            }
        }
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.info(TAG, "mPhoneStateListener : " + state);
            // Only an off-hook call while RECORDING saves. Other call states and a paused
            // recording are ignored.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if ((sessionController != null) && (sessionController.getRecordState().equals( RecordState.RECORDING))) {
                    saveOnCall();
                }
            }
        }
    };

    /**
     * Shared by the call and shutdown paths; unlike onRecordingSaved it shows no toast and leaves
     * saveLimitReached as it was.
     */
    private void saveOnCall() {
        String callBackFileName = RecordingFileNames.getDefaultFileName();
        RecordingManager recMgr = RecordingManager.getInstance();
        // stopRecord returns -1L on failure. In that case the state and savedFileName stay
        // unchanged.
        if (recMgr.stopRecord( callBackFileName) == -1L) {
            return;
        }
        sessionController.updateRecordState(RecordState.STOPPED);
        savedFileName = callBackFileName;
        // Saved as by the save button: the service stops and the saved notification stays.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopServiceSelf();
    }

    private PendingIntent createButtonIntent(int id){
        // The button's view id is both the extra and the PendingIntent request code, so pause,
        // resume and stop each get their own PendingIntent instead of sharing one. The receiving
        // side tells them apart by EXTRA_BUTTON_CLICKED.
        Intent intent = new Intent("ACTION_NOTIFICATION_BUTTON_CLICK");
        intent.putExtra("EXTRA_BUTTON_CLICKED", id);
        return PendingIntent.getBroadcast(this, id, intent,0);
    }

    private RemoteViews createRemoteViews(RecordState recorderState) {
        RemoteViews rv;
        int playPauseId;
        // RECORDING and PAUSED differ only in layout and in which play/pause id gets a click
        // intent; both also wire the stop button. STOPPED shows the saved name with no buttons,
        // and IDLE or CANCELED fall to default and return null.
        switch (recorderState) {
            case RECORDING:
                // recording
                rv = new RemoteViews(getPackageName(), R.layout.notification_recording_layout);
                rv.setTextViewText(R.id.notification_duration, MediaUtils.formatDuration(elapsedSeconds));
                playPauseId = R.id.notification_pause_button;
                break;
            case PAUSED:
                // paused
                rv = new RemoteViews(getPackageName(), R.layout.notification_paused_layout);
                rv.setTextViewText(R.id.notification_duration, MediaUtils.formatDuration(elapsedSeconds));
                playPauseId = R.id.notification_resume_button;
                break;
            case STOPPED:
                // saved
                rv = new RemoteViews(getPackageName(), R.layout.notification_saved_layout);
                // Each build inflates a fresh layout, so the max-length line only has to be made
                // visible, never hidden again.
                if (saveLimitReached) {
                    rv.setViewVisibility(R.id.notification_max_length_reached, View.VISIBLE);
                }
                rv.setTextViewText(R.id.notification_file_name_saved,
                        getString(R.string.filename_has_been_saved, savedFileName));
                return rv; // no more extra button to set click handler
            default:
                return null;
        }

        // for recording & paused state
        rv.setOnClickPendingIntent(playPauseId, createButtonIntent(playPauseId));
        rv.setOnClickPendingIntent(R.id.notification_stop_button,
                createButtonIntent(R.id.notification_stop_button));
        return rv;
    }

    private PendingIntent createContentIntent(RecordState state) {
        Intent openMainActivity = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK clears
        // any existing task before MainActivity opens.
        openMainActivity.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // If saved, launching the files tab
        if (state ==  RecordState.STOPPED) {
            openMainActivity.putExtra(
                    "KEY_MAIN_ACTIVITY_LAUNCH_TAB", "MAIN_ACTIVITY_LAUNCH_TAB_FILES");
        } else {
            // else launching to recording view
            openMainActivity.putExtra(
                    "KEY_MAIN_ACTIVITY_LAUNCH_TAB", "MAIN_ACTIVITY_LAUNCH_TAB_RECORD");
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild overwrite the extras of the
        // one content intent, so the tab opened matches the latest state.
        return PendingIntent.getActivity(this, 0, openMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification(RecordState state) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "sound_recorder_notification_channel_6.0.8");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(createRemoteViews(state));
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setContentIntent(createContentIntent(state));
        return builder.build();
    }

    private void createNotificationChannel() {
        String name = getString(R.string.app_name);
        // Runs on every start command; creating a channel with an existing id does not add a
        // second channel. Low importance and no sound keep the repeated duration updates quiet.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("sound_recorder_notification_channel_6.0.8", name, importance);
        channel.setSound(null, null);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.createNotificationChannel(channel);
    }

    private void unregisterShutdownReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the null check and reset keep a second call from failing.
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
    }

    private void registerShutdownReceiver() {
        shutdownReceiver = new ShutdownReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutdownReceiver, filter);
    }

    private void startRecording() {
        ResultCode result = RecordingManager.getInstance().startRecord();
        // On any failure the matching toast is shown (codes not listed show none), the state goes
        // to CANCELED, and the service stops without entering the foreground.
        if (result != ResultCode.OK) {
            int msg;
            switch (result) {
                case RECORD_DURING_CALL:
                    msg = R.string.call_error_recording;
                    MediaUtils.showToastFromResource(this, msg);
                    break;
                case CAN_NOT_START_RECORD_WHILE_RECORDING:
                    msg = R.string.other_already_recording;
                    MediaUtils.showToastFromResource(this, msg);
                    break;
                case NOT_ENOUGH_STORAGE:
                    msg = R.string.unable_to_record_not_enough_memory;
                    MediaUtils.showToastFromResource(this, msg);
                    break;
                case LOW_BATTERY:
                    msg = R.string.unable_to_record_low_battery;
                    MediaUtils.showToastFromResource(this, msg);
                    break;
                case FAIL:
                    msg = R.string.recording_failed;
                    MediaUtils.showToastFromResource(this, msg);
                    break;
                case SCREEN_RECORDING_ACTIVE:
                    msg =  R.string.screen_recording_active;
                    MediaUtils.showToastFromResource(this, msg);
                    break;
                default:
                    break;
            }
            sessionController.updateRecordState(RecordState.CANCELED);
            stopServiceSelf();
            return;
        }
        // Start service successfully
        notification = buildNotification(RecordState.RECORDING);
        // Every later notify uses this same id, so updates replace this notification instead of
        // adding new ones.
        startForeground(117506050, notification);
        sessionController.updateRecordState(RecordState.RECORDING);
    }

    @Override // implementing ServiceCallback
    public Context getContext() {
        return this;
    }

    @Override // implementing ServiceCallback
    public void updateDuration(int elapsedSecond) {
        // The elapsed total is stored, and the duration text is patched on the existing
        // notification's contentView instead of rebuilding the notification, then posted again
        // under the same id.
        this.elapsedSeconds = elapsedSecond;
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(this);
        RemoteViews remoteViews = notification.contentView;
        remoteViews.setTextViewText(R.id.notification_duration, MediaUtils.formatDuration(elapsedSeconds));
        notifyMgr.notify(117506050, this.notification);
    }

    @Override
    public void updateRecorderState(RecordState newState) {
        Logger.debug(TAG, "updateNotificationLayout - recorderState: " + newState.toString());
        // IDLE and CANCELED leave whatever notification is showing; any other state rebuilds it
        // from the layout chosen in createRemoteViews.
        if (newState == RecordState.IDLE || newState == RecordState.CANCELED) {
            // not creating notification for this case
            return;
        }
        notification = buildNotification(newState);
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(this);
        notifyMgr.notify(117506050, notification);
    }

    @Override
    public void onRecordingSaved(String newSavedPath, boolean saveLimitReached) {

        // Stored before stopRecord so the STOPPED layout can show the max-length note; it stays
        // set even when the stop fails.
        this.saveLimitReached = saveLimitReached;

        long ret = RecordingManager.getInstance().stopRecord(newSavedPath);
        // -1L means the stop failed: the method returns with the service still running and the
        // state unchanged.
        if (ret == -1L) {
            return;
        }

        sessionController.updateRecordState(RecordState.STOPPED);
        savedFileName = newSavedPath;
        MediaUtils.showToast(this,
                getString(R.string.filename_has_been_saved, newSavedPath));
        // Detached, the saved notification stays when the service stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopServiceSelf();
    }

    private void stopServiceSelf() {
        stopSelf();
    }

    @Override
    public void onRecordingPaused() {
        // The state moves to PAUSED only when pauseRecord reports true.
        boolean isRecordingSessionActive = RecordingManager.getInstance().pauseRecord();
        if (isRecordingSessionActive) {
            sessionController.updateRecordState(RecordState.PAUSED);
        }
    }

    @Override
    public void onRecordingCanceled() {
        // The service stops even when cancelRecord returns false; in that case the state is left
        // as it was.
        boolean isRecordingSessionActive = RecordingManager.getInstance().cancelRecord();
        if (isRecordingSessionActive) {
            sessionController.updateRecordState(RecordState.CANCELED);
        }
        stopServiceSelf();
    }

    @Override
    public void onRecordingResumed() {
        ResultCode retCode = RecordingManager.getInstance().resumeRecord();
        // Only OK moves the state back to RECORDING; any other code is dropped without a toast.
        if (retCode == ResultCode.OK) {
            sessionController.updateRecordState(RecordState.RECORDING);
        }
    }


    /**
     * Has no methods, so a client that binds gets no direct handle on the service.
     */
    public class RecordingBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind");
        return new RecordingBinder();
    }

    public RecordingService() {
        super();
        Logger.debug(TAG, "new Service: " + this);
        // The bridge is created here but registered only in onCreate and unregistered in
        // onDestroy.
        eventBus = EventBus.getDefault();
        eventBridge = new ServiceEventBridge<>(eventBus, this);
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
        super.onCreate();
        eventBridge.register();

        sessionController = MediaSessionController.getInstance();
        // The shared controller is reset to IDLE and given this service as its PlaybackControl,
        // through which pause and resume below can be called.
        sessionController.activateRecordState(RecordState.IDLE);
        sessionController.setControl(this);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Call state changes reach phoneStateListener until onDestroy switches the listener to
        // LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        registerShutdownReceiver();
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        // Each field is released and nulled in turn; the null checks let onDestroy run even if
        // onCreate did not finish setting them.
        if (sessionController != null) {
            sessionController.release();
            sessionController = null;
        }
        if (eventBridge != null) {
            eventBridge.unregister();
            eventBridge = null;
        }
        notification = null;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;
        unregisterShutdownReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand");
        createNotificationChannel();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A saved notification was detached rather than removed when the last session stopped, so
        // it is cancelled here before the new session starts.
        notificationManager.cancel(117506050); // dismiss any previous notification
        startRecording();
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // an interrupted recording is not started again on its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "onUnBind");
        return super.onUnbind(intent);
    }

    @Override
    public void play() {
        // do nothing
    }

    @Override
    public void pause() {
        onRecordingPaused();
    }

    @Override
    public void stop() {
        // do nothing
    }

    @Override
    public void resume() {
        onRecordingResumed();
    }
}
