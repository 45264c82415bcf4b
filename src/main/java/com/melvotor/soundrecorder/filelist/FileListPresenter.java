/*
 * Runs the file-list screen: it reacts to bus events, keeps the set of selected recordings, and
 * starts loading, deleting, renaming and sharing media. loadItems routes seven event names to
 * private handlers. onCreateView starts the media loader, whose result comes back as
 * MEDIA_DATA_LIST_LOADED. Selection lives in `selection` plus each RecordItem's selected flag.
 * Every change posts ADD_REMOVE_SELECTED_ITEM, which updateBottomMenu turns into a menu mode.
 * SET_SELECTED_MODE false wipes the selection.
 */
package com.melvotor.soundrecorder.filelist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.melvotor.soundrecorder.command.DeleteMediaCommand;
import com.melvotor.soundrecorder.command.RenameMediaCommand;
import com.melvotor.soundrecorder.command.ShareMediaCommand;
import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.ui.base.ViewPresenter;
import com.melvotor.soundrecorder.helper.MediaCursorLoaderHelper;
import com.melvotor.soundrecorder.helper.StorageAccessHelper;
import com.melvotor.soundrecorder.model.RecordItem;
import com.melvotor.soundrecorder.model.RecordList;
import com.melvotor.soundrecorder.model.SelectionList;
import com.melvotor.soundrecorder.util.FileNameUtils;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.vsmart.soundrecorder.R;

import java.io.File;
import java.util.ArrayList;

public class FileListPresenter<V extends FileListView> extends ViewPresenter<V> {

    /**
     * Null until the first item is selected, and null again after clearSelection, so the readers
     * below check for null.
     */
    private SelectionList selection;

    public FileListPresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {
        // Each handler casts the posted data itself. The loaded list arrives as a RecordList.
        Subscription filesLoadedSubscription = new Subscription("MEDIA_DATA_LIST_LOADED",
                data -> this.onFilesLoaded(data));
        filesLoadedSubscription.setSticky();
        subscriptions.add(filesLoadedSubscription);

        Subscription listChangedSubscription = new Subscription("MEDIA_DATA_LIST_CHANGED",
                data -> this.onListChanged(data));
        listChangedSubscription.setSticky();
        subscriptions.add(listChangedSubscription);

        Subscription setSelectedModeSubscription = new Subscription("SET_SELECTED_MODE",
                data -> this.onSelectedModeChanged(data));
        setSelectedModeSubscription.setSticky();
        subscriptions.add(setSelectedModeSubscription);

        Subscription onAddRemoveItemSubscription = new Subscription("ADD_REMOVE_SELECTED_ITEM",
                data -> this.updateBottomMenu(data));
        onAddRemoveItemSubscription.setSticky();
        subscriptions.add(onAddRemoveItemSubscription);

        // This handler runs DeleteFilesTask, whose background step executes DeleteMediaCommand on
        // the current selection.
        Subscription onDeleteItemSubscription = new Subscription("DELETE_SELECTED_ITEM",
                data -> this.startDeletingFiles(data));
        onDeleteItemSubscription.setSticky();
        subscriptions.add(onDeleteItemSubscription);

        Subscription onRenameItemSubscription = new Subscription("RENAME_SELECTED_ITEM",
                data -> this.onRenameRequested(data));
        onRenameItemSubscription.setSticky();
        subscriptions.add(onRenameItemSubscription);

        Subscription onClickSelectAllSubscription = new Subscription("ON_CLICK_SELECT_ALL",
                data -> this.onSelectAllToggled(data));
        onClickSelectAllSubscription.setSticky();
        subscriptions.add(onClickSelectAllSubscription);
    }

    @Override
    public void onCreateView() {
        super.onCreateView();
        // The helper is a shared instance, so it is closed first and then loaded with the
        // LoaderManager of the view now being created.
        MediaCursorLoaderHelper.getInstance().close();
        MediaCursorLoaderHelper.getInstance().load(view.getLoaderManager());
    }

    public void onItemClicked(RecordList list, int position) {
        RecordItem item = list.getItem(position);
        // Outside selection mode, a click opens playback through a non-sticky event carrying the
        // item's fields. In selection mode it toggles the item instead and redraws only that row.
        if(!StateQueries.isSelectedMode()) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PLAY_FILE_POSITION", position);
            bundle.putInt("KEY_PLAY_FILE_ID", item.getId());
            bundle.putString("KEY_PLAY_PATH", item.getPath());
            bundle.putString("KEY_PLAY_FILE_NAME", item.getDisplayName());
            bundle.putInt("KEY_PLAY_MAX_DURATION", item.getDuration());
            bundle.putLong("KEY_PLAY_DATE", item.getDateAdded());
            bus.postNonSticky("ACTIVITY_SHOW_PLAYBACK_DIALOG", bundle);
        } else {
            if (item.isSelected()) {
                deselectItem(item);
            } else {
                selectItem(item);
            }
            view.updateItem(position);
        }
    }

    public boolean onItemLongClicked(RecordList list, int position) {
        // Returning false here lets the long click go unconsumed. Otherwise selection mode is
        // posted first and then the pressed item becomes the first selection.
        if (StateQueries.isSelectedMode()) {
            return false;
        }
        RecordItem item = list.getItem(position);
        bus.postSticky("SET_SELECTED_MODE", true);
        selectItem(item);
        return true;
    }

    public boolean onBottomOptionSelected(int menuItemId) {
        switch (menuItemId) {
            case R.id.bottom_fast_option_delete:
                // If a selected SD-card item lacks persisted access, the permission request is
                // posted in place of the delete dialog. The bundle is empty in both cases.
                boolean sdCardSelected = hasSdCardSelection();
                Bundle bundle = new Bundle();
                String action = sdCardSelected ? "REQUEST_SD_CARD_PERMISSION" :
                        "ACTIVITY_SHOW_DELETE_DIALOG";
                bus.postNonSticky(action, bundle);
                return true;
            case R.id.bottom_fast_option_rename:
                // Rename works on the first selected item only. With no selection it reports the
                // tap as unhandled, and with a null path it consumes the tap without posting
                // anything.
                final SelectionList list = selection;
                if (list == null || list.getItem(0) == null) {
                    return false;
                }
                Bundle bundleRename = new Bundle();
                String path = list.getItem(0).getPath();
                if (path != null) {
                    if (StorageAccessHelper.isSdCardPath(path)) {
                        StorageManager sm =
                                (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
                        StorageVolume volume = sm.getStorageVolume(new File(path));
                        // When the card volume is not persisted, permission is requested and the
                        // rename dialog is not shown.
                        if (StorageAccessHelper.isVolumeUnpersisted(getContext(), volume)) {
                            bus.postNonSticky("REQUEST_SD_CARD_PERMISSION", bundleRename);
                            return true;
                        }
                    }
                    // The dialog is seeded with the current file name. The chosen name comes back
                    // as RENAME_SELECTED_ITEM and is handled by onRenameRequested.
                    bundleRename.putString("KEY_RENAME_DIALOG_ORIGIN_NAME", FileNameUtils.getFileName(path));
                    bus.postNonSticky("ACTIVITY_SHOW_RENAME_DIALOG", bundleRename);
                }
                return true;
            case R.id.bottom_fast_option_share:
                new ShareMediaCommand().execute(this, selection);
                return true;
            default:
                return false;
        }
    }

    public void onCallTabClicked() {
        // The stored tab values are 0 for all, 1 for sound and 2 for call, matching
        // FileListFragment.setTabsEnabled. The value is stored before the reload and before the
        // restyle.
        PreferenceUtils.putIntPreference("KEY_TOP_TAB", 2);
        MediaCursorLoaderHelper.getInstance().reload(view.getLoaderManager());
        view.setTabsEnabled(false);
    }

    public void onAllTabClicked() {
        PreferenceUtils.putIntPreference("KEY_TOP_TAB", 0);
        MediaCursorLoaderHelper.getInstance().reload(view.getLoaderManager());
        view.setTabsEnabled(false);
    }

    public void onSoundTabClicked() {
        PreferenceUtils.putIntPreference("KEY_TOP_TAB", 1);
        MediaCursorLoaderHelper.getInstance().reload(view.getLoaderManager());
        view.setTabsEnabled(false);

    }

    private void onListChanged(Object data) {
        // Any change to the media list triggers a reload, and its result returns through
        // onFilesLoaded.
        MediaCursorLoaderHelper.getInstance().reload(view.getLoaderManager());
    }

    private void startDeletingFiles(Object data) {
        new DeleteFilesTask().execute();
    }

    private void onFilesLoaded(Object data) {
        RecordList list = (RecordList) data;
        // Each new list ends selection mode before the view receives it, so stale selections are
        // dropped.
        if(StateQueries.isSelectedMode()) {
            bus.postSticky("SET_SELECTED_MODE", false);
        }
        view.onFileAdded(list);
    }

    private void onRenameRequested(Object data) {
        String newName = (String) data;
        // Selection mode ends only when the rename command reports success. On failure the
        // selection stays.
        if(new RenameMediaCommand().execute(this, selection, newName)) {
            bus.postSticky("SET_SELECTED_MODE", false);
        }
    }

    private void onSelectedModeChanged(Object data) {
        boolean isSelectedMode = (boolean) data;
        // Turning selection mode off clears the selection. The flag is then passed to the tabs,
        // where true disables them, and every row is redrawn.
        if (!isSelectedMode) {
            clearSelection();
        }
        view.setTabsEnabled(isSelectedMode);
        view.refreshList();
    }

    private void onSelectAllToggled(Object data) {
        // The current all-selected state decides the direction of the toggle.
        if (StateQueries.isAllSelected()) {
            deselectAllItems();
        } else {
            selectAllItems();
        }
        view.refreshList();
    }

    private void updateBottomMenu(Object data) {
        int menuId = getMenuResId();
        view.setMenuMode(menuId);
    }

    /**
     * Example: 0 selected gives -1, which clears the menu; 1 selected gives the one-item menu; 3
     * selected gives the multi-item menu.
     */
    private int getMenuResId() {
        if (selection == null || selection.getSize() == 0) {
            return -1;
        }
        if (selection.getSize() == 1) {
            return R.menu.menu_bottom_fast_option_one_item;
        }
        return R.menu.menu_bottom_fast_option_multi_item;
    }

    private void selectItem(RecordItem item) {
        // The list is created on first use. After adding, it compares sizes against the loaded
        // media: with 5 recordings, selecting the fifth posts SELECT_ALL_ITEMS true.
        if (selection == null) {
            selection = new SelectionList();
        }
        item.setSelected(true);
        selection.addItem(item);
        bus.postSticky("ADD_REMOVE_SELECTED_ITEM", selection);
        if (StateQueries.getMediaData().getSize() == selection.getSize()) {
            bus.postSticky("SELECT_ALL_ITEMS", true);
        }
    }

    private void deselectItem(RecordItem item) {
        // With no selection list this does nothing. Otherwise it clears the select-all state if
        // that was on.
        if (selection == null) {
            return;
        }
        item.setSelected(false);
        selection.removeItem(item);
        bus.postSticky("ADD_REMOVE_SELECTED_ITEM", selection);
        if (StateQueries.isAllSelected()) {
            bus.postSticky("SELECT_ALL_ITEMS", false);
        }
    }

    private void selectAllItems() {
        ArrayList<RecordItem> items = StateQueries.getMediaData().getItems();
        for (RecordItem item : items) {
            item.setSelected(true);
        }
        // The previous selection is replaced by one built from the full media list rather than
        // merged into it.
        selection = new SelectionList(items);
        bus.postSticky("SELECT_ALL_ITEMS", true);
        bus.postSticky("ADD_REMOVE_SELECTED_ITEM", selection);
    }

    private void deselectAllItems() {
        ArrayList<RecordItem> items = StateQueries.getMediaData().getItems();
        for (RecordItem item : items) {
            item.setSelected(false);
        }
        selection = new SelectionList();
        bus.postSticky("SELECT_ALL_ITEMS", false);
        bus.postSticky("ADD_REMOVE_SELECTED_ITEM", selection);
    }

    /**
     * The sticky select-all flag is removed as well, so a later subscriber can't pick up a stale
     * value.
     */
    private void clearSelection() {
        if (selection != null) {
            selection.clearSelection();
            selection = null;
        }
        bus.removeSticky("SELECT_ALL_ITEMS");
    }

    private boolean hasSdCardSelection() {
        StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        // The check runs only when more than one storage volume exists. It returns the access
        // state of the first SD-card item found and does not examine the items after it.
        if (sm.getStorageVolumes().size() > 1 && selection != null) {
            for (RecordItem item : selection.getItems()) {
                if (StorageAccessHelper.isSdCardPath(item.getPath())) {
                    StorageVolume volume = sm.getStorageVolume(new File(item.getPath()));
                    return StorageAccessHelper.isVolumeUnpersisted(getContext(), volume);
                }
            }
        }
        return false;
    }

    /**
     * onPreExecute shows the overlay on the UI thread. The delete command then runs off the main
     * thread on the current selection. Afterwards the overlay is hidden and selection mode is
     * turned off, whatever the command returned.
     */
    private class DeleteFilesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            view.setProgressVisible(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return new DeleteMediaCommand().execute(FileListPresenter.this, selection);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            view.setProgressVisible(false);
            bus.postSticky("SET_SELECTED_MODE", false);
        }
    }

}
