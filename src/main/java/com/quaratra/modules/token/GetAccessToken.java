/*
 * Exchanges an authorization code for a token reply over HTTP. getToken builds a form body with
 * the code, client credentials, redirect URI and grant type, plus a fixed access_type of offline.
 * It hands the body to post, which sends it and parses the reply body as JSON. Network and JSON
 * errors are logged and become a null result, so callers test for null rather than catch.
 */
package com.quaratra.modules.token;

import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccessToken {

    private static final String LOG_TAG = GetAccessToken.class.getSimpleName();

    GetAccessToken() {
    }

    public JSONObject getToken(String url, String code, String client_id, String client_secret, String redirect, String grant) {
        // Each exchange starts with no reply, so a failed one returns null and not an earlier
        // reply.
        JSONObject jObj = null;
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("code", code)
                    .add("client_id", client_id)
                    .add("client_secret", client_secret)
                    .add("redirect_uri", redirect)
                    .add("grant_type", grant)
                    .add("access_type", "offline")
                    .build();
            jObj = post(url, requestBody);
        } catch (JSONException | IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return jObj;
    }

    public JSONObject post(String url, RequestBody requestBody) throws IOException, JSONException {

        Request request = new Request.Builder().url(url).post(requestBody).build();
        OkHttpClient client = new OkHttpClient();

        // execute blocks the calling thread until the reply arrives, and try-with-resources closes
        // the response once its body has been read.
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
