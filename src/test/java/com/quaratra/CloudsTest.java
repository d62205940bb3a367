package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.activities.SecondActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.view.CloudView;
import com.quaratra.stubs.BackendServer;
import com.quaratra.stubs.CloudServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Connecting the clouds through their sign-in stand-ins, against the storage replacements. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest {

    private BackendServer backend;
    private CloudServers clouds;

    @Before
    public void startServers() throws Exception {
        backend = new BackendServer(0).start();
        clouds = new CloudServers(443, "target/stub-tls/clouds.p12", "changeit").start();
        setDeviceId("device-one");
        bindService();
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
    }

    @After
    public void stopServers() {
        backend.stop();
        clouds.stop();
    }

    static CloudView cloudView(View root, String title) {
        if (root instanceof CloudView && title.equals(((TextView) root.findViewById(R.id.title)).getText().toString())) {
            return (CloudView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CloudView found = cloudView(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a cloud on the clouds tab; SecondActivity opens for it. */
    static SecondActivity openCloud(MainActivity main, String title) {
        AccountTest.openDrawerItem(main, R.id.nav_clouds);
        waitUntil("cloud " + title + " shown", () -> cloudView(main.getWindow().getDecorView(), title) != null);
        cloudView(main.getWindow().getDecorView(), title).performClick();
        return started(main, SecondActivity.class);
    }

    /** Hands SecondActivity's result back to MainActivity, as Android does when it finishes. */
    static void finishInto(MainActivity main, SecondActivity second) {
        waitUntil("second activity finished", second::isFinishing);
        Intent request = new Intent(main, SecondActivity.class);
        shadowOf(main).receiveResult(request, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The sign-in page: its answer is a redirect to the redirect URI, which the WebView hands to the app. */
    static void signInPage(SecondActivity second) throws Exception {
        WebView webView = second.findViewById(R.id.second_web_view);
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return redirect; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    static void connect(MainActivity main, String title) throws Exception {
        SecondActivity second = openCloud(main, title);
        signInPage(second);
        finishInto(main, second);
    }

    @Test
    public void connectShowSpaceAndDisconnectEachCloud() throws Exception {
        MainActivity main = FilesTest.signedIn(backend, "pablo");
        String[][] all = {{"Yandex Disk", "4"}, {"OneDrive", "2"}, {"Box", "3"}, {"Google Drive", "1"}};
        for (String[] cloud : all) {
            int id = Integer.parseInt(cloud[1]);
            connect(main, cloud[0]);
            waitUntil(cloud[0] + " space known", () -> DBHelper.getInstance(main).getCloudInfo(id).getTotal_size() == 10L * 1024 * 1024 * 1024);
            waitUntil(cloud[0] + " space shown", () -> ((TextView) cloudView(main.getWindow().getDecorView(), cloud[0])
                    .findViewById(R.id.description)).getText().toString().contains("10.0 GiB"));

            SecondActivity info = openCloud(main, cloud[0]);
            TextView account = info.findViewById(R.id.cloud_tv_acc_name);
            waitUntil(cloud[0] + " account shown", () -> account.getText().toString().startsWith("user"));
            info.findViewById(R.id.rl_cloud_logout).performClick();
            finishInto(main, info);
            assertNull(DBHelper.getInstance(main).getToken(id));
        }
    }
}
