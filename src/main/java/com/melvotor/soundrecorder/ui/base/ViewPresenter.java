/*
 * Base presenter that subscribes to the host view's event bus and answers context and activity
 * requests by delegating to that view. BaseFragment builds it in onCreate, calls register and
 * unregister around its life, and invokes the empty view hooks, which subclasses override as
 * needed.
 */
package com.melvotor.soundrecorder.ui.base;

import android.app.Activity;
import android.content.Context;

import com.melvotor.soundrecorder.command.CommandHost;
import com.melvotor.soundrecorder.event.EventSubscriber;

public abstract class ViewPresenter<V extends HostView> extends EventSubscriber implements CommandHost {
    protected V view;

    protected final String tag = this.getClass().getSimpleName();

    public ViewPresenter(V view) {
        // The view's bus must already be set, which BaseFragment ensures by creating presenters
        // after onAttach.
        super(view.getBlackboard());
        this.view = view;
    }

    @Override
    public Context getContext() {
        return view.getContext();
    }

    @Override
    public Activity getActivity() {
        return view.getActivity();
    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    /**
     * The empty hooks are called by BaseFragment from the lifecycle methods of the same names.
     */
    public void onCreateView() {

    }

    public void onDestroyView() {

    }

    @Override
    public Context getApplicationContext() {
        return view.getApplicationContext();
    }

    public void onViewCreated() {

    }
}
