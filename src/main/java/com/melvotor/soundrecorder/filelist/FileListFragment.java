/*
 * Shows the recordings list with a bottom action menu, top filter tabs, a progress overlay and an
 * empty-state label. User input goes to FileListPresenter, which drives the screen back through
 * the FileListView methods. onCreateView finds every view, builds an empty adapter, inflates the
 * one-item menu and styles the tabs, so the callbacks below depend on it having run first. The
 * highlighted tab comes from the "KEY_TOP_TAB" preference, which the presenter writes when a tab
 * is clicked.
 */
package com.melvotor.soundrecorder.filelist;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvotor.soundrecorder.device.DeviceChecker;
import com.melvotor.soundrecorder.ui.base.BaseFragment;
import com.melvotor.soundrecorder.model.RecordList;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.widget.list.ItemAdapter;
import com.melvotor.soundrecorder.widget.list.ListView;
import com.vsmart.soundrecorder.R;

public class FileListFragment<V extends FileListView, P extends FileListPresenter> extends BaseFragment<V, P> implements FileListView {

    private ListView listView;
    private ItemAdapter adapter;
    /**
     * Row clicks and long clicks go straight to the presenter. The long-click result is the
     * presenter's answer, which is false when selection mode is already on.
     */
    private ItemAdapter.ItemActionListener itemListener = new ItemAdapter.ItemActionListener() {
        @Override
        public boolean onItemLongClick(RecordList list, int position) {
            return presenter.onItemLongClicked(list, position);
        }

        @Override
        public void onItemClick(RecordList list, int position) {
            presenter.onItemClicked(list, position);
        }
    };
    private BottomNavigationView bottomNavigation;
    private View progressBar;
    private View topFilterTab;
    private Button allTab;
    private Button soundTab;
    private Button callTab;
    private TextView emptyView;

    /**
     * -1 means no menu is inflated. setMenuMode compares against this so it doesn't rebuild the
     * menu it already shows.
     */
    private int currentMenuId = -1;

    /**
     * When isSelectedMode is true, the tab gets the disabled selected background and is disabled,
     * so the filter can't change during a selection. Otherwise it gets the normal selected
     * background and is enabled. The text colour is the same in both cases.
     */
    private void styleSelectedTab(Button tab, boolean isSelectedMode) {
        int colorId = isSelectedMode ? R.color.top_tab_button_selected_disable_background_color :
                R.color.top_tab_button_selected_background_color;
        ColorStateList backgroundStateList = getResources().getColorStateList(colorId, null);
        tab.setBackgroundTintList(backgroundStateList);
        ColorStateList textStateList =
                getResources().getColorStateList(R.color.top_tab_button_selected_text_color, null);
        tab.setTextColor(textStateList);
        tab.setEnabled(!isSelectedMode);
    }

    /**
     * Mirror of styleSelectedTab, using the unselected colour set.
     */
    private void styleUnselectedTab(Button tab, boolean isSelectedMode) {
        int colorId = isSelectedMode ? R.color.top_tab_button_unselected_disable_background_color :
                R.color.top_tab_button_unselected_background_color;
        ColorStateList backgroundStateList = getResources().getColorStateList(colorId, null);
        tab.setBackgroundTintList(backgroundStateList);
        ColorStateList textStateList =
                getResources().getColorStateList(R.color.top_tab_button_unselected_text_color, null);
        tab.setTextColor(textStateList);
        tab.setEnabled(!isSelectedMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is only created in onCreateView, so it is still null if onResume runs before the view
        // exists.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupAdapter() {
        // The adapter starts with no records and gets its list later, when the presenter calls
        // onFileAdded.
        adapter = new ItemAdapter(getContext(), null);
        adapter.setItemActionListener(itemListener);
        listView.setAdapter(adapter);
    }

    private void setupBottomMenu(int menuId) {
        // The old items are cleared first, because inflateMenu adds to the existing menu rather
        // than replacing it. The presenter's boolean becomes the listener result, which decides
        // whether the tapped item is shown as selected.
        bottomNavigation.getMenu().clear();
        currentMenuId = menuId;
        bottomNavigation.inflateMenu(menuId);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> presenter.onBottomOptionSelected(item.getItemId()));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_files_list;
    }

    @Override
    protected FileListPresenter createPresenter(FileListView view) {
        return new FileListPresenter(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView = view.findViewById(R.id.list_files);
        setupAdapter();
        bottomNavigation = view.findViewById(R.id.bottom_fast_options);
        // Before anything is selected, the screen starts with the one-item menu.
        setupBottomMenu(R.menu.menu_bottom_fast_option_one_item);

        topFilterTab = view.findViewById(R.id.top_filter_file_tab);
        // On devices without filter support the tab row is hidden, but the buttons below are still
        // wired.
        if(!DeviceChecker.supportsFileFilter) {
            topFilterTab.setVisibility(View.GONE);
        }
        allTab = view.findViewById(R.id.all_tab);
        allTab.setOnClickListener(v -> {
            presenter.onAllTabClicked();
        });
        soundTab = view.findViewById(R.id.sound_tab);
        soundTab.setOnClickListener(v -> {
            presenter.onSoundTabClicked();
        });
        callTab = view.findViewById(R.id.call_tab);
        callTab.setOnClickListener(v -> {
            presenter.onCallTabClicked();
        });

        // false styles the tabs in their normal, enabled state around the stored tab.
        setTabsEnabled(false);

        progressBar = view.findViewById(R.id.file_list_progress_bar);
        progressBar.setOnClickListener(v -> {
            //this is just to block the touch action on blackboard
        });
        emptyView = view.findViewById(R.id.no_item_view);
        return view;
    }

    @Override
    public void onFileAdded(RecordList list) {
        // The empty label is visible only when the adapter reports zero items, for example when a
        // filter tab matches no recordings.
        adapter.setRecords(list);
        int count = adapter.getItemCount();
        emptyView.setVisibility((count == 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMenuMode(int menuId) {
        // -1 arrives when nothing is selected. Resetting currentMenuId here means a later request
        // for the same menu id inflates it again instead of being skipped.
        if (menuId == -1) {
            bottomNavigation.getMenu().clear();
            currentMenuId = -1;
        } else if (menuId != currentMenuId) {
            setupBottomMenu(menuId);
        }
    }

    @Override
    public void updateItem(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setTabsEnabled(boolean isSelectedMode) {
        // stored tab: 0 = all, 1 = sound, 2 = call
        int tabNumber = PreferenceUtils.getIntPreference("KEY_TOP_TAB", 0);
        // Cases 0 and 1 break out of the switch and then style callTab as unselected. Case 2
        // styles all three tabs and returns. Any other stored value leaves the tabs as they were.
        // Example: with stored 1 and isSelectedMode true, sound gets the selected-disabled
        // colours, all and call get the unselected-disabled colours, and all three buttons are
        // disabled.
        switch(tabNumber) {
            case 0:
                styleSelectedTab(allTab, isSelectedMode);
                styleUnselectedTab(soundTab, isSelectedMode);
                break;
            case 1:
                styleUnselectedTab(allTab, isSelectedMode);
                styleSelectedTab(soundTab, isSelectedMode);
                break;
            case 2:
                styleUnselectedTab(allTab, isSelectedMode);
                styleUnselectedTab(soundTab, isSelectedMode);
                styleSelectedTab(callTab, isSelectedMode);
                return;
            default:
                return;
        }
        // Reached only from cases 0 and 1.
        styleUnselectedTab(callTab, isSelectedMode);
    }
}
