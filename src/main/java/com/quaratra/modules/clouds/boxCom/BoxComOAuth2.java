/*
 * Supplies a Box access token and signs the user out of Box. getToken reads the stored record
 * through DBHelper and refreshes it with RefreshToken once its expiry time has passed. logoutUser
 * revokes that token and deletes the local Box records. getToken and verify are synchronized on
 * the instance and share the tokenObject and token fields, so verify needs getToken to have loaded
 * tokenObject first. One Retrofit service carries requests such as the revoke call; it is built on
 * first use against the Box API base URL over a single OkHttpClient.
 */
package com.quaratra.modules.clouds.boxCom;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Token;
import com.quaratra.modules.clouds.callbacks.IOAuth2;
import com.quaratra.modules.token.RefreshToken;
import com.quaratra.utils.Constants;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BoxComOAuth2 implements IOAuth2 {

    private static final String LOG_TAG = "BoxComOAuth2";

    /**
     * Authorization-code flow values. REDIRECT_URI is the local address Box returns the code to,
     * and the client id and secret also go into the refresh and revoke requests.
     */
    public static final String GRANT_TYPE = "authorization_code";
    public static final String RESPONSE_TYPE = "code";
    public static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    public static final String REDIRECT_URI = "http://localhost:8888";

    public static final String AUTH_URL = "https://www.box.com/api/oauth2/authorize";
    public static final String TOKEN_URL = "https://api.box.com/oauth2/token";
    /**
     * Full revoke address handed to the service's logoutUser call, rather than a path under
     * BASE_API_URL.
     */
    private static final String LOGOUT_URL = "https://api.box.com/oauth2/revoke";

    private static final String BASE_API_URL = "https://api.box.com/2.0/";

    /**
     * Built on the first getApiService call and reused afterwards.
     */
    private BoxComApiService retrofitService;

    private Context mContext;
    /**
     * Record loaded by the last getToken call; verify reads its refresh token from it.
     */
    private Token tokenObject;
    /**
     * Last token handed out. If a refresh is interrupted or fails, verify returns this earlier
     * value unchanged.
     */
    private String token;

    /**
     * One client with 30-second connect, read and write timeouts, shared by the Retrofit service.
     */
    private OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    protected BoxComOAuth2(Context context) {
        mContext = context;
    }

    /**
     * Returns null when nothing is stored or the access token is empty. Otherwise returns the
     * stored token, refreshed first when it has expired.
     */
    @Override
    synchronized public String getToken() {

        tokenObject = DBHelper.getInstance(mContext).getToken(Constants.CLOUD_ID_BOX_COM);

        if (tokenObject == null || tokenObject.getAccess_token() == null || tokenObject.getAccess_token().isEmpty()) {
            return null;
        } else {
            long expires_time = tokenObject.getExpires_time();
            long currentTime = System.currentTimeMillis();

            // expires_time is compared with currentTimeMillis, so it is read as epoch
            // milliseconds. With expires_time 1,000,000 and now 1,000,000, the token already
            // counts as expired and is refreshed.
            if (currentTime >= expires_time) {
                token = verify();
            } else {
                token = tokenObject.getAccess_token();
            }
        }

        return token;
    }

    /**
     * Waits on get() for the refresh result. While it waits, any other synchronized call on this
     * instance waits too.
     */
    @Override
    synchronized public String verify() {

        try {

            token = new RefreshToken(mContext, tokenObject)
                    .execute(TOKEN_URL, tokenObject.getRefresh_token(), CLIENT_ID, CLIENT_SECRET).get();

        } catch (InterruptedException | ExecutionException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return token;
    }

    /**
     * getToken may refresh the token before it is revoked. The revoke runs asynchronously, and the
     * local token and cloud rows are deleted right away, whether or not the revoke succeeds and
     * whether or not a token existed.
     */
    public void logoutUser() {
        String authToken = getToken();
        if (authToken != null) {
            Map<String, String> queryParams = new ArrayMap<>();
            queryParams.put("client_id", CLIENT_ID);
            queryParams.put("client_secret", CLIENT_SECRET);
            queryParams.put("token", authToken);

            BoxComApiService tokenService = getApiService();

            Call<ResponseBody> call = tokenService.logoutUser(LOGOUT_URL, queryParams);

            // The callback only logs, so a refused or failed revoke is reported nowhere else.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    int responseCode = response.code();
                    if (!response.isSuccessful()) {
                        try {
                            if (response.errorBody() != null) {
                                String errorResponse = response.errorBody().string();
                                Log.d(LOG_TAG, "logoutUser() error Code:" + responseCode
                                        + "\nResponse:" + errorResponse);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(LOG_TAG, "logoutUser() errorResponse:" + t);
                }
            });
        }
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        dbHelper.removeToken(Constants.CLOUD_ID_BOX_COM);
        dbHelper.removeCloud(Constants.CLOUD_ID_BOX_COM);
    }

    /**
     * Returns the cached service, creating it on first use.
     */
    protected BoxComApiService getApiService() {
        return (null == retrofitService)
                ? createRetrofitService()
                : retrofitService;
    }

    private BoxComApiService createRetrofitService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_API_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofitService = retrofit.create(BoxComApiService.class);

        return retrofitService;
    }

    /**
     * Writes the body into an okio Buffer and decodes it as UTF-8. A null body gives an empty
     * string, and an IOException gives a fixed message instead of throwing.
     */
    protected String bodyToString(final RequestBody request) {
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            if (copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "bodyToString() - did not work";
        }
    }
}
