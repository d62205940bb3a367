/*
 * Extension helpers for views, text fields and activities: click and text-change callbacks, status
 * bar colouring, focusing with full selection, hiding the soft keyboard, and a long-press dialog
 * that checks a server URL with OkHttp's HttpUrl before saving it through PreferenceManager.
 */
package com.quaratra.utils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.quaratra.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import okhttp3.HttpUrl

/**
 * @param call for onClick event
 * usage example: view.onClick { doSomething() }
 */
fun View.onClick(call: (View) -> Unit) {
    setOnClickListener { view -> call.invoke(view) }
}

/**
 * @param color - color resource (color Id)
 * usage example: activity.setStatusBarColor(R.color.main_cyan)
 */
fun AppCompatActivity.setStatusBarColor(@ColorRes color: Int) {
    // Below API 23 the call does nothing, so neither the colour nor the icon flag is applied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        var flags = window.decorView.systemUiVisibility
        // Only main_cyan clears the light-status-bar flag, giving light icons; every other colour
        // sets it, so the icons draw dark.
        if (color == R.color.main_cyan) {
            flags = flags and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR).inv()
        } else {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = ContextCompat.getColor(this, color)
    }
}


fun EditText.onChange(viewLayout: TextInputLayout? = null, cb: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Runs after each edit with the whole current text; a null Editable would arrive as
            // the string "null".
            cb(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each keystroke hides any error shown on the given layout; with no layout passed this
            // does nothing.
            viewLayout?.isErrorEnabled = false
        }

    })
}


fun EditText.setFocus() {
    requestFocus()
    setSelection(0, text.length)
}

/**
 * Dialog for enter custom server url.
 */
fun View.initCustomServerClickView(context: Context) {
    // Returning true at the end consumes the long press, so no ordinary click fires after it.
    setOnLongClickListener {
        @SuppressLint("InflateParams") val dialogView = View.inflate(context, R.layout.dialog_custom_server_input, null)
        val dialogTextInputLayout = dialogView.findViewById<TextInputLayout>(R.id.dialog_custom_server_input_layout)
        val dialogTextInput = dialogView.findViewById<TextInputEditText>(R.id.dialog_custom_server_input)
        dialogTextInput.setText(PreferenceManager.getCustomServer(context, ""))

        val dialog = AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle("Change default server")
                .setMessage("Set server in format http(s)://ApiServer.com or IP address")
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create()

        // The dialog must be shown before getButton returns the button; replacing its click
        // listener afterwards stops the built-in auto-dismiss, so the dialog stays open when
        // parsing fails.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val inputText = dialogTextInput.text.toString().trim { it <= ' ' }
            if (inputText.isNotBlank()) {
                try {
                    // HttpUrl.get accepts only http or https URLs and throws
                    // IllegalArgumentException otherwise; the saved value is its normalized form,
                    // so a bare host gains a trailing slash.
                    val inputServer = HttpUrl.get(inputText).toString()
                    PreferenceManager.setCustomServer(context, inputServer)
                    dialog.dismiss()
                } catch (e: IllegalArgumentException) {
                    // The parser's message is shown under the field, and the dialog remains open.
                    dialogTextInputLayout.error = e.message
                }
            } else {
                // Blank input skips parsing and is saved as is, then the dialog closes.
                PreferenceManager.setCustomServer(context, inputText)
                dialog.dismiss()
            }
        }
        true
    }
}


/**
 * Hides softKeyboard.
 */
fun View.hideSoftKey() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}
