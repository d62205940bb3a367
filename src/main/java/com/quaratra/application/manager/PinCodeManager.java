package com.quaratra.application.manager;

import android.content.Context;
import android.util.Log;

import com.quaratra.utils.Constants;
import com.quaratra.utils.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The class that is responsible for locking the application
 */
public class PinCodeManager {
    private static final String LOG_TAG = "PinCodeManager";

    /**
     * Created on the first call only; later calls ignore their context argument.
     */
    private static PinCodeManager pinCodeInstance;

    private Context context;

    private volatile Timer lockTimer;

    public static PinCodeManager getInstance(Context context) {
        if (pinCodeInstance == null) {
            pinCodeInstance = new PinCodeManager(context);
        }
        return pinCodeInstance;
    }

    public PinCodeManager(Context context) {
        // The application context is kept, so this long-lived instance holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Method for checking the need to block the application
     * @return the need to block or not
     */
    public boolean isNeedLock() {
        // Locked only when the pin is enabled and the lock flag is set. Both values are read from
        // preferences on every call.
        if (PreferenceManager.getPinCodeStatus(context) && PreferenceManager.getAppStatusLock(context)) {
            Log.i(LOG_TAG, "checkLockPinCode() - LOCK UI - Show Pin Dialog");
            return true;
        }
        Log.i(LOG_TAG, "checkLockPinCode() - LOCK UI - we are not locked");
        return false;
    }

    /**
     * The method that sets the lock value
     * @param pinCode pin code value
     * @return success of the operation
     */
    public boolean setPinCode(String pinCode) {
        return PreferenceManager.isSavePinCodeValue(context, pinCode);
    }

    /**
     * The method that changes pin locks values
     * @param oldPinCode old pin code value
     * @param newPinCode new pin code value
     * @return success of the operation
     */
    public boolean updatePinCode(String oldPinCode, String newPinCode) {
        return validatePinCode(oldPinCode) && PreferenceManager.isSavePinCodeValue(context, newPinCode);
    }

    /**
     * The method that checks the lock value for correctness
     * @param pinCode pin code value
     * @return Is it correct or not
     */
    public boolean validatePinCode(String pinCode) {
        // pinCode must not be null. A null stored value gives false.
        return pinCode.equals(PreferenceManager.getPinCodeValue(context));
    }

    /**
     * A method that sets the lock status value in shared preferences so that we have information about how the application should behave on a reachable screen
     * @param lockStatusValue lock status value
     */
    public void setLockStatus(boolean lockStatusValue) {
        // While the lock timer is pending, the flag is left alone, so the timer decides it.
        if (PreferenceManager.getPinCodeStatus(context) && timerNotRun()) {
            PreferenceManager.setAppStatusLock(context, lockStatusValue);
        }
    }

    /**
     * Method that turns on / off the timer between locks
     * @param isStart on or off the timer
     */
    public void startLockTimer(boolean isStart) {
        if (isStart) {
            // The app is unlocked now and locks itself again after 10 seconds unless the timer is
            // cancelled first. A timer still pending from an earlier start is cancelled.
            startLockTimer(false);
            PreferenceManager.setAppStatusLock(context, false);
            lockTimer = new Timer();
            lockTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PreferenceManager.setAppStatusLock(context, true);
                    // Clearing the field lets setLockStatus change the flag again.
                    lockTimer = null;
                }
            }, Constants.TIMER_LOCK_APP);
        } else {
            if (lockTimer != null) {
                // Cancelling before the 10 seconds pass leaves the lock flag false.
                lockTimer.cancel();
                lockTimer = null;
            }
        }
    }

    /**
     * Method for checking the timer
     * @return timer status
     */
    private boolean timerNotRun() {
        return lockTimer == null;
    }
}
