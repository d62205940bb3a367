package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The account jobs, from LoginActivity as a user runs them, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(0).start();
        setDeviceId("device-one");
        bindService();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static void register(LoginActivity activity, String nick, String password, String mainPass) {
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
        dialogWith(R.id.dialog_main_password);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        dialogWith(R.id.buttonStart);
    }

    @Test
    public void register() {
        LoginActivity activity = startApp(backend);
        register(activity, "alice", "Passw0rd", "MainPass1");

        String username = backend.usernameOfNick(Utils.getSHA256("alice"));
        assertNotNull(username);
        assertEquals(10, username.length());
        File[] keyBlocks = new File(Utils.getQuaraTraLocalCloudFolder(RuntimeEnvironment.getApplication())).listFiles();
        assertEquals(8, keyBlocks.length);
    }
}
