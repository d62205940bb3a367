/*
 * Shows a paged tutorial, one step per page. A ViewPager is backed by a FragmentPagerAdapter that
 * builds a step fragment for each position. One Next button either moves the pager forward or, on
 * the last page, writes the intro flag and closes the activity. PAGES sets both the adapter's page
 * count and the button's last-page test, so the two stay in step.
 */
package com.quaratra.application.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quaratra.R;
import com.quaratra.application.fragments.Step1Fragment;
import com.quaratra.application.fragments.Step2Fragment;
import com.quaratra.application.fragments.Step3Fragment;
import com.quaratra.application.fragments.Step4Fragment;
import com.quaratra.utils.PreferenceManager;

/**
 * The intro shown on a first start, over the sign-in screens: the four tutorial pages, one after
 * the other; after the last, it is marked as seen and closes.
 */
public class IntroActivity extends BaseActivity {

    /**
     * getCount returns this, and the Next button treats index PAGES - 1 as the last page, so
     * adding a step means raising this and adding a case to getItem.
     */
    private static final int PAGES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ViewPager pager = findViewById(R.id.intro_pager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed, while
        // neighbouring pages the pager holds stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Each position gets a new fragment that is told its own index; default takes
                // position 3, the only other index getCount allows.
                switch (position) {
                    case 0:
                        return Step1Fragment.newInstance(position);
                    case 1:
                        return Step2Fragment.newInstance(position);
                    case 2:
                        return Step3Fragment.newInstance(position);
                    default:
                        return Step4Fragment.newInstance(position);
                }
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
        findViewById(R.id.intro_next).setOnClickListener(v -> {
            // With PAGES = 4, indices 0, 1 and 2 advance one page and index 3 takes the else
            // branch.
            if (pager.getCurrentItem() < PAGES - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                // The flag is written before finish() so it is stored before the activity goes
                // away.
                PreferenceManager.setViewedIntroStatus(this, false);
                finish();
            }
        });
    }
}
