/*
 * Checks that LoginActivity, created through Robolectric after TestHost.bindService, shows the
 * first-start fragment, then moves to sign-in or registration when the matching button is pressed.
 * Going back from sign-in returns to the first-start screen.
 */
package com.quaratra;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.fragments.LoginFirstStartFragment;
import com.quaratra.application.fragments.LoginRegistrationFragment;
import com.quaratra.application.fragments.LoginSignInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app starts at its launcher, LoginActivity, on the first-start screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Idles the main looper first so that pending fragment transactions are committed before the
     * container is read.
     */
    private Fragment shown(LoginActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void firstStartOpensSignInAndRegistration() {
        // Bound before the activity is built, since the activity is set up against that service.
        TestHost.bindService();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        assertTrue(shown(activity) instanceof LoginFirstStartFragment);

        activity.findViewById(R.id.buttonStartSignIn).performClick();
        assertTrue(shown(activity) instanceof LoginSignInFragment);

        // Back pops the sign-in fragment, which shows that it was added to the back stack on top
        // of the first-start screen.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LoginFirstStartFragment);
        activity.findViewById(R.id.buttonStartSignUp).performClick();
        assertTrue(shown(activity) instanceof LoginRegistrationFragment);
    }
}
