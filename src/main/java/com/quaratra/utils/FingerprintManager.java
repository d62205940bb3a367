/*
 * Reports whether fingerprint sign-in can be used by checking three conditions in a fixed order:
 * sensor hardware, a secure lock screen, then enrolled fingerprints.
 */
package com.quaratra.utils;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * State of the device's fingerprint sensor, as the sign-in and settings screens need it.
 */
public class FingerprintManager {

    public enum SensorState {
        NOT_SUPPORTED,
        NOT_BLOCKED,
        NO_FINGERPRINTS,
        READY
    }

    /**
     * The first failed check decides the result, so a device with no lock screen reports
     * NOT_BLOCKED even if it also has no fingerprints.
     */
    public static SensorState checkSensorState(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (!fingerprintManager.isHardwareDetected()) {
            return SensorState.NOT_SUPPORTED;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service is treated as an insecure lock screen.
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            return SensorState.NOT_BLOCKED;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return SensorState.NO_FINGERPRINTS;
        }
        return SensorState.READY;
    }

    /**
     * Runs every check again on each call; nothing is cached.
     */
    public static boolean isSensorStateAt(SensorState state, Context context) {
        return checkSensorState(context) == state;
    }
}
