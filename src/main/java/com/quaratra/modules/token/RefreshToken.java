/*
 * Renews a stored token in the background with the refresh-token grant and saves the result.
 * doInBackground expects four parameters in this order: url, refresh token, client id and client
 * secret. It passes them through getRefreshTokenJSON and post, then copies any non-empty access
 * token, refresh token and expiry from the reply into the held Token. It then writes the token
 * back through DBHelper.updateToken. The task result is the access token read from the reply, or
 * null when the request failed or the reply had none.
 */
package com.quaratra.modules.token;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Token;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshToken extends AsyncTask<String, String, String> {

    private Token token;
    /**
     * Held weakly so the running task does not keep the caller alive; it is read only when the
     * database helper is fetched.
     */
    private final WeakReference<Context> context;

    private static final String LOG_TAG = RefreshToken.class.getSimpleName();

    public RefreshToken(Context activityContext, Token currentToken) {
        context = new WeakReference<>(activityContext);
        token = currentToken;
    }

    @Override
    protected String doInBackground(String... params) {

        JSONObject jsonObject = getRefreshTokenJSON(params[0], params[1], params[2], params[3]);

        //Extract the Access Token, Refresh Token and Expiration Time
        String accessToken = null;
        String refresh_token = null;
        String expires_in = null;
        if (jsonObject != null) {
            try {
                if (jsonObject.has("access_token")) {
                    accessToken = jsonObject.getString("access_token");
                } else Log.e(LOG_TAG, "no access_token");
                if (jsonObject.has("expires_in")) {
                    expires_in = jsonObject.getString("expires_in");
                } else Log.e(LOG_TAG, "no expires_in");
                if (jsonObject.has("refresh_token")) {
                    refresh_token = jsonObject.getString("refresh_token");
                } else Log.e(LOG_TAG, "no refresh_token");

                // Missing or blank values leave the token's earlier fields untouched, so a reply
                // without a new refresh token keeps the old one.
                if (accessToken != null && !accessToken.isEmpty()) token.setAccess_token(accessToken);
                if (refresh_token != null && !refresh_token.isEmpty()) token.setRefresh_token(refresh_token);

                if (expires_in != null && !expires_in.isEmpty()) {
                    long time_sec = Long.parseLong(expires_in);
                    // expires_in is in seconds and the stored expiry is an absolute time in
                    // milliseconds: with expires_in 3600 and the clock at 1,000,000 ms, the expiry
                    // becomes 1,000,000 + 3,600,000 = 4,600,000.
                    long expires_time_sec = System.currentTimeMillis() + (time_sec * 1000);
                    token.setExpires_time(expires_time_sec);
                }

                DBHelper db = DBHelper.getInstance(context.get());
                db.updateToken(token);

            } catch (Exception e) {
                // A non-numeric expires_in throws at the parse above, after the token fields were
                // already changed, so the in-memory token holds the new values while the database
                // update is skipped.
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
        // The access token is returned whenever the reply held one, even if saving the token
        // failed.
        return accessToken;
    }


    private JSONObject getRefreshTokenJSON(String url, String refresh, String client_id, String client_secret) {

        JSONObject jsonObject = null;
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refresh)
                    .add("client_id", client_id)
                    .add("client_secret", client_secret)
                    .build();

            // Any network or JSON error leaves jsonObject null, which doInBackground treats as no
            // reply.
            jsonObject = post(url, requestBody);

        } catch (JSONException | IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return jsonObject;
    }

    private JSONObject post(String url, RequestBody requestBody) throws IOException, JSONException {

        Request request = new Request.Builder().url(url).post(requestBody).build();
        OkHttpClient client = new OkHttpClient();

        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

}
