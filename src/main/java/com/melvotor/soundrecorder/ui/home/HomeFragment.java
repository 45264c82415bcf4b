/*
 * Home screen fragment holding a bottom navigation bar and one child container. Menu selections go
 * to the presenter, which calls showFragment with a tag. The fragment then reuses a cached child
 * for that tag, or creates one, and swaps it into the container. The presenter also drives the
 * bar's visibility and disables the files tab while recording.
 */
package com.melvotor.soundrecorder.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.ui.base.BaseFragment;
import com.melvotor.soundrecorder.filelist.FileListFragment;
import com.melvotor.soundrecorder.recording.ui.RecordingFragment;
import com.vsmart.soundrecorder.R;

import java.util.HashMap;

public class HomeFragment<V extends HomeView, P extends HomePresenter> extends BaseFragment<V, P> implements HomeView {
    private BottomNavigationView bottomNavigation;
    /**
     * One child instance per tag, kept across tab switches so returning to a tab reuses the same
     * fragment object.
     */
    private HashMap<String, BaseFragment> fragmentCache = new HashMap<>();

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so the cached children are released with this fragment.
        if (fragmentCache != null) {
            fragmentCache.clear();
            fragmentCache = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class inflates getLayoutRes() and notifies the presenter before the bar is
        // looked up.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        bottomNavigation = view.findViewById(R.id.bottom_navigation_bar);
        setupBottomNavigation();
        return view;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_bottom_tab;
    }

    @Override
    protected P createPresenter(V view) {
        return (P) new HomePresenter(view);
    }

    @Override
    public void showFragment(String tag) {
        BaseFragment f = getOrCreateFragment(tag);
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        // Replace removes whichever child is currently in the container, and commit schedules the
        // change rather than running it immediately.
        transaction.replace(R.id.fragment_container, f, tag);
        transaction.commit();
    }

    private BaseFragment createFragment(String tag) {
        switch (tag) {
            case "RecordingFragment":
                return new RecordingFragment<>();
            case "FilesListFragment":
                return new FileListFragment<>();
            default:
                // An unknown tag throws, and computeIfAbsent then stores nothing.
                throw new IllegalArgumentException("Unexpected fragment tag: " + tag);
        }
    }

    private BaseFragment getOrCreateFragment(String fragmentTag) {
        return fragmentCache.computeIfAbsent(fragmentTag, this::createFragment);
    }

    @Override
    public void setRecordState(RecordState recordState) {
        // The files tab is disabled only in RECORDING and PAUSED; any other state, including null,
        // enables it.
        boolean isEnable = recordState != RecordState.RECORDING && recordState != RecordState.PAUSED;

        bottomNavigation
                .getMenu()
                .findItem(R.id.bottom_menu_files)
                .setEnabled(isEnable);
    }

    private void setupBottomNavigation() {
        bottomNavigation.inflateMenu(this.getMenuRes());
        // The listener is attached before the initial selection so that this selection also goes
        // through the presenter and shows the first child.
        bottomNavigation.setOnNavigationItemSelectedListener(item ->
                presenter.onNavigationItemSelected(item.getItemId()));
        bottomNavigation.setSelectedItemId(presenter.getInitialTabId());
    }

    protected int getMenuRes() {
        return R.menu.menu_bottom_navigation_bar;
    }

    @Override
    public void showBottomBar() {
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomBar() {
        bottomNavigation.setVisibility(View.GONE);
    }
}
