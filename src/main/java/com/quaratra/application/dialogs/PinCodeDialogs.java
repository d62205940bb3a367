/*
 * Shows the PIN dialogs: a lock dialog that must be passed to use the app, and a dialog that asks
 * for the PIN before turning PIN protection off. Both are built by createModalDialog, which also
 * sets the text field and layout fields that the validation and close methods use. Those fields
 * always point at the most recently created dialog. Entries are hashed with SHA-512 and checked by
 * PinCodeManager, and the results are stored in PinCodeManager's lock status or in
 * PreferenceManager's PIN setting.
 */
package com.quaratra.application.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.quaratra.R;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.utils.PreferenceManager;
import com.quaratra.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

public class PinCodeDialogs extends AlertDialog {

    private TextInputLayout pinCodeTextLayout;
    private EditText editText;
    /**
     * The dialogs are built on this context. Cancelling the lock dialog casts it to Activity, so
     * it must be an Activity for that path.
     */
    private Context context;

    public PinCodeDialogs(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public AlertDialog getPinCodeLockDialog() {
        // The lock dialog is returned without being shown. The caller decides when to show it.
        final AlertDialog dialog = createModalDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            // A dim amount of 1.0 fully darkens what is behind the dialog, so app content is
            // hidden while locked.
            window.setDimAmount(1.0f);
        }

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (isPinCodeValid()) {
                    closePinCodeLockDialog(dialogInterface);
                } else {
                    showError();
                }
            });

            // Cancelling does not unlock. It keeps the app locked and moves its task to the
            // background.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> hideApplicationOnTray(dialogInterface));
        });

        return dialog;
    }

    public void showPinCodeOffDialog(CheckBox pinCodeSwitch) {
        final AlertDialog dialog = createModalDialog();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (isPinCodeValid())
                    closeOkPinCodeOffDialog(dialogInterface, pinCodeSwitch);
                else showError();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view ->
                    closeDenyTurnOffPinCode(dialogInterface, pinCodeSwitch));
        });


        dialog.show();
    }

    @SuppressLint("InflateParams")
    private AlertDialog createModalDialog() {
        View view = View.inflate(context, R.layout.dialog_pincode_input, null);

        pinCodeTextLayout = view.findViewById(R.id.dialog_pin_code_layout);
        editText = view.findViewById(R.id.dialog_pin_code_edit);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                pinCodeTextLayout.setError(null);
            }
        });

        return new AlertDialog.Builder(context, R.style.DialogTheme)
                .setIcon(android.R.drawable.ic_menu_view)
                .setTitle(R.string.dialog_pin_code_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private boolean isPinCodeValid() {
        PinCodeManager pinCodeManager = PinCodeManager.getInstance(context);
        // The manager receives the SHA-512 hash of the entry, never the typed digits themselves.
        String pinCode = Utils.getSHA512(editText.getText().toString());
        return pinCodeManager.validatePinCode(pinCode);
    }

    private void closePinCodeLockDialog(DialogInterface dialogInterface) {
        pinCodeTextLayout.setError(null);
        editText.setText("");
        PinCodeManager.getInstance(context).setLockStatus(false);
        dialogInterface.dismiss();
    }

    private void hideApplicationOnTray(DialogInterface dialogInterface) {
        PinCodeManager.getInstance(context).setLockStatus(true);
        ((Activity) context).moveTaskToBack(true);
        dialogInterface.dismiss();
    }

    private void closeOkPinCodeOffDialog(DialogInterface dialogInterface, CheckBox pinCodeSwitch) {
        editText.setText(null);
        pinCodeTextLayout.setError(null);
        PreferenceManager.setPinCodeStatus(context, false);
        // The checkbox is set from the stored value just written, so it shows what was saved.
        pinCodeSwitch.setChecked(PreferenceManager.getPinCodeStatus(context));
        dialogInterface.dismiss();
    }

    private void closeDenyTurnOffPinCode(DialogInterface dialogInterface, CheckBox pinCodeSwitch) {
        // On cancel the checkbox is reset to the stored value, which is still on, undoing the
        // toggle that opened this dialog.
        pinCodeSwitch.setChecked(PreferenceManager.getPinCodeStatus(context));
        dialogInterface.dismiss();
    }

    private void showError() {
        pinCodeTextLayout.setError(getContext().getString(R.string.dialog_pin_code_error));
    }

}
