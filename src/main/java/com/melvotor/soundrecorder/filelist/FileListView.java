package com.melvotor.soundrecorder.filelist;

import com.melvotor.soundrecorder.ui.base.HostView;
import com.melvotor.soundrecorder.model.RecordList;

/**
 * Callbacks the presenter uses to update the file list screen.
 */
public interface FileListView extends HostView {

    void onFileAdded(RecordList list);

    void setProgressVisible(boolean visible);

    a.j.a.a_2 n();

    void setMenuMode(int menuId);

    void updateItem(int position);

    void refreshList();

    void setTabsEnabled(boolean isSelectedMode);

}
