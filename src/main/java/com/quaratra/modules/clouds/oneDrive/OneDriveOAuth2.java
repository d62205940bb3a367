/*
 * Supplies the OneDrive access token to the rest of the app and handles sign-out. getToken loads
 * the stored token row for the OneDrive cloud id from DBHelper. It returns the access token while
 * it is unexpired, and otherwise calls verify, which exchanges the refresh token at TOKEN_URL and
 * waits for RefreshToken's result. logoutUser sends the client id and redirect URI to the logout
 * endpoint through a lazily built Retrofit service, then deletes the stored token and cloud rows.
 * getToken and verify are synchronized and share the token and tokenObject fields, so verify
 * relies on getToken having loaded tokenObject.
 */
package com.quaratra.modules.clouds.oneDrive;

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

public class OneDriveOAuth2 implements IOAuth2 {

    private static final String LOG_TAG = "OneDriveOAuth2";

    //Oauth 2.0 Info
    private static final String BASE_API_URL = "https://graph.microsoft.com/v1.0/";
    /**
     * These OAuth 2.0 client values go with refresh and logout requests; REDIRECT_URI is posted to
     * the logout endpoint as redirect_uri.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String REDIRECT_URI = "http://localhost:8888";
    public static final String LOGOUT_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/logout";
    /**
     * offline_access is the scope under which the identity platform issues the refresh token that
     * verify exchanges.
     */
    public static final String[] SCOPES = new String[] {"files.readwrite", "offline_access"};
    public static final String AUTH_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    public static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    public static final String RESPONSE_TYPE = "code";
    public static final String GRANT_TYPE = "authorization_code";

    private Context mContext;
    /**
     * Holds the last access token handed out; verify returns it unchanged when a refresh fails.
     */
    private String token;
    private Token tokenObject;
    private OneDriveApiService retrofitService;
    /**
     * Every request made through the Retrofit service uses this client, so connecting, reading and
     * writing each time out after 30 seconds.
     */
    private OkHttpClient okHttpClient =
            new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .build();


    protected OneDriveOAuth2(Context context) {
        this.mContext = context;
    }

    /**
     * Returns null when no row exists or its access token is null or empty, and no refresh is
     * attempted in that case.
     */
    @Override
    public synchronized String getToken() {
        // 2 is the OneDrive cloud id
        tokenObject = DBHelper.getInstance(mContext).getToken(Constants.CLOUD_ID_ONE_DRIVE);
        if (tokenObject != null && tokenObject.getAccess_token() != null && !tokenObject.getAccess_token().isEmpty()) {
            // Expires_time is an absolute epoch-millisecond instant, and equality already counts
            // as expired: an expiry of 5000 with a clock of 5000 goes to verify.
            if (System.currentTimeMillis() >= tokenObject.getExpires_time()) {
                token = verify();
            } else {
                token = tokenObject.getAccess_token();
            }
        } else {
            return null;
        }
        return token;
    }

    /**
     * Needs tokenObject loaded by getToken first. The get() call blocks the calling thread until
     * RefreshToken finishes; on interruption or failure the error is logged and the previous token
     * value is returned.
     */
    @Override
    public synchronized String verify() {
        try {
            token = new RefreshToken(mContext, tokenObject).execute(TOKEN_URL, tokenObject.getRefresh_token(), CLIENT_ID, CLIENT_SECRET).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return token;
    }

    /**
     * The remote logout runs only when getToken still yields a token, which may itself trigger a
     * refresh; the local rows are removed either way.
     */
    public void logoutUser() {
        if (getToken() != null) {
            Map<String, String> formParams = new ArrayMap<>();
            formParams.put("client_id", CLIENT_ID);
            formParams.put("redirect_uri", REDIRECT_URI);

            Call<ResponseBody> logoutCall = getApiService().logoutUser(LOGOUT_URL, formParams);
            // The request is asynchronous, and its outcome is only logged, so it never affects the
            // local cleanup below.
            logoutCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        try {
                            Log.d(LOG_TAG, "logoutUser() error Code:" + response.code() + "\nResponse:" + response.errorBody().string());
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
        // This runs right after enqueue, without waiting for the logout response.
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        dbHelper.removeToken(Constants.CLOUD_ID_ONE_DRIVE);
        dbHelper.removeCloud(Constants.CLOUD_ID_ONE_DRIVE);
    }

    protected OneDriveApiService getApiService() {
        return retrofitService == null ? createRetrofitService() : retrofitService;
    }

    private OneDriveApiService createRetrofitService() {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(BASE_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient);
        // Storing the service makes later getApiService calls reuse it instead of rebuilding.
        this.retrofitService = retrofitBuilder.build().create(OneDriveApiService.class);
        return this.retrofitService;
    }

    /**
     * Copies the body into an okio Buffer and reads it back as UTF-8. A null body gives an empty
     * string, and a write failure gives a fixed message instead of an exception.
     */
    protected String bodyToString(final RequestBody request){
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            if(copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "bodyToString() - did not work";
        }
    }
}
