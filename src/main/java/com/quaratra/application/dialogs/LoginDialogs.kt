/*
 * Builds and shows the dialogs of the login flow. Each dialog inflates its own layout into an
 * AlertDialog that uses the wrapped LoginActivity as context, and its buttons call back into that
 * activity through openFragment and start. Registration completion can lead into a second dialog
 * that offers fingerprint sign-in. That dialog checks the sensor again on tap, stores encoded
 * login data and a status flag in preferences, and then starts sign-in. No state is kept between
 * calls: each method builds a new dialog, and its listeners capture that dialog.
 */
package com.quaratra.application.dialogs

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.core.view.isVisible
import com.quaratra.R
import com.quaratra.application.activities.LoginActivity
import com.quaratra.application.fragments.LoginAddDeviceFragment
import com.quaratra.application.fragments.LoginSignInFragment
import com.quaratra.utils.Constants
import com.quaratra.utils.FingerprintCryptoUtils
import com.quaratra.utils.FingerprintManager
import com.quaratra.utils.PreferenceManager
import com.quaratra.utils.UIUtils
import com.google.android.material.textfield.TextInputEditText

/**
 * Holds only the activity, which serves both as the context every dialog is built with and as the
 * target of every navigation call.
 */
class LoginDialogs(private val loginActivity: LoginActivity) {

    /** Show dialog to let users confirm their security key. */
    fun showSecurityKeyConfirmationDialog(securityKey: String) {
        val view = View.inflate(loginActivity, R.layout.dialog_security_key_confirm, null)
        // The key is prefilled so the user sees the value passed in. The field's text is not read
        // back when the user confirms.
        view.findViewById<TextInputEditText>(R.id.dialog_main_password).setText(securityKey)

        // Not cancelable, so Back or an outside tap does not close it. Only the two buttons do,
        // and the negative one has a null listener, so it just closes with no navigation.
        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogTheme)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_go) { dialogInterface, _ ->
                loginActivity.start(Constants.FRAGMENT_REGISTRATION)
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.dialog_button_back, null)
            .create()

        dialog.show()
        // getButton returns the button only once the dialog has been shown, so this recolor has to
        // follow dialog.show().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(loginActivity.resources.getColor(R.color.ccColorTextBlack80))
    }

    /** Show dialog when added new account. */
    fun showFullScreenRegistrationCompleteDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_registration_complete, null)
        val startButton: Button = view.findViewById(R.id.buttonStart)

        // This dialog is cancelable by default, so Back closes it without opening the sign-in
        // fragment or starting a sign-in.
        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogFullScreenTheme)
            .setView(view)
            .create()

        startButton.setOnClickListener {
            // The sign-in fragment opens first on both paths, so the fingerprint dialog appears
            // above it. start(FRAGMENT_SIGN_IN) then runs either at once or after the user's
            // choice in that dialog.
            loginActivity.openFragment(LoginSignInFragment())
            // The fingerprint offer appears only when the sensor is ready. Otherwise the flow goes
            // straight to a sign-in.
            if (FingerprintManager.checkSensorState(loginActivity) == FingerprintManager.SensorState.READY) {
                showFullScreenRegistrationTouchIdDialog()
            } else {
                loginActivity.start(Constants.FRAGMENT_SIGN_IN)
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The skip button goes straight to start(FRAGMENT_SIGN_IN) and closes the dialog. The start
     * button shows the spinner and passes the dialog to tryAddFingerprintToApp, which decides
     * whether it closes.
     */
    private fun showFullScreenRegistrationTouchIdDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_use_touch_id, null)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val buttonStart = view.findViewById<Button>(R.id.buttonStart)
        val buttonNegative = view.findViewById<Button>(R.id.buttonNegative)

        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogFullScreenTheme)
            .setView(view)
            .create()

        buttonNegative.setOnClickListener {
            loginActivity.start(Constants.FRAGMENT_SIGN_IN)
            dialog.dismiss()
        }

        buttonStart.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            tryAddFingerprintToApp(dialog, progressBar)
        }

        dialog.show()
    }

    /** Stores the encoded login data for fingerprint sign-in when the sensor is ready, otherwise tells the user why not. */
    private fun tryAddFingerprintToApp(dialog: AlertDialog, progressBar: ProgressBar?) {
        // The sensor is read again here because its state may have changed since the offer was
        // shown.
        val sensorState = FingerprintManager.checkSensorState(loginActivity)
        when (sensorState) {
            FingerprintManager.SensorState.READY -> {
                val loginDataJson = loginActivity.getMyLoginDataJson()
                // When the login data is blank, nothing is stored, no message is shown and the
                // dialog stays open. The spinner is still hidden at the end.
                if (loginDataJson.isNotBlank()) {
                    val encodedString = FingerprintCryptoUtils.encode(loginDataJson)
                    PreferenceManager.setFingerprintValue(loginActivity, encodedString)
                    // The encoded value is written before the status flag is set to true, and
                    // sign-in starts only after both are stored.
                    PreferenceManager.setFingerprintStatus(loginActivity, true)
                    loginActivity.start(Constants.FRAGMENT_SIGN_IN)
                    dialog.dismiss()
                }
            }
            // For NOT_BLOCKED, NO_FINGERPRINTS and NOT_SUPPORTED, only a toast is shown. The
            // dialog stays open, so the user can try again or skip.
            FingerprintManager.SensorState.NOT_BLOCKED -> {
                UIUtils.showToast(loginActivity, loginActivity.getString(R.string.dialog_fingerprint_message_not_blocked))
            }
            FingerprintManager.SensorState.NO_FINGERPRINTS -> {
                UIUtils.showToast(loginActivity, loginActivity.getString(R.string.dialog_fingerprint_message_no_fingerprints))
            }
            FingerprintManager.SensorState.NOT_SUPPORTED -> {
                UIUtils.showToast(loginActivity, loginActivity.getString(R.string.dialog_fingerprint_message_not_supported))
            }
            else -> {
                // Any other state starts sign-in. This dialog is not dismissed on this path.
                loginActivity.start(Constants.FRAGMENT_SIGN_IN)
            }
        }

        // Runs after every branch, so the spinner shown by the start tap is hidden whether the
        // dialog closed or not.
        progressBar?.isVisible = false
    }

    /** Show dialog when added a new device. */
    fun showFullScreenAddDeviceCompleteDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_add_device_complete, null)
        // Typed as View because the code only sets a click listener on it.
        val startButton: View = view.findViewById(R.id.buttonStart)

        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogFullScreenTheme)
            .setView(view)
            .create()

        startButton.setOnClickListener {
            // Uses the same sequence as after re-access: the sign-in fragment opens, then
            // start(FRAGMENT_SIGN_IN) runs, then the dialog closes.
            loginActivity.openFragment(LoginSignInFragment())
            loginActivity.start(Constants.FRAGMENT_SIGN_IN)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Its only button just closes the dialog and leaves the current screen as it is. The dialog is
     * also cancelable by default.
     */
    fun showFullScreenDeviceNotAuthorisedDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_add_device_not_authorised, null)
        val startButton: View = view.findViewById(R.id.buttonStart)

        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogFullScreenTheme)
            .setView(view)
            .create()

        startButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /** Show dialog when re-accessed a device. */
    fun showFullScreenReAccessCompleteDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_re_access_complete, null)
        val startButton: View = view.findViewById(R.id.buttonStart)

        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogFullScreenTheme)
            .setView(view)
            .create()

        startButton.setOnClickListener {
            loginActivity.openFragment(LoginSignInFragment())
            loginActivity.start(Constants.FRAGMENT_SIGN_IN)
            dialog.dismiss()
        }
        dialog.show()
    }

    /** Show dialog when re-accessing a device failed. */
    fun showFullScreenReAccessErrorDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_re_access_error, null)
        val startButton: Button = view.findViewById(R.id.buttonStart)
        val cancelButton: Button = view.findViewById(R.id.buttonNegative)

        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogFullScreenTheme)
            .setView(view)
            .create()

        // Cancel only closes the dialog. Start instead opens the add-device fragment so the user
        // can go through adding the device again.
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        startButton.setOnClickListener {
            loginActivity.openFragment(LoginAddDeviceFragment())
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showAuthErrorDialog() {
        val view = View.inflate(loginActivity, R.layout.dialog_auth_error, null)

        // Unlike the security key dialog, this one is cancelable. The positive button opens the
        // add-device fragment, and the negative one only closes the dialog.
        val dialog = AlertDialog.Builder(loginActivity, R.style.DialogTheme)
            .setView(view)
            .setCancelable(true)
            .setPositiveButton(R.string.dialog_authentication_error_button_add_device) { dialogInterface, _ ->
                loginActivity.openFragment(LoginAddDeviceFragment())
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.dialog_button_back, null)
            .create()

        dialog.show()

        // As in the confirmation dialog, the button exists only after show(), so the recolor comes
        // last.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(loginActivity.resources.getColor(R.color.ccColorTextBlack80))
    }

}
