/*
 * Drives the app under Robolectric through connecting cloud accounts, then storing, downloading,
 * sharing, revoking and removing files across them, with results checked in the BackendServer and
 * CloudServers instances. The FreshStart rule supplies the backend. A CloudServers instance is
 * started before each test and stopped after it. The static helpers chain into one connect flow:
 * openCloud taps a cloud tile and returns the SecondActivity it starts, signInPage fetches the
 * sign-in page without following its redirect and hands the Location to the WebView's client,
 * finishInto delivers that activity's result back, and connect waits for the cloud's work folder
 * in DBHelper under the id from IDS.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.fragments.MainFileShareFragment;
import com.quaratra.application.activities.SecondActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.view.CloudView;
import com.quaratra.stubs.BackendServer;
import com.quaratra.stubs.CloudServers;
import com.quaratra.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Connecting the clouds through their sign-in stand-ins, against the storage replacements. */
@RunWith(RobolectricTestRunner.class)
public class CloudsTest {

    /**
     * Must stay declared before backend: field initializers run top to bottom, so start already
     * exists when backend reads start.backend, and reversing the two would throw a
     * NullPointerException.
     */
    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;
    /**
     * Replaced by a new, started CloudServers before each test.
     */
    private CloudServers clouds;

    @Before
    public void startClouds() throws Exception {
        // Serves on port 443 with the TLS key store read from target/stub-tls/clouds.p12 and its
        // password; the field keeps what start() returns.
        clouds = new CloudServers(443, "target/stub-tls/clouds.p12", "changeit").start();
        // Registers PickerProvider under the authority "picker", so the URIs built by
        // PickerProvider.uri in ownerWithFile resolve.
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
    }

    @After
    public void stopClouds() {
        // Stops this test's servers; the next test's startClouds creates a new set.
        clouds.stop();
    }

    /**
     * Depth-first search of a view tree for the CloudView whose R.id.title text equals title,
     * returning the first match in child order or null; title must not be null, since equals is
     * called on it.
     */
    static CloudView cloudView(View root, String title) {
        if (root instanceof CloudView && title.equals(((TextView) root.findViewById(R.id.title)).getText().toString())) {
            return (CloudView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // The first match in any child's subtree is returned at once, so earlier children
                // win over later ones.
                CloudView found = cloudView(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a cloud on the clouds tab; SecondActivity opens for it. */
    static SecondActivity openCloud(MainActivity main, String title) {
        AccountTest.openDrawerItem(main, R.id.nav_clouds);
        // The tile may only appear after the drawer item opens the tab, so the tree is searched
        // until it is there; the click then searches again, because the wait only reports success.
        waitUntil("cloud " + title + " shown", () -> cloudView(main.getWindow().getDecorView(), title) != null);
        cloudView(main.getWindow().getDecorView(), title).performClick();
        // Returns the SecondActivity that main started, as found by TestHost.started.
        return started(main, SecondActivity.class);
    }

    /** Hands SecondActivity's result back to MainActivity, as Android does when it finishes. */
    static void finishInto(Activity main, SecondActivity second) {
        // The result code and intent are only final once SecondActivity finishes, so this waits
        // for isFinishing first.
        waitUntil("second activity finished", second::isFinishing);
        Intent request = new Intent(main, SecondActivity.class);
        // A new intent aimed at SecondActivity names the request this result answers; main
        // receives the result code and data that Robolectric recorded on the finished activity.
        shadowOf(main).receiveResult(request, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        // Runs what onActivityResult posted to the main looper before the caller checks its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    /** The sign-in page: its answer is a redirect to the redirect URI, which the WebView hands to the app. */
    static void signInPage(SecondActivity second) throws Exception {
        // The last URL loaded into the WebView is the cloud's sign-in page served by CloudServers.
        WebView webView = second.findViewById(R.id.second_web_view);
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects must not be followed here, because the test needs the 302 itself and its
        // Location header.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // Location carries the redirect URI that the app's WebViewClient is given next.
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // Calls the app's own WebViewClient directly with a request shaped like a main-frame GET
        // redirect without a user gesture, as a WebView reports when following the 302; request
        // headers are null.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return redirect; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /**
     * Maps each cloud tile title to the numeric cloud id used with DBHelper; IDS.get returns null
     * for any other title, so callers must use one of these four.
     */
    static final Map<String, Integer> IDS = new java.util.HashMap<>();
    static {
        IDS.put("Google Drive", 1);
        IDS.put("OneDrive", 2);
        IDS.put("Box", 3);
        IDS.put("Yandex Disk", 4);
    }

    /** Connects a cloud; it is ready once its work folder is known. */
    static void connect(MainActivity main, String title) throws Exception {
        SecondActivity second = openCloud(main, title);
        signInPage(second);
        finishInto(main, second);
        // The cloud counts as connected only once getFolder is non-null; the info is read again
        // from DBHelper under this title's id each time the condition is checked.
        waitUntil(title + " work folder", () -> DBHelper.getInstance(main).getCloudInfo(IDS.get(title)).getFolder() != null);
    }

    @Test
    public void connectShowSpaceAndDisconnectEachCloud() throws Exception {
        MainActivity main = FilesTest.signedIn(backend, "pablo");
        // One cloud per inner array is connected, checked and disconnected before the next one
        // starts.
        String[][] all = {{"Yandex Disk"}, {"OneDrive"}, {"Box"}, {"Google Drive"}};
        for (String[] cloud : all) {
            // Unboxing here requires the title to be a key of IDS.
            int id = IDS.get(cloud[0]);
            connect(main, cloud[0]);
            // 10L keeps the product a long: 10 × 1024³ is 10,737,418,240, which overflows an int
            // (maximum 2,147,483,647). The same size must show as "10.0 GiB" in the tile's
            // description.
            waitUntil(cloud[0] + " space known", () -> DBHelper.getInstance(main).getCloudInfo(id).getTotal_size() == 10L * 1024 * 1024 * 1024);
            waitUntil(cloud[0] + " space shown", () -> ((TextView) cloudView(main.getWindow().getDecorView(), cloud[0])
                    .findViewById(R.id.description)).getText().toString().contains("10.0 GiB"));

            // Tapping the connected cloud's tile opens SecondActivity again, this time used for
            // its account name and logout entry.
            SecondActivity info = openCloud(main, cloud[0]);
            TextView account = info.findViewById(R.id.cloud_tv_acc_name);
            // The account name comes from the cloud server and is expected to start with "user".
            waitUntil(cloud[0] + " account shown", () -> account.getText().toString().startsWith("user"));
            info.findViewById(R.id.rl_cloud_logout).performClick();
            finishInto(main, info);
            // Logging out must clear the stored token for this cloud id once the result is
            // delivered.
            assertNull(DBHelper.getInstance(main).getToken(id));
        }
    }

    /**
     * Signs out from the settings screen: the log-out button asks for confirmation, the positive
     * button confirms, and started then checks that LoginActivity opened.
     */
    static void logOut(MainActivity main) {
        AccountTest.openDrawerItem(main, R.id.nav_settings);
        tap(main, R.id.settings_log_out);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        started(main, LoginActivity.class);
    }

    /**
     * On one sign-in screen: the recipient registers, then the owner registers and signs in, with
     * two clouds connected and the local store off; the owner uploads a file.
     */
    private MainActivity ownerWithFile(String recipient, String nick, File source) throws Exception {
        // The recipient registers first, so an account exists to share with, and the sign-in
        // screen is left open for the owner.
        LoginActivity login = AccountTest.registerThenGoToSignIn(backend, recipient);
        // Arguments are the owner's nick, password and main password; buttonStart is in the dialog
        // shown after registering.
        AccountTest.register(login, nick, "Passw0rd", "MainPass1");
        latestDialog().findViewById(R.id.buttonStart).performClick();
        // keyAssembled waits for the private key before any cloud is connected.
        MainActivity owner = FilesTest.keyAssembled(started(login, MainActivity.class));
        connect(owner, "Yandex Disk");
        connect(owner, "OneDrive");
        AccountTest.openDrawerItem(owner, R.id.nav_settings);
        // Tapping toggles the local store option; back then leaves settings, and idling runs the
        // pending work before the upload.
        tap(owner, R.id.checkBoxUseLocalSD);
        owner.onBackPressed();
        ShadowLooper.idleMainLooper();
        FilesTest.pickForUpload(owner, PickerProvider.uri(true, source));
        // The server record may exist before its blocks are listed, so both are required before
        // the upload counts as done.
        waitUntil("uploaded", () -> {
            JsonObject file = FilesTest.onServer(backend, nick, source.getName());
            return file != null && file.has("blocks");
        });
        return owner;
    }

    private void share(MainActivity owner, String name, String recipient) {
        // Opens the file's share entry, types the recipient's username into the id field and
        // confirms.
        FilesTest.sheetAction(owner, name, R.id.bottom_sheet_share);
        ((TextView) dialogWith(R.id.dialog_user_id).findViewById(R.id.dialog_user_id)).setText(recipient);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void twoCopiesOnTwoCloudsDownloadRevokeAndRemove() throws Exception {
        // 400,000 random bytes, enough to split into more than one block, as asserted below.
        File source = FilesTest.sourceFile("movie.mp4", 400_000);
        MainActivity owner = ownerWithFile("quinn", "rita1", source);
        // The backend looks users up by the SHA-256 of their nick; the username it returns is what
        // the share dialog takes.
        String quinn = backend.usernameOfNick(Utils.getSHA256("quinn"));

        JsonArray blocks = FilesTest.onServer(backend, "rita1", "movie.mp4").getAsJsonArray("blocks");
        assertTrue(blocks.size() > 1);
        // Each block must have an origin and a duplicate on two different, nonzero cloud ids.
        for (JsonElement container : blocks) {
            int origin = container.getAsJsonObject().getAsJsonObject("origin").get("cloudId").getAsInt();
            int duplicate = container.getAsJsonObject().getAsJsonObject("duplicate").get("cloudId").getAsInt();
            assertTrue(origin != duplicate && origin != 0 && duplicate != 0);
        }
        // Every block is stored twice across the two clouds, so the counts must add up to twice
        // the number of blocks; with 5 blocks the sum must reach 10.
        waitUntil("two copies stored", () -> clouds.blockCount("yandex") + clouds.blockCount("onedrive") == 2 * blocks.size());

        FilesTest.sheetAction(owner, "movie.mp4", R.id.bottom_sheet_download);
        File downloaded = new File(Utils.getQuaraTraFolder(owner), "movie.mp4");
        // The length check lets the write finish before the bytes are compared.
        waitUntil("downloaded", () -> downloaded.length() == source.length());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(downloaded.toPath()));

        // shared, then the access turned off again in the shared-users dialog
        share(owner, "movie.mp4", quinn);
        // One permission entry appears once sharing has reached the server.
        waitUntil("shared on server", () -> FilesTest.onServer(backend, "rita1", "movie.mp4").getAsJsonArray("permissions").size() == 1);
        FilesTest.sheetAction(owner, "movie.mp4", R.id.bottom_sheet_shared_users);
        RecyclerView users = (RecyclerView) dialogWith(R.id.dialog_list_item).findViewById(R.id.dialog_list_item);
        Switch access = FilesTest.childIn(users, R.id.dialog_users_switch_access);
        assertTrue(access.isChecked());
        // Clicking the checked switch turns the recipient's read right off; the positive button
        // sends the change.
        access.performClick();
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil("access off", () -> !FilesTest.onServer(backend, "rita1", "movie.mp4").getAsJsonArray("permissions")
                .get(0).getAsJsonObject().get("hasRightToRead").getAsBoolean());

        // without the local copy, a block that cannot be written from either cloud ends a new
        // download with an error
        FilesTest.sheetAction(owner, "movie.mp4", R.id.bottom_sheet_delete_local_file);
        waitUntil("local copy deleted", () -> !downloaded.exists());
        // A directory named like the first block's origin is made in the cache folder, with a
        // child so the path is a non-empty directory; the download then cannot write that block
        // there. mkdirs returns true only if it created the directories, so a path left over from
        // before fails the test here.
        File blocked = new File(Utils.getQuaraTraCacheFolder(owner),
                blocks.get(0).getAsJsonObject().getAsJsonObject("origin").get("name").getAsString());
        assertTrue(new File(blocked, "in-the-way").mkdirs());
        FilesTest.sheetAction(owner, "movie.mp4", R.id.bottom_sheet_download);
        String failed = owner.getString(R.string.dialog_error_downloaded_chunks);
        // All shown dialogs are scanned, since the error may not be the latest one; String.valueOf
        // turns a missing message into "null" rather than throwing.
        waitUntil("download error shown", () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown instanceof AlertDialog
                        && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).contains(failed)) return true;
            }
            return false;
        });
        // The negative button closes the error dialog before the next sheet action.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);

        FilesTest.sheetAction(owner, "movie.mp4", R.id.bottom_sheet_remove);
        waitUntil("removed from server", () -> FilesTest.onServer(backend, "rita1", "movie.mp4") == null);
        // Removal must delete every block copy from both clouds.
        waitUntil("removed from both clouds", () -> clouds.blockCount("yandex") + clouds.blockCount("onedrive") == 0);
    }

    @Test
    public void sharedFileDownloadedBySecondUser() throws Exception {
        File source = FilesTest.sourceFile("notes.txt", 200_000);
        MainActivity owner = ownerWithFile("steve", "tina1", source);
        String steve = backend.usernameOfNick(Utils.getSHA256("steve"));
        // The share must reach the server before the owner logs out.
        share(owner, "notes.txt", steve);
        waitUntil("shared on server", () -> FilesTest.onServer(backend, "tina1", "notes.txt").getAsJsonArray("permissions").size() == 1);
        logOut(owner);

        // A new LoginActivity, signed in as the recipient with the nick and password typed into
        // the sign-in form.
        LoginActivity login = startApp(backend);
        type(login, R.id.sign_in_nickname, "steve");
        type(login, R.id.sign_in_password, "Passw0rd");
        tap(login, R.id.sign_in_button_start);
        MainActivity recipient = started(login, MainActivity.class);
        AccountTest.openDrawerItem(recipient, R.id.nav_share);
        // The list sits in a MainFileShareFragment nested in one of MainActivity's fragments.
        RecyclerView shared = sharedList(recipient);
        // The long press is repeated until the latest dialog holds the download entry, since the
        // row and its sheet may come only after the shared list loads; the shared sheet uses
        // bottom_sheet_tv_download, not the owner's bottom_sheet_download.
        waitUntil("shared sheet", () -> {
            FilesTest.rowIn(shared, "notes.txt").findViewById(R.id.item_cv).performLongClick();
            ShadowLooper.idleMainLooper();
            return ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_tv_download) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_tv_download).performClick();
        File downloaded = new File(Utils.getQuaraTraFolder(recipient), "notes.txt");
        waitUntil("shared file downloaded", () -> downloaded.length() == source.length());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void updateKeyAfterCloudsChangedThenReAccessAsksForThatCloud() throws Exception {
        MainActivity main = FilesTest.signedIn(backend, "uma12");
        String uma = backend.usernameOfNick(Utils.getSHA256("uma12"));
        connect(main, "Yandex Disk");
        // Connecting a cloud raises a dialog suggesting the RSA key update; its message text is
        // checked against the string resource.
        AlertDialog suggestion = (AlertDialog) dialogWith(android.R.id.message);
        assertEquals(main.getString(R.string.dialog_update_rsa_suggestion_message),
                ((TextView) suggestion.findViewById(android.R.id.message)).getText().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        ((TextView) dialogWith(R.id.dialog_main_password).findViewById(R.id.dialog_main_password)).setText("MainPass1");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Cloud id 4 is Yandex Disk in IDS; the update counts as done once any origin or duplicate
        // copy of a key block names it.
        waitUntil("key blocks on the current clouds", () -> {
            for (JsonElement container : backend.privateKeyOf(uma).getAsJsonArray("privateKey")) {
                for (String copy : new String[]{"origin", "duplicate"}) {
                    if (container.getAsJsonObject().getAsJsonObject(copy).get("cloudId").getAsInt() == 4) return true;
                }
            }
            return false;
        });
        waitUntil("key blocks stored on Yandex Disk", () -> clouds.blockCount("yandex") > 0);

        // signed out, the key now needs Yandex Disk: re-access asks to sign in to it, then runs again
        logOut(main);
        LoginActivity login = startApp(backend);
        // The key now needs a cloud that this fresh LoginActivity is not signed in to, so a dialog
        // titled with that cloud's name asks to connect it.
        AccountTest.reAccess(login, "uma12");
        AlertDialog notConnected = (AlertDialog) dialogWith(R.id.title);
        assertEquals(login.getString(R.string.cloud_yandexdisk), ((TextView) notConnected.findViewById(R.id.title)).getText().toString());
        // The positive button starts SecondActivity from LoginActivity; the same signInPage and
        // finishInto steps used with MainActivity complete it.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        SecondActivity second = started(login, SecondActivity.class);
        signInPage(second);
        finishInto(login, second);
        waitUntil("Yandex Disk work folder", () -> DBHelper.getInstance(login).getCloudInfo(4).getFolder() != null);
        // With the work folder known, re-access is started again; dialogWith then looks for the
        // dialog holding the completion text.
        tap(login, R.id.re_access_button_start);
        dialogWith(R.id.re_access_complete_text);
    }

    /**
     * Searches the child fragments one level below each of MainActivity's fragments for the
     * MainFileShareFragment and returns its rv_items list; an AssertionError fails the test when
     * none is found.
     */
    static RecyclerView sharedList(MainActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
                if (fragment instanceof MainFileShareFragment) return fragment.getView().findViewById(R.id.rv_items);
            }
        }
        throw new AssertionError("no shared list");
    }
}
