/*
 * Presenter for the home screen. It maps bottom-bar items to child fragment tags, picks the
 * starting tab from the launch intent, and relays sticky bus events about record state and
 * selection mode to the view.
 */
package com.melvotor.soundrecorder.ui.home;

import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.event.Subscription;
import com.melvotor.soundrecorder.state.RecordState;
import com.melvotor.soundrecorder.ui.base.ViewPresenter;
import com.vsmart.soundrecorder.R;

import java.util.ArrayList;

public class HomePresenter<V extends HomeView> extends ViewPresenter<V> {

    public HomePresenter(V view) {
        super(view);
    }

    @Override
    protected void loadItems(ArrayList<Subscription> subscriptions) {
        Subscription s1 = new Subscription("RECORD_STATE_CHANGED", this::onRecordStateChanged);
        s1.setSticky();
        subscriptions.add(s1);

        Subscription s2 = new Subscription("SET_SELECTED_MODE", this::onBottomBarVisibilityChanged);
        s2.setSticky();
        subscriptions.add(s2);
    }

    private void onBottomBarVisibilityChanged(Object isActionMode) {
        // The payload must be a Boolean: true hides the bar and false shows it.
        if ((boolean) isActionMode) {
            view.hideBottomBar();
        } else {
            view.showBottomBar();
        }
    }

    private void onRecordStateChanged(Object recordState) {
        view.setRecordState((RecordState) recordState);
    }

    /**
     * Returns true for the two known items so the bar marks them selected; any other id returns
     * false and nothing is shown.
     */
    protected boolean onNavigationItemSelected(int menuItemId) {
        switch (menuItemId) {
            case R.id.bottom_menu_record:
                view.showFragment("RecordingFragment");
                break;
            case R.id.bottom_menu_files:
                view.showFragment("FilesListFragment");
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // Applies the current record state as soon as the view exists, without waiting for an
        // event.
        onRecordStateChanged(StateQueries.getRecordState());
    }

    public int getInitialTabId() {
        String tab = view.getActivity().getIntent()
                .getStringExtra("KEY_MAIN_ACTIVITY_LAUNCH_TAB");

        // Only the exact value MAIN_ACTIVITY_LAUNCH_TAB_FILES opens the files tab; a missing
        // extra, the record value or any other string, such as a misspelled tag, all start on the
        // record tab.
        if (tab != null) {
            switch (tab) {
                case "MAIN_ACTIVITY_LAUNCH_TAB_FILES":
                    return R.id.bottom_menu_files;
                case "MAIN_ACTIVITY_LAUNCH_TAB_RECORD":
                default:
                    return R.id.bottom_menu_record;
            }
        }

        return R.id.bottom_menu_record;
    }
}
