/*
 * Supplies Google Drive's sign-in constants, an OkHttp client for subclasses and the current
 * access token. getToken reads the Google Drive row from DBHelper on every call, hands back its
 * access token while it is still in date, and otherwise calls verify. verify runs RefreshToken and
 * blocks until it returns. Both methods are synchronized on the instance, so a read and a refresh
 * never overlap. logoutUser deletes the stored token and the cloud entry, so the next getToken
 * returns null.
 */
package com.quaratra.modules.clouds.googleDrive;

import android.content.Context;
import android.util.Log;

import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Token;
import com.quaratra.modules.clouds.callbacks.IOAuth2;
import com.quaratra.modules.token.RefreshToken;
import com.quaratra.utils.Constants;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Shared base for Google Drive: the sign-in constants, one OkHttp client with 30 s timeouts, and
 * the token stored under cloud key 1, refreshed once it has expired.
 */
public class GoogleDriveOAuth2 implements IOAuth2 {

    private static final String TAG           = "GoogleDriveOAuth2";
    public static final String AUTH_URL       = "https://accounts.google.com/o/oauth2/v2/auth";
    public static final String TOKEN_URL      = "https://oauth2.googleapis.com/token";
    public static final String RESPONSE_TYPE  = "code";
    public static final String GRANT_TYPE     = "authorization_code";
    public static final String REDIRECT_URI   = "http://localhost:8888";
    public static final String SCOPE          = "https://www.googleapis.com/auth/drive.file";
    /**
     * Unlike the other constants, this one already holds a whole name=value pair rather than a
     * bare value.
     */
    public static final String ACCESS_TYPE    = "access_type=offline";

    public static final String CLIENT_ID      = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET  = "YOUR_CLIENT_SECRET";

    private Context mContext;
    private Token tokenObject;
    private String token;
    /**
     * Built once per instance and shared by subclasses; connect, read and write each get their own
     * 30-second limit.
     */
    protected OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Protected, so only subclasses or this package can create it; the context is kept for the
     * DBHelper lookups.
     */
    protected GoogleDriveOAuth2(Context context) {
        mContext = context;
    }

    /**
     * Null when no usable row is stored; otherwise the stored token, or a refreshed one once it
     * has expired.
     */
    @Override
    synchronized public String getToken() {
        // Read again on every call, so a logout or a token stored by another path is seen at once;
        // verify then refreshes from this same row.
        tokenObject = DBHelper.getInstance(mContext).getToken(Constants.CLOUD_ID_GOOGLE_DRIVE);
        // A missing row, or an access token that is null or empty, returns null without trying a
        // refresh.
        if (tokenObject == null || tokenObject.getAccess_token() == null || tokenObject.getAccess_token().isEmpty()) {
            return null;
        }
        // Both sides are epoch milliseconds, and the comparison is inclusive: with expires_time
        // 1000 and a clock of 1000, verify runs.
        token = System.currentTimeMillis() >= tokenObject.getExpires_time() ? verify() : tokenObject.getAccess_token();
        return token;
    }

    /**
     * Reads tokenObject, so it relies on getToken having loaded the row first.
     */
    @Override
    synchronized public String verify() {
        try {
            // get() blocks until the task ends; because the method is synchronized, other getToken
            // callers wait for it too.
            token = new RefreshToken(mContext, tokenObject)
                    .execute(TOKEN_URL, tokenObject.getRefresh_token(), CLIENT_ID, CLIENT_SECRET).get();
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or failure the error is only logged, and the field keeps its earlier
            // value, which is the previous token or null.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return token;
    }

    public void logoutUser() {
        // The token is removed before the cloud entry; once it is gone, getToken finds no row and
        // returns null.
        DBHelper db = DBHelper.getInstance(mContext);
        db.removeToken(Constants.CLOUD_ID_GOOGLE_DRIVE);
        db.removeCloud(Constants.CLOUD_ID_GOOGLE_DRIVE);
    }
}
