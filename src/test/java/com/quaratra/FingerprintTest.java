/*
 * Tests fingerprint sign-in end to end under Robolectric. Before each test the device reports a
 * fingerprint sensor with one enrolled finger and a secured lock screen, and a key-store security
 * provider is put first in the provider list; it is removed by name after the test. Each test
 * registers a new user against the rule's backend through registerAndAnswerTheOffer. It then reads
 * the stored fingerprint status and value from PreferenceManager, drives the sensor shadow to fail
 * or succeed, or toggles the Settings checkbox.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.AndroidKeyStoreProvider;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;

/** Fingerprint sign-in turned on after registration or in Settings, and signing in with it; the sensor is Robolectric's, the key store a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Rule
    public final FreshStart start = new FreshStart();
    /**
     * Field initializers run in declaration order, so start already exists here, and backend is
     * the server the rule starts before each test and stops after it.
     */
    private final BackendServer backend = start.backend;

    @Before
    public void fingerprintDevice() {
        // Position 1 puts this provider ahead of every installed one. Security holds providers for
        // the whole JVM, so removeKeyStore has to take it out again after each test.
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /**
     * The shadow is extracted anew on each call from the application's FingerprintManager, so a
     * change made mid-test, such as zero fingerprints, reaches the screen that is already open.
     */
    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    /** Registers, signs in from the registration-complete dialog and answers the fingerprint offer with one of its buttons. */
    private MainActivity registerAndAnswerTheOffer(String nick, int button) {
        LoginActivity first = startApp(backend);
        AccountTest.register(first, nick, "Passw0rd", "MainPass1");
        // buttonStart on the registration-complete dialog signs in. The fingerprint offer then
        // appears as the dialog holding progressBar, which dialogWith waits for.
        latestDialog().findViewById(R.id.buttonStart).performClick();
        ShadowLooper.idleMainLooper();
        // The caller's button answers the offer: the tests pass buttonStart to accept and
        // buttonNegative to decline.
        dialogWith(R.id.progressBar).findViewById(button).performClick();
        return started(first, MainActivity.class);
    }

    @Test
    public void turnOnAfterRegistrationThenSignInWithIt() {
        MainActivity main = registerAndAnswerTheOffer("carla", R.id.buttonStart);
        // Accepting the offer leaves the status on and a non-empty stored value.
        assertTrue(PreferenceManager.getFingerprintStatus(main));
        assertTrue(PreferenceManager.getFingerprintValue(main).length() > 0);
        AccountTest.openDrawerItem(main, R.id.nav_exit);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        // the next start: sign in opens the fingerprint prompt by itself; a wrong finger may try again
        LoginActivity again = launch(LoginActivity.class, null);
        ShadowLooper.idleMainLooper();
        // The sign-in button exists only on some start screens; startApp taps it the same way when
        // it is there.
        if (again.findViewById(R.id.buttonStartSignIn) != null) tap(again, R.id.buttonStartSignIn);
        Dialog prompt = latestDialog();
        // Nothing has been tapped yet, so the prompt must already be a showing bottom sheet.
        assertTrue(prompt instanceof BottomSheetDialog && prompt.isShowing());
        sensor().authenticationFails();
        // A failed read only shows the try-again toast, and the prompt stays open for another
        // attempt.
        assertEquals(again.getString(R.string.toast_fingerprint_error_try_again), ShadowToast.getTextOfLatestToast());
        sensor().authenticationSucceeds();
        assertFalse(prompt.isShowing());
        FilesTest.keyAssembled(started(again, MainActivity.class));
    }

    @Test
    public void turnOnAndOffInSettings() {
        MainActivity main = registerAndAnswerTheOffer("diego", R.id.buttonNegative);
        FilesTest.keyAssembled(main);
        // Declining the offer keeps fingerprint sign-in off, while the main screen still opens.
        assertFalse(PreferenceManager.getFingerprintStatus(main));

        AccountTest.openDrawerItem(main, R.id.nav_settings);
        // Each tap flips the checkbox. Turning it on stores a non-empty value, and turning it off
        // clears the value to the empty string.
        tap(main, R.id.checkBoxFingerprint);
        assertTrue(PreferenceManager.getFingerprintStatus(main));
        assertTrue(PreferenceManager.getFingerprintValue(main).length() > 0);
        tap(main, R.id.checkBoxFingerprint);
        assertFalse(PreferenceManager.getFingerprintStatus(main));
        assertEquals("", PreferenceManager.getFingerprintValue(main));

        // the fingerprints are removed while the screen is open: turning it on says why not
        sensor().setDefaultFingerprints(0);
        tap(main, R.id.checkBoxFingerprint);
        assertFalse(PreferenceManager.getFingerprintStatus(main));
        assertEquals(main.getString(R.string.dialog_fingerprint_message_no_fingerprints),
                ((TextView) dialogWith(android.R.id.message).findViewById(android.R.id.message)).getText().toString());
        // After the refusal, the fingerprint section of Settings is hidden as well.
        assertEquals(View.GONE, main.findViewById(R.id.fingerprint_container).getVisibility());
    }
}
