/*
 * Runs the first token exchange for a screen and acts on its outcome on the main thread.
 * onPreExecute shows a cancelable loading dialog. doInBackground passes its six parameters
 * unchanged to GetAccessToken.getToken as url, code, client id, client secret, redirect URI and
 * grant type. onPostExecute dismisses the dialog, copies the reply's fields into the held Token
 * and stores it with DBHelper.addToken. Then, if no refresh token came back and the screen is a
 * SecondActivity, that screen is asked to log in to the cloud again. Otherwise the screen is
 * finished and the pin lock status is set to unlocked.
 */
package com.quaratra.modules.token;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quaratra.R;
import com.quaratra.application.activities.SecondActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.model.Token;
import com.quaratra.utils.UIUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenGet extends AsyncTask<String, String, JSONObject> {

    private ProgressDialog pDialog;
    private final WeakReference<FragmentActivity> context;
    private Token token;

    private static final String LOG_TAG = TokenGet.class.getSimpleName();

    public TokenGet(FragmentActivity contextActivity, Token currentToken) {
        context = new WeakReference<>(contextActivity);
        token = currentToken;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The screen must still be alive when the task starts, since the dialog and its message
        // are built from it here.
        pDialog = new ProgressDialog(context.get());
        pDialog.setMessage(context.get().getString(R.string.dialog_loading));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return new GetAccessToken().getToken(params[0], params[1], params[2], params[3], params[4], params[5]);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // A screen that was closed or destroyed meanwhile has no dialog to dismiss and nothing
        // to go on with.
        if (context.get() == null || context.get().isDestroyed()) return;

        pDialog.dismiss();

        if (json != null) {
            //Extract the Access Token, Refresh Token and Expiration Time
            String accessToken = null;
            String refreshToken = null;
            // -1 marks an expiry absent from the reply, so the token keeps whatever expiry it
            // already had.
            long expiresInSec = -1;
            try {
                if (json.has("access_token")) {
                    accessToken = json.getString("access_token");
                } else Log.e(LOG_TAG, "no access_token");
                if (json.has("expires_in")) {
                    expiresInSec = json.getLong("expires_in");
                } else Log.e(LOG_TAG, "no expires_in");
                if (json.has("refresh_token")) {
                    refreshToken = json.getString("refresh_token");
                } else Log.e(LOG_TAG, "no refresh_token");
            } catch (JSONException e) {
                // A JSON error only shows a toast; fields read before it are still applied and the
                // token is still saved below.
                UIUtils.showToast(context.get(), context.get().getString(R.string.toast_error_get_token_from_cloud));
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
            if (accessToken != null) token.setAccess_token(accessToken);
            if (refreshToken != null) token.setRefresh_token(refreshToken);
            if (expiresInSec != -1) {
                // Seconds become an absolute time in milliseconds: expires_in 3600 at a clock of
                // 1,000,000 ms gives 4,600,000.
                Long expires_time_sec = System.currentTimeMillis() + (expiresInSec * 1000);
                token.setExpires_time(expires_time_sec);
            }

            DBHelper db = DBHelper.getInstance(context.get());
            db.addToken(token);

            // Both sides of & are evaluated, and the SecondActivity branch runs only when both
            // hold.
            if (refreshToken == null & context.get() instanceof SecondActivity) {
                ((SecondActivity) context.get()).needLoginInCloud(token.getCloud_id());
            } else {
                context.get().finish();
                PinCodeManager.getInstance(context.get()).setLockStatus(false);
            }
        } else {
            // A null reply means GetAccessToken failed to send or parse the request; nothing is
            // saved and the screen stays open.
            UIUtils.showToast(context.get(), context.get().getString(R.string.toast_error_get_token_from_cloud));
        }
    }
}
