/*
 * Shows the add-device form in the login flow. Three text fields (nickname, password and main
 * password) edit one User object held by the fragment. Each field change writes into that User,
 * pushes it to the host LoginActivity through IOnLoginChangeListener, and re-checks whether the
 * start button is enabled. onResume reloads the User from the activity and refills the fields, so
 * values typed on other login screens carry over. The start button hands the User to the listener
 * and starts the add-device step, while the toolbar back arrow and the registration link ask the
 * listener to open another fragment.
 */
package com.quaratra.application.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.quaratra.R
import com.quaratra.application.activities.LoginActivity
import com.quaratra.application.interfaces.IOnBackPressListener
import com.quaratra.application.interfaces.IOnLoginChangeListener
import com.quaratra.application.model.User
import com.quaratra.utils.Constants
import com.quaratra.utils.hasValidMainPassword
import com.quaratra.utils.hasValidNickname
import com.quaratra.utils.hasValidPassword
import com.quaratra.utils.initCustomServerClickView
import com.quaratra.utils.isValidAddDeviceValue
import com.quaratra.utils.onChange
import com.quaratra.utils.onClick
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginAddDeviceFragment : Fragment(R.layout.fragment_login_add_device), IOnBackPressListener {
    /**
     * Both references are set only when the host is a LoginActivity; otherwise they stay null and
     * every ?. call on them does nothing.
     */
    private var loginActivity: LoginActivity? = null
    private var listener: IOnLoginChangeListener? = null

    /**
     * Working copy of the form values; replaced in onResume by the activity's User when there is
     * one, and changed in place by the field callbacks.
     */
    private var user = User()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            loginActivity = context
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView() already works here because the fragment's view is set before onViewCreated
        // runs, even before super is called.
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Keeps the current object when there is no activity, so the form always has a User to
        // read and write.
        user = loginActivity?.user ?: user
        requireView().findViewById<TextInputEditText>(R.id.add_device_nickname_et)
            .setText(user.nickName)
        requireView().findViewById<TextInputEditText>(R.id.add_device_password_et)
            .setText(user.password)
        requireView().findViewById<TextInputEditText>(R.id.add_device_main_password_et)
            .setText(user.mainPass)
        // Runs after the fields are filled, so the button state matches the reloaded User.
        initButtonStatus()
    }

    private fun initView() {
        initToolbar()
        initButtonClick()
        initFields()
        initCustomServerView()
        requireView().findViewById<TextView>(R.id.add_device_go_to_registration).onClick {
            goToFragment(LoginRegistrationFragment())
        }
    }

    private fun initFields() {
        requireView().findViewById<TextInputEditText>(R.id.add_device_nickname_et)
            .onChange(requireView().findViewById<TextInputLayout>(R.id.add_device_nickname_layout)) {
                user.nickName = it
                updateUserOnLoginActivity()
                // Blank input is never flagged here; only non-blank text that fails
                // hasValidNickname sets an error on the layout.
                if (it.isNotBlank() && !user.hasValidNickname()) {
                    requireView().findViewById<TextInputLayout>(R.id.add_device_nickname_layout).apply {
                        error = getString(R.string.sign_error_username)
                    }
                }
            }

        requireView().findViewById<TextInputEditText>(R.id.add_device_password_et)
            .onChange(requireView().findViewById<TextInputLayout>(R.id.add_device_password_layout)) {
                user.password = it
                updateUserOnLoginActivity()
                if (it.isNotBlank() && !user.hasValidPassword()) {
                    requireView().findViewById<TextInputLayout>(R.id.add_device_password_layout).apply {
                        error = getString(R.string.sign_error_password)
                    }
                }
            }

        requireView().findViewById<TextInputEditText>(R.id.add_device_main_password_et)
            .onChange(requireView().findViewById<TextInputLayout>(R.id.add_device_main_password_layout)) {
                user.mainPass = it
                updateUserOnLoginActivity()
                // Reuses the regular password error text for the main password.
                if (it.isNotBlank() && !user.hasValidMainPassword()) {
                    requireView().findViewById<TextInputLayout>(R.id.add_device_main_password_layout).apply {
                        error = getString(R.string.sign_error_password)
                    }
                }
            }
    }

    private fun initButtonClick() {
        requireView().findViewById<Button>(R.id.add_device_button_start).onClick {
            // The User is pushed before start, so the listener has the latest values when the
            // add-device step begins.
            listener?.onUpdate(user)
            listener?.start(Constants.FRAGMENT_ADD_DEVICE)
        }
    }

    private fun initToolbar() {
        requireView().findViewById<AppCompatTextView>(R.id.toolbarTvTitle).text =
            getString(R.string.button_text_add_device)
        requireView().findViewById<AppCompatImageView>(R.id.toolbarIvBack).apply {
            visibility = View.VISIBLE
            onClick {
                onBackPressClick()
            }
        }
    }

    private fun initCustomServerView() {
        // Attaches the custom-server handler to the same title view whose text initToolbar sets.
        requireView().findViewById<View>(R.id.toolbarTvTitle).initCustomServerClickView(requireContext())
    }

    private fun initButtonStatus() {
        requireView().findViewById<Button>(R.id.add_device_button_start).apply {
            // Enabled only while isValidAddDeviceValue accepts the whole User; this is checked
            // again on every field change and on resume.
            isEnabled = user.isValidAddDeviceValue()
        }
    }

    override fun onBackPressClick(): Boolean {
        goToFragment(LoginSignInFragment())
        return false
    }

    private fun goToFragment(fragment: Fragment) = listener?.openFragment(fragment)

    // Fills the form with test credentials.
    private fun setTestDataOnViewSafer() {
        requireView().findViewById<TextInputEditText>(R.id.add_device_nickname_et).setText("tester")
        requireView().findViewById<TextInputEditText>(R.id.add_device_password_et)
            .setText("<PASSWORD>")
        requireView().findViewById<TextInputEditText>(R.id.add_device_main_password_et)
            .setText("<MAIN_PASSWORD>")
    }

    /**
     * Shared by all three field callbacks: first sync the activity's copy of the User, then
     * refresh the button.
     */
    private fun updateUserOnLoginActivity() {
        listener?.onUpdate(user)
        initButtonStatus()
    }
}
