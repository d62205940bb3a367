/*
 * Tests how a signed-in main screen reacts when a pull to refresh reaches a stopped backend, or a
 * backend whose tokens were revoked.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;

import android.app.Dialog;
import android.widget.TextView;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.BackendServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app does when its backend is gone or no longer knows the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;

    @Test
    public void serverDownShowsTheAppsMessage() {
        MainActivity main = FilesTest.signedIn(backend, "victor");
        backend.stop();
        FilesTest.pullToRefresh(main);
        String expected = main.getString(R.string.dialog_massage_failed_to_connect_to);
        // Only the start of the message is compared, so text after it may vary. waitUntil polls
        // for up to 60 seconds because the failure may arrive late.
        waitUntil("connection message", () -> {
            Dialog dialog = latestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return dialog.isShowing() && message != null && message.getText().toString().startsWith(expected);
        });
    }

    @Test
    public void invalidTokenLogsOut() {
        MainActivity main = FilesTest.signedIn(backend, "wendy");
        backend.revokeTokens();
        FilesTest.pullToRefresh(main);
        // Revoked tokens must lead back to LoginActivity; if they do not, started fails when its
        // wait times out.
        started(main, LoginActivity.class);
    }
}
