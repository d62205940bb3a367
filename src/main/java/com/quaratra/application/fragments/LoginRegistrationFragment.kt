/*
 * Drives a two-step sign-up form hosted by LoginActivity. Step one takes email, nickname and a
 * password pair; the last step takes a main password pair and two consent checkboxes. Every edit
 * or checkbox click writes into the shared User, passes it to the host through
 * IOnLoginChangeListener and recomputes whether the single start button is enabled. The lastStep
 * flag decides which layout is visible, what the button does and where back navigation leads. On
 * resume the fields are refilled from the host's user when it has one.
 */
package com.quaratra.application.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.quaratra.R
import com.quaratra.application.activities.LoginActivity
import com.quaratra.application.dialogs.Dialogs
import com.quaratra.application.dialogs.LoginDialogs
import com.quaratra.application.interfaces.IOnBackPressListener
import com.quaratra.application.interfaces.IOnLoginChangeListener
import com.quaratra.application.model.User
import com.quaratra.utils.PreferenceManager
import com.quaratra.utils.hasMatchValidMainPasswords
import com.quaratra.utils.hasMatchValidPasswords
import com.quaratra.utils.hasValidEmail
import com.quaratra.utils.hasValidMainPassword
import com.quaratra.utils.hasValidNickname
import com.quaratra.utils.hasValidPassword
import com.quaratra.utils.hideSoftKey
import com.quaratra.utils.isValidRegistrationLastStep
import com.quaratra.utils.isValidRegistrationStep1
import com.quaratra.utils.onChange
import com.quaratra.utils.onClick
import kotlinx.android.synthetic.main.fragment_login_registration.*

class LoginRegistrationFragment :
    Fragment(R.layout.fragment_login_registration),
    IOnBackPressListener {

    // False while step one is shown and true on the last step; only goToStep1 and goToLastStep
    // change it.
    private var lastStep: Boolean = false
    // Working copy of the form data; onResume replaces it with the host's user when that is
    // non-null.
    private var user: User = User()
    // Both fields hold the same object and are set only when the host is a LoginActivity; with any
    // other host they stay null and every ?. call through them does nothing.
    private var loginActivity: LoginActivity? = null
    private var listener: IOnLoginChangeListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            loginActivity = context
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Prefers the host's copy so values entered earlier reappear; only the six text fields are
        // written back here, the checkboxes are not restored.
        user = loginActivity?.user ?: user
        reg_email_et.setText(user.getEmail())
        reg_nickname_et.setText(user.getNickName())
        reg_password_et.setText(user.getPassword())
        reg_password_repeat_et.setText(user.getRepeatPassword())
        reg_main_password_et.setText(user.getMainPass())
        reg_main_password_repeat.setText(user.getRepeatMainPassword())
        // The button state depends on both user and lastStep, so it is recomputed after the fields
        // are refilled.
        initButtonStatus()
    }

    private fun initView() {
        initToolbar()
        // Each new view starts on step one, which also sets the button label and its enabled
        // state.
        goToStep1()
        initButtonClick()
        initFields()
        initCheckBoxes()

        reg_tv_agree_privacy_click.onClick {
            Dialogs(loginActivity as Activity?).showPrivacyPolicyDialog()
        }

        reg_go_to_sign_in_tv.onClick {
            goToFragment(LoginSignInFragment())
        }
    }

    // Fills the form with sample data for manual testing
    private fun setTestDataOnView() {
        reg_email_et.setText("tester@mail.example")
        reg_nickname_et.setText("Tester")
        reg_password_et.setText("Qwerty78")
        reg_password_repeat_et.setText("Qwerty78")
        reg_main_password_et.setText("Asdfg678")
        reg_main_password_repeat.setText("Asdfg678")
    }

    private fun initToolbar() {
        toolbarTvTitle.text = getString(R.string.button_text_registration)
        toolbarIvBack.visibility = View.VISIBLE
        // The toolbar arrow uses the same handler as the system back press, so both follow the
        // same step and screen rules.
        toolbarIvBack.onClick {
            onBackPressClick()
        }
    }

    private fun initFields() {
        reg_email_et.onChange(
            reg_email_layout
        ) {
            // Every field handler keeps the same order: store the value, publish the user, then
            // show an error only for non-blank invalid input, so an empty field never shows an
            // error.
            user.setEmail(it)
            updateUserOnLoginActivity()
            if (!it.isBlank() && !user.hasValidEmail())
                reg_email_layout.error = getString(R.string.sign_error_email)
        }

        reg_nickname_et.onChange(
            reg_nickname_layout
        ) {
            user.setNickName(it)
            updateUserOnLoginActivity()
            if (!it.isBlank() && !user.hasValidNickname())
                reg_nickname_layout.error = getString(R.string.sign_error_username)
        }

        reg_password_et.onChange(
            reg_password_layout
        ) {
            user.setPassword(it)
            updateUserOnLoginActivity()
            if (!it.isBlank() && !user.hasValidPassword())
                reg_password_layout.error = getString(R.string.sign_error_password)
            // Editing the first password also re-checks the repeat field: a match clears its
            // error, and a mismatch flags it only when the repeat field is not blank, so with the
            // repeat field empty nothing is flagged.
            if (user.hasMatchValidPasswords())
                reg_password_repeat_layout.isErrorEnabled = false
            else {
                if(reg_password_repeat_et.text == null || !reg_password_repeat_et.text!!.isBlank())
                    reg_password_repeat_layout.error =
                        getString(R.string.sign_error_repeat_password)
            }
        }

        reg_password_repeat_et.onChange(
            reg_password_repeat_layout
        ) {
            user.setRepeatPassword(it)
            updateUserOnLoginActivity()
            if (!it.isBlank() && !user.hasMatchValidPasswords())
                reg_password_repeat_layout.error = getString(R.string.sign_error_repeat_password)
        }

        reg_main_password_et.onChange(
            reg_main_password_layout
        ) {
            user.setMainPass(it)
            updateUserOnLoginActivity()
            if (!it.isBlank() && !user.hasValidMainPassword())
                reg_main_password_layout.error = getString(R.string.sign_error_password)
            // Same cross-check as for the account password, applied to the main password pair with
            // its own repeat-field error text.
            if (user.hasMatchValidMainPasswords())
                reg_main_password_repeat_layout.isErrorEnabled = false
            else {
                if(reg_main_password_repeat.text == null || !reg_main_password_repeat.text!!.isBlank())
                    reg_main_password_repeat_layout.error =
                        getString(R.string.sign_error_repeat_main_password)
            }
        }

        reg_main_password_repeat.onChange(
            reg_main_password_repeat_layout
        ) {
            user.setRepeatMainPassword(it)
            updateUserOnLoginActivity()
            if (!it.isBlank() && !user.hasMatchValidMainPasswords())
                reg_main_password_repeat_layout.error =
                    getString(R.string.sign_error_repeat_main_password)
        }
    }

    private fun initCheckBoxes() {
        reg_checkbox_agree_privacy.onClick {
            // The checkbox state is read after the click has toggled it, and each click
            // republishes the user so the button state is recomputed.
            user.setPrivacyCheckBox(reg_checkbox_agree_privacy.isChecked)
            updateUserOnLoginActivity()
        }
        reg_checkbox_agree_key.onClick {
            user.setSecurityKeyCheckBox(reg_checkbox_agree_key.isChecked)
            updateUserOnLoginActivity()
        }
    }

    override fun onBackPressClick(): Boolean {
        // On the last step, back returns to step one and stays on this screen; on step one it
        // leaves for the first-start screen or the sign-in screen, chosen by
        // PreferenceManager.isFirstStart.
        if (lastStep)
            goToStep1()
        else
            if (PreferenceManager.isFirstStart(loginActivity as Context?)) {
                goToFragment(LoginFirstStartFragment())
            } else {
                goToFragment(LoginSignInFragment())
            }
        return false
    }

    private fun goToStep1() {
        lastStep = false
        // Hides the keyboard from the layout being left before the visibility switch.
        reg_step2_layout.hideSoftKey()
        reg_step1_layout.visibility = View.VISIBLE
        reg_step2_layout.visibility = View.GONE
        reg_button_start.text = getString(R.string.button_text_next)
        initButtonStatus()
    }

    private fun goToLastStep() {
        lastStep = true
        reg_step1_layout.hideSoftKey()
        reg_step1_layout.visibility = View.GONE
        reg_step2_layout.visibility = View.VISIBLE
        reg_button_start.text = getString(R.string.button_text_sign_up)
        initButtonStatus()
    }

    private fun goToFragment(fragment: Fragment) {
        // Navigation is handed to the host; with no listener the call is skipped.
        listener?.openFragment(fragment)
    }

    private fun initButtonClick() {
        reg_button_start.onClick {
            // On the last step an enabled click opens the security key confirmation with the main
            // password; on step one it advances to the last step. The isEnabled checks skip both
            // branches when the button is disabled.
            if (it.isEnabled && lastStep) {
                loginActivity?.let { activity ->
                    LoginDialogs(
                        activity
                    ).showSecurityKeyConfirmationDialog(user.getMainPass()) }
            } else if (it.isEnabled)
                goToLastStep()
        }
    }

    private fun initButtonStatus() {
        if (lastStep) {
            // The validity rule is chosen by lastStep: the last-step rules once that step is
            // shown, otherwise the step-one rules.
            reg_button_start.isEnabled = user.isValidRegistrationLastStep()
        } else {
            reg_button_start.isEnabled = user.isValidRegistrationStep1()
        }
    }

    private fun updateUserOnLoginActivity() {
        // Every user change passes through here, so the host's copy and the button state keep pace
        // with the form.
        listener?.onUpdate(user)
        initButtonStatus()
    }

}
