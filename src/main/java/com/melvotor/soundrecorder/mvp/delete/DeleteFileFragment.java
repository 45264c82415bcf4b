/*
 * Confirmation dialog for deleting the selected recordings. It builds its own AlertDialog, words
 * it for either all items or some of them, and forwards the delete choice to its presenter.
 */
package com.melvotor.soundrecorder.mvp.delete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.melvotor.soundrecorder.event.StateQueries;
import com.melvotor.soundrecorder.mvp.base.BaseFragment;
import com.vsmart.soundrecorder.R;

public class DeleteFileFragment<V extends DeleteFileView, P extends DeleteFilePresenter>
        extends BaseFragment<V, P> implements DeleteFileView {

    private AlertDialog dialog;

    @Override
    protected int getLayoutId() {
        // Never inflated, because usesDefaultView() returns true.
        return 0;
    }

    @Override
    protected DeleteFilePresenter createPresenter(DeleteFileView view) {
        return new DeleteFilePresenter<>(view);
    }

    @Override
    protected boolean usesDefaultView() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built, so the wording does not follow selection changes
        // made while it is shown.
        boolean allSelected = StateQueries.isAllSelected();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(allSelected? R.string.delete_all_file : R.string.delete_file));
        builder.setMessage(getActivity().getString(allSelected? R.string.are_you_sure_delete_all_files : R.string.are_you_sure_delete));
        builder.setCancelable(true);
        // Deletion sits on the negative button and cancel on the positive one; the lambda's dialog
        // parameter shadows the field.
        builder.setNegativeButton(allSelected? R.string.delete_all : R.string.delete, (dialog, which) -> presenter.deleteSelected());
        builder.setPositiveButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        dialog = builder.create();
        // The buttons are recolored in the show listener because AlertDialog creates them only
        // once it is shown.
        dialog.setOnShowListener(shownDialog -> {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));
        });
        return dialog;
    }
}
