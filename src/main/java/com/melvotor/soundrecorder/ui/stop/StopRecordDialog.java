/*
 * Shows the dialog that names a recording when it stops. The field starts with the suggested name
 * from KEY_STOP_DIALOG_SUGGEST_NAME in the arguments. A text watcher re-checks each edit and turns
 * OK on or off. OK either reports a clash with an existing ".m4a" name, or hands the trimmed name
 * and the checkbox state to the presenter and closes. Unlike renaming, OK starts enabled and no
 * cancel button is set on the builder.
 */
package com.melvotor.soundrecorder.ui.stop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvotor.soundrecorder.helper.FileUtils;
import com.melvotor.soundrecorder.mvp.base.BaseFragment;
import com.vsmart.soundrecorder.R;

public class StopRecordDialog<V extends StopRecordView, P extends StopRecordPresenter> extends BaseFragment<V, P> implements StopRecordView {
    private AlertDialog dialog;
    private String suggestedName;
    private EditText nameField;
    private CheckBox doNotShowAgain;
    private TextView errorView;

    @Override
    protected StopRecordPresenter createPresenter(StopRecordView view) {
        return new StopRecordPresenter<>(view);
    }

    @Override
    protected boolean usesDefaultView() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_stop_record_layout;
    }

    // Also rejects the full-width forms of the forbidden characters (except '?')
    protected boolean hasInvalidChars(String text) {
        // True if any listed character, or its full-width form, appears anywhere; an empty string
        // gives false.
        boolean invalid = false;

        String[] invalidChars = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
        // For '*', code 0x2A, the full-width test looks for 0x2A + 0xFEE0 = U+FF0A.
        for (String s : invalidChars) {
            if (text.contains(s)) {
                invalid = true;
            } else if (s.charAt(0) >= '\041' && s.charAt(0) < '\176' && !s.equals("?")
                    && text.indexOf((char) ((int) s.charAt(0) + 0xfee0)) >= 0) {
                invalid = true;
            }
        }

        return invalid;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.rename_recording));

        final View rootView = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
        builder.setView(rootView);
        doNotShowAgain = rootView.findViewById(R.id.check_box_do_not_show_again);
        nameField = rootView.findViewById(R.id.dialog_stop_record_edit_name);
        suggestedName = getArguments().getString("KEY_STOP_DIALOG_SUGGEST_NAME");
        errorView = rootView.findViewById(R.id.dialog_stop_file_name_error);

        // Set before the watcher is attached, so this initial text does not trigger it.
        nameField.setText(suggestedName);
        nameField.setSelected(false);
        nameField.selectAll();
        nameField.setFocusable(true);
        nameField.requestFocus();
        // Asks for the keyboard 50 ms later and skips the request if the fragment no longer has an
        // activity.
        nameField.postDelayed(() -> {
            if (getActivity() == null) return;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
            }

        }, 50);


        builder.setCancelable(true);
        // The listener is null because the default click handling would close the dialog even on a
        // clash. The real handler is set in the show listener.
        builder.setPositiveButton(R.string.ok, null);


        dialog = builder.create();
        // Buttons exist only once the dialog is shown. OK is not disabled here, so the suggested
        // name can be saved unchanged.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String newName = nameField.getText().toString().trim();
                // Uses the fixed extension ".m4a" rather than one taken from an existing file.
                if (FileUtils.fileExists(newName, ".m4a")) {
                    errorView.setText(getResources().getText(R.string.file_name_exists));
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    // Sends the same trimmed text as newName, together with whether the box is
                    // ticked.
                    presenter.saveRecording(nameField.getText().toString().trim(), doNotShowAgain.isChecked());
                    dismiss();
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));

        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            //set enable or disable ok button
            @Override
            public void afterTextChanged(Editable editable) {

                String text = nameField.getText().toString();
                boolean hasInvalidChars = hasInvalidChars(text);
                // Forbidden characters outrank length. At 50 or more characters the length message
                // shows, and below that valid text hides the error line.
                if (hasInvalidChars) {
                    errorView.setText(getResources().getText(R.string.invalid_character));
                    errorView.setVisibility(View.VISIBLE);
                } else if (text.length() < 50) {
                    errorView.setVisibility(View.GONE);
                } else {
                    errorView.setText(getResources().getText(R.string.name_length_max_reach));
                    errorView.setVisibility(View.VISIBLE);
                }

                // The suggested name is not compared here. Only blank text or forbidden characters
                // turn OK off, e.g. "Rec 1" stays enabled and "   " disables it.
                if (text.trim().isEmpty() || hasInvalidChars) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_disable_button_color, null));
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_button_color, null));
                }
            }
        });
        return dialog;
    }
}
