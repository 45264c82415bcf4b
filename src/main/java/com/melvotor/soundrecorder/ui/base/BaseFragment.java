/*
 * Base fragment that ties a presenter and the event bus to the Fragment lifecycle and logs each
 * callback. onAttach fetches the bus, and onCreate builds the presenter with this fragment as its
 * view and registers it. The view callbacks forward to the presenter's hooks, onDestroy
 * unregisters and drops the presenter, and onDetach then clears the bus. The order matters because
 * the presenter reads the bus from getBlackboard() when it is constructed.
 */
package com.melvotor.soundrecorder.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvotor.soundrecorder.event.EventBus;
import com.melvotor.soundrecorder.util.Logger;

/**
 * Subclasses must also implement V, since initPresenter casts this to V.
 */
public abstract class BaseFragment<V extends HostView, P extends ViewPresenter> extends Fragment implements HostView {
    /**
     * Set in onAttach and nulled in onDetach, so it is non-null from onCreate through onDestroy.
     */
    protected EventBus blackboard;

    protected P presenter;
    protected abstract P createPresenter(V view);

    protected final String tag = this.getClass().getSimpleName();

    @Override
    public void onDestroy() {
        Logger.info(tag, "onDestroy");

        // Unregistered before the reference is dropped, while the presenter is still reachable.
        presenter.unregister();
        releasePresenter();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.info(tag, "onDestroyView");

        presenter.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.info(tag, "onDetach");

        blackboard = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.info(tag, "onPause");

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(tag, "onCreateView");

        // Inflated without attaching to the container, because the Fragment framework adds the
        // returned view itself.
        View view = inflater.inflate(getLayoutRes(), container, false);
        // The presenter exists here because onCreate always runs before onCreateView.
        presenter.onCreateView();

        return view;
    }

    protected abstract int getLayoutRes();

    @Override
    public void onAttach(@NonNull Context context) {
        Logger.info(tag, "onAttach");

        super.onAttach(context);
        setupBlackboardFromHost();
    }

    private void setupBlackboardFromHost() {
        setupBlackboard(this.getActivity());
    }

    private void setupBlackboard(Activity activity) {
        if (activity == null) {
            // Fails fast rather than leaving the bus unset before onCreate.
            throw new AssertionError("fail to refer blackboard");
        }
        this.blackboard = EventBus.getDefault();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.info(tag, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated();
    }

    @Override
    public void onResume() {
        Logger.info(tag, "onResume");

        super.onResume();
    }

    @Override
    public EventBus getBlackboard() {
        return blackboard;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.info(tag, "onCreate");

        super.onCreate(savedInstanceState);
        // The presenter is built here, after onAttach set the bus, because its constructor reads
        // getBlackboard().
        initPresenter();
        presenter.register();
    }

    protected void initPresenter() {
        presenter = createPresenter((V) this);
    }

    protected void releasePresenter() {
        if (presenter != null) {
            presenter = null;
        }
    }

    @Override
    public Context getApplicationContext() {
        // Valid only while attached, since getContext() returns null otherwise.
        return getContext().getApplicationContext();
    }
}
