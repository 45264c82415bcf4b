/*
 * Base presenter that subscribes to its view's event bus and reaches Android contexts through that
 * view. The empty hooks let fragments forward view lifecycle steps to it.
 */
package com.melvotor.soundrecorder.mvp.base;

import android.app.Activity;
import android.content.Context;

import com.melvotor.soundrecorder.command.CommandHost;
import com.melvotor.soundrecorder.event.EventSubscriber;

public abstract class BasePresenter<V extends MvpView> extends EventSubscriber implements CommandHost {

    protected V view;

    public BasePresenter(V view) {
        // The view must already return its bus at this point, since the subscriber is bound to
        // that bus at construction.
        super(view.getBlackboard());
        this.view = view;
    }

    @Override
    public Context getContext() {return view.getContext();}

    @Override
    public Activity getActivity() {return view.getActivity();}

    public void onCreateView(){}

    @Override
    public void register(){
        super.register();
    }

    @Override
    public void unregister(){
        super.unregister();
    }

    public void onDestroyView(){}

    public void onViewCreated(){}

    @Override
    public Context getApplicationContext() {
        return view.getApplicationContext();
    }
}
