package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The tutorial bubbles: the clouds one, then the three on the add button, once; Settings turns them on again. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;

    /** The bubble on screen: the layout that holds the description text. */
    static View bubble(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && "Description".equals(((TextView) child).getText().toString())) return group;
                View found = bubble(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user taps the clouds bubble and the three add-button bubbles, ending on the file list. */
    static void tapThroughBubbles(MainActivity main) {
        for (int step = 0; step < 4; step++) {
            waitUntil("bubble " + step, () -> bubble(main.getWindow().getDecorView()) != null);
            bubble(main.getWindow().getDecorView()).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void bubblesShowOnceAfterTheKeyThenSettingsTurnsThemOn() {
        MainActivity main = FilesTest.signedIn(backend, "xavier");
        tapThroughBubbles(main);
        assertTrue(bubble(main.getWindow().getDecorView()) == null);
        assertFalse(PreferenceManager.isNeedShowTutorial(main));

        AccountTest.openDrawerItem(main, R.id.nav_settings);
        Switch tutorial = main.findViewById(R.id.switchTutorial);
        assertFalse(tutorial.isChecked());
        tutorial.performClick();
        assertTrue(PreferenceManager.isNeedShowTutorial(main));
    }
}
