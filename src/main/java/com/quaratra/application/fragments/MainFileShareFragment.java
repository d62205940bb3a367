/*
 * Shows the files of the shared folder in a pull-to-refresh list and lets the user open, download
 * or locally delete each one. The hosting MainActivity supplies the data: a pull asks it to fetch
 * the share folder, and updateAdapter takes a fetched list, sorts it by name, copies it into the
 * list the adapter holds and stops the refresh spinner. Tapping a row opens the local copy through
 * a FileProvider if one exists. Otherwise the tap acts like a long press, which opens a bottom
 * sheet of actions unless the file is still uploading or preparing.
 */
package com.quaratra.application.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.view.FileObjectSharedAdapter;
import com.quaratra.utils.Constants;
import com.quaratra.utils.UIUtils;
import com.quaratra.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainFileShareFragment extends Fragment {

    private static final String LOG_TAG = MainFileShareFragment.class.getSimpleName();

    private SwipeRefreshLayout mPullToRefreshLayout;

    /**
     * The one list instance shared with the adapter; only its contents are replaced, never the
     * field itself, so the adapter keeps seeing the same list.
     */
    private ArrayList<FileObject> sharedFiles;

    private MainActivity mainActivity;

    private FileObjectSharedAdapter adapter;

    private TextView folderMessage;

    private BottomSheetDialog bottomSheetDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity reference stays null when the host is not MainActivity; the adapter, the
        // dialogs and the file paths below all use it, so this fragment depends on MainActivity as
        // its host.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_shared_list_layout, container, false);

        initView(rootView);

        return rootView;
    }

    private void initView(View root) {

        folderMessage = root.findViewById(R.id.folder_name_tv);

        mPullToRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);

        RecyclerView recyclerView = root.findViewById(R.id.rv_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(getAdapter());
        initPullRefresh();
    }

    void updateAdapter(final List<FileObject> fileObjects) {

        // The sort happens before the subscriber runs, and the callback is delivered on the main
        // thread because getObservableSortAB observes there, so views can be touched inside it.
        new CompositeDisposable().add(getObservableSortAB(fileObjects)
                .subscribe((List<FileObject> fileObjectList) -> {

                    // The existing list is cleared and refilled rather than replaced, which keeps
                    // the adapter bound to it; the passed list has already been sorted in place by
                    // this point.
                    getSharedFileObjectsList().clear();
                    getSharedFileObjectsList().addAll(fileObjects);
                    // This is the only place the spinner started by a pull is stopped, so a
                    // refresh keeps spinning until a new list arrives here.
                    mPullToRefreshLayout.setRefreshing(false);

                    try {
                        getAdapter().notifyDataSetChanged();

                        // An empty result shows the no-files message, and any other size clears
                        // it.
                        if (fileObjects.isEmpty()) {
                            folderMessage.setText(getString(R.string.share_fragment_no_files));
                        }else {
                            folderMessage.setText("");
                        }
                    }catch (Exception ex){Log.e(LOG_TAG, Log.getStackTraceString(ex));}
                }));
    }

    //============================================================================================
    //  FILE OBJECTS SHARED ITEM INTERFACE METHODS
    //============================================================================================

    private FileObjectSharedAdapter.MyClickListener onFileObjectShareAdapterMyClickListener = new FileObjectSharedAdapter.MyClickListener() {
        @Override
        public void onClick(FileObject fileObject) {
            // A local copy is looked up in the app folder under the item's name, so the item
            // counts as downloaded when a file with that name exists there.
            File downloadedFile = new File(Utils.getQuaraTraFolder(mainActivity), fileObject.getName());
            if (downloadedFile.exists()) {
                openFile(downloadedFile);

            } else {
                // With no local copy, a tap falls through to the long-press path: the action
                // sheet, or a toast while a transfer is running.
                onLongClick(fileObject);
            }
        }

        @Override
        public void onLongClick(final FileObject fileObject) {

            // uploading and preparing mean a transfer is still running
            if (fileObject.getStatus() != Constants.STATUS_FILE_UPLOADING &&  fileObject.getStatus() != Constants.STATUS_FILE_PREPARING) {
                showBottomSheetDialog(fileObject);

            }else
                UIUtils.showToast(getActivity(), "Wait until file upload");
        }
    };

    //============================================================================================
    //  PRIVATE METHODS
    //============================================================================================

    ArrayList<FileObject> getSharedFileObjectsList() {

        // The list is created lazily, so both the adapter constructor and updateAdapter can reach
        // it whichever runs first.
        if (sharedFiles == null) {
            sharedFiles = new ArrayList<>();
        }
        return sharedFiles;
    }

    private FileObjectSharedAdapter getAdapter() {

        // The adapter is built once and reused when the view is recreated; the click listener is
        // attached only at creation.
        if (adapter == null) {
            adapter = new FileObjectSharedAdapter(mainActivity, getSharedFileObjectsList());
            adapter.setOnMyClickListener(onFileObjectShareAdapterMyClickListener);
        }
        return adapter;
    }

    private BottomSheetDialog getBottomSheetDialog() {

        if (bottomSheetDialog == null) {
            // One dialog is created and reused, and showBottomSheetDialog swaps in a fresh content
            // view for each item.
            bottomSheetDialog = new BottomSheetDialog(mainActivity, R.style.BottomSheetDialog);
        }
        return bottomSheetDialog;
    }

    private void initPullRefresh() {

        mPullToRefreshLayout.setColorSchemeResources(
                R.color.colorBackgroundApp,
                R.color.colorPrimary,
                R.color.colorPrimaryDark);

        mPullToRefreshLayout.setOnRefreshListener(() -> {

            // The list is emptied and redrawn at once, so the old rows vanish while the activity
            // fetches the share folder again.
            getSharedFileObjectsList().clear();
            mainActivity.getFileObjectsFromServer(Constants.SHARE_FOLDER);
            getAdapter().notifyDataSetChanged();
        });
    }

    private void showBottomSheetDialog(FileObject fileObject) {

        // The content is set before show so the sheet displays the item that was just pressed.
        getBottomSheetDialog().setContentView(initBottomSheetView(fileObject));
        getBottomSheetDialog().show();
    }

    private View initBottomSheetView(FileObject fileObject) {

        View view = View.inflate(mainActivity, R.layout.bottom_sheet_menu_item_share, null);

        ImageView itemType = view.findViewById(R.id.bottom_sheet_item_image);
        TextView fileName = view.findViewById(R.id.bottom_sheet_item_name);

        setUpIconByType(fileObject, itemType);

        fileName.setText(fileObject.getName());

        LinearLayout viewFileLayout = view.findViewById(R.id.bottom_sheet_tv_view);
        LinearLayout downloadFileLayout = view.findViewById(R.id.bottom_sheet_tv_download);
        LinearLayout deleteFileLocalLayout = view.findViewById(R.id.bottom_sheet_delete_local_file);

        viewFileLayout.setOnClickListener(v -> {

            // This is the same local-copy check as a row tap; if no file is found, the user is
            // told to download the file first.
            File downloadedFile = new File(Utils.getQuaraTraFolder(mainActivity), fileObject.getName());
            if (downloadedFile.exists()) {
                openFile(downloadedFile);

            } else {
                // The item is marked done, outside the in-progress statuses, and the list is
                // redrawn so the row reflects it.
                fileObject.setStatus(Constants.STATUS_FILE_DONE);
                getAdapter().notifyDataSetChanged();
                UIUtils.showToast(getActivity(), getString(R.string.toast_must_download));
            }
            getBottomSheetDialog().dismiss();
        });

        downloadFileLayout.setOnClickListener(v -> {

            // Downloading and local deletion are handed to the activity, and the sheet is
            // dismissed after every action.
            mainActivity.attemptDownloadFile(fileObject);
            getBottomSheetDialog().dismiss();
        });

        deleteFileLocalLayout.setOnClickListener(v -> {

            mainActivity.onFileLocalDeleteEvent(fileObject);
            getBottomSheetDialog().dismiss();
        });

        return view;
    }

    private void setUpIconByType(FileObject fileObject, ImageView imageView) {

        // The item's type code picks the icon; a code outside 0 to 6 matches no case and leaves
        // the image as inflated from the layout.
        switch (fileObject.getType()) {

            case 0:

                imageView.setImageResource(R.drawable.ic_folder);
                break;

            case 1:

                imageView.setImageResource(R.drawable.ic_file);
                break;

            case 2:

                imageView.setImageResource(R.drawable.ic_file_photo);
                break;

            case 3:

                imageView.setImageResource(R.drawable.ic_file_video);
                break;

            case 4:

                imageView.setImageResource(R.drawable.ic_file_music);
                break;

            case 5:

                imageView.setImageResource(R.drawable.ic_file_doc);
                break;

            case 6:

                imageView.setImageResource(R.drawable.ic_file_archive);
                break;
        }
    }

    private void openFile(File downloadedFile) {

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The read grant lets the receiving viewer open the content URI without needing
            // storage access of its own.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // getUriForFile requires the authority "com.quaratra" to match a FileProvider declared
            // by the app, and the file to lie under one of its configured paths; otherwise it
            // throws, and the catch below reports it.
            intent.setData(FileProvider.getUriForFile(mainActivity, "com.quaratra", downloadedFile));
            startActivityForResult(intent, Constants.REQUEST_VIEW);
            // The pin-code lock timer is started only after the viewer has launched without
            // throwing.
            PinCodeManager.getInstance(mainActivity).startLockTimer(true);

        } catch (Exception e) {
            // This also catches the case where no installed app handles the file type; the toast
            // appends the exception text.
            UIUtils.showToast(getActivity(), getString(R.string.toast_no_app_to_preview) + e);
        }
    }

    private Observable<List<FileObject>> getObservableSortAB(List<FileObject> fileObjects) {

        // No subscribeOn is set, so the sort runs on the thread that subscribes, and only delivery
        // moves to the main thread.
        return Observable
                .just(fileObjects)
                .map((List<FileObject> list) -> {
                    // Collections.sort reorders the given list in place, so the caller's list is
                    // sorted too; String.compareTo is case-sensitive, so for example "Zeta" sorts
                    // before "alpha".
                    Collections.sort(list, (FileObject o1, FileObject o2) -> o1.getName().compareTo(o2.getName()));
                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread());
    }
}
