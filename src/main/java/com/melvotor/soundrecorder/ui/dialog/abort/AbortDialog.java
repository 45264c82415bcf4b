/*
 * Confirmation dialog for abandoning a recording. Its abort button asks the presenter to cancel
 * the recording, its cancel button only dismisses, and both buttons get a shared color state list
 * once the dialog is shown.
 */
package com.melvotor.soundrecorder.ui.dialog.abort;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;

import com.melvotor.soundrecorder.mvp.base.BaseFragment;
import com.vsmart.soundrecorder.R;

public class AbortDialog<V extends AbortDialogView, P extends AbortPresenter> extends BaseFragment<V, P> implements AbortDialogView {
    private AlertDialog alertDialog;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected boolean usesDefaultView() {
        return true;
    }

    @Override
    protected P createPresenter(AbortDialogView view) {
        return (P) new AbortPresenter<>(view);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() is dereferenced here, so the fragment must be attached when the dialog is
        // built.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.abort_recording));
        builder.setMessage(getActivity().getString(R.string.abort_recording_will_no_save));
        // Back dismisses the dialog without cancelling the recording.
        builder.setCancelable(true);

        // The negative slot carries the abort action and the positive slot the cancel label.
        builder.setNegativeButton(R.string.abort, (dialog, which) ->
                presenter.cancelRecording());
        builder.setPositiveButton(R.string.cancel, (dialog, which) ->
                dialog.dismiss());

        alertDialog = builder.create();
        // Buttons are colored in the show listener because AlertDialog creates them only when the
        // dialog is shown, and getButton returns null before that.
        alertDialog.setOnShowListener(dialog -> {
            int colorId = R.color.alert_dialog_button_color;
            ColorStateList color = getActivity().getResources()
                    .getColorStateList(colorId, null);

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(color);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(color);
        });
        return alertDialog;
    }
}
