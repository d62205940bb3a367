/*
 * Checks that a first start goes through the four intro pages once. There is no FreshStart rule
 * here, so the test binds the service itself and builds LoginActivity directly, expecting it to
 * start IntroActivity. Each pass checks the pager index and the page's fragment class, then taps
 * next. After the fourth tap the intro must be finishing and the intro preference must be cleared.
 */
package com.quaratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.quaratra.application.activities.IntroActivity;
import com.quaratra.application.activities.LoginActivity;
import com.quaratra.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A first start shows the four intro pages once, before the first-start screen. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void introPagesOnceOnFirstStart() {
        TestHost.bindService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IntroActivity intro = TestHost.started(login, IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            // The class name comes from the index. For example, page 0 expects Step1Fragment and
            // page 3 expects Step4Fragment.
            assertTrue(pager.getAdapter().instantiateItem(pager, page).getClass().getSimpleName().equals("Step" + (page + 1) + "Fragment"));
            intro.findViewById(R.id.intro_next).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(intro.isFinishing());
        assertFalse(PreferenceManager.isNeedShowIntroActivity(intro));

        // A second LoginActivity, built after the intro preference is cleared, is expected to
        // start no intro.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity() == null ? null
                : shadowOf(again).getNextStartedActivity().getComponent());
    }
}
