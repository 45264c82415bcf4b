package com.melvotor.soundrecorder;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.services.record.RecordingService;
import com.melvotor.soundrecorder.stubs.Microphone;
import com.melvotor.soundrecorder.stubs.PhoneState;
import com.melvotor.soundrecorder.stubs.TextToast;
import com.vsmart.soundrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric with the stand-ins of stubs/ installed. The app keeps its context
 * and singletons in static fields, which outlive one test's application, so they are cleared
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, TextToast.class})
public abstract class AppTest {
    protected Application app;

    /** The recording service while it runs, as the system would hold it. */
    protected ServiceController<RecordingService> service;

    @Before
    public void installPhone() {
        app = RuntimeEnvironment.getApplication();
        PhoneState.install(app);
    }

    @After
    public void clearStatics() throws Exception {
        clear("util.AppContextHolder", "appContext");
        clear("util.PreferenceUtils", "contextRef");
        clear("helper.StorageUtils", "storagePath");
        clear("session.MediaSessionController", "instance");
        clear("session.RecordingManager", "instance");
        clear("helper.MediaCursorLoaderHelper", "instance");
        clear("screen.ScreenRecordObserver", "instance");
        Field buses = Class.forName("com.melvotor.soundrecorder.event.EventBus").getDeclaredField("instances");
        buses.setAccessible(true);
        ((Map<?, ?>) buses.get(null)).clear();
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName("com.melvotor.soundrecorder." + className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity from its launcher intent, with an optional launch tab extra. */
    protected MainActivity launch(String tab) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (tab != null) {
            intent.putExtra("KEY_MAIN_ACTIVITY_LAUNCH_TAB", tab);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        idle(0);
        return activity;
    }

    /**
     * Lets the clock advance by ms, then lets the main looper run while the loaders' background
     * threads finish.
     */
    protected void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        // A service that stopped itself is destroyed, as the system does.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Taps a view, then starts the service it asked for and lets the app run. */
    protected void tap(MainActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    protected void tap(android.view.View view) {
        view.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service != null) {
            service.withIntent(started).startCommand(0, 2);
        } else if (started != null) {
            service = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        }
        idle(0);
    }

    /**
     * Taps record and lets it run past the one second that stop, pause and abort wait for (the
     * app measures it on the wall clock).
     */
    protected void record(MainActivity activity) {
        tap(activity, R.id.record_pause_button);
        waitPastOneSecond();
    }

    protected void waitPastOneSecond() {
        idle(1500);
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A recording as the app saves it: its file under SoundRecorder/ and its MediaStore row. */
    protected File addRecording(String name, int durationMs, long dateAdded, String album) {
        File file = new File(PhoneState.STORAGE_ROOT, "SoundRecorder/" + name + ".m4a");
        file.getParentFile().mkdirs();
        Microphone.writeRecording(file.getPath(), durationMs);
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", name);
        values.put("_display_name", name + ".m4a");
        values.put("mime_type", "audio/mp4");
        values.put("duration", durationMs);
        values.put("_size", file.length());
        values.put("date_added", dateAdded);
        values.put("date_modified", dateAdded);
        values.put("album", album);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    protected static <T extends android.view.View> T view(FragmentActivity activity, int id) {
        return activity.findViewById(id);
    }
}
