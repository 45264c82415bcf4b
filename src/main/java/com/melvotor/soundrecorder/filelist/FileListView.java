/*
 * Callbacks the presenter uses to drive the file list screen: list contents, progress overlay,
 * bottom menu mode, row redraws and tab styling, plus the LoaderManager that media loading uses.
 */
package com.melvotor.soundrecorder.filelist;

import androidx.loader.app.LoaderManager;

import com.melvotor.soundrecorder.ui.base.HostView;
import com.melvotor.soundrecorder.model.RecordList;

public interface FileListView extends HostView {

    void onFileAdded(RecordList list);

    void setProgressVisible(boolean visible);

    LoaderManager getLoaderManager();

    void setMenuMode(int menuId);

    void updateItem(int position);

    void refreshList();

    void setTabsEnabled(boolean isSelectedMode);

}
