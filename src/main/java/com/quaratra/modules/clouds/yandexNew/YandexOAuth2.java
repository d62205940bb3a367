/*
 * Holds the OAuth2 settings for the disk service and the shared pieces YandexCloud builds on:
 * reading the stored access token, refreshing it, logging out and a lazily built Retrofit service.
 * That service uses one OkHttp client with 30-second connect, read and write timeouts. getToken
 * must run before verify, because verify refreshes with the Token that getToken last loaded into
 * tokenObject.
 */
package com.quaratra.modules.clouds.yandexNew;

import android.content.Context;
import android.util.Log;

import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Token;
import com.quaratra.modules.clouds.callbacks.IOAuth2;
import com.quaratra.modules.token.RefreshToken;
import com.quaratra.utils.Constants;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class YandexOAuth2 implements IOAuth2 {
    public static final String TOUCH_DISPLAY = "display=popup";

    private static final String BASE_API_URL  = "https://cloud-api.yandex.net/v1/";
    private static final String TAG           = "YandexOAuth2";
    public static final String AUTH_URL       = "https://oauth.yandex.com/authorize";
    public static final String TOKEN_URL      = "https://oauth.yandex.com/token";
    public static final String RESPONSE_TYPE  = "code";
    public static final String GRANT_TYPE     = "authorization_code";
    public static final String REDIRECT_URI   = "http://localhost:8888/";

    public static final String CLIENT_ID      = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET  = "YOUR_CLIENT_SECRET";

    private Context       mContext;
    private YandexApiService retrofitService;
    private OkHttpClient     okHttpClient;
    /**
     * Updated on each getToken call and read by verify; it is null until getToken has run once.
     */
    private Token            tokenObject;

    protected YandexOAuth2(Context context){
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        mContext = context;
    }

    @Override
    public synchronized String getToken() {
        tokenObject = DBHelper.getInstance(mContext).getToken(Constants.CLOUD_ID_YANDEX);
        if ((tokenObject != null) && (tokenObject.getAccess_token() != null) &&
                (!tokenObject.getAccess_token().isEmpty())) {
            return tokenObject.getAccess_token();
        }
        return null;
    }

    @Override
    public synchronized String verify() {
        RefreshToken refreshToken = new RefreshToken(mContext, tokenObject);
        String token = null;

        try {
            token = refreshToken.execute(TOKEN_URL, tokenObject.getRefresh_token(), CLIENT_ID,
                    CLIENT_SECRET).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return token;
    }

    /**
     * Removes both the stored token and the cloud record, so getToken then returns null.
     */
    public void logoutUser() {
        DBHelper db = DBHelper.getInstance(mContext);
        db.removeToken(Constants.CLOUD_ID_YANDEX);
        db.removeCloud(Constants.CLOUD_ID_YANDEX);
    }

    protected YandexApiService getApiService() {
        // The service is built on first use and then reused, so every request shares the same
        // OkHttp client and its timeouts.
        return (retrofitService == null) ? createRetrofitService() : retrofitService;
    }

    private YandexApiService createRetrofitService() {
        retrofitService = new Retrofit.Builder()
                .baseUrl(BASE_API_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(YandexApiService.class);
        return retrofitService;
    }

    /**
     * Serializes the request body into an Okio buffer and reads it as UTF-8. A null body gives "",
     * and a write failure gives a fixed message instead of throwing.
     */
    protected String bodyToString(final RequestBody request){
        try {
            final Buffer buffer = new Buffer();
            if (request != null){
                request.writeTo(buffer);
                return buffer.readUtf8();
            }else {
                return "";
            }
        } catch (final IOException e) {
            return "bodyToString() - did not work";
        }
    }

}
