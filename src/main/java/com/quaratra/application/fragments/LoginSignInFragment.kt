/*
 * Runs the sign-in screen inside LoginActivity: it copies nickname and password edits into a User,
 * sends each change to the activity's listener, and enables the start button only when both values
 * are non-blank. When fingerprint login is switched on and the sensor is ready, a bottom sheet
 * starts fingerprint authentication when it is shown and cancels it when it is dismissed. On
 * success, the stored value is decrypted with the authenticated cipher and parsed as LoginData
 * JSON, and the login and password go to the listener. Back handling and the toolbar arrow both
 * lead to the first-start screen when the first-start flag is set.
 */
package com.quaratra.application.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.Fragment
import com.quaratra.R
import com.quaratra.application.activities.LoginActivity
import com.quaratra.application.interfaces.IOnBackPressListener
import com.quaratra.application.interfaces.IOnLoginChangeListener
import com.quaratra.application.model.LoginData
import com.quaratra.application.model.User
import com.quaratra.utils.Constants
import com.quaratra.utils.FingerprintCryptoUtils
import com.quaratra.utils.FingerprintManager
import com.quaratra.utils.PreferenceManager
import com.quaratra.utils.UIUtils
import com.quaratra.utils.onChange
import com.quaratra.utils.onClick
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

class LoginSignInFragment : Fragment(R.layout.fragment_login_sign_in), IOnBackPressListener {

    /**
     * loginActivity and listener hold the same host object and are set only when the host is a
     * LoginActivity; otherwise they stay null, and the !! dereferences below would throw.
     */
    private var loginActivity: LoginActivity? = null
    private var listener: IOnLoginChangeListener? = null
    /**
     * Working copy changed by the field callbacks; onResume replaces it with the activity's user
     * when that one is non-null.
     */
    private var user = User()
    private var bottomSheetFingerprintDialog: BottomSheetDialog? = null
    private var fingerprintHelper: FingerprintHelper? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            loginActivity = context
            listener = context
            // Created once per attach and reused by every showBottomFingerprintDialog call, which
            // replaces its content view each time.
            bottomSheetFingerprintDialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initView runs before super, so all listeners are in place before the fragment continues.
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // If the activity has no user yet, the fields and the start button keep their current
        // state.
        val newUser = loginActivity?.user
        if (newUser != null) {
            user = newUser
            requireView().findViewById<TextInputEditText>(R.id.sign_in_nickname).setText(user.nickName)
            requireView().findViewById<TextInputEditText>(R.id.sign_in_password).setText(user.password)
            initializeButtonStart()
        }
    }

    private fun initView() {
        initToolbar()
        requireView().findViewById<TextView>(R.id.sign_in_registration).onClick {
            goToFragment(LoginRegistrationFragment())
        }
        requireView().findViewById<TextView>(R.id.sign_in_add_device).onClick {
            goToFragment(LoginAddDeviceFragment())
        }
        requireView().findViewById<TextView>(R.id.sign_in_forgot).onClick {
            goToFragment(LoginForgotFragment())
        }
        requireView().findViewById<TextInputEditText>(R.id.sign_in_nickname).onChange(
            requireView().findViewById(R.id.sign_in_nickname_layout)
        ) {
            // Each edit stores the value, pushes the whole user to the listener and re-checks the
            // start button.
            user.nickName = it
            listener?.onUpdate(user)
            initializeButtonStart()
        }
        requireView().findViewById<TextInputEditText>(R.id.sign_in_password).onChange(
            requireView().findViewById(R.id.sign_in_password_layout)
        ) {
            user.password = it
            listener?.onUpdate(user)
            initializeButtonStart()
        }

        requireView().findViewById<Button>(R.id.sign_in_button_start).setOnClickListener {
            loginActivity?.start(Constants.FRAGMENT_SIGN_IN)
        }

        initButtonFingerprint()
    }

    private fun initToolbar() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTvTitle).text = getString(R.string.button_text_sign_in)
        val isFirstStart = PreferenceManager.isFirstStart(loginActivity)
        // The back arrow appears only on first start and leads to the same screen as
        // onBackPressClick.
        if (isFirstStart) {
            requireView().findViewById<AppCompatImageView>(R.id.toolbarIvBack).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.toolbarIvBack).onClick {
                goToFragment(LoginFirstStartFragment())
            }
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.toolbarIvBack).visibility = View.GONE
        }

        initShowVersionApp()
    }

    private fun initShowVersionApp() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTvTitle).setOnClickListener {
            val activity = loginActivity
            val text = if (activity != null) {
                // A null versionName passes through the template as the text "null", giving "app
                // v-null".
                val version = activity.packageManager?.getPackageInfo(activity.packageName, 0)?.versionName
                "app v-$version"
            } else {
                "no version"
            }
            UIUtils.showToast(loginActivity, text)
        }
    }

    private fun goToFragment(fragment: Fragment) {
        listener?.openFragment(fragment)
    }

    private fun initializeButtonStart() {
        // Whitespace-only input counts as empty; for example, nickname "a" with password "   "
        // leaves the button disabled.
        requireView().findViewById<Button>(R.id.sign_in_button_start).isEnabled = user.nickName.isNotBlank() && user.password.isNotBlank()
    }

    private fun initButtonFingerprint() {
        // Both the saved preference and a READY sensor are needed; otherwise the button is hidden
        // and its click listener removed.
        if (PreferenceManager.getFingerprintStatus(loginActivity) &&
            FingerprintManager.checkSensorState(loginActivity!!) == FingerprintManager.SensorState.READY
        ) {
            requireView().findViewById<ImageButton>(R.id.sign_in_button_fingerprint).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.sign_in_button_fingerprint).setOnClickListener {
                showBottomFingerprintDialog()
            }

            // The dialog opens automatically only once; clearing the flag stops later calls, such
            // as the one from the key-error path, from reopening it.
            if (loginActivity!!.needShowFingerprintDialog) {
                showBottomFingerprintDialog()
                loginActivity?.needShowFingerprintDialog = false
            }
        } else {
            requireView().findViewById<ImageButton>(R.id.sign_in_button_fingerprint).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.sign_in_button_fingerprint).setOnClickListener(null)
        }
    }

    private fun showBottomFingerprintDialog() {
        // A fresh helper is made for each display, so the cancel in the dismiss listener targets
        // the authentication started by this display.
        fingerprintHelper = FingerprintHelper(loginActivity)

        bottomSheetFingerprintDialog?.also { dialog ->
            dialog.setContentView(View.inflate(loginActivity, R.layout.bottom_fingerprint_dialog_item, null))
            dialog.setOnShowListener {
                listeningFingerprint(true)
            }
            dialog.setOnDismissListener {
                listeningFingerprint(false)
            }
            dialog.show()
        }
    }

    private fun listeningFingerprint(needListening: Boolean) {
        if (needListening) {
            // If the sensor is no longer READY when the sheet opens, nothing starts, and the later
            // cancel finds no signal and does nothing.
            if (FingerprintManager.isSensorStateAt(FingerprintManager.SensorState.READY, loginActivity!!)) {
                val cryptoObject = FingerprintCryptoUtils.getCryptoObject()
                if (cryptoObject != null) {
                    fingerprintHelper!!.startAuth(cryptoObject)
                } else {
                    // The stored key is no longer usable, so fingerprint login is reset
                    PreferenceManager.setFingerprintStatus(loginActivity, false)
                    PreferenceManager.setFingerprintValue(loginActivity, "")
                    UIUtils.showToast(loginActivity!!, loginActivity!!.getString(R.string.dialog_fingerprint_status_error_title))
                    // Rerunning the setup now sees the fingerprint status as false, so it hides
                    // the fingerprint button.
                    initButtonFingerprint()
                }
            }
        } else {
            fingerprintHelper!!.cancel()
        }
    }

    override fun onBackPressClick(): Boolean {
        // Returns false after moving to the first-start screen and true otherwise; the caller
        // decides what each value means.
        return if (PreferenceManager.isFirstStart(loginActivity)) {
            goToFragment(LoginFirstStartFragment())
            false
        } else {
            true
        }
    }

    private fun setTestDataOnViewSafer() {
        requireView().findViewById<TextInputEditText>(R.id.sign_in_nickname).setText("DemoUser")
        requireView().findViewById<TextInputEditText>(R.id.sign_in_password).setText("PASSWORD_PLACEHOLDER")
    }

    /**
     * An inner class, so its callbacks can reach the fragment's dialog, activity and listener.
     */
    inner class FingerprintHelper(private val mContext: Context?) : FingerprintManagerCompat.AuthenticationCallback() {
        private var mCancellationSignal: CancellationSignal? = null

        fun startAuth(cryptoObject: FingerprintManagerCompat.CryptoObject) {
            // A new signal for each authentication, so cancel() stops only the most recent
            // request; flags 0 and a null handler are passed to authenticate.
            mCancellationSignal = CancellationSignal()
            val manager = FingerprintManagerCompat.from(mContext!!)
            manager.authenticate(cryptoObject, 0, mCancellationSignal, this, null)
        }

        fun cancel() {
            // Does nothing if startAuth was never called on this helper.
            if (mCancellationSignal != null) {
                mCancellationSignal!!.cancel()
            }
        }

        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
            // Errors only show a toast; the bottom sheet stays open.
            UIUtils.showToast(loginActivity, errString)
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
            //ignore
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
            // Dismissing first fires the dismiss listener, which cancels the already finished
            // request. The decryption then uses the cipher that the successful authentication
            // unlocked.
            bottomSheetFingerprintDialog!!.dismiss()
            val cryptoObject = result.cryptoObject
            val cipher = cryptoObject.cipher
            val value = FingerprintCryptoUtils.decode(PreferenceManager.getFingerprintValue(loginActivity), cipher)
            val data = Gson().fromJson(value, LoginData::class.java)
            // Assumes the decrypted text is LoginData JSON written when fingerprint login was
            // enabled.
            listener!!.fingerprintLogin(data.login, data.password)
        }

        override fun onAuthenticationFailed() {
            // Called for a fingerprint that was not recognised; the sensor keeps listening, so the
            // user can try again while the sheet is open.
            UIUtils.showToast(loginActivity, mContext!!.getString(R.string.toast_fingerprint_error_try_again))
        }
    }

}
