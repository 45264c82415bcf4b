/*
 * A RecyclerView that always lays its items out in a single top-to-bottom column. Each constructor
 * installs the layout manager, so views created in code and views inflated from XML both get it.
 */
package com.melvotor.soundrecorder.widget.list;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListView extends RecyclerView {

    public ListView(@NonNull Context context) {
        super(context);
        setupLayoutManager();
    }

    public ListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupLayoutManager();
    }

    public ListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayoutManager();
    }

    /**
     * Uses vertical orientation without reverse layout, so item 0 is at the top.
     */
    private void setupLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        setLayoutManager(layoutManager);
    }
}
