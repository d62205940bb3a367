/*
 * Hosts the pager for the file list, shared-files and clouds pages and keeps the activity's
 * toolbar in step with the visible page. One SectionsPagerAdapter, created in onCreate, both fills
 * the pager and is the only route to the child fragments. Each page selection and each resume runs
 * initPositionAndToolbar, which sets the title, the spinner row and the file list's FAB for that
 * page. MainActivity calls the public methods to switch tabs, push FileObject lists into children
 * and start tutorials. Tab switches need mViewPager, which is only assigned in onCreateView.
 */
package com.quaratra.application.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.view.SectionsPagerAdapter;
import com.quaratra.utils.Constants;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class MainTabFragment extends Fragment {

    private static final String LOG_TAG = MainTabFragment.class.getSimpleName();

    /**
     * Stays null if the host is not a MainActivity, yet onCreateView and onResume use it
     * unchecked, so this fragment only works inside MainActivity.
     */
    private MainActivity mActivity;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * This and llSpinner belong to the activity's toolbar, not to this fragment's layout, so they
     * are looked up on mActivity.
     */
    private TextView actionBarTitle;
    private LinearLayout llSpinner;

    public MainTabFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Built here because onCreate runs after onAttach, so mActivity is already set when the
        // adapter receives it.
        getSectionsPagerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_tabbed, container, false);

        actionBarTitle = mActivity.findViewById(R.id.text_toolbar_title);
        llSpinner = mActivity.findViewById(R.id.ll_spinner);

        mViewPager = rootView.findViewById(R.id.view_pager);

        TabLayout tabLayout = rootView.findViewById(R.id.view_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        initViewPager();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // onPageSelected does not fire for the page already showing, so the toolbar is synced here
        // on every return to this fragment.
        initPositionAndToolbar(mViewPager.getCurrentItem());
        mActivity.enableDrawerButton(true);

        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }

        // Hides any soft keyboard left open by the screen that was shown before.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.onResume();
    }

    /**
     * Lazily creates the adapter and then always returns the same instance, so child lookups match
     * the pages the pager displays.
     */
    private SectionsPagerAdapter getSectionsPagerAdapter() {
        if (mSectionsPagerAdapter == null) {
            mSectionsPagerAdapter = new SectionsPagerAdapter(mActivity, getChildFragmentManager());
        }
        return mSectionsPagerAdapter;
    }

    private void initViewPager() {
        Log.d(LOG_TAG, "initViewPager()");
        mViewPager.setAdapter(getSectionsPagerAdapter());

        // Keeps up to two pages on each side of the current one alive while off screen.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                initPositionAndToolbar(position);
            }
        });
    }

    /**
     * Called for every page change. It first closes the file list's selection, so a selection
     * never survives a tab switch. The file-list page shows the FAB and the spinner and sets the
     * storage title. Any other page hides the FAB and makes the spinner INVISIBLE, which still
     * reserves its space. The share page sets the shared title and the clouds page sets the clouds
     * title. A page matching none of these keeps the previous title.
     */
    private void initPositionAndToolbar(int position) {
        getFileListFragment().closeSelection();
        if (position != SectionsPagerAdapter.IdFileListFragment) {
            getFileListFragment().hideFab();
            llSpinner.setVisibility(View.INVISIBLE);
        } else {
            getFileListFragment().showFab();
            llSpinner.setVisibility(View.VISIBLE);
            actionBarTitle.setText(getString(R.string.storage_colon).toUpperCase());
        }

        if (position == SectionsPagerAdapter.IdFileShareFragment) {
            actionBarTitle.setText(getString(R.string.shared).toUpperCase());
            // Fetches the share folder from the server only while the share list is empty, so
            // revisiting the tab does not refetch it.
            if(getShareFragment().getSharedFileObjectsList().isEmpty()) {
                mActivity.getFileObjectsFromServer(Constants.SHARE_FOLDER);
            }
        }

        if (position == SectionsPagerAdapter.IdCloudsFragment) {
            actionBarTitle.setText(getString(R.string.clouds).toUpperCase());
        }
    }

    public int getCurrentItemId() {
        return mViewPager.getCurrentItem();
    }

    /**
     * When the position differs from the current page, the listener's onPageSelected updates the
     * toolbar. Selecting the page already shown triggers nothing.
     */
    private void showTab(int position) {
        mViewPager.setCurrentItem(position);
    }

    public void showCloudsFragment() {
        showTab(SectionsPagerAdapter.IdCloudsFragment);
    }

    public void showShareFragment() {
        showTab(SectionsPagerAdapter.IdFileShareFragment);
    }

    public void showFileListFragment() {
        showTab(SectionsPagerAdapter.IdFileListFragment);
    }

    /**
     * The cast assumes the adapter returns a MainFileListFragment for this id. The same assumption
     * holds for the share and clouds getters.
     */
    private MainFileListFragment getFileListFragment() {
        return (MainFileListFragment) getSectionsPagerAdapter().getFragment(SectionsPagerAdapter.IdFileListFragment);
    }
    public void updateFileListFragment(List<FileObject> list) {
        getFileListFragment().updateAdapter(list);
    }

    public String getParentIdFromFileListFragment() {
        return getFileListFragment().getParentId();
    }
    /**
     * Forwards back presses to the file list whatever tab is visible.
     */
    public void storageOnBackPressed() {
        getFileListFragment().onBackPressedFromActivity();
    }


    private MainFileShareFragment getShareFragment() {
        return (MainFileShareFragment) getSectionsPagerAdapter().getFragment(SectionsPagerAdapter.IdFileShareFragment);
    }
    public void updateShareListFragment(List<FileObject> list) {
        getShareFragment().updateAdapter(list);
    }


    private MainCloudsFragment getCloudsFragment() {
        return (MainCloudsFragment) getSectionsPagerAdapter().getFragment(SectionsPagerAdapter.IdCloudsFragment);
    }

    public void updateCloudsFragment() {
        getCloudsFragment().updateCloudSpaceValues();
    }

    public void showTutorialOnCloudsFragment() {
        // Switches to the tab first so the tutorial runs on the page being shown.
        showCloudsFragment();
        getCloudsFragment().showTutorial();
    }

    public void showTutorialFabOnFileListFragment(int tutorialStep) {
        showFileListFragment();
        getFileListFragment().showFabTutorial(tutorialStep);
    }
}
