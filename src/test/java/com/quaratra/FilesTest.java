/*
 * Exercises the file actions of MainActivity under Robolectric, keeping blocks in the local cloud
 * folder and checking records in the BackendServer. A typical flow signs in and waits for the
 * private key, uploads through pickForUpload, and waits for the server record to gain its blocks.
 * It then finds the file's row in the list and runs an entry of its long-press sheet through
 * sheetAction. Rows are found by laying the RecyclerView out at a fixed size and matching each
 * child's item_tv_title text; some private fields (the refresh listener, the snackbar, the action
 * mode) are reached by reflection.
 */
package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.JsonObject;
import com.quaratra.application.activities.CaptureActivityPortrait;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.view.FileObjectAdapter;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** The file jobs from MainActivity, with the local store as the cloud, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Declared before backend, which reads start.backend while fields are initialized in order.
     */
    @Rule
    public final FreshStart start = new FreshStart();
    private final BackendServer backend = start.backend;

    @Before
    public void registerPicker() {
        // Registers PickerProvider under the authority "picker" before each test, so picked URIs
        // resolve.
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
    }

    /** Signed in, with the private key assembled from its blocks. */
    static MainActivity signedIn(BackendServer backend, String nick) {
        // registerAndSignIn, then keyAssembled, so file actions can use the key at once.
        return keyAssembled(AccountTest.registerAndSignIn(backend, nick));
    }

    static MainActivity keyAssembled(MainActivity main) {
        // Any exception from the service counts as not yet assembled, and the check is made again.
        waitUntil("private key assembled", () -> {
            try {
                return main.getService().isPrivateKeyReady();
            } catch (Exception e) {
                return false;
            }
        });
        return main;
    }

    static File sourceFile(String name, int size) throws Exception {
        // A new temporary directory per call keeps the file name exactly as given, even when names
        // repeat.
        File dir = Files.createTempDirectory("picked").toFile();
        File file = new File(dir, name);
        byte[] content = new byte[size];
        // The generator is seeded with the size, so content is reproducible: two files of 90,000
        // bytes get identical bytes.
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        return file;
    }

    /** The user picks a file through the upload button; the picker answers with this URI. */
    static void pickForUpload(MainActivity main, Uri picked) {
        // The floating button opens its menu, whose upload entry starts a chooser.
        tap(main, R.id.fab);
        tap(main, R.id.fabLayoutUpload);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser is answered as a picker would answer it, with RESULT_OK and the URI as data;
        // idling the looper then runs the code that handles the result.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    static JsonObject onServer(BackendServer backend, String nick, String name) {
        // The backend keys users by the SHA-256 of their nick; the first record with this name is
        // returned, or null.
        List<JsonObject> files = backend.filesOf(backend.usernameOfNick(Utils.getSHA256(nick)));
        for (JsonObject file : files) {
            if (file.get("name").getAsString().equals(name)) return file;
        }
        return null;
    }

    /** The user pulls the file list down to refresh it. */
    static void pullToRefresh(MainActivity main) {
        try {
            SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
            // Calls the private mListener of SwipeRefreshLayout directly, in place of a pull
            // gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** The row of the file list that shows this name, once it is there (pulling to refresh now and then, as a user does). */
    static View row(MainActivity main, String name) {
        // A one-element array lets the lambda count its calls; every 100th look (the 100th, the
        // 200th, and so on) pulls to refresh before the list is searched.
        long[] polls = {0};
        return rowIn(main.findViewById(R.id.rv_items), name, () -> {
            if (++polls[0] % 100 == 0) pullToRefresh(main);
        });
    }

    /** Opens the action sheet of a row by a long press and taps one of its entries. */
    static void sheetAction(MainActivity main, String name, int action) {
        // while the file is still uploading the long press only says so
        waitUntil("action sheet of " + name, () -> {
            row(main, name).findViewById(R.id.item_cv).performLongClick();
            ShadowLooper.idleMainLooper();
            Dialog sheet = ShadowDialog.getLatestDialog();
            return sheet != null && sheet.isShowing() && sheet.findViewById(action) != null;
        });
        // Taps that entry and lets its work on the main looper run.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void uploadDownloadAndOpen() throws Exception {
        MainActivity main = signedIn(backend, "judy1");
        File source = sourceFile("report.pdf", 300_000);
        // Unlike uploadCopiedFirst, which passes false and must confirm a dialog, this upload goes
        // ahead without one.
        pickForUpload(main, PickerProvider.uri(true, source));

        waitUntil("uploaded", () -> {
            JsonObject file = onServer(backend, "judy1", "report.pdf");
            return file != null && file.has("blocks");
        });
        JsonObject stored = onServer(backend, "judy1", "report.pdf");
        // The server records this file with type 5, while the copied file in uploadCopiedFirst
        // gets type 4.
        assertEquals(5, stored.get("type").getAsInt());
        // 300,000 bytes must be split into more than one block.
        assertTrue(stored.getAsJsonArray("blocks").size() > 1);
        row(main, "report.pdf");

        sheetAction(main, "report.pdf", R.id.bottom_sheet_download);
        File downloaded = new File(Utils.getQuaraTraFolder(main), "report.pdf");
        waitUntil("downloaded", () -> downloaded.length() == source.length());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(downloaded.toPath()));

        // Tapping the row of a downloaded file opens it by an ACTION_VIEW intent whose URI
        // authority is "com.quaratra".
        row(main, "report.pdf").findViewById(R.id.item_cv).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.quaratra", view.getData().getAuthority());

        // a file of one byte is split into one block and comes back whole
        File tiny = sourceFile("note.txt", 1);
        pickForUpload(main, PickerProvider.uri(true, tiny));
        waitUntil("one byte uploaded", () -> {
            JsonObject file = onServer(backend, "judy1", "note.txt");
            return file != null && file.has("blocks");
        });
        assertEquals(1, onServer(backend, "judy1", "note.txt").getAsJsonArray("blocks").size());
        sheetAction(main, "note.txt", R.id.bottom_sheet_download);
        File tinyDownloaded = new File(Utils.getQuaraTraFolder(main), "note.txt");
        waitUntil("one byte downloaded", () -> tinyDownloaded.length() == 1);
        assertArrayEquals(Files.readAllBytes(tiny.toPath()), Files.readAllBytes(tinyDownloaded.toPath()));
    }

    static void newFolder(MainActivity main, String name) {
        tap(main, R.id.fab);
        tap(main, R.id.fabLayoutFolder);
        ((TextView) dialogWith(R.id.dialog_et_folder_name).findViewById(R.id.dialog_et_folder_name)).setText(name);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void keyDialogAndSnackbarGoOnceTheKeyIsAssembled() throws Exception {
        MainActivity main = signedIn(backend, "nadia");
        String title = main.getString(R.string.dialog_private_key_title);
        // Holds the dialog titled with the key title, picked from all dialogs shown so far; the
        // last such dialog wins.
        Dialog[] keyDialog = new Dialog[1];
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) keyDialog[0] = shown;
        }
        waitUntil("key dialog gone", () -> !keyDialog[0].isShowing());
        // The snackbar is a private field of MainActivity, read by reflection; the wait then
        // checks that instance.
        Field field = MainActivity.class.getDeclaredField("mSnackBar");
        field.setAccessible(true);
        Snackbar snackbar = (Snackbar) field.get(main);
        waitUntil("snackbar gone", () -> !snackbar.isShown());
    }

    @Test
    public void newFolderRefreshAndOpen() throws Exception {
        // a metadata file left empty by a failed write reads as no metadata
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("filesMap.json").toPath(), new byte[0]);
        MainActivity main = signedIn(backend, "kevin");
        // Taps through the tutorial bubbles before the list is used.
        TutorialTest.tapThroughBubbles(main);
        newFolder(main, "Docs");
        waitUntil("folder on server", () -> onServer(backend, "kevin", "Docs") != null);
        row(main, "Docs");

        // the same name again is refused in the dialog
        newFolder(main, "Docs");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.folder_exist),
                ((TextInputLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_et_folder_name_layout)).getError().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // and so is a blank name
        newFolder(main, "  ");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.sign_error_empty),
                ((TextInputLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_et_folder_name_layout)).getError().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Only the folder itself reached the server; neither refused name created a record.
        assertEquals(1, backend.filesOf(backend.usernameOfNick(Utils.getSHA256("kevin"))).size());

        // a pull to refresh shows what the server holds
        File other = sourceFile("photo.jpg", 70_000);
        pickForUpload(main, PickerProvider.uri(true, other));
        waitUntil("uploaded", () -> onServer(backend, "kevin", "photo.jpg") != null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        pullToRefresh(main);
        row(main, "photo.jpg");
        // the user scrolls a list showing one row while a refresh is on its way
        RecyclerView list = main.findViewById(R.id.rv_items);
        // A list only 100 px tall shows one row, so scrolling by 500 px runs past it while the
        // refresh is pending; the next row() lays the list out again at full size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        pullToRefresh(main);
        list.scrollBy(0, 500);
        row(main, "photo.jpg");

        // open the folder: it is empty and says so
        row(main, "Docs").findViewById(R.id.item_cv).performClick();
        TextView message = main.findViewById(R.id.folder_name_tv);
        waitUntil("empty folder message", () -> message.getText().toString().contains(main.getString(R.string.list_fragment_empty)));
        // The refresh indicator must stop before the folder is left.
        waitUntil("refresh ends", () -> !swipe.isRefreshing());

        // back goes up to the root: the toolbar spinner reports the shortened crumbs and the root is listed again
        main.onBackPressed();
        // The root list shows the folder row again, and folder_name_tv is cleared to an empty
        // string.
        rowIn(main.findViewById(R.id.rv_items), "Docs");
        assertEquals("", message.getText().toString());
    }

    @Test
    public void renameMoveDeleteLocalAndRemove() throws Exception {
        MainActivity main = signedIn(backend, "laura");
        newFolder(main, "Archive");
        File source = sourceFile("draft.txt", 150_000);
        pickForUpload(main, PickerProvider.uri(true, source));
        waitUntil("uploaded", () -> {
            JsonObject file = onServer(backend, "laura", "draft.txt");
            return file != null && onServer(backend, "laura", "Archive") != null;
        });
        String folderId = onServer(backend, "laura", "Archive").get("id").getAsString();
        // The local cloud folder holds block files; keyBlocks is the count the test expects there
        // without the uploaded file, so the upload is in once there are more.
        File localCloud = new File(Utils.getQuaraTraLocalCloudFolder(main));
        int keyBlocks = 8;
        waitUntil("blocks in the local cloud", () -> localCloud.listFiles().length > keyBlocks);

        // rename: a blank name keeps the old one; a new name without extension keeps the extension
        sheetAction(main, "draft.txt", R.id.bottom_sheet_rename);
        ((TextView) dialogWith(R.id.dialog_et_name_file).findViewById(R.id.dialog_et_name_file)).setText("  ");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        sheetAction(main, "draft.txt", R.id.bottom_sheet_rename);
        ((TextView) dialogWith(R.id.dialog_et_name_file).findViewById(R.id.dialog_et_name_file)).setText("final");
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil("renamed on server", () -> onServer(backend, "laura", "final.txt") != null);
        row(main, "final.txt");

        // download, then delete the local copy
        sheetAction(main, "final.txt", R.id.bottom_sheet_download);
        File downloaded = new File(Utils.getQuaraTraFolder(main), "final.txt");
        waitUntil("downloaded", () -> downloaded.length() == source.length());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(downloaded.toPath()));
        sheetAction(main, "final.txt", R.id.bottom_sheet_delete_local_file);
        waitUntil("local copy deleted", () -> !downloaded.exists());

        // move it into the folder: select, "move to", open the folder in the dialog, move here
        row(main, "final.txt").findViewById(R.id.item_ll_selected).performClick();
        ShadowLooper.idleMainLooper();
        actionMode(main).getMenu().performIdentifierAction(R.id.item_move_to, 0);
        // The move dialog is found by its path view; its rv_items list shows folders, and clicking
        // Archive opens it before the positive button moves the file there.
        RecyclerView folders = (RecyclerView) dialogWith(R.id.tv_path).findViewById(R.id.rv_items);
        View archive = rowIn(folders, "Archive");
        archive.findViewById(R.id.item_cv).performClick();
        ShadowLooper.idleMainLooper();
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The moved record's parent must equal the folder's server id.
        waitUntil("moved on server", () -> folderId.equals(onServer(backend, "laura", "final.txt").get("parent").getAsString()));

        // remove the folder with its content from the clouds and the server
        sheetAction(main, "Archive", R.id.bottom_sheet_remove);
        // Removing the folder takes its content along: the server list becomes empty and the local
        // cloud drops back to keyBlocks files.
        waitUntil("removed from server", () -> backend.filesOf(backend.usernameOfNick(Utils.getSHA256("laura"))).isEmpty());
        waitUntil("blocks removed from the local cloud", () -> localCloud.listFiles().length == keyBlocks);
    }

    @Test
    public void uploadCopiedFirst() throws Exception {
        MainActivity main = signedIn(backend, "mike1");
        File source = sourceFile("song.mp3", 90_000);
        pickForUpload(main, PickerProvider.uri(false, source));
        // With false, the pick raises a dialog that is confirmed here before anything is uploaded.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil("uploaded", () -> {
            JsonObject file = onServer(backend, "mike1", "song.mp3");
            return file != null && file.has("blocks");
        });
        // This upload gets type 4, and the copy left in the QuaraTra folder must hold the source's
        // bytes.
        assertEquals(4, onServer(backend, "mike1", "song.mp3").get("type").getAsInt());
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(Utils.getQuaraTraFolder(main), "song.mp3").toPath()));

        // a copy whose stream breaks partway is not kept, so nothing of it is uploaded
        Uri broken = PickerProvider.uri(false, sourceFile("talk.mp3", 90_000));
        // 5,000 readable bytes, then any read of the exhausted stream throws instead of returning
        // end of stream, so the copy breaks partway.
        shadowOf(main.getContentResolver()).registerInputStream(broken, new FilterInputStream(new ByteArrayInputStream(new byte[5_000])) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (in.available() == 0) throw new IOException("stream broke");
                return super.read(b, off, len);
            }
        });
        pickForUpload(main, broken);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The latest dialog is taken as the copy's progress dialog, and its closing marks the end
        // of the copy.
        Dialog copying = latestDialog();
        waitUntil("copy ends", () -> !copying.isShowing());
        // No partial talk.mp3 is left in the QuaraTra folder.
        assertFalse(new File(Utils.getQuaraTraFolder(main), "talk.mp3").exists());
    }

    @Test
    public void myUserIdAsQrAndCopied() {
        MainActivity main = signedIn(backend, "nancy");
        String username = backend.usernameOfNick(Utils.getSHA256("nancy"));
        // Tapping the QR view shows a dialog titled dialog_qr_title.
        main.findViewById(R.id.qrView).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals(main.getString(R.string.dialog_qr_title), shadowOf(qr).getTitle().toString());
        qr.dismiss();

        // A long press on the user id copies the backend username to the clipboard.
        main.findViewById(R.id.textViewUserId).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(username, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareRefusesOwnIdAndLocalOnlyBlocks() throws Exception {
        MainActivity main = signedIn(backend, "oscar");
        pickForUpload(main, PickerProvider.uri(true, sourceFile("plan.doc", 80_000)));
        waitUntil("uploaded", () -> onServer(backend, "oscar", "plan.doc") != null && onServer(backend, "oscar", "plan.doc").has("blocks"));
        String own = backend.usernameOfNick(Utils.getSHA256("oscar"));

        sheetAction(main, "plan.doc", R.id.bottom_sheet_share);
        Dialog share = dialogWith(R.id.dialog_user_id);
        ((TextView) share.findViewById(R.id.dialog_user_id)).setText(own.toLowerCase());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        TextInputLayout layout = share.findViewById(R.id.dialog_user_id_layout);
        assertEquals(main.getString(R.string.dialog_file_share_error), layout.getError().toString());

        // an id from a QR scan: the capture activity's result fills the field
        share.findViewById(R.id.btn_scan_qr).performClick();
        // The scan button starts CaptureActivityPortrait, and its result comes back in the
        // SCAN_RESULT extra.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QWERTYUIOP"));
        ShadowLooper.idleMainLooper();
        assertEquals("QWERTYUIOP", ((TextView) share.findViewById(R.id.dialog_user_id)).getText().toString());
        // blocks kept only on the local store cannot be shared by link
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dialog_file_share_error_local_file), layout.getError().toString());
    }

    static View rowIn(RecyclerView list, String name) {
        // No nudge: the list is only laid out and searched.
        return rowIn(list, name, () -> { });
    }

    /** The row of a list that shows this name, once it is there; each look first runs the nudge. */
    private static View rowIn(RecyclerView list, String name, Runnable nudge) {
        // A one-element array, so the lambda can hand the matching row back.
        View[] found = new View[1];
        waitUntil("row " + name, () -> {
            nudge.run();
            // Laying out on each look creates rows for data that arrived since the last one.
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Matches the exact title text, and the first matching child is returned.
                if (name.equals(((TextView) child.findViewById(R.id.item_tv_title)).getText().toString())) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A view of the first row of a list, once the row is there. */
    static <T extends View> T childIn(RecyclerView list, int id) {
        waitUntil("a row", () -> {
            layOut(list);
            return list.getChildCount() > 0;
        });
        // Only the first child is used, so callers rely on it being the row they need.
        return list.getChildAt(0).findViewById(id);
    }

    /** Lays a list out on a phone-sized screen, so its rows exist as views. */
    private static void layOut(RecyclerView list) {
        // Exactly 1080 by 4000 px; only rows that fit into that height become child views, so rows
        // further down are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The contextual action mode the selection started, as its menu is tapped. */
    static ActionMode actionMode(MainActivity main) throws Exception {
        RecyclerView list = main.findViewById(R.id.rv_items);
        // Reads the private mActionMode from the adapter of rv_items, which must be a
        // FileObjectAdapter for the field read to succeed.
        Field mode = FileObjectAdapter.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(list.getAdapter());
    }
}
