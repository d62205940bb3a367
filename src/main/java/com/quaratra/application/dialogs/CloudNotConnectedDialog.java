/*
 * Tells the user that a cloud is not connected, shows a tile for that cloud, and offers a log-in
 * button. onCreateDialog reads the cloud id from the "cloudId" argument. Both the tile and the
 * positive button start SecondActivity with that id and then dismiss. The button handlers are
 * attached in the show listener, because getButton returns the buttons only once the dialog has
 * been shown.
 */
package com.quaratra.application.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quaratra.R;
import com.quaratra.application.activities.SecondActivity;
import com.quaratra.application.view.CloudView;
import com.quaratra.utils.Constants;

public class CloudNotConnectedDialog extends DialogFragment {

    private AlertDialog alertDialog;
    private Activity mActivity;
    private int cloudId;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity = getActivity();
        if (getArguments() != null){
            // A missing key gives 0, and missing arguments leave the field at its default of 0.
            this.cloudId = getArguments().getInt("cloudId",0);
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivity, R.style.DialogTheme)
                        .setTitle(R.string.dialog_not_connected_cloud_title)
                        .setMessage(R.string.dialog_not_connected_cloud_massage);
        CloudView cloudView = createCloudView(this.cloudId);
        // An unknown id gives no tile, so the dialog shows only the title, message and buttons.
        if (cloudView != null){
            builder.setView(cloudView);
            cloudView.setOnClickListener(v -> startSecondActivity(this.cloudId));
        }
        builder.setPositiveButton(R.string.dialog_not_connected_cloud_button_login, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog -> {
            // Replacing the button's own click listener means only these handlers run when it is
            // clicked.
            Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(v -> startSecondActivity(this.cloudId));
            }

            Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) {
                cancel.setOnClickListener(v -> alertDialog.dismiss());
            }
        });
        return alertDialog;
    }

    /**
     * Maps each known cloud constant to its logo and name resource; any other id returns null.
     */
    private CloudView createCloudView(int cloudId){
        switch (cloudId){
            case Constants.CLOUD_ID_LOCAL: return new CloudView(mActivity, cloudId, R.drawable.logo_cloud_sd_storage,
                    R.string.cloud_local);
            case Constants.CLOUD_ID_GOOGLE_DRIVE: return new CloudView(mActivity, cloudId, R.drawable.logo_cloud_googledrive,
                    R.string.cloud_googledrive);
            case Constants.CLOUD_ID_ONE_DRIVE: return new CloudView(mActivity, cloudId, R.drawable.logo_cloud_onedrive,
                    R.string.cloud_onedrive);
            case Constants.CLOUD_ID_BOX_COM: return new CloudView(mActivity, cloudId, R.drawable.logo_cloud_box,
                    R.string.cloud_box);
            case Constants.CLOUD_ID_YANDEX: return new CloudView(mActivity, cloudId, R.drawable.logo_cloud_yandexdisk,
                    R.string.cloud_yandexdisk);
        }
        return null;
    }

    /**
     * Passes the id under the intent action key with the clouds log-in request code. Because the
     * activity starts it, the result goes to the host activity, not to this fragment.
     */
    private void startSecondActivity(int cloudId){
        Intent intent = new Intent(mActivity, SecondActivity.class);
        intent.putExtra(Constants.INTENT_ACTION, cloudId);
        mActivity.startActivityForResult(intent, Constants.REQUEST_CLOUDS_LOG_IN);
        // alertDialog is assigned in onCreateDialog, so this can run only after the dialog has
        // been built.
        alertDialog.dismiss();
    }
}
