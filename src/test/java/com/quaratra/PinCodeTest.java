/*
 * Tests the PIN lock through the Settings form and the lock dialog for a signed-in user. pinForm
 * fills the current PIN only when one is given, then the new and repeated PIN, and submits.
 * enterPin waits for the dialog holding the PIN field, types the PIN and confirms. The lock is
 * triggered by leaveAndComeBack, which runs the activity through pause, stop, restart, start and
 * resume.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The PIN code: set, the lock when the app comes back, change, turn off; no lock around the file picker. */
@RunWith(RobolectricTestRunner.class)
public class PinCodeTest {

    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;

    private static void pinForm(MainActivity main, String current, String pin, String repeat) {
        if (current != null) type(main, R.id.et_current_pin, current);
        type(main, R.id.et_new_pin, pin);
        type(main, R.id.et_repeat_new_pin, repeat);
        tap(main, R.id.btn_submit_pin);
    }

    private static void enterPin(String pin) {
        ((TextView) dialogWith(R.id.dialog_pin_code_edit).findViewById(R.id.dialog_pin_code_edit)).setText(pin);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void setLockChangeAndTurnOff() {
        MainActivity main = FilesTest.signedIn(backend, "bruno");
        AccountTest.openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.checkBoxPinCode);
        // A repeat that differs, 1234 against 1243, puts the mismatch error on the repeat field
        // and leaves the PIN unset.
        pinForm(main, null, "1234", "1243");
        assertEquals(main.getString(R.string.pin_code_error_pin_repeat_incorrect),
                ((TextInputLayout) main.findViewById(R.id.til_repeat_pin)).getError().toString());
        pinForm(main, null, "1234", "1234");
        assertTrue(PreferenceManager.getPinCodeStatus(main));

        // coming back asks for the PIN; a wrong one is refused
        leaveAndComeBack(main);
        Dialog lock = dialogWith(R.id.dialog_pin_code_edit);
        enterPin("9999");
        // The wrong PIN is refused, and the same lock dialog is still showing.
        assertTrue(lock.isShowing());
        enterPin("1234");
        assertFalse(lock.isShowing());

        // no lock while the file picker is open
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        tap(main, R.id.fab);
        tap(main, R.id.fabLayoutUpload);
        leaveAndComeBack(main);
        assertFalse(lock.isShowing());

        AccountTest.openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.textChangePinCode);
        // Changing the PIN needs the current one, 1234, before the new 5678 is accepted.
        pinForm(main, "1234", "5678", "5678");
        assertTrue(main.findViewById(R.id.checkBoxPinCode) != null);

        tap(main, R.id.checkBoxPinCode);
        // Turning the lock off asks for the current PIN, which is now 5678.
        enterPin("5678");
        assertFalse(PreferenceManager.getPinCodeStatus(main));
        leaveAndComeBack(main);
        assertFalse(latestDialog().isShowing() && latestDialog().findViewById(R.id.dialog_pin_code_edit) != null);
    }
}
