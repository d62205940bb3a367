/*
 * A two-step recovery form in which both steps are layouts in one view, switched by lastStep, with
 * one button that either moves to the last step or hands off to the host. Each field edit writes
 * into a shared User, sends it to the host through onUpdate and re-evaluates whether the button is
 * enabled. On resume the fields are refilled from the host's user. Back moves from the last step
 * to step one, or from step one to the sign-in fragment.
 */
package com.quaratra.application.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.quaratra.R
import com.quaratra.application.activities.LoginActivity
import com.quaratra.application.interfaces.IOnBackPressListener
import com.quaratra.application.interfaces.IOnLoginChangeListener
import com.quaratra.application.model.User
import com.quaratra.utils.Constants
import com.quaratra.utils.hasMatchValidPasswords
import com.quaratra.utils.hasValidMainPassword
import com.quaratra.utils.hasValidNickname
import com.quaratra.utils.hasValidPassword
import com.quaratra.utils.hideSoftKey
import com.quaratra.utils.isValidReAccessLastStep
import com.quaratra.utils.isValidReAccessStep1
import com.quaratra.utils.onChange
import com.quaratra.utils.onClick
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginForgotFragment : Fragment(R.layout.fragment_login_forgot), IOnBackPressListener {

    /**
     * Both host references point to the same object and are set only when the host is a
     * LoginActivity. Otherwise they stay null and every ?. call through them does nothing.
     */
    private var loginActivity: LoginActivity ?= null
    private var listener: IOnLoginChangeListener ?= null
    /**
     * Holds the form's working data. It is replaced on resume by the host's user when a
     * LoginActivity is attached.
     */
    private var user = User()
    /**
     * Decides which validator gates the button, what the button does and what back does.
     */
    private var lastStep = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            loginActivity = context
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initView runs before super. By this point the fragment's view exists, so the requireView
        // calls inside it succeed.
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the fragment's own user when there is no LoginActivity host.
        user = loginActivity?.user ?: user
        requireView().findViewById<TextInputEditText>(R.id.re_access_nickname_et).setText(user.nickName)
        requireView().findViewById<TextInputEditText>(R.id.re_access_password_et).setText(user.password)
        requireView().findViewById<TextInputEditText>(R.id.re_access_password_repeat_et).setText(user.repeatPassword)
        requireView().findViewById<TextInputEditText>(R.id.re_access_main_password_et).setText(user.mainPass)
        // lastStep keeps its value across pause and resume, so the button is re-checked against
        // whichever step is showing.
        initButtonStatus()
    }

    private fun initView() {
        initToolbar()
        // Every new view starts on step one, resetting lastStep. This runs before initFields, so
        // its button check uses the user as it stands.
        goToStep1()
        initFields()
        initButtonClick()
    }

    private fun initToolbar() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTvTitle).text =
            getString(R.string.fragment_forgot_toolbar_title)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarIvBack).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.toolbarIvBack).onClick {
            onBackPressClick()
        }
    }

    private fun goToStep1() {
        lastStep = false;
        // Hides the keyboard from the layout being left before it is hidden.
        requireView().findViewById<LinearLayout>(R.id.re_access_step2_layout).hideSoftKey()
        requireView().findViewById<LinearLayout>(R.id.re_access_step1_layout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.re_access_step2_layout).visibility = View.GONE
        requireView().findViewById<Button>(R.id.re_access_button_start).text = getString(R.string.button_text_next)
        initButtonStatus()
    }

    private fun goToLastStep() {
        lastStep = true
        requireView().findViewById<LinearLayout>(R.id.re_access_step1_layout).hideSoftKey()
        requireView().findViewById<LinearLayout>(R.id.re_access_step1_layout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.re_access_step2_layout).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.re_access_button_start).text = getString(R.string.button_text_confirm)
        initButtonStatus()
    }

    private fun initFields() {
        requireView().findViewById<TextInputEditText>(R.id.re_access_nickname_et).onChange(
            requireView().findViewById<TextInputLayout>(R.id.re_access_nickname_layout)) { text ->
            user.nickName = text
            updateUserOnLoginActivity()
            // A blank field gets no error text here. Only non-blank text that fails the nickname
            // rule is flagged.
            if (text.isNotBlank() && !user.hasValidNickname())
                requireView().findViewById<TextInputLayout>(R.id.re_access_nickname_layout).error =
                getString(R.string.sign_error_username)
        }
        requireView().findViewById<TextInputEditText>(R.id.re_access_password_et).onChange(
            requireView().findViewById<TextInputLayout>(R.id.re_access_password_layout)) { text ->
            user.password = text
            updateUserOnLoginActivity()
            if (text.isNotBlank() && !user.hasValidPassword())
                requireView().findViewById<TextInputLayout>(R.id.re_access_password_layout).error =
                    getString(R.string.sign_error_password)
            // Whether the passwords match depends on both fields, so editing the password also
            // re-checks the repeat field. This check does not depend on whether the text is blank.
            if (!user.hasMatchValidPasswords())
                requireView().findViewById<TextInputLayout>(R.id.re_access_password_repeat_layout).error =
                    getString(R.string.sign_error_repeat_password)
            // A password that now matches the repeat field clears that field's mismatch error.
            else requireView().findViewById<TextInputLayout>(R.id.re_access_password_repeat_layout).isErrorEnabled = false
        }
        requireView().findViewById<TextInputEditText>(R.id.re_access_password_repeat_et).onChange(
            requireView().findViewById<TextInputLayout>(R.id.re_access_password_repeat_layout)) { text ->
            user.repeatPassword = text
            updateUserOnLoginActivity()
            // The repeat field flags a mismatch only when it is non-blank.
            if (text.isNotBlank() && !user.hasMatchValidPasswords())
                requireView().findViewById<TextInputLayout>(R.id.re_access_password_repeat_layout).error =
                    getString(R.string.sign_error_repeat_password)
        }
        requireView().findViewById<TextInputEditText>(R.id.re_access_main_password_et).onChange(
            requireView().findViewById<TextInputLayout>(R.id.re_access_main_password_layout)) { text ->
            user.mainPass = text
            updateUserOnLoginActivity()
            // The main password gets its own validator but shares the error text used for the
            // ordinary password.
            if (text.isNotBlank() && !user.hasValidMainPassword())
                requireView().findViewById<TextInputLayout>(R.id.re_access_main_password_layout).error =
                    getString(R.string.sign_error_password)
        }
    }

    private fun initButtonClick() {
        requireView().findViewById<Button>(R.id.re_access_button_start).setOnClickListener {
            // The isEnabled check is repeated here, so a disabled button neither advances nor
            // finishes. On the last step the flow is handed to the host as a re-access. Otherwise
            // it only moves on to the last step.
            if (it.isEnabled && lastStep) listener?.start(Constants.FRAGMENT_RE_ACCESS)
            else if (it.isEnabled) goToLastStep()
        }
    }

    private fun initButtonStatus() {
        // For example, on step one with a user that passes isValidReAccessStep1, the button is
        // enabled. After goToLastStep the same user is judged by isValidReAccessLastStep instead
        // and may turn the button off.
        if (lastStep) {
            requireView().findViewById<Button>(R.id.re_access_button_start).isEnabled = user.isValidReAccessLastStep()
        } else {
            requireView().findViewById<Button>(R.id.re_access_button_start).isEnabled = user.isValidReAccessStep1()
        }
    }

    private fun updateUserOnLoginActivity() {
        // The host gets the updated user before the button is refreshed, so the host always holds
        // the values behind the current button state.
        listener?.onUpdate(user)
        initButtonStatus()
    }

    /**
     * Going back from the last step leaves the user unchanged, so step one reappears with its
     * fields still filled. Both branches return false.
     */
    override fun onBackPressClick(): Boolean {
        if (lastStep) goToStep1()
        else listener?.openFragment(LoginSignInFragment())
        return false
    }

    /**
     * Writes fixed values into all four fields through setText.
     */
    private fun setTestDataOnViewSafer() {
        requireView().findViewById<TextInputEditText>(R.id.re_access_nickname_et).setText("TestNickname")
        requireView().findViewById<TextInputEditText>(R.id.re_access_password_et).setText("PASSWORD_PLACEHOLDER")
        requireView().findViewById<TextInputEditText>(R.id.re_access_password_repeat_et).setText("PASSWORD_PLACEHOLDER")
        requireView().findViewById<TextInputEditText>(R.id.re_access_main_password_et).setText("MAIN_PASSWORD_PLACEHOLDER")
    }
}
