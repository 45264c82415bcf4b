/*
 * Base dialog fragment that ties a presenter's life to the Android fragment lifecycle. onAttach()
 * fetches the shared event bus, which onCreate() needs because the presenter created there reads
 * the bus through getBlackboard() in its constructor; onCreate() then registers that presenter.
 * View creation and view destruction are forwarded to the presenter as they happen. onDestroy()
 * unregisters the presenter and drops it, and onDetach() later clears the bus reference.
 */
package com.melvotor.soundrecorder.mvp.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.melvotor.soundrecorder.event.EventBus;

/**
 * The presenter is created in onCreate() and dropped in onDestroy(). Subclasses returning true from
 * usesDefaultView() skip layout inflation.
 */
public abstract class BaseFragment<V extends MvpView, P extends BasePresenter> extends DialogFragment implements MvpView {

    protected final String tag = getClass().getSimpleName();

    protected P presenter;

    protected EventBus blackboard;

    private void initBlackboard(){
        attachBlackboard(getActivity());

    }
    /**
     * Throws AssertionError when the result of getActivity() is null. Otherwise the bus is always the
     * process-wide default, so the Activity is only checked.
     */
    private void attachBlackboard(Activity activity) {
        if (activity == null) {
            throw new AssertionError("fail to refer blackboard");
        }
        blackboard = EventBus.getDefault();
    }

    protected boolean usesDefaultView() {
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Subclasses that build their own dialog without calling super skip this title removal,
        // but onCreate() still applies STYLE_NO_TITLE.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Unregister while the reference is still held, since releasePresenter() nulls it next.
        presenter.unregister();
        releasePresenter();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // In the fragment lifecycle this runs after onDestroy(), so the presenter has already
        // unregistered from the bus.
        blackboard = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With usesDefaultView() true, no layout is inflated and the presenter's onCreateView() is
        // never called.
        if (usesDefaultView()) return super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(getLayoutId(), container, false);
        presenter.onCreateView();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme for this style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        initPresenter();
        // Registration here is undone only in onDestroy(), so the presenter stays on the bus for
        // the fragment's whole created lifetime, including while its view is gone.
        presenter.register();
    }

    protected void initPresenter() {
        // The unchecked cast relies on each subclass implementing its own V interface, as
        // DeleteFileFragment and PermissionFragment do.
        presenter = createPresenter((V) this);
    }

    protected void releasePresenter() {
        if (presenter != null) presenter = null;
    }

    protected abstract P createPresenter(V view);

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This has to come before onCreate(), because the presenter constructor reads the bus via
        // getBlackboard(), and onAttach() runs first in the fragment lifecycle.
        initBlackboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        presenter.onViewCreated();
    }

    @Override
    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public EventBus getBlackboard() {
        return blackboard;
    }

    protected abstract int getLayoutId();


}
