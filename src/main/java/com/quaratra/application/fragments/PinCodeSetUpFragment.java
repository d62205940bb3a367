/*
 * Lets the user create a PIN or change an existing one, choosing between the two by the stored PIN
 * status. When no PIN exists, the current-PIN field is hidden. On submit the button is disabled
 * and every field is checked: length 4–6, new and repeat must match, and the current PIN is
 * checked through PinCodeManager. Failures put messages on the TextInputLayouts and re-enable the
 * button. Otherwise the SHA-512 hashes go to setPinCode or updatePinCode. On success the status
 * flag is saved and the screen is closed with a back press.
 */
package com.quaratra.application.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.quaratra.R;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.utils.PreferenceManager;
import com.quaratra.utils.UIUtils;
import com.quaratra.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

public class PinCodeSetUpFragment extends Fragment {

    private static final String TAG = PinCodeSetUpFragment.class.getSimpleName();

    private AppCompatActivity mActivity;

    private EditText edPinCode;
    private EditText edNewPinCode;
    private EditText edRepeatPinCode;

    private TextInputLayout tilCurrentPin;
    private TextInputLayout tilNewPin;
    private TextInputLayout tilRepeatPin;

    private Button submit;

    /**
     * True when a PIN existed before this screen opened. It is read once in onCreateView and
     * decides between setPinCode and updatePinCode.
     */
    private boolean wasPinCode = false;

    public PinCodeSetUpFragment() {
    }

    public static PinCodeSetUpFragment newInstance() {
        return new PinCodeSetUpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            mActivity = (AppCompatActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pin_code_set_up, container, false);

        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // The activity's toolbar navigation icon acts as back for this screen.
        toolbar.setNavigationOnClickListener(view -> {
            mActivity.onBackPressed();
        });

        edPinCode = rootView.findViewById(R.id.et_current_pin);
        edNewPinCode = rootView.findViewById(R.id.et_new_pin);
        edRepeatPinCode = rootView.findViewById(R.id.et_repeat_new_pin);

        tilCurrentPin = rootView.findViewById(R.id.til_current_pin);
        tilNewPin = rootView.findViewById(R.id.til_new_pin);
        tilRepeatPin = rootView.findViewById(R.id.til_repeat_pin);

        submit = rootView.findViewById(R.id.btn_submit_pin);

        wasPinCode = PreferenceManager.getPinCodeStatus(mActivity);

        if (!wasPinCode) {
            edPinCode.setVisibility(View.GONE);
            tilCurrentPin.setVisibility(View.GONE);
        }

        submit.setOnClickListener(view -> {
            // Blocks repeat taps while checking. Every path through checkEditText either
            // re-enables the button or ends in onPinCodeChanged, which re-enables it too.
            submit.setEnabled(false);
            checkEditText();

        });
        return rootView;
    }

    private void checkEditText() {
        Log.i(TAG, "checkEditText()");

        String newPin = edNewPinCode.getText().toString();
        String repeatPin = edRepeatPinCode.getText().toString();
        // A null value means no current PIN is required, which follows from the visibility set in
        // onCreateView.
        String currentPin = (edPinCode.getVisibility() == View.VISIBLE) ? edPinCode.getText().toString() : null;

        // Clears the previous attempt's messages so only the current errors show.
        tilCurrentPin.setError(null);
        tilNewPin.setError(null);
        tilRepeatPin.setError(null);

        boolean cancel = false;
        View focusView = null;

        if (currentPin != null) {
            if (TextUtils.isEmpty(currentPin) || !isPinCodeValid(currentPin)) {
                tilCurrentPin.setError(getString(R.string.pin_code_error_invalid_pin));
                cancel = true;
                focusView = edPinCode;
            }

            // Runs even when the format check above failed, so a "wrong PIN" message replaces the
            // format message. It leaves focusView unchanged.
            if (! PinCodeManager.getInstance(getActivity()).validatePinCode(Utils.getSHA512(currentPin))) {
                tilCurrentPin.setError(null);
                tilCurrentPin.setError(getString(R.string.pin_code_error_wrong));
                cancel = true;
            }
        }

        // Each later failure overwrites focusView, so focus lands on the last failing field. For
        // example, with new and repeat both empty, focus goes to the repeat field.
        if (TextUtils.isEmpty(newPin) || !isPinCodeValid(newPin)) {
            tilNewPin.setError(getString(R.string.pin_code_error_invalid_pin));
            cancel = true;
            focusView = edNewPinCode;
        }

        if (TextUtils.isEmpty(repeatPin) || !isPinCodeValid(repeatPin)) {
            tilRepeatPin.setError(getString(R.string.pin_code_error_invalid_pin));
            cancel = true;
            focusView = edRepeatPinCode;
        }

        // A mismatch replaces any format error on the repeat field. For example, "1234" and
        // "12345" both pass the length check but fail here.
        if (!newPin.equals(repeatPin)) {
            tilRepeatPin.setError(null);

            tilRepeatPin.setError(getString(R.string.pin_code_error_pin_repeat_incorrect));
            cancel = true;
            focusView = edRepeatPinCode;
        }

        if (cancel) {
            submit.setEnabled(true);
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            if (!wasPinCode) {
                // Only the SHA-512 hash of the new PIN is passed on.
                if(PinCodeManager.getInstance(getActivity()).setPinCode(Utils.getSHA512(edNewPinCode.getText().toString()))) {
                    onPinCodeChanged();
                } else {
                    onPinCodeError(getString(R.string.pin_code_error));
                }
            } else {
                // Both the current and new PINs are re-read and hashed. A false result is reported
                // as a wrong PIN.
                if(PinCodeManager.getInstance(getActivity()).updatePinCode(Utils.getSHA512(edPinCode.getText().toString()), Utils.getSHA512(edNewPinCode.getText().toString()))) {
                    onPinCodeChanged();
                } else {
                    onPinCodeError(getString(R.string.pin_code_error_wrong));
                }
            }
        }
    }

    /**
     * Accepts 4 to 6 characters inclusive: "123" fails, "123456" passes and "1234567" fails. Only
     * the length is checked, not whether the characters are digits.
     */
    private boolean isPinCodeValid(String pinCode) {
        return pinCode.length() > 3 && pinCode.length() < 7;
    }

    private void onPinCodeChanged() {
        // Records that a PIN now exists, so the next visit shows the current-PIN field and uses
        // updatePinCode.
        PreferenceManager.setPinCodeStatus(getActivity(), true);
        submit.setEnabled(true);
        UIUtils.showToast(getActivity(), getString(R.string.pin_code_updated));
        mActivity.onBackPressed();
    }

    private void onPinCodeError(String error) {
        submit.setEnabled(true);
        // Errors from PinCodeManager are always placed on the current-PIN field.
        tilCurrentPin.setError(error);
    }
}
