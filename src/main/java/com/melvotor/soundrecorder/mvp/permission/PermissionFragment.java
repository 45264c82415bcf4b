/*
 * Dialog that the user cannot dismiss, asking them to grant permissions in system settings.
 * Choosing settings posts an event through the presenter and closes the dialog, while cancelling
 * finishes the host Activity.
 */
package com.melvotor.soundrecorder.mvp.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import com.melvotor.soundrecorder.mvp.base.BaseFragment;
import com.vsmart.soundrecorder.R;

public class PermissionFragment<V extends PermissionView, P extends PermissionPresenter>
        extends BaseFragment<V, P> implements PermissionView {

    private AlertDialog dialog;

    @Override
    protected PermissionPresenter createPresenter(PermissionView view) {
        return new PermissionPresenter<>(view);
    }

    @Override
    protected int getLayoutId() {
        // Unused, because usesDefaultView() returns true.
        return 0;
    }

    @Override
    protected boolean usesDefaultView() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog's content comes from this layout, inflated without a parent since the builder
        // attaches it.
        builder.setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_permission_setting_layout, null));
        // Declining finishes the host Activity, not just this dialog.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            getActivity().finish();
        });
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            presenter.openPermissionSettings();
            this.dismiss();
        });

        dialog = builder.create();
        // Together with setCancelable(false) below, this stops outside touches and the back key
        // from closing the dialog, which leaves only the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        // Button colors are applied on show, when AlertDialog has created its buttons.
        dialog.setOnShowListener(shownDialog -> {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));
        });
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
