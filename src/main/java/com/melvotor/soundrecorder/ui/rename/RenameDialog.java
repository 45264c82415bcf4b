/*
 * Shows a rename dialog for an existing file. The field holds the original name without its
 * extension. A text watcher re-checks every edit, sets the error line and turns OK on or off. On
 * OK, the trimmed name is checked against existing files that use the original extension. A clash
 * shows an error and keeps the dialog open; otherwise the presenter sends the name and the dialog
 * closes. The arguments must hold KEY_RENAME_DIALOG_ORIGIN_NAME before onCreateDialog runs.
 */
package com.melvotor.soundrecorder.ui.rename;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvotor.soundrecorder.helper.FileUtils;
import com.melvotor.soundrecorder.mvp.base.BaseFragment;
import com.melvotor.soundrecorder.util.FileNameUtils;
import com.vsmart.soundrecorder.R;

public class RenameDialog<V extends RenameView, P extends RenamePresenter>
        extends BaseFragment<V, P> implements RenameView {

    private AlertDialog dialog;
    private EditText nameField;
    private String originalName;
    private TextView errorView;

    @Override
    protected RenamePresenter createPresenter(RenameView view) {
        return new RenamePresenter<>(view);
    }

    @Override
    protected boolean usesDefaultView() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_rename_layout;
    }

    // Also rejects the full-width forms of the forbidden characters (except '?')
    protected boolean hasInvalidChars(String text) {
        // The loop never stops early, so this is true if any one character matches; an empty
        // string gives false.
        boolean invalid = false;

        String[] invalidChars = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
        // For '/', code 0x2F, the second test looks for 0x2F + 0xFEE0 = U+FF0F, its full-width
        // form. The octal bounds are '!' and '~'.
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
        builder.setTitle(getActivity().getString(R.string.rename_file));

        final View rootView = getActivity().getLayoutInflater().inflate(getLayoutId(), null);
        builder.setView(rootView);
        nameField = rootView.findViewById(R.id.edit_file_name);
        originalName = getArguments().getString("KEY_RENAME_DIALOG_ORIGIN_NAME");
        errorView = rootView.findViewById(R.id.dialog_edit_file_name_error);

        // Only the base name is shown, e.g. "Memo 3" for "Memo 3.m4a". The watcher compares edits
        // against this same value.
        nameField.setText(FileNameUtils.removeExtension(originalName));

        nameField.setSelected(false);
        nameField.selectAll();
        nameField.setFocusable(true);
        nameField.requestFocus();
        // Asks for the keyboard 50 ms later. If the fragment has lost its activity by then,
        // nothing is asked.
        nameField.postDelayed(() -> {
            if (getActivity() == null) return;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
            }

        }, 50);

        builder.setCancelable(true);
        // The listener is null here because the default click handling would dismiss the dialog
        // even when the name is taken. The real handler is set once the dialog is shown.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());

        dialog = builder.create();
        // getButton returns null until the dialog is shown, so OK is set up here. It starts
        // disabled because the field still holds the unchanged name.
        dialog.setOnShowListener(dialogInterface -> {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setEnabled(false);
            okButton.setTextColor(getActivity().getResources().getColorStateList(R.color.alert_dialog_disable_button_color, null));
            okButton.setOnClickListener(v -> {
                String newName = nameField.getText().toString().trim();
                // Passes the original extension with its dot, e.g. ".m4a" from "Memo 3.m4a".
                if (FileUtils.fileExists(newName, originalName.substring(originalName.lastIndexOf('.')))) {
                    errorView.setText(getResources().getText(R.string.file_name_exists));
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    presenter.renameItem(newName);
                    dismiss();
                }
            });
        });
        // Added after setText, so setting the initial name does not fire it before the dialog has
        // buttons.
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
                // Forbidden characters take priority over length. Text of 50 or more characters
                // gets the length message, and shorter valid text hides the line.
                if (hasInvalidChars) {
                    errorView.setText(getResources().getText(R.string.invalid_character));
                    errorView.setVisibility(View.VISIBLE);
                } else if (text.length() < 50) {
                    errorView.setVisibility(View.GONE);
                } else {
                    errorView.setText(getResources().getText(R.string.name_length_max_reach));
                    errorView.setVisibility(View.VISIBLE);
                }

                // OK stays off while the text equals the original base name, is blank after
                // trimming, or has forbidden characters. With original "Memo 3.m4a", "Memo 3"
                // keeps it off and "Memo 4" turns it on.
                if (text.equals(FileNameUtils.removeExtension(originalName)) || text.trim().isEmpty() || hasInvalidChars) {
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
