package com.quaratra.application.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quaratra.R;
import com.quaratra.application.fragments.MainCloudsFragment;
import com.quaratra.application.fragments.MainFileListFragment;
import com.quaratra.application.fragments.MainFileShareFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mFragments;
    private Context mContext;

    /**
     * These ids are list indices. They must stay 0, 1, 2 in this order, because each add(index,
     * ...) below needs the index to equal the list size so far.
     */
    public static final int IdFileListFragment = 0;
    public static final int IdFileShareFragment = 1;
    public static final int IdCloudsFragment = 2;


    public SectionsPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mContext = context;
        mFragments = new ArrayList<Fragment>(3);
        // Each fragment is created once here, and getItem and getFragment hand out these same
        // instances until instantiateItem finds restored ones.
        mFragments.add(IdFileListFragment, new MainFileListFragment());
        mFragments.add(IdFileShareFragment, new MainFileShareFragment());
        mFragments.add(IdCloudsFragment, new MainCloudsFragment());
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * After the activity is recreated the fragment manager hands back the tab fragments it
     * restored instead of calling getItem, so those shown instances replace the ones made above.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are upper-cased with the device locale, and the case positions follow the id
        // order above.
        Locale l = Locale.getDefault();
        switch (position) {
            case IdFileListFragment:
                return mContext.getString(R.string.storage).toUpperCase(l);
            case IdFileShareFragment:
                return mContext.getString(R.string.shared).toUpperCase(l);
            case IdCloudsFragment:
                return mContext.getString(R.string.clouds).toUpperCase(l);
        }
        return null;
    }

    public Fragment getFragment(int position){
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}
