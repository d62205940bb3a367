/*
 * Declares one Boolean-returning callback for handling a back press.
 */
package com.quaratra.application.interfaces

interface IOnBackPressListener {
    fun onBackPressClick(): Boolean
}
