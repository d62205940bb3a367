/*
 * Shows a folder browser in which the user picks the target folder for a move. navDropDownList is
 * a path stack from the main folder to the current one: openFolder pushes a level, closeFolder
 * pops one, and each step redraws the path text and reloads the list asynchronously through
 * QuaraTraFile. The adapter and the listing callback share one FileObject list. Pressing "move
 * here" hands the whole path stack to the listener. The fragment must be attached to a
 * MainActivity, and setMovedFileListener must be called before OK is pressed.
 */
package com.quaratra.application.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.interfaces.IMovedFileListener;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.NavDropDownItem;
import com.quaratra.application.view.DialogMoveAdapter;
import com.quaratra.modules.clouds.quaratra.QuaraTraFile;
import com.quaratra.utils.Constants;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class MoveFileDialog extends DialogFragment {
        private static final String LOG_TAG = MoveFileDialog.class.getSimpleName();

    /**
     * Set only when the fragment is attached to a MainActivity. Inflating, the adapter and the
     * cloud API all use it.
     */
    private MainActivity mainActivity;
    private AlertDialog alertDialog;
    private ImageButton buttonArrowBack;
    private ProgressBar progressBar;
    private TextView pathView, folderEmpty;

    private Button buttonOk, buttonCancel;
    private DialogMoveAdapter adapter;
    private String currentFolderId;
    private IMovedFileListener listener;
    /**
     * Index 0 is always the main folder, and the last entry is the folder being shown.
     */
    private ArrayList<NavDropDownItem> navDropDownList;
    /**
     * This same list instance backs the adapter, so filling it and notifying the adapter updates
     * the rows.
     */
    private ArrayList<FileObject> objFiles;
    private QuaraTraFile cloudCloudFile;
    /**
     * Holds the listing request in flight; a new listing or the end of the dialog disposes it.
     */
    private final CompositeDisposable listingDisposable = new CompositeDisposable();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = View.inflate(mainActivity, R.layout.dialog_move_to,  null);
        buttonArrowBack = view.findViewById(R.id.button_arrow);
        pathView = view.findViewById(R.id.tv_path);
        progressBar = view.findViewById(R.id.progress_horizontal);
        folderEmpty = view.findViewById(R.id.tv_folder_empty);


        initRecyclerView(view);

        alertDialog = new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                .setView(view)
                .setPositiveButton("move here", null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        alertDialog.setOnShowListener(dialogInterface -> {
            buttonOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (buttonOk != null) {
                buttonOk.setOnClickListener(button -> {
                    // The listener gets the full path stack, not just the current folder ID. The
                    // last entry is the chosen destination.
                    listener.moveFileTo(navDropDownList);
                    alertDialog.dismiss();
                });
            }

            if (buttonCancel != null) {
                buttonCancel.setOnClickListener(button -> {
                    alertDialog.dismiss();
                });
            }
        });

        // This call only makes sure the path list exists before the main folder is pushed as its
        // first entry.
        getNavigationDropDown();
        openFolder(new NavDropDownItem(Constants.MAIN_FOLDER, getString(R.string.main_folder_name)));
        return alertDialog;
    }

    private void initRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(getAdapter());
    }

    private void openFolder(NavDropDownItem navDropDownItem) {
        // The current ID is set before loading, and the item is pushed before the path text and
        // back button are redrawn from the list.
        currentFolderId = navDropDownItem.getId();
        getNavigationDropDown().add(navDropDownItem);
        initPathView();
        updateFileObjectsFromServer(currentFolderId);
    }

    private void closeFolder() {
        // The previous ID is read before the last entry is removed. With the path [main, A, B],
        // this reads A and then leaves [main, A]. Reversing the two steps would pick the wrong
        // folder.
        currentFolderId = getPreviousFolderId();
        getNavigationDropDown().remove(getNavigationDropDown().size() - 1);
        initPathView();
        updateFileObjectsFromServer(currentFolderId);
    }

    /**
     * Joins the titles into a path string; the titles "Main" and "Docs" give "/Main/Docs". It also
     * shows the progress bar, which the listing callback hides when it succeeds or fails.
     */
    private void initPathView() {
        progressBar.setVisibility(View.VISIBLE);
        StringBuilder stringBuilder = new StringBuilder();
        for (NavDropDownItem navDropDownItem : getNavigationDropDown()) {
            stringBuilder.append("/").append(navDropDownItem.getTitle());
        }
        initButtonArrowBack();
        pathView.setText(stringBuilder);
    }

    private void updateFileObjectsFromServer(String folderId) {
        // The list is emptied at once so rows from the previous folder are not shown while the new
        // listing loads.
        getFileObjects().clear();
        getAdapter().notifyDataSetChanged();
        // An earlier folder's listing still on its way is dropped, so it cannot fill this one.
        listingDisposable.clear();
        listingDisposable
                .add(
                        getCloudCloudFileApi().getSortedFileList(folderId)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(result -> {
                                    // The list is cleared again before adding, so the result
                                    // replaces the contents rather than adding to them.
                                    getFileObjects().clear();
                                    getFileObjects().addAll(result);
                                    try {
                                        getAdapter().notifyDataSetChanged();
                                        if (getFileObjects().isEmpty()) {
                                            folderEmpty.setVisibility(View.VISIBLE);
                                            // The empty-folder text is built from the last path
                                            // title, which is the folder just opened. For the
                                            // folder "Docs" it is the folder prefix string, then
                                            // "Docs", then the empty suffix string.
                                            String currentFolderName = getNavigationDropDown().get(getNavigationDropDown().size() - 1).getTitle();
                                            String emptyFolderText = getString(R.string.list_fragment_folder) + currentFolderName + getString(R.string.list_fragment_empty);
                                            folderEmpty.setText(emptyFolderText);
                                        } else {
                                            // The label is emptied rather than hidden, so it takes
                                            // no text for a non-empty folder.
                                            folderEmpty.setText("");
                                        }
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, Log.getStackTraceString(e));
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                    getAdapter().notifyDataSetChanged();
                                }, throwable -> {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // A failed listing shows the error message in the same label
                                    // used for the empty-folder text.
                                    folderEmpty.setText(throwable.getMessage());
                                })
                );

    }

    @Override
    public void onDestroy() {
        // Stops a pending listing so its callback cannot touch the views after the fragment is
        // gone.
        listingDisposable.clear();
        super.onDestroy();
    }

    private String getPreviousFolderId() {
        return getNavigationDropDown().get(getNavigationDropDown().size() - 2).getId();
    }

    private void initButtonArrowBack() {
        // With only the main folder on the stack, the button closes the dialog instead. This is
        // why closeFolder never runs with a single entry, where the size-2 lookup would fail.
        if (getNavigationDropDown().size() == 1) {
            buttonArrowBack.setOnClickListener(view -> alertDialog.dismiss());
            buttonArrowBack.setImageResource(R.drawable.ic_menu_clear);
        } else {
            buttonArrowBack.setImageResource(R.drawable.ic_arrow_back);
            buttonArrowBack.setOnClickListener(view -> closeFolder());
        }
    }

    private DialogMoveAdapter getAdapter() {
        if (adapter == null) {
            adapter = new DialogMoveAdapter(mainActivity, getFileObjects());
            adapter.setOnMyClickListener(fileObject -> {
                // type 0 is a folder
                if (fileObject.getType() == 0) {
                    openFolder(new NavDropDownItem(fileObject.getFileId(), fileObject.getName()));
                }
            });
        }
        return adapter;
    }

    private ArrayList<FileObject> getFileObjects() {
        if (objFiles == null) objFiles = new ArrayList<>();
        return objFiles;
    }

    private ArrayList<NavDropDownItem> getNavigationDropDown() {
        if (navDropDownList == null) navDropDownList = new ArrayList<>();
        return navDropDownList;
    }
    private QuaraTraFile getCloudCloudFileApi() {
        if (cloudCloudFile == null) {
            cloudCloudFile = new QuaraTraFile(mainActivity);
        }
        return cloudCloudFile;
    }


    public MoveFileDialog setMovedFileListener(IMovedFileListener listener) {
        this.listener = listener;
        return this;
    }

}
