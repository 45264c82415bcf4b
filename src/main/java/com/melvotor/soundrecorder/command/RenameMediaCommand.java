/*
 * Renames the first recording in the SelectionList (first argument) to the name given as the
 * second argument, keeping the original folder and extension. SD card files are renamed through
 * the Storage Access Framework with a tree URI saved for each volume. Other files use
 * File.renameTo, and the media entry is updated by id only when that rename succeeds. Returns
 * false only when the selection is null.
 */
package com.melvotor.soundrecorder.command;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.melvotor.soundrecorder.helper.FileUtils;
import com.melvotor.soundrecorder.helper.StorageAccessHelper;
import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.SdcardPrefs;
import com.melvotor.soundrecorder.model.RecordItem;
import com.melvotor.soundrecorder.model.SelectionList;

import java.io.File;
import java.io.FileNotFoundException;

public class RenameMediaCommand extends BaseCommand {

    @Override
    protected boolean doExecute(CommandHost commandHost, Object... args) {
        SelectionList selected = (SelectionList) args[0];

        if (selected == null) {
            return false;
        }

        RecordItem item = selected.getItem(0);
        String renamed = (String) args[1];

        String originalPath = item.getPath();

        File originalFile = new File(originalPath);

        // The extension keeps its dot. For example, /sdcard/Rec/a.m4a renamed to b gives .m4a and
        // the new path /sdcard/Rec/b.m4a.
        String extension = originalPath.substring(originalPath.lastIndexOf('.'));

        String renamedFilePath = originalFile.getParent() + File.separator + renamed + extension;
        File renamedFile = new File(renamedFilePath);

        Logger.debug(tag, "oldPath: " + originalPath + "newPath: " + renamedFilePath);

        if (StorageAccessHelper.isSdCardPath(originalPath)) {
            String strPath = originalFile.getPath();
            // Builds the same volume:relative document id as DeleteMediaCommand. For example,
            // /storage/ABCD-1234/Rec/a.m4a gives key ABCD-1234.
            strPath = strPath.replace("/storage/", "").replaceFirst("/", ":");
            String key = strPath.substring(0, strPath.indexOf(":"));
            String stringUriTree = SdcardPrefs.getSdcardPreferences(getContext()).getString(key, "");
            Uri uriTree = Uri.parse(stringUriTree);

            Logger.debug(tag, "uri tree " + uriTree + "; key " + key);

            Uri uriDoc = DocumentsContract.buildDocumentUriUsingTree(uriTree, strPath);

            Logger.debug(tag, "uri document " + uriDoc);
            try {
                // The document provider receives just the new display name, so the file stays in
                // its folder.
                DocumentsContract.renameDocument(
                        getActivity().getContentResolver(),
                        uriDoc,
                        renamed + extension);
            } catch (FileNotFoundException e) {
                Logger.debug(tag, "rename file sd card is fail, cause by " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            if (originalFile.renameTo(renamedFile)) {
                long id = item.getId();
                FileUtils.updateMediaFile(id, renamedFile);
            }
        }

        return true;
    }
}
