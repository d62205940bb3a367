/*
 * Builds the file-action dialogs of the main screen: rename, share with another user, list of
 * shared users and new folder. Each public method inflates its own layout, wraps it with
 * createModalDialog and replaces the positive button's click handler once the dialog is shown. The
 * OK click then checks the input and forwards the request to the service returned by
 * MainActivity.getService(). The dialogs hold no state between calls; the only shared field is the
 * activity passed to the constructor. Any dialog that reaches the service casts that activity to
 * MainActivity, so those dialogs must be built with a MainActivity.
 */
package com.quaratra.application.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.R;
import com.quaratra.application.activities.CaptureActivityPortrait;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.utils.Constants;
import com.quaratra.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

public class MainFilesDialogs {

    private static final String LOG_TAG = MainFilesDialogs.class.getSimpleName();
    /**
     * Used to inflate layouts, build dialogs and read strings. It is cast to MainActivity for
     * service calls, so another Activity type fails with ClassCastException when OK is pressed.
     */
    private Activity activity;

    public MainFilesDialogs(Activity activity) {
        this.activity = activity;
    }

    public void showRenameDialog(final FileObject fileObject) {
        View view = View.inflate(activity, R.layout.dialog_rename_input, null);
        final ProgressBar progressBar = view.findViewById(R.id.dialog_pb_checking);
        final EditText editText = view.findViewById(R.id.dialog_et_name_file);
        editText.setText(fileObject.getName());
        // The base name is preselected so typing replaces it and keeps the extension. For
        // "report.pdf" the last dot is at 6, which selects "report". With no dot, lastPoint
        // becomes 0 and the selection is empty.
        int lastPoint = fileObject.getName().lastIndexOf(".");

        if (lastPoint < 0) {
            lastPoint = 0;
        }

        editText.setSelection(0, lastPoint);

        final AlertDialog dialog = createModalDialog(R.string.dialog_file_rename_title,
                R.string.dialog_file_rename_message, view);

        // The handler is replaced after the dialog is shown, because the buttons only exist then.
        // The replacement also stops the default auto-dismiss, so each click decides for itself
        // whether to close.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            progressBar.setVisibility(View.VISIBLE);
            String correctFileName = getNewCorrectFileName(fileObject, editText);
            // The request is sent without waiting for a result, and the dialog closes right away,
            // so the progress bar is only visible for that moment.
            sendRenameFileRequest(fileObject.getFileId(), correctFileName);
            dialogInterface.dismiss();
        }));

        dialog.show();
    }

    public void showShareFileDialog(final FileObject fileObject, String userId) {
        View view = View.inflate(activity, R.layout.dialog_share_input, null);

        final TextInputLayout textInputLayout = view.findViewById(R.id.dialog_user_id_layout);
        final EditText editText = view.findViewById(R.id.dialog_user_id);
        final ProgressBar progressBar = view.findViewById(R.id.dialog_pb_checking);
        final ImageView imageButton = view.findViewById(R.id.btn_scan_qr);

        // The scan button fills the same field the OK handler reads.
        imageButton.setOnClickListener(button -> getQrCodeFromCamera(editText));


        final AlertDialog dialog = createModalDialog(R.string.dialog_file_share_title, R.string.dialog_file_share_message, view);
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            progressBar.setVisibility(View.VISIBLE);

            // The entry is trimmed and upper-cased before the check. For example " ab12cd34ef "
            // becomes "AB12CD34EF", which passes the length check of 10.
            String recipientId = editText.getText().toString().trim().toUpperCase();
            if (isRecipientValid(recipientId, userId)) {
                // Only the first block container is checked. It decides whether the file counts as
                // stored off the local cloud.
                BlockContainer container = fileObject.getBlocks().get(0);
                if (isBlocksOnExternalCloudsExist(container)) {
                    try {
                        ((MainActivity) activity).getService().shareFile(fileObject, recipientId);
                    } catch (Exception e) {
                        // A failed share is only printed, and the dialog still closes below.
                        e.printStackTrace();
                    }
                    dialogInterface.dismiss();
                } else {
                    // The error stays on the field and the dialog stays open for another try.
                    textInputLayout.setError(activity.getString(R.string.dialog_file_share_error_local_file));
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                textInputLayout.setError(activity.getString(R.string.dialog_file_share_error));
                progressBar.setVisibility(View.GONE);
            }
        }));
        dialog.show();
    }

    private void getQrCodeFromCamera(EditText editText) {
        ((MainActivity) activity).setEditTextRecipientUserID(editText);
        IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
        scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        // The scanner only looks for QR codes, and the scanned image is not kept.
        scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
        scanIntegrator.setPrompt(activity.getString(R.string.dialog_qr_camera_message));
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setBarcodeImageEnabled(false);
        scanIntegrator.initiateScan();
    }

    public void showSharedUsersDialog(final FileObject fileObject) {
        View view = View.inflate(activity, R.layout.dialog_shared_users_list, null);

        RecyclerView recyclerView = view.findViewById(R.id.dialog_list_item);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter lists the file object's own permissions list. OK then sends that same file
        // object back through updatePermissions.
        AdapterForDialogUsersShared adapter = new AdapterForDialogUsersShared(fileObject.getPermissions());
        recyclerView.setAdapter(adapter);

        final AlertDialog dialog = createModalDialog(R.string.dialog_file_list_shared_users_title, R.string.dialog_file_list_shared_users_message, view);


        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                ((MainActivity) activity).getService().updatePermissions(fileObject);
            } catch (Exception e) {
                // A failed update is logged and the dialog still closes.
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
            dialogInterface.dismiss();
        }));

        dialog.show();
    }

    public void showNewFolderDialog(String parentId, final ArrayList<FileObject> fileObjects) {
        View view = View.inflate(activity, R.layout.dialog_text_input, null);
        final ProgressBar progressBar = view.findViewById(R.id.dialog_pb_checking);
        final TextInputLayout editTextLayout = view.findViewById(R.id.dialog_et_folder_name_layout);
        final EditText editText = view.findViewById(R.id.dialog_et_folder_name);

        // Any edit clears an error left by a refused name.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editTextLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final AlertDialog dialog = createModalDialog(R.string.dialog_new_folder_title, R.string.dialog_new_folder_message, view);

        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String name = editText.getText().toString().trim();
            progressBar.setVisibility(View.VISIBLE);
            boolean isUnique = true;
            // A blank name is refused like a taken one.
            if (name.isEmpty()) {
                editTextLayout.setError(activity.getString(R.string.sign_error_empty));
                progressBar.setVisibility(View.GONE);
                isUnique = false;
            }
            // The loop compares the name with every existing object given by the caller. The
            // comparison is exact and case-sensitive, so "Docs" and "docs" both pass.
            for (FileObject fileObject : fileObjects)
                if (name.equals(fileObject.getName())) {
                    editTextLayout.setError(activity.getString(R.string.folder_exist));
                    editText.requestFocus();
                    progressBar.setVisibility(View.GONE);
                    isUnique = false;
                }

            Log.e("showNewFolderDialog()", isUnique + " " + name);
            // On a blank or duplicate name the dialog stays open with the error shown. The text
            // watcher clears the error on the next edit.
            if (isUnique) {
                try {
                    ((MainActivity) activity).getService().addFolder(parentId, name);
                } catch (RemoteException e) {
                    Log.e("showNewFolderDialog()", Log.getStackTraceString(e));
                }
                progressBar.setVisibility(View.GONE);
                // The dialog closes even when addFolder threw, because the exception is only
                // logged.
                dialogInterface.dismiss();
            }
        }));

        // Back closes the dialog directly instead of going through the cancel button.
        initBackPressed(dialog);

        dialog.show();
    }

    private AlertDialog createModalDialog(int titleId, int msgId, View view) {
        // Both buttons get null listeners. Callers attach the real positive handler in their show
        // listeners, and the negative button only dismisses.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(titleId)
                .setMessage(msgId)
                .setView(view)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();

        return dialog;
    }

    /**
     * Builds the name sent for a rename. An empty entry falls back to the current name. A file
     * entry without an extension is given the current name's extension, so "report.pdf" renamed to
     * "summary" becomes "summary" plus that extension. Folders keep the name as typed.
     */
    private String getNewCorrectFileName(FileObject fileObject, EditText editText) {
        String fileName = editText.getText().toString().trim();
        if (fileName.isEmpty()) {
            fileName = fileObject.getName();
        }
        String fileNameExtension = Utils.getExtension(fileName);
        // type 0 is a folder; files without an extension keep the original one
        if (fileObject.getType() != 0 && (fileNameExtension == null || fileNameExtension.isEmpty())) {
            fileNameExtension = Utils.getExtension(fileObject.getName());
            fileName += fileNameExtension;
        }
        return fileName;
    }

    private void sendRenameFileRequest(String fileId, String newFilename) {
        MainActivity mainActivity = (MainActivity) activity;
        try {
            mainActivity.getService().renameFile(fileId, newFilename);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    private boolean isRecipientValid(String recipientUserId, String userId) {
        // A valid recipient ID has exactly 10 characters and differs from the caller's own ID, so
        // a user cannot share with themselves.
        return recipientUserId.length() == 10 && !recipientUserId.equals(userId);
    }

    /**
     * A block container passes when either its original or its duplicate is not on the local
     * cloud. When both are local, the caller shows the local-file error.
     */
    private boolean isBlocksOnExternalCloudsExist(BlockContainer container) {
        return container.getOrigin().getCloudId() != Constants.CLOUD_ID_LOCAL
                | container.getDuplicate().getCloudId() != Constants.CLOUD_ID_LOCAL;
    }

    private void initBackPressed(final AlertDialog dialog) {
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Returning true consumes the key. Canceled key events fall through to the default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                dialog.dismiss();
                return true;
            }
            return false;
        });
    }
}
