/*
 * Callbacks for starting a command by id, fingerprint login, opening a Fragment and delivering an
 * updated User.
 */
package com.quaratra.application.interfaces

import androidx.fragment.app.Fragment
import com.quaratra.application.model.User

interface IOnLoginChangeListener {

    fun start(commandId: Int)

    fun fingerprintLogin(nickname: String, password: String)

    fun openFragment(fragment: Fragment)

    fun onUpdate(user: User)
}
