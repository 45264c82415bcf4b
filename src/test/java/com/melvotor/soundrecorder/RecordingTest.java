/*
 * Drives the recorder app through Robolectric from starting a recording to a saved, discarded or
 * refused one. It checks the outcome through StateQueries, the notification layout, files in the
 * recordings folder and the MediaStore title. Most tests start from startRecording, then act
 * through taps, dialog buttons, broadcasts, call-state changes or the MediaRecorder shadow, and
 * call idle before asserting. The helpers read private fields by reflection to reach the live
 * MediaRecorder and the media session binder, so they depend on those field names.
 */
package com.melvotor.soundrecorder;

import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.session.MediaSessionController;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.stubs.Microphone;
import com.melvotor.soundrecorder.stubs.PhoneState;
import com.vsmart.soundrecorder.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 6: record, pause/resume, save, abort, auto stop. */
public class RecordingTest extends AppTest {

    /**
     * Folder where finished recordings are expected, under the stubbed storage root; onlyRecording
     * and the abort test list the .m4a files in it.
     */
    private static final File RECORDINGS = new File(PhoneState.STORAGE_ROOT, "SoundRecorder");

    /**
     * Grants permissions first, then launches MainActivity with no intent and starts recording, so
     * each caller gets an activity whose recording is already running.
     */
    private MainActivity startRecording() {
        grantAll();
        MainActivity activity = launch(null);
        record(activity);
        return activity;
    }

    /**
     * Looks up the notification by the same fixed id that the first test expects as the foreground
     * notification id, so both checks refer to one notification.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(117506050);
    }

    /**
     * The content view's layout id tells which state the notification shows; the tests compare it
     * with the recording, paused and saved layouts.
     */
    private int notificationLayout() {
        return notification().contentView.getLayoutId();
    }

    /**
     * Queries the external audio table for the row whose _data column equals the file path and
     * returns its title, or null when no row matches; try-with-resources closes the cursor.
     */
    private String mediaStoreTitle(File file) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title"}, "_data = ?", new String[]{file.getPath()}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Finds the dialog fragment by tag and returns its dialog; when no fragment has that tag, the
     * getDialog call throws a NullPointerException and the test fails.
     */
    private AlertDialog dialog(MainActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * A save counts as complete only when the state is STOPPED, the file exists, and MediaStore
     * holds the file name without .m4a as its title (Meeting.m4a gives Meeting). The notification
     * must also have switched to the saved layout.
     */
    private void assertSaved(File file) {
        assertEquals(RecordState.STOPPED, StateQueries.getRecordState());
        assertTrue(file.isFile());
        assertEquals(file.getName().replace(".m4a", ""), mediaStoreTitle(file));
        assertEquals(R.layout.notification_saved_layout, notificationLayout());
    }

    /**
     * Requires exactly one .m4a file in the folder and returns it; zero files or several fail the
     * count check.
     */
    private File onlyRecording() {
        File[] files = RECORDINGS.listFiles((dir, name) -> name.endsWith(".m4a"));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void recordRunsInForegroundWithTimeAndWave() {
        // Quality "0" is expected to give a sampling rate of 48000, which is checked on the
        // recorder shadow below.
        app.getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE).edit()
                .putString("KEY_REC_QUALITY", "0").commit();
        MainActivity activity = startRecording();
        assertEquals(48000, shadowRecorder().getAudioSamplingRate());
        assertEquals(RecordState.RECORDING, StateQueries.getRecordState());
        // The last wave page must span at least 1000, which shows that wave data kept coming in
        // while recording ran.
        assertTrue(StateQueries.getWaveData().getLastPage().getDuration() >= 1000);
        assertNotEquals("00:00.00", ((TextView) view(activity, R.id.time_recording)).getText().toString());
        assertEquals(117506050, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.layout.notification_recording_layout, notificationLayout());
    }

    @Test
    public void saveThroughStopDialogKeepsTypedName() {
        MainActivity activity = startRecording();
        // The save tap first pauses the recording and opens the name dialog; the recording is
        // stopped and saved only through the dialog's positive button.
        tap(activity, R.id.save_button);
        assertEquals(RecordState.PAUSED, StateQueries.getRecordState());
        AlertDialog dialog = dialog(activity, "DIALOG_STOP_RECORD");
        ((EditText) dialog.findViewById(R.id.dialog_stop_record_edit_name)).setText("Meeting");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertSaved(new File(RECORDINGS, "Meeting.m4a"));
        assertEquals("Meeting has been saved", ShadowToast.getTextOfLatestToast());
        // A non-empty file shows that audio data was written, not just an empty file created.
        assertTrue(new File(RECORDINGS, "Meeting.m4a").length() > 0);
        // The stopped service no longer listens to the call state.
        assertEquals(PhoneStateListener.LISTEN_NONE,
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
    }

    @Test
    public void autoNamingSavesWithoutDialog() {
        // With auto naming on, the save tap stops and saves at once, with no dialog, and the
        // generated name starts with Recording_.
        app.getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("AUTO_NAMING", true).commit();
        MainActivity activity = startRecording();
        tap(activity, R.id.save_button);
        assertSaved(onlyRecording());
        assertTrue(onlyRecording().getName().startsWith("Recording_"));
    }

    @Test
    public void stopDialogChecksName() {
        // Creates the recordings folder so that createNewFile below can make the clashing
        // Taken.m4a inside it.
        new File(RECORDINGS, "Taken.m4a").getParentFile().mkdirs();
        MainActivity activity = startRecording();
        try {
            new File(RECORDINGS, "Taken.m4a").createNewFile();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        tap(activity, R.id.save_button);
        AlertDialog dialog = dialog(activity, "DIALOG_STOP_RECORD");
        EditText name = dialog.findViewById(R.id.dialog_stop_record_edit_name);
        TextView error = dialog.findViewById(R.id.dialog_stop_file_name_error);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The checks run as the text changes. Empty text, a colon or a full-width asterisk each
        // disable OK. Fifty characters keeps OK enabled but shows the length-limit message.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("a:b");
        assertFalse(ok.isEnabled());
        assertEquals(app.getString(R.string.invalid_character), error.getText().toString());
        name.setText("a\uFF0Ab");
        assertFalse(ok.isEnabled());
        name.setText("x".repeat(50));
        assertTrue(ok.isEnabled());
        assertEquals(app.getString(R.string.name_length_max_reach), error.getText().toString());
        // A name that already exists passes the typing checks but is refused on OK: the dialog
        // stays open with the exists message, and the recording stays PAUSED.
        name.setText("Taken");
        ok.performClick();
        idle(0);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.file_name_exists), error.getText().toString());
        assertEquals(RecordState.PAUSED, StateQueries.getRecordState());
    }

    @Test
    public void pauseAndResumeFromButtonNotificationAndHeadset() throws Exception {
        // Vibrate-when-ringing is set to 1 before recording, so the test can see whether pausing
        // changes it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        MainActivity activity = startRecording();
        tap(activity, R.id.record_pause_button);
        assertEquals(RecordState.PAUSED, StateQueries.getRecordState());
        // The ringer was not muted, so the user's vibrate setting stays.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, -1));
        assertEquals(R.layout.notification_paused_layout, notificationLayout());

        // The notification's resume button arrives as a broadcast limited to this package,
        // carrying the clicked button's id as an extra.
        app.sendBroadcast(new Intent("ACTION_NOTIFICATION_BUTTON_CLICK").setPackage(app.getPackageName())
                .putExtra("EXTRA_BUTTON_CLICKED", R.id.notification_resume_button));
        // The resume is checked only after idle(1100), a longer wait than the idle(0) used
        // elsewhere.
        idle(1100);
        assertEquals(RecordState.RECORDING, StateQueries.getRecordState());
        assertEquals(R.layout.notification_recording_layout, notificationLayout());

        // The same HEADSETHOOK down event toggles the state: the first press pauses the recording
        // and the second resumes it.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        pressMediaButton(key);
        assertEquals(RecordState.PAUSED, StateQueries.getRecordState());
        pressMediaButton(key);
        assertEquals(RecordState.RECORDING, StateQueries.getRecordState());
    }

    /** What the system does with a headset key: it hands it to the active session's binder. */
    private void pressMediaButton(Intent key) throws Exception {
        // Takes the controller's private MediaSession and that session's private callback binder,
        // then invokes onMediaButton with system-like caller arguments and the key intent, as the
        // platform would for a hardware key.
        Object session = field(MediaSessionController.getInstance(), MediaSessionController.class, "mediaSession");
        Object stub = field(session, MediaSession.class, "mCbStub");
        stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class,
                android.os.ResultReceiver.class).invoke(stub, "android", 1000, 1000, key, 0, null);
        idle(0);
    }

    /**
     * Reads a private field declared on the given class, so owner may be an instance of a
     * subclass; a wrong name throws NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void abortDialogDiscardsRecording() {
        MainActivity activity = startRecording();
        tap(activity, R.id.abort_button);
        // In the abort dialog, the negative button is the one that discards the recording.
        dialog(activity, "DIALOG_ABORT").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(RecordState.CANCELED, StateQueries.getRecordState());
        // Discarding leaves no .m4a file and also removes the .temp_recording file.
        assertEquals(0, RECORDINGS.listFiles((dir, name) -> name.endsWith(".m4a")).length);
        assertFalse(new File(RECORDINGS, ".temp_recording").exists());
    }

    @Test
    public void callShutdownAndMaxLengthStopAndSave() {
        // Three stop triggers run in turn: a call, a shutdown broadcast and the maximum length.
        // Each saved file is deleted afterwards, so onlyRecording finds exactly one file after the
        // next trigger.
        startRecording();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(0);
        assertSaved(onlyRecording());
        // The call state goes back to idle; otherwise the next record attempt would be refused, as
        // refusalsShowToastAndCancel shows for an off-hook call.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        onlyRecording().delete();

        MainActivity activity = launch(null);
        record(activity);
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        idle(0);
        assertSaved(onlyRecording());
        onlyRecording().delete();

        record(activity);
        // Fires the recorder's own info listener with the max-duration code, as MediaRecorder does
        // when its length limit is reached.
        MediaRecorder.OnInfoListener info = shadowRecorder().getInfoListener();
        info.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle(0);
        assertSaved(onlyRecording());
    }

    /**
     * Reads RecordingManager's private mediaRecorder and returns its Robolectric shadow; any
     * reflection failure becomes an AssertionError, so static callers need no throws clause.
     */
    private static ShadowMediaRecorder shadowRecorder() {
        try {
            Object recorder = field(com.melvotor.soundrecorder.session.RecordingManager.getInstance(),
                    com.melvotor.soundrecorder.session.RecordingManager.class, "mediaRecorder");
            return shadowOf((MediaRecorder) recorder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the app and taps record while the caller's blocking condition holds. It then
     * expects the given toast, CANCELED in the session controller, and a service field that is
     * still null.
     */
    private void assertRefused(int message) {
        grantAll();
        MainActivity activity = launch(null);
        tap(activity, R.id.record_pause_button);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(RecordState.CANCELED, MediaSessionController.getInstance().getRecordState());
        assertTrue(service == null);
    }

    @Test
    public void refusalsShowToastAndCancel() {
        // Each blocking condition is set, checked with assertRefused, then cleared, so each later
        // refusal comes from its own condition alone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertRefused(R.string.call_error_recording);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Both global keys are set, but only scren_recording is reset afterwards.
        Settings.Global.putInt(app.getContentResolver(), "scren_recording", 1);
        Settings.Global.putInt(app.getContentResolver(), "key_screen_record_audio_perm", 1);
        assertRefused(R.string.screen_recording_active);
        Settings.Global.putInt(app.getContentResolver(), "scren_recording", 0);

        // A level of 1 while discharging must be refused as low battery; setting 80 afterwards
        // lets the storage check be reached on its own.
        PhoneState.setBattery(app, 1, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertRefused(R.string.unable_to_record_low_battery);
        PhoneState.setBattery(app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // With zero free blocks, recording must be refused for lack of memory.
        PhoneState.setFreeBlocks(0);
        assertRefused(R.string.unable_to_record_not_enough_memory);
    }

    /** A microphone that another app holds: start fails after prepare, as MediaRecorder's does. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends Microphone {
        @Override
        @Implementation
        protected void start() {
            throw new RuntimeException("start failed");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void failedStartGivesBackRingerAndStatusBar() {
        // Mute ringer is turned on so the failed start has a muted ringer and status bar state to
        // give back. Afterwards, the ring stream must be unmuted and no status bar disable flags
        // may remain.
        app.getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_MUTE_RINGER", true).commit();
        assertRefused(R.string.recording_failed);
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING));
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(StatusBarManager.class));
        assertEquals(0, statusBar.getDisableFlags());
    }
}
