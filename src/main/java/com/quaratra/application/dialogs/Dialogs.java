/*
 * Builds the app's standalone alert dialogs for one activity. Some methods return an unshown
 * dialog, so the caller chooses when to show and dismiss it. The others create and show the dialog
 * at once. Several button handlers cast the activity to MainActivity, so those dialogs need a
 * MainActivity host; only getKeyUpdateSuggestionDialog checks the type first. All use DialogTheme
 * except the authentication dialog.
 */
package com.quaratra.application.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.IOException;
import java.io.InputStream;

public class Dialogs {

    private Activity activity;

    public Dialogs(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returned unshown with the spinner visible. Being non-cancelable, it closes only through
     * Cancel, which has no listener and just dismisses, or by the caller.
     */
    public AlertDialog getBlockUIKeyDialog() {

        @SuppressLint("InflateParams")
        View inflateView = View.inflate(activity, R.layout.dialog_block_ui, null);
        ProgressBar progressBar = inflateView.findViewById(R.id.dialog_pb_checking);
        progressBar.setVisibility(View.VISIBLE);

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dialog_private_key_title)
                .setMessage(R.string.dialog_private_key_message)
                .setView(inflateView)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setCancelable(false);
        return alertDialogBuilder.create();
    }

    public AlertDialog getKeyUpdateSuggestionDialog() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dialog_update_rsa_suggestion_title)
                .setMessage(R.string.dialog_update_rsa_suggestion_message)
                .setPositiveButton(R.string.dialog_button_positive, null)
                .setNegativeButton(R.string.dialog_button_negative, null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The positive button's listener is set in the show listener because getButton returns
        // null before the dialog is shown.
        alertDialog.setOnShowListener(dialog -> {
            Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setOnClickListener(view -> {
                // With a host that is not a MainActivity the click does nothing and the dialog
                // stays open.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showDialogUpdateRSAKey();
                    alertDialog.dismiss();
                }
            });
        });

        return alertDialog;
    }

    /**
     * Same blocking pattern as the key dialog, but without a progress view.
     */
    public AlertDialog getBlockUIFileDialog() {

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dialog_file_title)
                .setMessage(R.string.dialog_file_message)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setCancelable(false);
        return alertDialogBuilder.create();
    }

    /**
     * The flag only toggles the spinner; the single button uses the OK label in the negative slot
     * and just dismisses.
     */
    public AlertDialog getBlockUIDialogAuthentication(boolean isAuthenticationVisible) {

        @SuppressLint("InflateParams")
        View inflateView = View.inflate(activity, R.layout.dialog_block_ui, null);
        ProgressBar progressBar = inflateView.findViewById(R.id.dialog_pb_checking);
        if(isAuthenticationVisible){
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_authentication_title)
                .setMessage(R.string.dialog_authentication_message)
                .setView(inflateView)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_button_ok, null);
        return alertDialogBuilder.create();
    }

    public void showClearCacheDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dialog_clear_cache_title)
                .setMessage(R.string.dialog_clear_cache_message)
                .setPositiveButton(R.string.dialog_button_positive, (dialog, which) -> {
                    // A failure while clearing is only logged; the dialog is dismissed either way.
                    try {
                        ((MainActivity) activity).getService().clearLocalMetaDataMap();
                    } catch (Exception e) {
                        Log.e("DialogClearCache", Log.getStackTraceString(e));
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.dialog_button_negative, (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showDevicesDialog() {

        @SuppressLint("InflateParams")
        View inflateView = View.inflate(activity, R.layout.dialog_devices_list, null);
        ListView listView = inflateView.findViewById(R.id.dialog_list_item);
        ProgressBar progressBar = inflateView.findViewById(R.id.progress_devices);

        TextView tvMessage = inflateView.findViewById(R.id.tv_message);
        // Hidden until the adapter reports an empty result or an error.
        tvMessage.setVisibility(View.GONE);

        // The adapter starts its server load when constructed, so rows appear after the dialog is
        // shown; it updates the passed progress bar and message view itself.
        AdapterForDialogDevices adapter = new AdapterForDialogDevices(activity, progressBar, tvMessage);
        listView.setAdapter(adapter);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.settings_manage_devices_title)
                .setMessage(R.string.settings_manage_devices_description)
                .setView(inflateView)
                .setPositiveButton(R.string.dialog_button_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    public void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setCancelable(false)
                .setTitle(R.string.dialog_exit_title).setMessage(R.string.dialog_exit_massage)
                .setPositiveButton(R.string.dialog_button_positive, (dialog, which) -> ((MainActivity) activity).exit())
                .setNegativeButton(R.string.dialog_button_negative, null);
        alertDialogBuilder.create().show();
    }


    public void showLogOutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setCancelable(false)
                .setTitle(R.string.dialog_logout_title).setMessage(R.string.dialog_logout_massage)
                .setPositiveButton(R.string.dialog_button_positive,
                        (dialog, which) -> ((MainActivity) activity).logout())
                .setNegativeButton(R.string.dialog_button_negative, null);
        alertDialogBuilder.create().show();
    }

    public void showPrivacyPolicyDialog() {

        @SuppressLint("InflateParams")
        View inflateView = View.inflate(activity, R.layout.dialog_privacy_policy, null);

        TextView textView = inflateView.findViewById(R.id.text_msg);
        textView.setTextSize(12);

        // The string resource holds the asset's file name; a failed read gives an empty string and
        // so an empty text.
        String privacyPolicyHTMLString = activity.getString(R.string.privacy_policy_file_name);
        String htmlAsString = readStringFromFileInAssets(privacyPolicyHTMLString);
        Spanned htmlAsSpanned = Html.fromHtml(htmlAsString);
        textView.setText(htmlAsSpanned);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setView(inflateView)
                .setNegativeButton(
                    activity.getResources().getString(R.string.dialog_button_close),
                    (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showDialogError(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setCancelable(false)
                .setTitle(title).setMessage(message)
                .setNegativeButton(R.string.dialog_button_close, null);
        alertDialogBuilder.create().show();
    }

    public void showViewQRDialog(String keyBase64) {
        ImageView imageView = new ImageView(activity);
        // Kept as a fallback image, since any encoding failure below is ignored and leaves this
        // drawable in place.
        Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_qr_code_hand);
        imageView.setImageDrawable(drawable);

        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            // The key is trimmed of surrounding whitespace and encoded as a 600 by 600 pixel QR
            // bitmap.
            Bitmap bitmap = encoder.encodeBitmap(keyBase64.trim(), BarcodeFormat.QR_CODE, 600, 600);
            imageView.setImageBitmap(bitmap);
        } catch (Exception ignored) { }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(activity.getString(R.string.dialog_qr_title))
                .setMessage(activity.getString(R.string.dialog_qr_message))
                .setView(imageView)
                .setNegativeButton(
                        activity.getResources().getString(R.string.dialog_button_close),
                        (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // A dim amount of 1 makes the area behind the dialog fully dark.
            window.setDimAmount(1f);
        }
        alertDialog.show();
    }

    public void showCopyFileDialog(String nameFile, Uri uri) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.dialog_copy_file_title)
                .setMessage(activity.getString(R.string.dialog_copy_file_description, nameFile))
                .setPositiveButton(R.string.dialog_copy_file_button_ok,
                        (dialog, which) -> ((MainActivity)activity).startCopyFile(nameFile, uri))
                .setNegativeButton(R.string.dialog_copy_file_button_cancel, null);
        alertDialogBuilder.create().show();
    }

    /**
     * Sizes the buffer from available(), reads once and decodes with the platform default charset;
     * an IOException gives an empty string.
     */
    private String readStringFromFileInAssets(String fileName) {
        try {
            InputStream is = activity.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            return "";
        }
    }
}
