/*
 * Builds a cloud's OAuth authorization URL from a per-cloud parameter array and loads it in a
 * WebView. It catches the navigation to the redirect URI, takes the code from it and hands it to
 * TokenGet together with the same array. cloudId and cloud are shared by signIn, onRedirect and
 * needLoginInCloud, so cloudSignIn must have filled cloud before either of the first two runs.
 * finish() is overridden so that every exit clears PinCodeManager's lock status.
 */
package com.quaratra.application.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaratra.R;
import com.quaratra.application.fragments.CloudInfoFragment;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.model.Token;
import com.quaratra.modules.clouds.boxCom.BoxComOAuth2;
import com.quaratra.modules.clouds.googleDrive.GoogleDriveOAuth2;
import com.quaratra.modules.clouds.oneDrive.OneDriveOAuth2;
import com.quaratra.modules.clouds.yandexNew.YandexOAuth2;
import com.quaratra.modules.token.TokenGet;
import com.quaratra.utils.Constants;
import com.quaratra.utils.UIUtils;

/**
 * Connects one cloud (extra intent_action = cloud id): its sign-in page in a WebView, then the
 * code from the redirect traded for tokens by TokenGet. A cloud already connected shows its
 * CloudInfoFragment instead. The result is always RESULT_OK, so the caller re-reads its clouds.
 */
public class SecondActivity extends BaseActivity {

    private int cloudId;
    private WebView webView;
    /**
     * Read by index in the order cloudSignIn documents: 0 auth URL, 1 token URL, 2 client id, 3
     * secret, 4 redirect URI, 5 grant type, 6 extra query or null.
     */
    private String[] cloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        webView = findViewById(R.id.second_web_view);
        // A missing extra reads as 0 and goes through the same cloudSignIn lookup as any other id.
        cloudId = getIntent().getIntExtra(Constants.INTENT_ACTION, 0);
        // Set first, so the early finish() just below also returns RESULT_OK.
        setResult(RESULT_OK);
        cloud = cloudSignIn(cloudId);
        if (cloud == null) {
            finish();
            return;
        }
        Token token = DBHelper.getInstance(this).getToken(cloudId);
        // The cloud counts as connected only when its row has a non-empty access token; a missing
        // row, a null token or "" all lead to signIn.
        if (token != null && token.getAccess_token() != null && !token.getAccess_token().isEmpty()) {
            showCloudInfo();
        } else {
            // null means no prompt parameter is added to the URL.
            signIn(null);
        }
    }

    /** AUTH_URL, TOKEN_URL, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI, GRANT_TYPE and extra query of a cloud. */
    private static String[] cloudSignIn(int cloudId) {
        switch (cloudId) {
            case Constants.CLOUD_ID_GOOGLE_DRIVE:
                // Google's extra query is the URL-encoded scope and the access-type parameter,
                // joined with '&'.
                return new String[]{GoogleDriveOAuth2.AUTH_URL, GoogleDriveOAuth2.TOKEN_URL, GoogleDriveOAuth2.CLIENT_ID,
                        GoogleDriveOAuth2.CLIENT_SECRET, GoogleDriveOAuth2.REDIRECT_URI, GoogleDriveOAuth2.GRANT_TYPE,
                        "scope=" + Uri.encode(GoogleDriveOAuth2.SCOPE) + "&" + GoogleDriveOAuth2.ACCESS_TYPE};
            case Constants.CLOUD_ID_ONE_DRIVE:
                // The OneDrive scopes are joined with spaces and then encoded as a single scope
                // value.
                return new String[]{OneDriveOAuth2.AUTH_URL, OneDriveOAuth2.TOKEN_URL, OneDriveOAuth2.CLIENT_ID,
                        OneDriveOAuth2.CLIENT_SECRET, OneDriveOAuth2.REDIRECT_URI, OneDriveOAuth2.GRANT_TYPE,
                        "scope=" + Uri.encode(String.join(" ", OneDriveOAuth2.SCOPES))};
            case Constants.CLOUD_ID_BOX_COM:
                // A null at index 6 makes signIn add no extra query.
                return new String[]{BoxComOAuth2.AUTH_URL, BoxComOAuth2.TOKEN_URL, BoxComOAuth2.CLIENT_ID,
                        BoxComOAuth2.CLIENT_SECRET, BoxComOAuth2.REDIRECT_URI, BoxComOAuth2.GRANT_TYPE, null};
            case Constants.CLOUD_ID_YANDEX:
                return new String[]{YandexOAuth2.AUTH_URL, YandexOAuth2.TOKEN_URL, YandexOAuth2.CLIENT_ID,
                        YandexOAuth2.CLIENT_SECRET, YandexOAuth2.REDIRECT_URI, YandexOAuth2.GRANT_TYPE,
                        YandexOAuth2.TOUCH_DISPLAY};
            default:
                return null;
        }
    }

    private void showCloudInfo() {
        webView.setVisibility(View.GONE);
        Bundle args = new Bundle();
        args.putInt("cloud_id", cloudId);
        CloudInfoFragment fragment = new CloudInfoFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.second_container, fragment).commit();
    }

    /** The token answer had no refresh token: sign in again, asking for consent anew. */
    public void needLoginInCloud(int cloudId) {
        // Both fields are replaced before signIn, because signIn and the later onRedirect read
        // them.
        this.cloudId = cloudId;
        cloud = cloudSignIn(cloudId);
        // "prompt=consent" goes in as signIn's force part, the last piece of the query.
        signIn("prompt=consent");
    }

    private void signIn(String force) {
        // For example, with extra query "a=b" and force "prompt=consent" this gives
        // AUTH_URL?client_id=C&response_type=code&redirect_uri=R&a=b&prompt=consent. Only the
        // client id and redirect URI are encoded; the extra and force parts are appended as given.
        String url = cloud[0] + "?client_id=" + Uri.encode(cloud[2]) + "&response_type=code&redirect_uri="
                + Uri.encode(cloud[4]) + (cloud[6] != null ? "&" + cloud[6] : "") + (force != null ? "&" + force : "");
        // Each call sets a new client that replaces any earlier one, so every navigation in this
        // WebView passes through onRedirect.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onRedirect(request.getUrl());
            }
        });
        webView.loadUrl(url);
    }

    /** Takes the code from the page's redirect to the redirect URI and trades it for tokens. */
    boolean onRedirect(Uri uri) {
        // This is a plain prefix match. Returning false lets the WebView load any page outside the
        // redirect URI, such as the cloud's own sign-in forms.
        if (!uri.toString().startsWith(cloud[4])) return false;
        String code = uri.getQueryParameter("code");
        // A redirect with no code query parameter ends the flow with a toast rather than calling
        // TokenGet.
        if (code == null) {
            UIUtils.showToast(this, getString(R.string.toast_error_get_token_from_cloud));
            finish();
            // true stops the WebView from loading the redirect URI itself.
            return true;
        }
        Token token = new Token();
        token.setCloud_id(cloudId);
        // The arguments go in this order: token URL, code, client id, secret, redirect URI, grant
        // type. The Token passed in has only its cloud id set.
        new TokenGet(this, token).execute(cloud[1], code, cloud[2], cloud[3], cloud[4], cloud[5]);
        return true;
    }

    @Override
    public void finish() {
        // Runs on every exit, including the unknown-cloud and missing-code paths, before the
        // activity closes.
        PinCodeManager.getInstance(this).setLockStatus(false);
        super.finish();
    }
}
