/*
 * Runs the login screen that binds to QuaraTraService, collects the form values from its fragments
 * in user, and sends sign-up, sign-in, add-device or re-access requests through the IRemoteService
 * binder when a fragment calls start. Results come back asynchronously through mCallback, which is
 * registered only once onServiceConnected delivers the binder. Its methods switch to the UI thread
 * to replace dialogs and hide the progress overlay. On authFinished they open MainActivity and
 * close this screen. blockUIDialog is one dialog slot shared by the intent check, the callback and
 * the helper methods, which dismiss the old dialog before showing another. onDestroy unregisters
 * the callback before unbinding.
 */
package com.quaratra.application.activities

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.quaratra.R
import com.quaratra.application.dialogs.CloudNotConnectedDialog
import com.quaratra.application.dialogs.Dialogs
import com.quaratra.application.dialogs.LoginDialogs
import com.quaratra.application.fragments.LoginFirstStartFragment
import com.quaratra.application.fragments.LoginSignInFragment
import com.quaratra.application.interfaces.IOnBackPressListener
import com.quaratra.application.interfaces.IOnLoginChangeListener
import com.quaratra.application.manager.PinCodeManager
import com.quaratra.application.model.FileObject
import com.quaratra.application.model.LoginData
import com.quaratra.application.model.User
import com.quaratra.application.service.QuaraTraService
import com.quaratra.application.service.IRemoteService
import com.quaratra.application.service.IRemoteServiceCallback
import com.quaratra.utils.Constants
import com.quaratra.utils.PreferenceManager
import com.quaratra.utils.UIUtils
import com.google.gson.Gson

import java.util.Locale

/**
 * Acts as the fragments' IOnLoginChangeListener: they push edited fields through onUpdate and
 * trigger a request through start, while this activity owns the binder, the progress overlay and
 * the dialogs.
 */
@Suppress("PrivatePropertyName")
class LoginActivity : BaseActivity(R.layout.activity_login), IOnLoginChangeListener {

    /**
     * The fragment last passed to openFragment; onBackPressed casts it to IOnBackPressListener,
     * and showFirstFragment checks it so it does not reopen a sign-in fragment already shown.
     */
    private var activeFragment: Fragment? = null

    var user = User() // контейнер для хранения данных о юзере

    internal var mIRemoteService //сылка на сервис для отправки сообщений
            : IRemoteService? = null

    private var serviceConnection //коллбек для инициализации сервиса
            : ServiceConnection? = object : ServiceConnection {
        // Runs on the main thread once the bind succeeds; the callback can only be registered
        // here, because before this point mIRemoteService is null. A RemoteException during
        // registration is swallowed, so the binder is kept even when registration did not go
        // through.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(LOG_TAG, "Service connection established")
            mIRemoteService = IRemoteService.Stub.asInterface(service)

            try {
                mIRemoteService?.registerCallback(mCallback)
                Log.i(LOG_TAG, "Service register mCallback")
            } catch (ignored: RemoteException) {

            }

        }

        // Clearing the reference makes getService see a missing binder and bind again on its next
        // call.
        override fun onServiceDisconnected(name: ComponentName) {
            mIRemoteService = null
        }
    }

    internal val loginFullScreenDialogs: LoginDialogs = LoginDialogs(this)

    /**
     * The single blocking-dialog slot: filled by checkArgumentsFromIntent or blockUIDialogShow,
     * given text by messageOnUI, and dismissed by authFinished, closeDialogOnUI and
     * showDialogReAccessErrorCloudId.
     */
    internal var blockUIDialog: AlertDialog? = null

    var needShowFingerprintDialog: Boolean = false

    /**
     * Receives results from the service. Its methods are invoked by the binder, so each one that
     * touches views wraps its work in runOnUiThread; the file-list, cloud-space, share and logout
     * events do nothing on this screen.
     */
    private val mCallback: IRemoteServiceCallback = object : IRemoteServiceCallback.Stub() {

        override fun updateFileList(fileList: List<FileObject>) {}

        override fun authFinished() {
            runOnUiThread {
                if (blockUIDialog != null) {
                    blockUIDialog?.dismiss()
                }
                try {
                    // Inside the stub, this is mCallback itself, so the same object that
                    // onServiceConnected registered is removed before the screen goes away.
                    mIRemoteService!!.unregisterCallback(this)
                    Log.e(LOG_TAG, "unregisterCallback(mCallback)")
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }

                PinCodeManager.getInstance(this@LoginActivity).setLockStatus(false)
                PreferenceManager.setFirstStartStatus(this@LoginActivity, false)
                PreferenceManager.setViewedIntroStatus(this@LoginActivity, false)

                val launchIntent = Intent(this@LoginActivity, MainActivity::class.java)
                startActivity(launchIntent)

                // finish removes the login screen from the back stack, so Back from MainActivity
                // does not return here.
                finish()
            }
        }

        // Used when the service ends an operation without a specific dialog: removes any blocking
        // dialog and the progress overlay that start showed.
        override fun closeDialogOnUI() {
            runOnUiThread {
                Log.d(LOG_TAG, "closeDialogOnUI()")

                if (blockUIDialog != null) {
                    blockUIDialog?.dismiss()
                }

                showProgress(false)
            } // end runOnUiThread
        }

        override fun showDialogOnUI(dialogId: Int) {
            runOnUiThread {
                Log.d(LOG_TAG, "showDialogOnUI() dialogId::$dialogId")
                // Each login dialog id picks a specific dialog. Any unknown id falls back to the
                // blocking dialog, the same as a registration error.
                when (dialogId) {
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_COMPLETE ->
                        loginFullScreenDialogs.showFullScreenRegistrationCompleteDialog()
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_ERROR ->
                        blockUIDialogShow()
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_AUTH_ERROR ->
                        loginFullScreenDialogs.showAuthErrorDialog()
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_RECOVERED ->
                        loginFullScreenDialogs.showFullScreenReAccessCompleteDialog()
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_ERROR ->
                        loginFullScreenDialogs.showFullScreenReAccessErrorDialog()
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ADDED ->
                        loginFullScreenDialogs.showFullScreenAddDeviceCompleteDialog()
                    Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ERROR ->
                        loginFullScreenDialogs.showFullScreenDeviceNotAuthorisedDialog()
                    else ->
                        blockUIDialogShow()
                }
                // Every branch, the fallback included, ends with the progress overlay hidden.
                showProgress(false)
            }
        }

        override fun messageOnUI(message: String, error: String) {
            runOnUiThread {
                Log.d(LOG_TAG, "blockUIMessage():: $message")

                // a numeric message is the id of the cloud that failed
                var cloudId = -2

                try {
                    cloudId = message.toInt()
                } catch (e: NumberFormatException) {

                }

                // Example: message "2" parses to cloudId 2 and opens the cloud-not-connected
                // dialog; "Timeout" fails to parse, cloudId stays -2 and the text plus error
                // become the blocking dialog's message. A negative number such as "-1" also takes
                // the message path.
                if (cloudId >= 0) {
                    showDialogReAccessErrorCloudId(cloudId)
                } else {
                    // Only updates an existing dialog; when blockUIDialog is null the message is
                    // shown nowhere.
                    blockUIDialog?.setMessage("$message $error")
                }

            } // end runOnUiThread
        }

        override fun updateCloudSpace() {}

        override fun updateShareToMeList(fileList: List<FileObject>) {}

        override fun logOutApp() {}
    }

    /**
     * Order matters: the intent check may create and show blockUIDialog before the service is
     * bound, and showFirstFragment runs while activeFragment is still null, so when it is not the
     * first start it opens LoginSignInFragment. IntroActivity, when needed, is started on top of
     * this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UIUtils.lockOrientation(this)

        checkPermissionToWriteSDCard()
        checkArgumentsFromIntent()
        connectToService()
        showFirstFragment()
        if (PreferenceManager.isNeedShowIntroActivity(this)) startActivity(Intent(this, IntroActivity::class.java))


        needShowFingerprintDialog = true
    }

    /**
     * Runtime permissions exist from API 23 (M); below that nothing is requested. The answer
     * arrives in onRequestPermissionsResult under READ_PERMISSIONS_REQUEST.
     */
    private fun checkPermissionToWriteSDCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        READ_PERMISSIONS_REQUEST)
            } else {
                Log.d(LOG_TAG, "Permission granted")
            }
        }
    }

    /**
     * Any extras at all lead to a blocking authentication dialog being created and shown with the
     * "message" string, which is null when that key is absent.
     */
    private fun checkArgumentsFromIntent() {
        val incomingIntent = intent
        val bundle = incomingIntent.extras
        if (bundle != null) {
            val dialogs = Dialogs(this)
            blockUIDialog = dialogs.getBlockUIDialogAuthentication(false)
            if (blockUIDialog != null) {
                blockUIDialog?.setMessage(bundle.getString("message"))
            }
            if (blockUIDialog != null) {
                blockUIDialog?.show()
            }
        }
    }

    private fun showFirstFragment() {
        val needShowFirstStartFragment: Boolean = PreferenceManager.isFirstStart(this)
        if (needShowFirstStartFragment) {
            openFragment(LoginFirstStartFragment())
        } else if (activeFragment !is LoginSignInFragment) {
            openFragment(LoginSignInFragment())
        }
    }

    /**
     * Only the first result is checked, matching the single permission requested; an empty array,
     * as when the request is interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        Log.e(LOG_TAG, "onRequestPermissionsResult()")
        if (requestCode == READ_PERMISSIONS_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UIUtils.showToast(this, getString(R.string.toast_permission_granted))
            } else {
                UIUtils.showToast(this, getString(R.string.toast_permission_denied))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Обработка результата операции открытия хранилища на SD карте
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Only a successful clouds log-in result reinitialises the clouds, using the current
            // local SD preference.
            if (requestCode == Constants.REQUEST_CLOUDS_LOG_IN
                    && resultCode == Activity.RESULT_OK) { // SD CARD
                getService()!!.initNewClouds(PreferenceManager.getUseLocalSDStatus(this))
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * getService rebinds when the binder is missing or the service is no longer listed as running,
     * so returning to this screen restores the connection.
     */
    override fun onResume() {
        super.onResume()

        getService()
    }

    override fun onDestroy() {
        // The service stops calling this screen before it is unbound.
        try {
            mIRemoteService?.unregisterCallback(mCallback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // Nulling serviceConnection after unbinding stops a second pass from unbinding again.
        if (serviceConnection != null) {
            Log.e(LOG_TAG, "onDestroy - unbindService()")
            unbindService(serviceConnection!!)
            serviceConnection = null
        }

        super.onDestroy()
    }

    /**
     * The active fragment decides: super.onBackPressed, which closes the activity, runs only when
     * onBackPressClick returns true.
     */
    override fun onBackPressed() {
        if ((activeFragment as IOnBackPressListener).onBackPressClick()) {
            super.onBackPressed()
        }
    }

    /**
     * Called by the fragments after onUpdate has filled user; the command id picks which request
     * is sent.
     */
    override fun start(commandId: Int) {
        showProgress(true)
        // Progress is shown before the switch, so an unknown id leaves it visible.
        when (commandId) {
            Constants.FRAGMENT_REGISTRATION -> sendRegistrationOnService()
            Constants.FRAGMENT_SIGN_IN -> sendSignInOnService()
            Constants.FRAGMENT_ADD_DEVICE -> sendAddDeviceOnService()
            Constants.FRAGMENT_RE_ACCESS -> sendReAccessOnService()
        }
    }

    /**
     * Email is sent as typed, while the nickname is lowercased with the default locale, e.g.
     * "Alice" becomes "alice"; sign-in, add-device and re-access lower it the same way, so all
     * four send the same nickname form.
     */
    private fun sendRegistrationOnService() {
        Log.e(LOG_TAG, """
                     signUpUser:
                     email: ${user.email}
                     nickName: ${user.nickName}
                     """.trimIndent())

        try {
            getService()!!.signUpUser(
                    user.email,
                    user.nickName.toLowerCase(Locale.getDefault()),
                    user.password,
                    user.mainPass)
        } catch (e: Exception) {
            // Also a service that is not bound yet or no longer: the progress goes, so the user
            // can try again.
            e.printStackTrace()
            showProgress(false)
        }
    }

    /**
     * The reply comes later through mCallback; this method hides the progress itself only when
     * sending fails.
     */
    private fun sendSignInOnService() {
        Log.e(LOG_TAG, """
                    signInUser:
                    nickName: ${user.nickName}
                    """.trimIndent())

        try {
            getService()!!.signInUser(
                    user.nickName.toLowerCase(Locale.getDefault()),
                    user.password)
        } catch (e: Exception) {
            e.printStackTrace()
            showProgress(false)
        }
    }

    private fun sendAddDeviceOnService() {
        Log.e(LOG_TAG, """
                     addDevice:
                     nickName: ${user.nickName}
                     """.trimIndent())

        try {
            getService()!!.addThisDevice(
                    user.nickName.toLowerCase(Locale.getDefault()),
                    user.password,
                    user.mainPass)
        } catch (e: Exception) {
            e.printStackTrace()
            showProgress(false)
        }
    }

    private fun sendReAccessOnService() {
        Log.e(LOG_TAG, """
                     reAccess:
                     nickName: ${user.nickName}
                     """.trimIndent())
        try {
            // The argument order differs from addThisDevice: the main password comes first, then
            // the lowercased nickname and the password.
            getService()!!.reAccess(
                    user.mainPass,
                    user.nickName.toLowerCase(Locale.getDefault()),
                    user.password
            )
        } catch (e: Exception) {
            e.printStackTrace()
            showProgress(false)
        }
    }

    /**
     * Copies the values field by field into the existing user instead of replacing the object, so
     * the send methods read the latest values from the fragment.
     */
    override fun onUpdate(updatedLoginData: User) {
        user.email = updatedLoginData.email
        user.nickName = updatedLoginData.nickName
        user.password = updatedLoginData.password
        user.repeatPassword = updatedLoginData.repeatPassword
        user.mainPass = updatedLoginData.mainPass
        user.repeatMainPassword = updatedLoginData.repeatMainPassword
    }

    /**
     * Asks the service for its login data and serialises the first two elements as a LoginData
     * JSON object; any failure, including an unbound service or an array shorter than two, is
     * logged and yields an empty string.
     */
    fun getMyLoginDataJson(): String {
        val loginDataJson: String
        try {
            Log.e(LOG_TAG, "try getMyLoginDataJson()")
            val data = getService()!!.loginData
            loginDataJson = Gson().toJson(LoginData(data[0], data[1]))
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getMyLoginDataJson()", e)
            return ""
        }

        return loginDataJson
    }

    /**
     * Unlike sendSignInOnService, the nickname is passed as given, without lowercasing, and user
     * is left unchanged.
     */
    override fun fingerprintLogin(nickname: String, password: String) {
        showProgress(true)

        try {
            getService()!!.signInUser(nickname, password)
        } catch (e: Exception) {
            e.printStackTrace()
            showProgress(false)
        }
    }

    /**
     * Records the fragment after switching, so onBackPressed and showFirstFragment see the one now
     * on screen.
     */
    override fun openFragment(fragment: Fragment) {
        findViewById<FrameLayout>(R.id.fragment_container).requestFocus()
        UIUtils.switchFragment(this, R.id.fragment_container, fragment)
        activeFragment = fragment
    }

    /**
     * Always shows a fresh dialog: the old one is dismissed and replaced, and the new one has no
     * message until messageOnUI sets one.
     */
    internal fun blockUIDialogShow() {
        if (blockUIDialog != null) {
            blockUIDialog?.dismiss()
        }
        blockUIDialog = Dialogs(this).getBlockUIDialogAuthentication(false)
        if (blockUIDialog != null) {
            blockUIDialog?.show()
        }
    }

    /**
     * The cloud id reaches CloudNotConnectedDialog through its arguments under "cloudId"; the
     * blocking dialog and the progress overlay are both cleared, leaving this dialog on screen.
     */
    internal fun showDialogReAccessErrorCloudId(cloudId: Int) {

        if (blockUIDialog != null) {
            blockUIDialog?.dismiss()
        }
        val dialogReAccessErrorCloudId = CloudNotConnectedDialog()
        val arguments = Bundle()
        arguments.putInt("cloudId", cloudId)
        dialogReAccessErrorCloudId.arguments = arguments
        dialogReAccessErrorCloudId.show(supportFragmentManager, "CloudNotConnectedDialog")
        showProgress(false)
    }

    internal fun showProgress(needShow: Boolean) {
        val progressLayout = findViewById<FrameLayout>(R.id.progress_layout)
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        progressLayout.visibility = if (needShow) View.VISIBLE else View.GONE
    }

    //connect to service
    private fun connectToService() {
        val intent = Intent(this, QuaraTraService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
        // onServiceConnected, so mIRemoteService is still unchanged right after this call.
        bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Returns the cached binder only when it exists and the service is listed as running;
     * otherwise it starts a new bind and returns the current reference, which may be null. The
     * send methods and fingerprintLogin call it with !! inside try blocks catching Exception, so a
     * null ends the request with the progress hidden.
     */
    private fun getService(): IRemoteService? {
        if (mIRemoteService != null && isMyServiceRunning()) {
            return mIRemoteService
        } else {
            connectToService()
            return mIRemoteService
        }
    }

    //check if service is running
    private fun isMyServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by fully qualified class name against every running service the system reports,
        // with no limit on the count.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (QuaraTraService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    companion object {

        internal val LOG_TAG = LoginActivity::class.java.simpleName

        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
         * other codes go to the superclass.
         */
        private const val READ_PERMISSIONS_REQUEST = 1
    }
}
