/*
 * Presents the first login screen with two buttons: one opens the sign-in fragment and the other
 * opens the registration fragment. Both go through the host LoginActivity acting as
 * IOnLoginChangeListener. Views are wired in onStart, which also tints the status bar cyan, so
 * this setup runs again each time the fragment starts.
 */
package com.quaratra.application.fragments

import android.content.Context
import android.widget.Button

import androidx.fragment.app.Fragment

import com.quaratra.R
import com.quaratra.application.activities.LoginActivity
import com.quaratra.application.interfaces.IOnBackPressListener
import com.quaratra.application.interfaces.IOnLoginChangeListener
import com.quaratra.utils.onClick
import com.quaratra.utils.setStatusBarColor
import com.google.android.material.button.MaterialButton

class LoginFirstStartFragment : Fragment(R.layout.fragment_login_first_start), IOnBackPressListener {
    private var loginActivity: LoginActivity? = null
    private var listener: IOnLoginChangeListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            loginActivity = context
            listener = context
        }
    }

    override fun onStart() {
        // initView runs on each onStart, not once, so the status bar color is applied again
        // whenever the screen comes back.
        initView()
        super.onStart()
    }

    private fun initView() {
        setBlueStatusBarColor()
        requireView().findViewById<MaterialButton>(R.id.buttonStartSignIn).onClick {
            goToFragment(LoginSignInFragment())
        }
        requireView().findViewById<Button>(R.id.buttonStartSignUp).onClick {
            goToFragment(LoginRegistrationFragment())
        }
    }

    private fun goToFragment(fragment: Fragment) = listener?.openFragment(fragment)

    override fun onBackPressClick(): Boolean {
        return true
    }

    private fun setBlueStatusBarColor() {
        // Does nothing when the host is not a LoginActivity.
        loginActivity?.let { activity ->
            activity.setStatusBarColor(R.color.main_cyan)
        }
    }
}
