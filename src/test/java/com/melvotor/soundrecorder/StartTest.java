/*
 * Checks what MainActivity does at launch: which tab it opens, and whether it asks for the record
 * permission or instead offers the app's settings page. Each test prepares state before calling
 * launch (granted permissions, or a true flag under the permission name in the
 * SHARE_PREFER_PERMISSION preferences), then inspects fragments, the bottom bar, and the shadow
 * activity's permission requests and started intents.
 */
package com.melvotor.soundrecorder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.filelist.FileListFragment;
import com.melvotor.soundrecorder.mvp.permission.PermissionFragment;
import com.melvotor.soundrecorder.recording.ui.RecordingFragment;
import com.vsmart.soundrecorder.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start. */
public class StartTest extends AppTest {

    /**
     * The tab is found through the first fragment of the activity, whose child manager holds the
     * current tab in fragment_container; get(0) throws if the activity has no fragment yet.
     */
    private static Fragment tab(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void launcherShowsRecordTabAndAsksForPermissions() {
        MainActivity activity = launch(null);
        assertTrue(tab(activity) instanceof RecordingFragment);
        BottomNavigationView bar = view(activity, R.id.bottom_navigation_bar);
        assertEquals(R.id.bottom_menu_record, bar.getSelectedItemId());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The last test expects this same request code.
        assertEquals(99, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void filesTabExtraOpensFilesWithoutAskingWhenGranted() {
        grantAll();
        MainActivity activity = launch("MAIN_ACTIVITY_LAUNCH_TAB_FILES");
        assertTrue(tab(activity) instanceof FileListFragment);
        // Null means no request was made at all, not merely one without RECORD_AUDIO.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permanentlyDeniedPermissionOffersSettings() {
        // commit writes synchronously, so the flag is stored before the launch below reads it.
        app.getSharedPreferences("SHARE_PREFER_PERMISSION", Context.MODE_PRIVATE).edit()
                .putBoolean(Manifest.permission.RECORD_AUDIO, true).commit();
        MainActivity activity = launch(null);
        PermissionFragment<?, ?> dialog = (PermissionFragment<?, ?>) activity.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_PERMISSION_IN_SETTING");
        // With the flag set and the permission not granted, the activity shows the settings dialog
        // instead of asking again.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets whatever the click queued run before the started intent is read.
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data names this app's package, so the settings screen opens on this app's own
        // details page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void permissionGrantedAfterADenialIsNotTakenForBlocked() {
        // Same flag as the previous test, but the permission is granted below, so the flag alone
        // must not lead to the settings dialog.
        app.getSharedPreferences("SHARE_PREFER_PERMISSION", Context.MODE_PRIVATE).edit()
                .putBoolean(Manifest.permission.RECORD_AUDIO, true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch(null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PERMISSION_IN_SETTING"));
        // The launch still takes the normal request path.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
