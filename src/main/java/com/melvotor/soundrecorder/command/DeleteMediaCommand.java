/*
 * Deletes every recording in the SelectionList passed as the first argument. Files on the SD card
 * are removed through the Storage Access Framework, using a tree URI saved for each volume. Other
 * files are deleted directly, and their MediaStore row is removed by id.
 */
package com.melvotor.soundrecorder.command;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.melvotor.soundrecorder.helper.StorageAccessHelper;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.SdcardPrefs;
import com.melvotor.soundrecorder.model.RecordItem;
import com.melvotor.soundrecorder.model.SelectionList;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class DeleteMediaCommand extends BaseCommand {

    @Override
    protected boolean doExecute(CommandHost commandHost, Object... args) {
        SelectionList list = (SelectionList) args[0];

        if (list == null) {
            Logger.error(tag, "Delete fail - mediaDataSelected null");
            return false;
        }
        // Iterates over a copy of the item list, so the loop is not tied to later changes in the
        // selection's own list.
        for (RecordItem item : new ArrayList<>(list.getItems())) {
            File originalFile = new File(item.getPath());
            long id = item.getId();

            if (StorageAccessHelper.isSdCardPath(item.getPath())) {
                String strPath = originalFile.getPath();
                // Turns a path into a volume:relative document id. For example,
                // /storage/ABCD-1234/Rec/a.m4a becomes ABCD-1234:Rec/a.m4a with key ABCD-1234, the
                // volume whose tree URI is read from SdcardPrefs.
                strPath = strPath.replace("/storage/", "").replaceFirst("/", ":");
                String key = strPath.substring(0, strPath.indexOf(":"));
                String stringUriTree = SdcardPrefs
                        .getSdcardPreferences(getContext())
                        .getString(key, "");
                Uri uriTree = Uri.parse(stringUriTree);

                Logger.debug(tag, "uri tree " + uriTree + "; key " + key);

                Uri uriDoc = DocumentsContract.buildDocumentUriUsingTree(uriTree, strPath);

                Logger.debug(tag, "uri document " + uriDoc);
                try {
                    DocumentsContract.deleteDocument(getActivity().getContentResolver(), uriDoc);
                } catch (FileNotFoundException e) {
                    Logger.debug(tag, "delete file sd card is fail, cause by " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // The MediaStore row is removed when the file is already gone or its deletion
                // succeeded. A failed delete leaves both the file and the row in place.
                if (!originalFile.exists() || originalFile.delete()) {
                    getContext().getContentResolver().delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "_id=" + id,
                            null);
                }
            }
        }
        return true;
    }

}
