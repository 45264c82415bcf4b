/*
 * Reads the latest sticky values from the default bus, falling back to a default when nothing has
 * been posted under the key. Each cast assumes posters use the matching type for that key.
 */
package com.melvotor.soundrecorder.event;

import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.model.PageList;
import com.melvotor.soundrecorder.model.RecordList;
import com.melvotor.soundrecorder.model.SelectionList;

public class StateQueries {

    public static RecordList getMediaData() {
        Object data = EventBus.getDefault().getSticky("MEDIA_DATA_LIST_LOADED");
        // A value of another type under this key would throw ClassCastException here.
        return (data != null) ? (RecordList) data : new RecordList();
    }

    public static RecordState getRecordState() {
        Object data = EventBus.getDefault().getSticky("RECORD_STATE_CHANGED");
        return (data != null) ? (RecordState) data : RecordState.IDLE;
    }

    public static int getSelectedCount() {
        Object data = EventBus.getDefault().getSticky("ADD_REMOVE_SELECTED_ITEM");
        return (data != null) ? ((SelectionList) data).getSize() : 0;
    }

    public static PageList getWaveData() {
        Object data = EventBus.getDefault().getSticky("WAVE_DATA_CHANGED");
        // No fallback: returns null until wave data has been posted.
        return (PageList) data;
    }

    public static boolean isAllSelected() {
        Object data = EventBus.getDefault().getSticky("SELECT_ALL_ITEMS");
        // The stored Boolean is unboxed; absent means false.
        return (data != null) && (boolean) data;
    }

    public static boolean isSelectedMode() {
        Object data = EventBus.getDefault().getSticky("SET_SELECTED_MODE");
        return (data != null) && (boolean) data;
    }
}
