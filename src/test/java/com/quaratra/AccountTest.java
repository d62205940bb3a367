/*
 * Account tests that drive LoginActivity and MainActivity through TestHost's tap, type,
 * dialogWith, started and waitUntil helpers against a BackendServer stub. The static helpers
 * register, registerAndSignIn, registerThenGoToSignIn, addDevice and reAccess are reusable UI
 * steps that the tests chain together. Outcomes are checked on the stub, which stores nicknames by
 * their SHA-256 hex, and on the screens and dialogs left open. waitUntil covers the replies that
 * arrive asynchronously.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Token;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The account jobs, from LoginActivity as a user runs them, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Field initializers run in order, so the rule exists before its backend is read on the next
     * line.
     */
    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;

    static void register(LoginActivity activity, String nick, String password, String mainPass) {
        // reg_button_start is tapped twice: first to leave the account page for the main-password
        // page, then to submit the registration.
        tap(activity, R.id.sign_in_registration);
        type(activity, R.id.reg_email_et, nick + "@example.org");
        type(activity, R.id.reg_nickname_et, nick);
        type(activity, R.id.reg_password_et, password);
        type(activity, R.id.reg_password_repeat_et, password);
        tap(activity, R.id.reg_button_start);
        type(activity, R.id.reg_main_password_et, mainPass);
        type(activity, R.id.reg_main_password_repeat, mainPass);
        tap(activity, R.id.reg_checkbox_agree_privacy);
        tap(activity, R.id.reg_checkbox_agree_key);
        tap(activity, R.id.reg_button_start);
        // The main-password confirmation dialog has to be found before its positive button is
        // tapped; the dialog holding buttonStart marks a finished registration.
        dialogWith(R.id.dialog_main_password);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        dialogWith(R.id.buttonStart);
    }

    /** Registers, then signs in from the registration-complete dialog; MainActivity follows. */
    static MainActivity registerAndSignIn(BackendServer backend, String nick) {
        LoginActivity activity = startApp(backend);
        register(activity, nick, "Passw0rd", "MainPass1");
        // buttonStart in the registration-complete dialog signs in straight away, and started then
        // checks that MainActivity opened.
        latestDialog().findViewById(R.id.buttonStart).performClick();
        return started(activity, MainActivity.class);
    }

    @Test
    public void signInShowsUserIdInDrawer() {
        MainActivity main = registerAndSignIn(backend, "bobby");
        // The stub knows the account only by the SHA-256 of its nickname, so the lookup hashes it
        // the same way.
        String username = backend.usernameOfNick(Utils.getSHA256("bobby"));
        // The user id is filled in asynchronously, so the test waits for it instead of reading it
        // once.
        waitUntil("user id shown", () -> username.equals(((TextView) main.findViewById(R.id.textViewUserId)).getText().toString()));
    }

    /** Registers, closes the registration-complete dialog and goes on to the sign-in screen. */
    static LoginActivity registerThenGoToSignIn(BackendServer backend, String nick) {
        LoginActivity activity = startApp(backend);
        register(activity, nick, "Passw0rd", "MainPass1");
        // Dismissing the dialog, rather than pressing its button, leaves the user on
        // LoginActivity.
        latestDialog().dismiss();
        tap(activity, R.id.reg_go_to_sign_in_tv);
        return activity;
    }

    @Test
    public void wrongPasswordShowsAuthError() {
        LoginActivity activity = registerThenGoToSignIn(backend, "carol");
        type(activity, R.id.sign_in_nickname, "carol");
        type(activity, R.id.sign_in_password, "Wrong0pass");
        tap(activity, R.id.sign_in_button_start);
        // A wrong password must show the auth-error dialog and must not move on to the main
        // screen.
        Dialog dialog = dialogWith(R.id.auth_error_text);
        assertTrue(dialog.isShowing());
        assertNoMainActivityStarted(activity);
    }

    /** None of the screens this one started is MainActivity. */
    private static void assertNoMainActivityStarted(LoginActivity activity) {
        // Drains every intent this activity started; an intent with no component passes, and only
        // MainActivity fails the test.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
    }

    @Test
    public void signInAgainstAWebPageShowsAuthError() throws Exception {
        // a server address that answers with a web page, not the backend
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404 with HTML, so sign-in must turn a reply that is not from the
        // backend into the same auth-error dialog.
        page.createContext("/", exchange -> {
            byte[] html = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        try {
            LoginActivity activity = startApp(page.getAddress().getPort());
            type(activity, R.id.sign_in_nickname, "carol");
            type(activity, R.id.sign_in_password, "Passw0rd");
            tap(activity, R.id.sign_in_button_start);
            assertTrue(dialogWith(R.id.auth_error_text).isShowing());
        } finally {
            // Stopped in finally so a failing assertion cannot leave the port bound.
            page.stop(0);
        }
    }

    /** On a second device: nickname, password and main password add it to the account. */
    static LoginActivity addDevice(BackendServer backend, String nick, String deviceId) {
        // Set before startApp so the app reports this id as the new device.
        setDeviceId(deviceId);
        LoginActivity activity = startApp(backend);
        tap(activity, R.id.sign_in_add_device);
        type(activity, R.id.add_device_nickname_et, nick);
        type(activity, R.id.add_device_password_et, "Passw0rd");
        type(activity, R.id.add_device_main_password_et, "MainPass1");
        tap(activity, R.id.add_device_button_start);
        dialogWith(R.id.add_device_complete_text);
        return activity;
    }

    @Test
    public void addDevice() {
        register(startApp(backend), "erin1", "Passw0rd", "MainPass1");
        addDevice(backend, "erin1", "device-two");
        String username = backend.usernameOfNick(Utils.getSHA256("erin1"));
        // The registration's own device shows up as device-one, next to the device added here.
        assertEquals(new HashSet<>(Arrays.asList("device-one", "device-two")), backend.devicesOf(username));
    }

    /** From the sign-in screen: a new password "NewPassw0rd", confirmed with the main password. */
    static void reAccess(LoginActivity activity, String nick) {
        tap(activity, R.id.sign_in_forgot);
        type(activity, R.id.re_access_nickname_et, nick);
        type(activity, R.id.re_access_password_et, "NewPassw0rd");
        type(activity, R.id.re_access_password_repeat_et, "NewPassw0rd");
        tap(activity, R.id.re_access_button_start);
        type(activity, R.id.re_access_main_password_et, "MainPass1");
        tap(activity, R.id.re_access_button_start);
    }

    @Test
    public void reAccessSetsNewPasswordThroughMainPassword() {
        LoginActivity activity = registerThenGoToSignIn(backend, "frank");
        // the repeat field's mismatch error goes once the password is corrected to match it
        tap(activity, R.id.sign_in_forgot);
        type(activity, R.id.re_access_password_et, "Abc");
        type(activity, R.id.re_access_password_repeat_et, "NewPassw0rd");
        type(activity, R.id.re_access_password_et, "NewPassw0rd");
        assertNull(((TextInputLayout) activity.findViewById(R.id.re_access_password_repeat_layout)).getError());
        // Back plus an idle main looper returns to the sign-in screen, so reAccess can open the
        // forgot-password flow afresh.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        reAccess(activity, "frank");
        dialogWith(R.id.re_access_complete_text);

        // the new password signs in
        latestDialog().findViewById(R.id.buttonStart).performClick();
        ShadowLooper.idleMainLooper();
        type(activity, R.id.sign_in_nickname, "frank");
        type(activity, R.id.sign_in_password, "NewPassw0rd");
        tap(activity, R.id.sign_in_button_start);
        started(activity, MainActivity.class);
    }

    static void openDrawerItem(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listAndRemoveDevices() {
        register(startApp(backend), "grace", "Passw0rd", "MainPass1");
        addDevice(backend, "grace", "device-three");
        LoginActivity second = addDevice(backend, "grace", "device-two");
        // Signing in on the second device, device-two, is what makes it "this device" in the list.
        dialogWith(R.id.buttonStart).findViewById(R.id.buttonStart).performClick();
        MainActivity main = started(second, MainActivity.class);
        openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.textManageDevices);
        ListView list = (ListView) dialogWith(R.id.dialog_list_item).findViewById(R.id.dialog_list_item);
        // The device list loads asynchronously; the adapter may still be null when the dialog
        // first appears.
        waitUntil("three devices listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // the two other devices' rows, both shown before either is removed
        String username = backend.usernameOfNick(Utils.getSHA256("grace"));
        List<View> others = new ArrayList<>();
        // Rows are inflated before anything is removed, so both views of the other devices exist
        // while the list still has three items.
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (!"device-two".equals(((TextView) row.findViewById(R.id.tv_device_id)).getText().toString())) others.add(row);
        }
        others.get(0).findViewById(R.id.button_remove).performClick();
        // The second removal waits until the first has shrunk the list, so the two requests do not
        // overlap.
        waitUntil("first removed from the list", () -> list.getAdapter().getCount() == 2);
        others.get(1).findViewById(R.id.button_remove).performClick();
        waitUntil("devices removed", () -> backend.devicesOf(username).equals(Collections.singleton("device-two")));
        waitUntil("only this device listed", () -> list.getAdapter().getCount() == 1);
        // Only the signed-in device, device-two, remains, both on the backend and in the list.
        assertEquals("device-two", list.getAdapter().getItem(0));
    }

    @Test
    public void sendReview() {
        MainActivity main = registerAndSignIn(backend, "heidi");
        openDrawerItem(main, R.id.nav_review);
        type(main, R.id.text_review, "Works well");
        tap(main, R.id.btn_send_review);
        waitUntil("review stored", () -> backend.supportMessages().size() == 1);
        // The stub keeps each support message as JSON, and the typed text must come through
        // unchanged as its content.
        assertEquals("Works well", backend.supportMessages().get(0).get("content").getAsString());
    }

    @Test
    public void signInLeftBeforeItEndsOpensNoScreen() {
        LoginActivity left = registerThenGoToSignIn(backend, "ursula");
        type(left, R.id.sign_in_nickname, "ursula");
        type(left, R.id.sign_in_password, "Passw0rd");
        // before is null on a first sign-in; otherwise a changed access token later shows that
        // this sign-in's reply has arrived.
        Token before = DBHelper.getInstance(left).getToken(666);
        tap(left, R.id.sign_in_button_start);
        // Leaving right after the tap makes the reply arrive after the screen is gone.
        leave(left);
        waitUntil("signed in", () -> {
            Token now = DBHelper.getInstance(left).getToken(666);
            return now != null && (before == null || !now.getAccess_token().equals(before.getAccess_token()));
        });
        // A further 500 ms gives the app time to handle the reply before the test checks that no
        // MainActivity was started.
        long handled = System.currentTimeMillis() + 500;
        waitUntil("reply handled", () -> System.currentTimeMillis() > handled);
        assertNoMainActivityStarted(left);
    }

    @Test
    public void deleteUserThenLogOut() {
        MainActivity main = registerAndSignIn(backend, "ivan1");
        String username = backend.usernameOfNick(Utils.getSHA256("ivan1"));
        openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.textDeactivateUser);
        ((TextView) dialogWith(R.id.dialog_main_password).findViewById(R.id.dialog_main_password)).setText("MainPass1");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deletion is asynchronous; the nickname lookup turning null shows the account is gone,
        // after which the app returns to LoginActivity.
        waitUntil("user deleted", () -> backend.usernameOfNick(Utils.getSHA256("ivan1")) == null);
        started(main, LoginActivity.class);
        // Deleting the user also removes every device registered to it.
        assertTrue(backend.devicesOf(username).isEmpty());
    }

    @Test
    public void register() {
        LoginActivity activity = startApp(backend);
        register(activity, "alice", "Passw0rd", "MainPass1");

        String username = backend.usernameOfNick(Utils.getSHA256("alice"));
        assertNotNull(username);
        // The backend gives out usernames of exactly 10 characters.
        assertEquals(10, username.length());
        File[] keyBlocks = new File(Utils.getQuaraTraLocalCloudFolder(RuntimeEnvironment.getApplication())).listFiles();
        // Registration writes exactly eight key blocks into the local cloud folder.
        assertEquals(8, keyBlocks.length);
    }
}
