/*
 * Shows one folder of the user's file list at a time and lets the user browse it, open entries,
 * upload into it and manage its entries. MainActivity fetches a folder's contents and hands them
 * back through updateAdapter, which sorts them with folders first and refills the list the adapter
 * also holds. Navigation state is the current parent id plus a breadcrumb list shown in the
 * toolbar spinner: opening a folder appends an entry, and choosing an earlier entry or pressing
 * back trims the path. Taps and long presses on rows open a folder, open a downloaded copy through
 * FileProvider, or raise a bottom sheet whose actions call MainActivity or MainFilesDialogs. A
 * floating button expands into upload and new-folder actions through chained animations, and a
 * bubble tutorial steps through those buttons and the spinner.
 */
package com.quaratra.application.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.dialogs.Dialogs;
import com.quaratra.application.dialogs.MainFilesDialogs;
import com.quaratra.application.interfaces.OnFabStateListener;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.NavDropDownItem;
import com.quaratra.application.view.FileObjectAdapter;
import com.quaratra.application.view.TitleNavigationAdapter;
import com.quaratra.utils.Constants;
import com.quaratra.utils.ShowCaseUtils;
import com.quaratra.utils.UIUtils;
import com.quaratra.utils.Utils;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnFabStateListener so that showFab and hideFab can show or hide the floating button
 * from outside the fragment.
 */
public class MainFileListFragment extends Fragment implements OnFabStateListener {
    private static final String LOG_TAG = MainFileListFragment.class.getSimpleName();

    /**
     * Set only in onAttach, and only when the host is MainActivity. onCreateView and most handlers
     * dereference it without a check, so the fragment needs that host.
     */
    private MainActivity mainActivity;
    private MainFilesDialogs mainFilesDialogs;
    private BottomSheetDialog bottomSheetDialog;
    private FileObjectAdapter adapter;
    /**
     * Backing list shared by reference with the adapter. Updates must clear and refill this same
     * list rather than assign a new one, or the adapter keeps showing the old one.
     */
    private ArrayList<FileObject> objFiles;
    /**
     * Id of the folder being listed. MAIN_FOLDER is the root, and pressing back at the root offers
     * to exit instead of going up.
     */
    private String mParentId = Constants.MAIN_FOLDER;
    private FloatingActionButton fab, fabUpload, fabFolder;
    private LinearLayout fabLayoutUpload, fabLayoutFolder;
    private TextView tvFabUpload, tvFabFolder;
    /**
     * The upload button uses the original instances and the folder button uses the copies ending
     * in 2. Only fabMiniShow and fabMiniHide carry listeners, and those listeners start the folder
     * button's animations. tvFabHide is used for both labels.
     */
    private Animation fabMiniHide, fabMiniShow, tvFabShow, tvFabHide, bgFabShow, fabMiniHide2, fabMiniShow2, tvFabShow2;
    /**
     * True from showFABMenu until closeFABMenu. Back presses, hideFab, onResume and the tutorial
     * read it to decide whether to close or open the menu.
     */
    private boolean isFABOpen = false;
    private View fabBGLayout;
    private Spinner actionBarSpinner;
    private TitleNavigationAdapter mTitleNavigationAdapter;
    /**
     * Breadcrumb path shown in the toolbar spinner. Index 0 is the root and the last entry is the
     * folder being listed. For example, with the path root, Photos, Trips, mParentId holds the id
     * of Trips.
     */
    private ArrayList<NavDropDownItem> navDropDownList;
    /**
     * Spinner position, kept across resumes and saved state so the selection can be restored.
     */
    private int navDropDownListPosition = 0;
    private TextView folderMessage;
    /**
     * Set by openFolder and by updateAdapter; used to build the message shown for an empty folder.
     */
    private String folderName;
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Holds the bubble on screen so that its own click listener can dismiss it.
     */
    private BubbleShowCase tutorial;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filelist_layout, container, false);

        // The list and position are saved only when the list is non-empty. navDropDownList can
        // therefore still be null here, and initNavigationDropDown then rebuilds it with only the
        // root.
        if (savedInstanceState != null) {
            setParentId(savedInstanceState.getString("parentId", Constants.MAIN_FOLDER));
            navDropDownList = savedInstanceState.getParcelableArrayList("navDropDownList");
            navDropDownListPosition = savedInstanceState.getInt("navDropDownListPosition", 0);
        }

        // The spinner belongs to the activity's toolbar, not to this fragment's layout.
        actionBarSpinner = mainActivity.findViewById(R.id.spinner_toolbar);
        folderMessage = v.findViewById(R.id.folder_name_tv);

        initFabButtons(v);
        initPullRefresh(v);
        initRecyclerView(v);

        return v;
    }

    private void initRecyclerView(View v) {
        RecyclerView recycler = v.findViewById(R.id.rv_items);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // changes to the items do not trigger a full relayout of the list view itself.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(getAdapter());
    }

    private void initPullRefresh(View v) {
        mPullToRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mPullToRefreshLayout.setColorSchemeResources(R.color.colorBackgroundApp, R.color.colorPrimary,
                R.color.colorPrimaryDark);
        // The selection and the list are cleared before the fetch, and the adapter is told, so
        // the list shows no rows that are gone. The list is refilled, and the indicator turned
        // off, when updateAdapter delivers the result.
        mPullToRefreshLayout.setOnRefreshListener(() -> {
            if (mainActivity != null) {
                getAdapter().clearSelection();
                getFileObjects().clear();
                getAdapter().notifyDataSetChanged();
                mainActivity.getFileObjectsFromServer(mParentId);
            }
        });
    }

    private void initFabButtons(View v) {
        fab = v.findViewById(R.id.fab);

        fabBGLayout = v.findViewById(R.id.fabBGLayout);

        fabLayoutUpload = v.findViewById(R.id.fabLayoutUpload);
        fabUpload = v.findViewById(R.id.fabUpload);
        tvFabUpload = v.findViewById(R.id.tv_fab_upload);

        fabLayoutFolder = v.findViewById(R.id.fabLayoutFolder);
        fabFolder = v.findViewById(R.id.fabFolder);
        tvFabFolder = v.findViewById(R.id.tv_fab_folder);

        fab.setOnClickListener(view -> {
            if (!isFABOpen) {
                showFABMenu();
            } else {
                closeFABMenu();
            }
        });

        // Tapping the dimmed background outside the menu closes the menu.
        fabBGLayout.setOnClickListener(view -> closeFABMenu());

        fabLayoutUpload.setOnClickListener(view -> {
            showFileChooser();
            closeFABMenu();
        });

        fabLayoutFolder.setOnClickListener(view -> {
            // The dialog receives the id of the current folder and the entries listed in it.
            getMainFilesDialogs().showNewFolderDialog(getParentId(), getFileObjects());
            closeFABMenu();
        });

        fabMiniShow = AnimationUtils.loadAnimation(mainActivity, R.anim.fab_mini_show);
        fabMiniShow2 = AnimationUtils.loadAnimation(mainActivity, R.anim.fab_mini_show);
        fabMiniHide = AnimationUtils.loadAnimation(mainActivity, R.anim.fab_mini_hide);
        fabMiniHide2 = AnimationUtils.loadAnimation(mainActivity, R.anim.fab_mini_hide);
        tvFabShow = AnimationUtils.loadAnimation(mainActivity, R.anim.tv_fab_show);
        tvFabShow2 = AnimationUtils.loadAnimation(mainActivity, R.anim.tv_fab_show);
        tvFabHide = AnimationUtils.loadAnimation(mainActivity, R.anim.tv_fab_hide);
        bgFabShow = AnimationUtils.loadAnimation(mainActivity, R.anim.bg_fab_show);

        // Only the upload button's animations get listeners. Those listeners rotate the main
        // button, dim the background and start the folder button, so the whole menu follows from
        // these two animations.
        fabMiniShow.setAnimationListener(animationFabMiniShowListener);
        fabMiniHide.setAnimationListener(animationFabMiniHideListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putString("parentId", getParentId());
        // Nothing is saved for an empty path. onCreateView then leaves the list null, and it is
        // rebuilt with only the root.
        if (navDropDownList != null && !navDropDownList.isEmpty()) {
            outState.putParcelableArrayList("navDropDownList", navDropDownList);
            outState.putInt("navDropDownListPosition", navDropDownListPosition);
        }
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        // A menu left open when the fragment went to the background is closed on return.
        if (isFABOpen) {
            closeFABMenu();
        }
        // The spinner adapter and listener are rebuilt on every resume, and the saved position is
        // restored afterwards.
        initNavigationDropDown();
        super.onResume();
    }

    private void initNavigationDropDown() {
        if (navDropDownList == null) {
            navDropDownList = new ArrayList<>();
            navDropDownList.add(new NavDropDownItem(Constants.MAIN_FOLDER, getString(R.string.main_folder_name)));
        }

        Log.d(LOG_TAG, "initNavigationDropDown() navDropDownList = " + navDropDownList.toString() +
                "navDropDownListPosition = " + navDropDownListPosition);

        // The adapter wraps navDropDownList itself, so changes to that list show up after
        // notifyDataSetChanged.
        mTitleNavigationAdapter = new TitleNavigationAdapter(mainActivity.getApplicationContext(),
                navDropDownList);
        actionBarSpinner.setAdapter(mTitleNavigationAdapter);
        actionBarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String parentIdFolder = navDropDownList.get(pos).getId();
                Log.v(LOG_TAG, "onItemSelected parentId = " + parentIdFolder);

                // size is the last index, and every entry after the chosen one is cut. For
                // example, with root, Photos, Trips, size is 2; picking pos 0 clears subList(1, 3)
                // and leaves only the root. With only the root, size is 0 and nothing is cut.
                // Picking the last entry gives an empty range.
                int size = navDropDownList.size() - 1;
                if (size >= 1)
                    navDropDownList.subList(pos + 1, size + 1).clear();
                // The indicator stays on until updateAdapter receives the fetched list.
                setSwipeRefreshing(true);
                mainActivity.getFileObjectsFromServer(parentIdFolder);
                setParentId(parentIdFolder);
                mTitleNavigationAdapter.notifyDataSetChanged();
                navDropDownListPosition = actionBarSpinner.getSelectedItemPosition();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved position after the listener is attached, without animation.
        actionBarSpinner.setSelection(navDropDownListPosition, false);
    }

    public String getParentId() {
        return mParentId;
    }

    @Override
    public void showFab() {
        // fab is null until onCreateView has run; the isShown checks keep repeated calls from
        // restarting show or hide.
        if (fab != null && !fab.isShown()) {
            fab.show();
        }
    }

    @Override
    public void hideFab() {
        if (fab != null && fab.isShown()) {
            // An open menu is closed first so that it is not left expanded behind a hidden button.
            if (isFABOpen)
                closeFABMenu();
            fab.hide();
        }
    }

    void closeSelection() {
        // The adapter is created lazily, so it may not exist yet.
        if (adapter != null)
            adapter.clearSelection();
    }

    void updateAdapter(List<FileObject> files) {
        // No subscribeOn is set, so the sort runs on the calling thread when subscribed, and the
        // result is handled on the main thread. The incoming list itself is sorted in place.
        new CompositeDisposable().add(getObservableSortFolderFirst(files)
                .subscribe(sortedItems -> {
                    // The list is cleared and refilled rather than replaced because the adapter
                    // holds this same list.
                    getFileObjects().clear();
                    getFileObjects().addAll(sortedItems);
                    try {
                        getAdapter().notifyDataSetChanged();
                        if (getFileObjects().isEmpty()) {
                            // For an empty folder, the message names the breadcrumb currently
                            // selected in the spinner.
                            folderName = navDropDownList.get(actionBarSpinner.getSelectedItemPosition()).getTitle();
                            folderMessage.setText(getString(R.string.list_fragment_folder) +
                                    folderName + getString(R.string.list_fragment_empty));
                        } else {
                            folderMessage.setText("");
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                    }
                    // This runs after the try block, so the refresh indicator is turned off even
                    // when updating the views fails.
                    setSwipeRefreshing(false);
                }));
    }

    /**
     * A back press first closes an open menu. At the root it asks whether to exit. Anywhere else
     * it goes up one level.
     */
    void onBackPressedFromActivity() {
        if (isFABOpen) {
            closeFABMenu();
        } else if (Constants.MAIN_FOLDER.equals(getParentId())) {
            new Dialogs(mainActivity).showExitDialog();
        } else {
            setSwipeRefreshing(true);
            // Dropping the last breadcrumb makes the new last breadcrumb's id the current folder.
            // For example, root, Photos, Trips becomes root, Photos, and mParentId becomes the id
            // of Photos.
            navDropDownList.remove(navDropDownList.size() - 1);
            setParentId(navDropDownList.get(navDropDownList.size() - 1).getId());
            mTitleNavigationAdapter.notifyDataSetChanged();
            navDropDownListPosition = actionBarSpinner.getSelectedItemPosition();
        }
    }

    private BottomSheetDialog getBottomSheetDialog() {
        // A single dialog is created on first use and reused; showBottomSheetMenu swaps its
        // content for each entry.
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(mainActivity, R.style.BottomSheetDialog);
        }
        return bottomSheetDialog;
    }

    private void showBottomSheetMenu(final FileObject fObj) {
        // A new view is inflated for each entry, so the buttons and their visibility always match
        // the entry pressed.
        getBottomSheetDialog().setContentView(initBottomSheetView(fObj));
        getBottomSheetDialog().show();
    }

    private View initBottomSheetView(final FileObject fObj) {
        View view = View.inflate(mainActivity, R.layout.bottom_sheet_menu_item_file, null);

        ImageView itemImage = view.findViewById(R.id.bottom_sheet_item_image);
        TextView itemName = view.findViewById(R.id.bottom_sheet_item_name);
        LinearLayout viewBtn = view.findViewById(R.id.bottom_sheet_view);
        TextView viewTv = view.findViewById(R.id.bottom_sheet_tv_view);
        LinearLayout downloadBtn = view.findViewById(R.id.bottom_sheet_download);
        LinearLayout renameBtn = view.findViewById(R.id.bottom_sheet_rename);
        LinearLayout shareBtn = view.findViewById(R.id.bottom_sheet_share);
        LinearLayout sharedUsersBtn = view.findViewById(R.id.bottom_sheet_shared_users);
        LinearLayout deleteLocal = view.findViewById(R.id.bottom_sheet_delete_local_file);
        LinearLayout removeBtn = view.findViewById(R.id.bottom_sheet_remove);

        setUpIconByType(fObj, itemImage);
        itemName.setText(fObj.getName());

        // type 0 is a folder
        if (fObj.getType() == 0) {
            viewTv.setText(R.string.context_menu_view_folder);
            downloadBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);
            sharedUsersBtn.setVisibility(View.GONE);
            deleteLocal.setVisibility(View.GONE);
        } else {
            // For a file, the shared-users button appears only when the file has permissions. The
            // local-delete button appears only when a copy with the entry's name exists in the
            // app's local folder.
            if (fObj.getPermissions().isEmpty())
                sharedUsersBtn.setVisibility(View.GONE);
            File localFile = new File(Utils.getQuaraTraFolder(mainActivity), fObj.getName());
            if (!localFile.exists())
                deleteLocal.setVisibility(View.GONE);
        }

        // One listener serves every button and dispatches by view id. The sheet is dismissed after
        // any of them is pressed.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.bottom_sheet_view:
                    attemptToOpen(fObj);
                    break;
                case R.id.bottom_sheet_download:
                    attemptToDownload(fObj);
                    break;
                case R.id.bottom_sheet_rename:
                    getMainFilesDialogs().showRenameDialog(fObj);
                    break;
                case R.id.bottom_sheet_share:
                    showShareFileDialog(fObj);
                    break;
                case R.id.bottom_sheet_shared_users:
                    showSharedUsersDialog(fObj);
                    break;
                case R.id.bottom_sheet_delete_local_file:
                    mainActivity.onFileLocalDeleteEvent(fObj);
                    break;
                case R.id.bottom_sheet_remove:
                    mainActivity.onFileRemoveEvent(fObj);
                    break;
            }
            getBottomSheetDialog().dismiss();
        };

        viewBtn.setOnClickListener(onClickListener);
        downloadBtn.setOnClickListener(onClickListener);
        renameBtn.setOnClickListener(onClickListener);
        shareBtn.setOnClickListener(onClickListener);
        sharedUsersBtn.setOnClickListener(onClickListener);
        deleteLocal.setOnClickListener(onClickListener);
        removeBtn.setOnClickListener(onClickListener);

        return view;
    }

    private void attemptToOpen(FileObject fObj) {
        if (fObj.getType() == 0) {
            openFolder(fObj);
        } else {
            // Downloaded copies are looked up only by entry name inside the app's local folder.
            File localFile = new File(Utils.getQuaraTraFolder(mainActivity), fObj.getName());
            if (localFile.exists()) {
                openFile(localFile);
            } else {
                // The row is redrawn as done before the user is asked to download.
                fObj.setStatus(Constants.STATUS_FILE_DONE);
                getAdapter().notifyDataSetChanged();
                UIUtils.showToast(getActivity(), getString(R.string.toast_must_download));
            }
        }
    }

    private void attemptToDownload(FileObject fObj) {
        // Folders are ignored here; their download button is hidden in the sheet anyway.
        if (fObj.getType() != 0) {
            mainActivity.attemptDownloadFile(fObj);
        }
    }

    private void showShareFileDialog(FileObject fObj) {
        if (fObj.getType() == 0) {
            UIUtils.showToast(mainActivity, getString(R.string.toast_share_not_folder));
        } else {
            // The dialog receives the current user's id along with the file.
            String myUserID = mainActivity.getMyUserID();
            getMainFilesDialogs().showShareFileDialog(fObj, myUserID);
        }
    }

    private void showSharedUsersDialog(FileObject fObj) {
        // Folders get a toast. Files with at least one permission open the list of users. Files
        // with a null or empty permission list get a different toast.
        if (fObj.getType() == 0) {
            UIUtils.showToast(mainActivity, getString(R.string.toast_share_not_folder));
        } else if (fObj.getPermissions() != null && fObj.getPermissions().size() > 0) {
            getMainFilesDialogs().showSharedUsersDialog(fObj);
        } else {
            UIUtils.showToast(mainActivity, getString(R.string.toast_share_not_shared_yet));
        }
    }

    private void openFolder(FileObject fObj) {
        // No fetch is started here directly. The breadcrumb added below moves the spinner
        // selection, and the spinner's listener then fetches the folder and trims nothing, since
        // the new entry is last.
        setSwipeRefreshing(true);
        // The selection is cleared so that no rows of the folder being left remain selected.
        getAdapter().clearSelection();
        mParentId = fObj.getFileId();
        folderName = fObj.getName();
        addNavDropDownList(new NavDropDownItem(mParentId, folderName));
    }

    private void addNavDropDownList(NavDropDownItem item) {
        navDropDownList.add(item);
        mTitleNavigationAdapter.notifyDataSetChanged();
        // Moving the spinner to the new last index selects the new folder. The position read back
        // is stored so that a later resume restores it.
        actionBarSpinner.setSelection(navDropDownList.size() - 1, false);
        navDropDownListPosition = actionBarSpinner.getSelectedItemPosition();
    }

    private void openFile(File file) {
        try {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // Grants the viewing app read access to the content URI, since it cannot read the
            // app's private file directly.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under that provider's configured paths; otherwise getUriForFile throws, and the
            // catch below handles it.
            Uri uri = FileProvider.getUriForFile(mainActivity, "com.quaratra", file);
            intent.setData(uri);
            startActivityForResult(intent, Constants.REQUEST_VIEW);
            PinCodeManager.getInstance(mainActivity).startLockTimer(true);
        } catch (Exception e) {
            // This also catches the case where no app can view the file. The exception text is
            // appended to the toast.
            UIUtils.showToast(getActivity(), getString(R.string.toast_no_app_to_preview) + e);
        }
    }

    private void setUpIconByType(FileObject fObj, final ImageView icon) {
        // Types 0 to 6 each have an icon. Any other value leaves whatever image the layout set.
        switch (fObj.getType()) {
            case 0:
                icon.setImageResource(R.drawable.ic_folder);
                break;
            case 1:
                icon.setImageResource(R.drawable.ic_file);
                break;
            case 2:
                icon.setImageResource(R.drawable.ic_file_photo);
                break;
            case 3:
                icon.setImageResource(R.drawable.ic_file_video);
                break;
            case 4:
                icon.setImageResource(R.drawable.ic_file_music);
                break;
            case 5:
                icon.setImageResource(R.drawable.ic_file_doc);
                break;
            case 6:
                icon.setImageResource(R.drawable.ic_file_archive);
        }
    }

    private MainFilesDialogs getMainFilesDialogs() {
        // Created on first use and then kept for the fragment's lifetime.
        if (mainFilesDialogs == null)
            mainFilesDialogs = new MainFilesDialogs(mainActivity);
        return mainFilesDialogs;
    }

    private void setParentId(String parentId) {
        mParentId = parentId;
    }

    private FileObjectAdapter getAdapter() {
        if (adapter == null) {
            // Created once over the shared list, with the row click listener attached.
            adapter = new FileObjectAdapter(mainActivity, getFileObjects(), this);
            adapter.setOnMyClickListener(myClickListener);
        }
        return adapter;
    }

    private ArrayList<FileObject> getFileObjects() {
        if (objFiles == null) {
            objFiles = new ArrayList<>();
        }
        return objFiles;
    }

    private void showFileChooser() {
        // Uploading requires MainActivity to report both a cloud login and an RSA key; otherwise
        // only a toast is shown.
        if (mainActivity.cloudsAndRSAKeyExist()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is accepted. CATEGORY_OPENABLE limits the results to content that can
            // be opened as a stream.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            final Intent chooserIntent = Intent.createChooser(intent, "Choose file for upload:");
            // It is started from the activity, so the result comes back to MainActivity with
            // the chooser request code, not to this fragment.
            mainActivity.startActivityForResult(chooserIntent, Constants.REQUEST_CHOOSER);
            PinCodeManager.getInstance(mainActivity).startLockTimer(true);
        } else {
            UIUtils.showToast(mainActivity, getString(R.string.toast_login_in_some_cloud));
        }
    }

    private void showFABMenu() {
        // Only the upload button is started here. The folder button, the rotation and the
        // background follow from animationFabMiniShowListener.
        isFABOpen = true;
        fabLayoutUpload.setVisibility(View.VISIBLE);
        fabUpload.startAnimation(fabMiniShow);
        tvFabUpload.startAnimation(tvFabShow);
    }

    private void closeFABMenu() {
        // The flag drops at once, while the mini buttons stay visible until the hide animation
        // ends.
        isFABOpen = false;
        fabUpload.startAnimation(fabMiniHide);
        tvFabUpload.startAnimation(tvFabHide);
    }

    private void setSwipeRefreshing(boolean refresh) {
        // The layout is null before onCreateView, so calls made earlier do nothing.
        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(refresh);
    }


    private Animation.AnimationListener animationFabMiniShowListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // rotationBy is relative, so each open adds 135 degrees and each close removes them.
            // The end handlers set the angle to exactly 135 or 0 whenever it differs.
            fab.animate().rotationBy(135);
            fabBGLayout.setVisibility(View.VISIBLE);
            fabBGLayout.startAnimation(bgFabShow);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The folder button appears only once the upload button has finished showing, so the
            // two mini buttons come in one after the other.
            fabLayoutFolder.setVisibility(View.VISIBLE);
            fabFolder.startAnimation(fabMiniShow2);
            tvFabFolder.startAnimation(tvFabShow2);
            if (fab.getRotation() != 135) {
                fab.setRotation(135);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener animationFabMiniHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            fab.animate().rotationBy(-135);
            fabFolder.startAnimation(fabMiniHide2);
            tvFabFolder.startAnimation(tvFabHide);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            fabBGLayout.setVisibility(View.GONE);
            // If the menu was reopened while this hide animation ran, the mini buttons are left
            // visible.
            if (!isFABOpen) {
                fabLayoutUpload.setVisibility(View.GONE);
                fabLayoutFolder.setVisibility(View.GONE);
            }
            if (fab.getRotation() != 0) {
                fab.setRotation(0);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private FileObjectAdapter.MyClickListener myClickListener = new FileObjectAdapter.MyClickListener() {
        @Override
        public void onClick(FileObject fileObject) {
            // A tap on a file that has no local copy goes on to the long-press path, which shows
            // the same bottom sheet, or the waiting toast while the file is uploading.
            if (fileObject.getType() == 0) {
                openFolder(fileObject);
            } else {
                File localFile = new File(Utils.getQuaraTraFolder(mainActivity), fileObject.getName());
                if (localFile.exists()) {
                    openFile(localFile);
                } else {
                    onLongClick(fileObject);
                }
            }
        }

        @Override
        public void onLongClick(FileObject fileObject) {
            // preparing and uploading mean the file is still being uploaded
            if (fileObject.getStatus() == Constants.STATUS_FILE_UPLOADING ||
                    fileObject.getStatus() == Constants.STATUS_FILE_PREPARING) {
                // While an entry is still uploading, no actions are offered for it.
                UIUtils.showToast(getActivity(), getString(R.string.toast_wait_uploading));
            } else {
                showBottomSheetMenu(fileObject);
            }
        }
    };

    // Sorts by name, then by type, so folders come first
    private Observable<List<FileObject>> getObservableSortFolderFirst(List<FileObject> fileObjects) {
        // Collections.sort is stable, so the second sort by type keeps the name order within each
        // type. For example, b.txt(1), Docs(0), a.jpg(2), Alpha(0) sort by name to Alpha, Docs,
        // a.jpg, b.txt, since uppercase compares first. Sorting by type then gives Alpha, Docs,
        // b.txt, a.jpg.
        return Observable.just(fileObjects)
                .map(list -> {
                    Collections.sort(list, (first, second) -> first.getName().compareTo(second.getName()));
                    return list;
                })
                .map(list -> {
                    Collections.sort(list, (first, second) -> first.getType() - second.getType());
                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    void showFabTutorial(int step) {
        // The menu is opened first so that the folder and upload buttons are on screen for the
        // bubble to point at.
        if (!isFABOpen)
            showFABMenu();
        // Steps 1 to 3 point at the new-folder button, the upload button and the toolbar spinner.
        // Any other step only opens the menu.
        switch (step) {
            case 1:
                tutorial = ShowCaseUtils.showBubbleShowCase(mainActivity, fabLayoutFolder,
                        "title", "Description",
                        new BubbleShowCaseListener() {
                            @Override
                            public void onTargetClick(BubbleShowCase bubbleShowCase) {

                            }

                            @Override
                            public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                            }

                            @Override
                            public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                                // Clicking the bubble dismisses it and returns control to
                                // MainActivity through checkTutorialStatus.
                                tutorial.dismiss();
                                mainActivity.checkTutorialStatus();
                            }

                            @Override
                            public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                            }
                        });
                break;
            case 2:
                tutorial = ShowCaseUtils.showBubbleShowCase(mainActivity, fabLayoutUpload,
                        "title", "Description",
                        new BubbleShowCaseListener() {
                            @Override
                            public void onTargetClick(BubbleShowCase bubbleShowCase) {

                            }

                            @Override
                            public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                            }

                            @Override
                            public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                                tutorial.dismiss();
                                mainActivity.checkTutorialStatus();
                                // This step also closes the menu opened above, since the next
                                // target is the spinner rather than a menu button.
                                closeFABMenu();
                            }

                            @Override
                            public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                            }
                        });
                break;
            case 3:
                tutorial = ShowCaseUtils.showBubbleShowCase(mainActivity, actionBarSpinner,
                        "title", "Description",
                        new BubbleShowCaseListener() {
                            @Override
                            public void onTargetClick(BubbleShowCase bubbleShowCase) {

                            }

                            @Override
                            public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {

                            }

                            @Override
                            public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                                tutorial.dismiss();
                                mainActivity.checkTutorialStatus();
                            }

                            @Override
                            public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {

                            }
                        });
                break;
        }
    }
}
