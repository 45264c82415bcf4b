/*
 * Opens the system share chooser for the selected recordings. One item is sent with ACTION_SEND
 * and a single stream URI, and several are sent with ACTION_SEND_MULTIPLE and a list of URIs, each
 * resolved from its path through MediaUtils. The MIME type comes from the first item only and
 * applies to the whole share. A PendingIntent to ShareTaskReceiver is passed to the chooser, so
 * that receiver is told which target the user picks.
 */
package com.melvotor.soundrecorder.command;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.MediaUtils;
import com.melvotor.soundrecorder.model.RecordItem;
import com.melvotor.soundrecorder.model.SelectionList;
import com.melvotor.soundrecorder.receiver.ShareTaskReceiver;
import com.vsmart.soundrecorder.R;

import java.util.ArrayList;

public class ShareMediaCommand extends BaseCommand {

    @Override
    protected boolean doExecute(CommandHost commandHost, Object... args) {
        SelectionList selected = (SelectionList) args[0];
        // Returns false with nothing started for a null or empty selection.
        if (selected == null || selected.getSize() == 0) {
            Logger.error(tag, "can't share because MediaSelected null or size = 0!!!");
            return false;
        }
        boolean isShareSingleItem = selected.getSize() == 1;

        String action =
                isShareSingleItem ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;

        Intent shareIntent = new Intent(action);
        String type = selected.getItem(0).getMimeType();
        String path = selected.getItem(0).getPath();

        // If the item has no MIME type, guess it from the file extension.
        if (TextUtils.isEmpty(type) && !TextUtils.isEmpty(path)) {
            if (path.endsWith(".m4a")) {
                type = "audio/mp4";
            } else if (path.endsWith(".amr")) {
                type = "audio/amr";
            }
        }

        // Fall back to a generic audio type.
        if (TextUtils.isEmpty(type)) {
            type = "audio/*";
        }

        shareIntent.setType(type);
        if (isShareSingleItem) {
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    MediaUtils.getMediaUriByPath(selected.getItem(0).getPath()));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (RecordItem item : selected.getItems()) {
                uris.add(MediaUtils.getMediaUriByPath(item.getPath()));
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        Intent receiver = new Intent(getContext(), ShareTaskReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares and
        // updates its extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(getContext(), 0, receiver,
                PendingIntent.FLAG_UPDATE_CURRENT);
        getContext().startActivity(Intent.createChooser(shareIntent, getContext()
                        .getString(R.string.share_file),
                pIntent.getIntentSender()));

        return true;
    }
}
