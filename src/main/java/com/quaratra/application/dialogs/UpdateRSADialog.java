/*
 * Asks for the main password and passes it to the service's updateRSAKeyMetaData. While the
 * request is in progress the input and buttons are hidden and a progress bar is shown. The dialog
 * does not close on success from here. Outside code can call showError to bring the form back with
 * a message, and isShowingDialog to check the state. The fragment receives its own text-watcher
 * callbacks, which clear the field error on each edit.
 */
package com.quaratra.application.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

public class UpdateRSADialog extends DialogFragment implements TextWatcher {

    /**
     * Set only if the fragment is attached to an Activity. The service call casts it to
     * MainActivity.
     */
    private Activity mActivity;
    private TextInputLayout mainPasswordLayout;
    private AlertDialog alertDialog;
    private Button buttonOk, buttonCancel;
    private ProgressBar progressBar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = View.inflate(mActivity, R.layout.dialog_password_input, null);
        progressBar = view.findViewById(R.id.dialog_pb_checking);
        mainPasswordLayout = view.findViewById(R.id.dialog_main_password_layout);
        EditText mainPasswordEdit = view.findViewById(R.id.dialog_main_password);
        mainPasswordEdit.addTextChangedListener(this);
        // The fragment is not cancelable, so only the handled buttons and the Back key handler can
        // close it.
        setCancelable(false);

        alertDialog = new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                .setTitle(R.string.dialog_update_rsa_metadata_title)
                .setMessage(R.string.dialog_update_rsa_metadata_message)
                .setView(view)
                .setPositiveButton(R.string.dialog_button_positive_update, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        alertDialog.setOnShowListener(dialogInterface -> {
            buttonOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (buttonOk != null) {
                buttonOk.setOnClickListener(button -> {
                    if (mainPasswordEdit.getText().toString().isEmpty()) {
                        mainPasswordLayout.setError(mActivity.getString(R.string.sign_error_empty));
                    } else if (mainPasswordEdit.getText().toString().length() < 8) {
                        mainPasswordLayout.setError(mActivity.getString(R.string.dialog_update_rsa_error_main_password_length));
                    } else {
                        mainPasswordLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // The buttons are hidden so the request cannot be sent twice while it
                        // runs.
                        buttonOk.setVisibility(View.GONE);
                        buttonCancel.setVisibility(View.GONE);
                        try {
                            ((MainActivity) mActivity).getService().updateRSAKeyMetaData(mainPasswordEdit.getText().toString());
                        } catch (Exception e) {
                            Log.e("UpdateRSADialog", "updateRSAKeyMetaData", e);
                            // A synchronous failure restores the form at once, with the exception
                            // message as the field error.
                            showError(e.getMessage());
                        }
                    }
                });
            }

            if (buttonCancel != null) {
                buttonCancel.setOnClickListener(button -> alertDialog.dismiss());
            }
        });

        initBackPressed(alertDialog);

        return alertDialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mainPasswordLayout.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public boolean isShowingDialog() {
        // Returns false before onCreateDialog has built the dialog.
        if(alertDialog == null) return false;
        return alertDialog.isShowing();
    }

    /**
     * Must only be called after the dialog has been shown, because the buttons are only looked up
     * in the show listener. It undoes the in-progress state and shows the message on the password
     * field.
     */
    public void showError(String message) {
        progressBar.setVisibility(View.GONE);
        buttonOk.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
        mainPasswordLayout.setVisibility(View.VISIBLE);
        mainPasswordLayout.setError(null);
        mainPasswordLayout.setError(message);
    }

    private void initBackPressed(AlertDialog alertDialog) {
        alertDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Back dismisses the dialog even though the fragment is set as not cancelable, and
            // returning true consumes the key.
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                alertDialog.dismiss();
                return true;
            }
            return false;
        });

    }

}
