/*
 * Drives MainActivity through one scripted session set by system properties and reports what the
 * screen ends up showing, asserting nothing. start runs the steps in a fixed order: it answers any
 * permission request itself, switches tab, lets queued work run, sends each named tap through
 * tapByName, then walks the decor view with printTexts and renders it into a PNG. launch, idle,
 * tap and waitPastOneSecond are inherited, not defined here.
 */
package com.melvotor.soundrecorder;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvotor.soundrecorder.activities.MainActivity;
import com.melvotor.soundrecorder.event.StateQueries;
import com.vsmart.soundrecorder.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric as its host (see README): launches MainActivity from its
 * launcher intent, answers the permission request with Allow, opens the tab -Dtab chooses
 * (record or files), taps the views -Dtaps names (ids, comma-separated, in the dialog on top or
 * else the screen), prints the texts on the screen and writes the screen to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is null when the activity asked for nothing, as after a launch with every
        // permission already granted, and then the grant step is skipped.
        if (request != null) {
            System.out.println("Permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions) + " -> Allow");
            // Granting in the shadow application first makes later permission checks agree with
            // the result handed to the callback below; otherwise the activity would hear Allow yet
            // still find the permission missing.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // The callback pairs results with permissions by index, so one GRANTED entry per
            // requested permission is needed.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Any other value, or no property, keeps the record tab that the launch opened.
        if ("files".equals(System.getProperty("tab"))) {
            activity.findViewById(R.id.bottom_menu_files).performClick();
        }
        idle(500);
        // Splitting the default "" yields one empty entry, and "a,,b" yields an empty middle one,
        // so both are skipped below.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (!name.isEmpty()) {
                tapByName(activity, name);
            }
        }
        // A dialog has its own window, so its texts are not part of this walk or of the picture.
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);
        // With the xhdpi qualifier (density 2) a 360x640 dp screen is 720x1280 px, the size this
        // bitmap gets if the decor view fills the screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or opening the stream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Taps the view of that id in the dialog on top, else in the activity. */
    private void tapByName(MainActivity activity, String name) {
        // A name containing "/" must be a full "package:type/entry" name, such as
        // "android:id/button1" for a platform view; a plain name like "record_button" is looked up
        // as an id in the app's own package.
        int id = name.contains("/") ? activity.getResources().getIdentifier(name, null, null)
                : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is searched, so a dismissed latest dialog does not capture
        // taps, and an id the dialog lacks falls back to the activity.
        View view = (dialog != null && dialog.isShowing()) ? dialog.findViewById(id) : null;
        tap(view != null ? view : activity.findViewById(id));
        waitPastOneSecond();
        // The toast printed is the latest of the whole run, so it may come from an earlier tap
        // rather than this one.
        System.out.println("Tapped " + name + ": record state " + StateQueries.getRecordState()
                + (ShadowToast.getLatestToast() != null ? ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : ""));
    }

    /**
     * Walks the tree depth-first in layout order, dropping invisible or gone views together with
     * all their children. Buttons are TextViews, so their labels print too, while empty texts do
     * not.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
