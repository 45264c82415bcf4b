package com.melvotor.soundrecorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.mvp.screen.PlaybackDialog;
import com.melvotor.soundrecorder.state.PlaybackState;
import com.melvotor.soundrecorder.stubs.PhoneState;
import com.vsmart.soundrecorder.R;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 12: list, select, delete, rename, share, play. */
public class FilesTest extends AppTest {

    private MainActivity openFiles() {
        grantAll();
        return launch("MAIN_ACTIVITY_LAUNCH_TAB_FILES");
    }

    private static RecyclerView list(MainActivity activity) {
        return view(activity, R.id.list_files);
    }

    private List<String> names(MainActivity activity) {
        RecyclerView list = list(activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_file_name)).getText().toString());
        }
        return names;
    }

    private View item(MainActivity activity, int position) {
        names(activity);
        return list(activity).getChildAt(position);
    }

    private void bottomOption(MainActivity activity, int id) {
        BottomNavigationView options = view(activity, R.id.bottom_fast_options);
        options.findViewById(id).performClick();
        idle(0);
    }

    private static AlertDialog dialog(MainActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String title(MainActivity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    private int rows() {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void listShowsRecordingsNewestFirstAndEmptyLabel() {
        MainActivity activity = openFiles();
        assertEquals(View.VISIBLE, view(activity, R.id.no_item_view).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.top_filter_file_tab).getVisibility());

        addRecording("Old", 2000, 1_000_000, "Sounds");
        addRecording("New", 65000, 2_000_000, "Sounds");
        idle(0);
        assertEquals(Arrays.asList("New", "Old"), names(activity));
        assertEquals(View.GONE, view(activity, R.id.no_item_view).getVisibility());
        assertEquals("01:05", ((TextView) item(activity, 0).findViewById(R.id.list_item_file_duration)).getText().toString());
        assertFalse(((TextView) item(activity, 0).findViewById(R.id.list_item_date)).getText().toString().isEmpty());
    }

    @Test
    public void recordingDeletedOutsideTheAppIsNoticedAfterAReloadOfTheSameRows() {
        File a = addRecording("A", 1000, 2, "Sounds");
        addRecording("B", 1000, 1, "Sounds");
        openFiles();
        List<Object> changes = new ArrayList<>();
        EventBus.getDefault().subscribeCurrent("MEDIA_DATA_LIST_CHANGED", changes::add);
        ContentValues touched = new ContentValues();
        touched.put("date_modified", 5);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, touched, "title = ?", new String[]{"B"});
        idle(0);
        a.delete();
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", new String[]{"A"});
        assertEquals(1, changes.size());
    }

    @Test
    public void loaderSelectionsFilterAndSort() {
        addRecording("Call", 1000, 3, "CallRecording");
        addRecording("Memo", 1000, 2, "Sounds");
        addRecording("Zero", 1000, 4, "Sounds");
        ContentValues empty = new ContentValues();
        empty.put("_size", 0);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, empty, "title = ?", new String[]{"Zero"});
        File temp = new File(PhoneState.STORAGE_ROOT, "SoundRecorder/.temp_recording/.1.m4a");
        temp.getParentFile().mkdirs();
        addRecording("Temp", 1000, 5, "Sounds").renameTo(temp);
        ContentValues moved = new ContentValues();
        moved.put("_data", temp.getPath());
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, moved, "title = ?", new String[]{"Temp"});
        app.getSharedPreferences("com.vsmart.soundrecorder_preferences", Context.MODE_PRIVATE).edit()
                .putString("KEY_SORT_MODE", "1").commit();

        MainActivity activity = openFiles();
        assertEquals(Arrays.asList("Call", "Memo"), names(activity));
        view(activity, R.id.call_tab).performClick();
        idle(0);
        assertEquals(Arrays.asList("Call"), names(activity));
        view(activity, R.id.sound_tab).performClick();
        idle(0);
        assertEquals(Arrays.asList("Memo"), names(activity));
        view(activity, R.id.all_tab).performClick();
        idle(0);
        assertEquals(Arrays.asList("Call", "Memo"), names(activity));
    }

    @Test
    public void selectionModeWithSelectAllAndBack() {
        addRecording("A", 1000, 3, "Sounds");
        addRecording("B", 1000, 2, "Sounds");
        addRecording("C", 1000, 1, "Sounds");
        MainActivity activity = openFiles();
        BottomNavigationView options = view(activity, R.id.bottom_fast_options);

        item(activity, 0).performLongClick();
        idle(0);
        assertTrue(StateQueries.isSelectedMode());
        assertEquals("1 selected", title(activity));
        assertEquals(View.GONE, view(activity, R.id.bottom_navigation_bar).getVisibility());
        assertEquals(View.VISIBLE, item(activity, 0).findViewById(R.id.list_item_check_box).getVisibility());
        assertEquals(3, options.getMenu().size());

        item(activity, 1).performClick();
        idle(0);
        assertEquals("2 selected", title(activity));
        assertEquals(2, options.getMenu().size());

        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        idle(0);
        assertEquals("3 selected", title(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        idle(0);
        assertEquals("0 selected", title(activity));
        assertEquals(0, options.getMenu().size());

        activity.onBackPressed();
        idle(0);
        assertFalse(StateQueries.isSelectedMode());
        assertEquals(View.VISIBLE, view(activity, R.id.bottom_navigation_bar).getVisibility());
        assertEquals("Sound Recorder", title(activity));
    }

    @Test
    public void deleteRemovesFilesAndRows() {
        File a = addRecording("A", 1000, 2, "Sounds");
        File b = addRecording("B", 1000, 1, "Sounds");
        MainActivity activity = openFiles();
        item(activity, 0).performLongClick();
        idle(0);
        bottomOption(activity, R.id.bottom_fast_option_delete);
        AlertDialog dialog = dialog(activity, "DIALOG_DELETE");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(a.exists());
        assertEquals(1, rows());
        assertEquals(Arrays.asList("B"), names(activity));
        assertFalse(StateQueries.isSelectedMode());

        item(activity, 0).performLongClick();
        idle(0);
        bottomOption(activity, R.id.bottom_fast_option_delete);
        assertEquals(View.VISIBLE, dialog(activity, "DIALOG_DELETE").findViewById(android.R.id.message).getVisibility());
        assertEquals(app.getString(R.string.are_you_sure_delete_all_files),
                ((TextView) dialog(activity, "DIALOG_DELETE").findViewById(android.R.id.message)).getText().toString());
        dialog(activity, "DIALOG_DELETE").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(b.exists());
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, view(activity, R.id.no_item_view).getVisibility());
    }

    @Test
    public void renameDialogChecksNameAndRenamesFileAndRow() {
        File a = addRecording("A", 1000, 2, "Sounds");
        addRecording("B", 1000, 1, "Sounds");
        MainActivity activity = openFiles();
        item(activity, 0).performLongClick();
        idle(0);
        bottomOption(activity, R.id.bottom_fast_option_rename);
        AlertDialog dialog = dialog(activity, "DIALOG_RENAME");
        EditText name = dialog.findViewById(R.id.edit_file_name);
        TextView error = dialog.findViewById(R.id.dialog_edit_file_name_error);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("A", name.getText().toString());
        assertFalse(ok.isEnabled());

        name.setText("x|y");
        assertFalse(ok.isEnabled());
        assertEquals(app.getString(R.string.invalid_character), error.getText().toString());
        name.setText("B");
        ok.performClick();
        assertEquals(app.getString(R.string.file_name_exists), error.getText().toString());
        name.setText("C");
        ok.performClick();
        idle(0);
        assertFalse(a.exists());
        File c = new File(a.getParent(), "C.m4a");
        assertTrue(c.exists());
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "_display_name"}, "_data = ?", new String[]{c.getPath()}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("C", cursor.getString(0));
            assertEquals("C.m4a", cursor.getString(1));
        }
        assertEquals(Arrays.asList("C", "B"), names(activity));
    }

    @Test
    public void shareSendsContentUrisAndChooserCallbackEndsSelection() throws Exception {
        addRecording("A", 1000, 2, "Sounds");
        addRecording("B", 1000, 1, "Sounds");
        MainActivity activity = openFiles();
        item(activity, 0).performLongClick();
        idle(0);
        bottomOption(activity, R.id.bottom_fast_option_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://media/external/file/"));

        item(activity, 1).performClick();
        idle(0);
        bottomOption(activity, R.id.bottom_fast_option_share);
        chooser = shadowOf(app).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        callback.sendIntent(app, 0, new Intent(), null, null);
        idle(0);
        assertFalse(StateQueries.isSelectedMode());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = PlaybackDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void playbackPlaysPausesSeeksMovesAndCloses() throws Exception {
        addRecording("A", 5000, 3, "Sounds");
        addRecording("B", 4000, 2, "Sounds");
        File c = addRecording("C", 3000, 1, "Sounds");
        MainActivity activity = openFiles();
        item(activity, 0).performClick();
        idle(0);
        PlaybackDialog<?, ?> playback = (PlaybackDialog<?, ?>) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PLAYBACK");
        View root = playback.getView();
        assertEquals(PlaybackState.PLAYING, field(playback, "playState"));
        assertEquals("A", ((TextView) root.findViewById(R.id.playback_dialog_file_name)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.playback_dialog_back_button).getVisibility());

        root.findViewById(R.id.playback_dialog_play_pause_button).performClick();
        assertEquals(PlaybackState.PAUSED, field(playback, "playState"));
        root.findViewById(R.id.playback_dialog_play_pause_button).performClick();
        assertEquals(PlaybackState.PLAYING, field(playback, "playState"));

        SeekBar seekBar = root.findViewById(R.id.playback_dialog_seek_bar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle(0);
        assertEquals(2500, ((android.media.MediaPlayer) field(playback, "mediaPlayer")).getCurrentPosition());

        root.findViewById(R.id.playback_dialog_forward_button).performClick();
        root.findViewById(R.id.playback_dialog_forward_button).performClick();
        idle(0);
        assertEquals("C", ((TextView) root.findViewById(R.id.playback_dialog_file_name)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.playback_dialog_forward_button).getVisibility());
        root.findViewById(R.id.playback_dialog_back_button).performClick();
        idle(0);
        assertEquals("B", ((TextView) root.findViewById(R.id.playback_dialog_file_name)).getText().toString());
        assertEquals(PlaybackState.PLAYING, field(playback, "playState"));

        // Ducked, then given focus back: the volume fades up, and is still fading when it closes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle(200);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(PlaybackState.PAUSED, field(playback, "playState"));
        root.findViewById(R.id.playback_dialog_play_pause_button).performClick();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertEquals(PlaybackState.PAUSED, field(playback, "playState"));

        root.findViewById(R.id.playback_dialog_close_button).performClick();
        idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PLAYBACK"));
        idle(1000);
    }

    @Test
    public void playbackClosesWhenFileIsDeleted() throws Exception {
        File a = addRecording("A", 5000, 3, "Sounds");
        MainActivity activity = openFiles();
        item(activity, 0).performClick();
        idle(0);
        PlaybackDialog<?, ?> playback = (PlaybackDialog<?, ?>) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PLAYBACK");
        a.delete();
        // What the kernel reports to the dialog's file watcher.
        ((FileObserver) field(playback, "fileWatcher")).onEvent(FileObserver.DELETE, a.getPath());
        idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PLAYBACK"));
    }
}
