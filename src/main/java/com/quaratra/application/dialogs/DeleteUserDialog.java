/*
 * Asks for the main password and passes it to the MainActivity service to delete the user.
 * onAttach keeps the host only when it is a MainActivity, and onCreateDialog uses it to inflate
 * the view and build the dialog. The OK handler checks the input and then hides the field and
 * buttons behind a progress bar while deleteUser runs. showError brings the form back with a
 * message; here it runs when deleteUser throws. As a TextWatcher, the fragment clears the field's
 * error on every edit.
 */
package com.quaratra.application.dialogs;

import android.annotation.SuppressLint;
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
import androidx.fragment.app.DialogFragment;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

public class DeleteUserDialog extends DialogFragment implements TextWatcher {

    private MainActivity mainActivity;

    private TextInputLayout mainPasswordLayout;
    private ProgressBar progressBar;

    private AlertDialog alertDialog;
    private Button buttonOk;
    private Button buttonCancel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null, and onCreateDialog relies on it.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity)context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View inflateView = View.inflate(mainActivity, R.layout.dialog_password_input, null);
        progressBar = inflateView.findViewById(R.id.dialog_pb_checking);
        mainPasswordLayout = inflateView.findViewById(R.id.dialog_main_password_layout);
        EditText etMainPassword = inflateView.findViewById(R.id.dialog_main_password);
        etMainPassword.addTextChangedListener(this);

        // Outside taps do not close the dialog; the back key is handled separately by
        // initBackPressed.
        setCancelable(false);

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                        .setTitle(R.string.dialog_delete_user_title)
                        .setMessage(R.string.dialog_delete_user_description)
                        .setView(inflateView)
                        .setPositiveButton(R.string.dialog_delete_user_button_ok, null)
                        .setNegativeButton(R.string.dialog_delete_user_button_cancel, null);

        alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(dialog -> {
            // The buttons are read in the show listener because getButton returns them only after
            // the dialog is shown; they are kept as fields for showError.
            buttonOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (buttonOk != null) {
                buttonOk.setOnClickListener(v -> {
                    String mainPassword = etMainPassword.getText().toString();
                    // Example: an empty input shows the empty error, "abc123" (6 chars) shows the
                    // length error, and "abcdefgh" (8 chars) is sent.
                    if (mainPassword.isEmpty()){
                        mainPasswordLayout.setError(mainActivity.getString(R.string.sign_error_empty));
                    } else if (etMainPassword.getText().toString().length() < 8) {
                        mainPasswordLayout.setError(mainActivity.getString(R.string.dialog_update_rsa_error_main_password_length));
                    } else {
                        // The form stays hidden until showError is called; a deleteUser call that
                        // returns without throwing leaves it in the progress state.
                        mainPasswordLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        buttonOk.setVisibility(View.GONE);
                        buttonCancel.setVisibility(View.GONE);
                        try {
                            mainActivity.getService().deleteUser(mainPassword);
                        } catch (Exception e) {
                            Log.e("UpdateRSADialog", "deleteUser", e);
                            showError(e.getMessage());
                        }
                    }
                });
            }

            if (buttonCancel != null) {
                buttonCancel.setOnClickListener(v -> alertDialog.dismiss());
            }

        });

        initBackPressed(alertDialog);

        return alertDialog;
    }

    /**
     * False before onCreateDialog has run, since alertDialog is still null.
     */
    public boolean isShowingDialog(){
        return alertDialog != null && alertDialog.isShowing();
    }

    public void showError(String error){
        // Reverses the hiding done on submit, so the user can correct the password and try again.
        progressBar.setVisibility(View.GONE);
        buttonOk.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
        mainPasswordLayout.setVisibility(View.VISIBLE);
        mainPasswordLayout.setError(null);
        mainPasswordLayout.setError(error);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the shown error, including one set by showError.
        mainPasswordLayout.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * Back dismisses the dialog even though it is not cancelable; returning true consumes the key,
     * and any other key falls through.
     */
    private void initBackPressed(AlertDialog alertDialog){
        alertDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                dialogInterface.dismiss();
                return true;
            }
            return false;
        });
    }
}
