/*
 * Builds dialog fragments from string tags through a static table of constructor references,
 * giving a fresh instance on each call.
 */
package com.melvotor.soundrecorder.ui.dialog;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvotor.soundrecorder.ui.dialog.abort.AbortDialog;
import com.melvotor.soundrecorder.mvp.delete.DeleteFileFragment;
import com.melvotor.soundrecorder.mvp.permission.PermissionFragment;
import com.melvotor.soundrecorder.mvp.screen.PlaybackDialog;
import com.melvotor.soundrecorder.ui.rename.RenameDialog;
import com.melvotor.soundrecorder.ui.stop.StopRecordDialog;

import java.util.HashMap;

public class DialogFactory {
    public static @Nullable
    DialogFragment createDialog(String tag) {
        // An unknown or null tag finds no creator, since HashMap.get(null) just returns null, so
        // the method returns null and callers must check.
        DialogCreator creator = factories.get(tag);
        if (creator != null) {
            return creator.create();
        }
        return null;
    }

    private interface DialogCreator {
        /**
         * @return a new instance of {@link DialogFragment}
         */
        DialogFragment create();
    }

    /**
     * Filled once in the static block below; its keys are the tags createDialog accepts.
     */
    final static HashMap<String, DialogCreator> factories = new HashMap<>();

    static {
        // Each value is a constructor reference, so no dialog is created until createDialog asks
        // for it.
        factories.put("DIALOG_PLAYBACK", PlaybackDialog::new);
        factories.put("DIALOG_DELETE", DeleteFileFragment::new);
        factories.put("DIALOG_ABORT", AbortDialog::new);
        factories.put("DIALOG_RENAME", RenameDialog::new);
        factories.put("DIALOG_STOP_RECORD", StopRecordDialog::new);
        factories.put("DIALOG_PERMISSION_IN_SETTING", PermissionFragment::new);
    }
}
