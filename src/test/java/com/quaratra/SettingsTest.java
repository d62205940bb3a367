/*
 * Tests Settings options for a signed-in user: the FLAG_SECURE bit on windows, deleting the
 * download folder on exit, the privacy policy dialog and clearing cached metadata. Downloads are
 * simulated by writing files into Utils.getQuaraTraFolder, and the tests check whether those files
 * survive.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The Settings screen: screenshots, downloads deleted on exit, privacy policy, cached metadata. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;

    private static boolean secure(android.app.Activity activity) {
        // True when the window's flags carry FLAG_SECURE, which keeps the window's content out of
        // screenshots.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void screenshotsBlockedUntilAllowed() {
        MainActivity main = FilesTest.signedIn(backend, "yvonne");
        // Screenshots are blocked by default.
        assertTrue(secure(main));
        AccountTest.openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.checkBoxScreenshot);
        // A newly created LoginActivity is checked, so the setting is seen on a window made after
        // it changed.
        assertFalse(secure(launch(LoginActivity.class, null)));
    }

    @Test
    public void exitDeletesDownloadsOnlyWhenSet() throws Exception {
        MainActivity main = FilesTest.signedIn(backend, "zelda");
        File download = new File(Utils.getQuaraTraFolder(main), "kept.txt");
        Files.write(download.toPath(), new byte[]{1, 2, 3});

        AccountTest.openDrawerItem(main, R.id.nav_settings);
        // After one tap the exit keeps the file. The second tap, in a new MainActivity, flips the
        // option again, and that exit removes the file.
        tap(main, R.id.checkBoxDeleteLocalFiles);
        AccountTest.openDrawerItem(main, R.id.nav_exit);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(download.exists());

        MainActivity again = launch(MainActivity.class, null);
        AccountTest.openDrawerItem(again, R.id.nav_settings);
        tap(again, R.id.checkBoxDeleteLocalFiles);
        AccountTest.openDrawerItem(again, R.id.nav_exit);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(download.exists());
    }

    @Test
    public void privacyPolicyAndClearedCache() throws Exception {
        MainActivity main = FilesTest.signedIn(backend, "amber");
        AccountTest.openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.privacy_policy);
        TextView policy = dialogWith(R.id.text_msg).findViewById(R.id.text_msg);
        assertTrue(policy.getText().toString().startsWith("Privacy policy"));
        // The policy dialog is closed before the clear-cache step.
        latestDialog().dismiss();

        File download = new File(Utils.getQuaraTraFolder(main), "cached.txt");
        Files.write(download.toPath(), new byte[]{1});
        tap(main, R.id.textClearMetaData);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Clearing the metadata is expected to remove the downloads too. This may happen late, so
        // the test polls.
        waitUntil("downloads cleared with the cache", () -> !download.exists());
        // The whole folder must be empty afterwards, not just the one file.
        assertEquals("[]", "" + java.util.Arrays.asList(new File(Utils.getQuaraTraFolder(main)).list()));
    }
}
