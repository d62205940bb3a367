package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/** The file jobs from MainActivity, with the local store as the cloud, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backend = new BackendServer(0).start();
        setDeviceId("device-one");
        bindService();
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Signed in, with the private key assembled from its blocks. */
    static MainActivity signedIn(BackendServer backend, String nick) {
        MainActivity main = AccountTest.registerAndSignIn(backend, nick);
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
        File dir = Files.createTempDirectory("picked").toFile();
        File file = new File(dir, name);
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        return file;
    }

    /** The user picks a file through the upload button; the picker answers with this URI. */
    static void pickForUpload(MainActivity main, Uri picked) {
        tap(main, R.id.fab);
        tap(main, R.id.fabLayoutUpload);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    static JsonObject onServer(BackendServer backend, String nick, String name) {
        List<JsonObject> files = backend.filesOf(backend.usernameOfNick(Utils.getSHA256(nick)));
        for (JsonObject file : files) {
            if (file.get("name").getAsString().equals(name)) return file;
        }
        return null;
    }

    /** The row of the file list that shows this name, once it is there. */
    static View row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.rv_items);
        View[] found = new View[1];
        waitUntil("row " + name, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.item_tv_title)).getText().toString())) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens the action sheet of a row by a long press and taps one of its entries. */
    static void sheetAction(MainActivity main, String name, int action) {
        row(main, name).findViewById(R.id.item_cv).performLongClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void uploadDownloadAndOpen() throws Exception {
        MainActivity main = signedIn(backend, "judy1");
        File source = sourceFile("report.pdf", 300_000);
        pickForUpload(main, PickerProvider.uri(true, source));

        waitUntil("uploaded", () -> {
            JsonObject file = onServer(backend, "judy1", "report.pdf");
            return file != null && file.has("blocks");
        });
        JsonObject stored = onServer(backend, "judy1", "report.pdf");
        assertEquals(5, stored.get("type").getAsInt());
        assertTrue(stored.getAsJsonArray("blocks").size() > 1);
        row(main, "report.pdf");

        sheetAction(main, "report.pdf", R.id.bottom_sheet_download);
        File downloaded = new File(Utils.getQuaraTraFolder(main), "report.pdf");
        waitUntil("downloaded", () -> downloaded.length() == source.length());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(downloaded.toPath()));

        row(main, "report.pdf").findViewById(R.id.item_cv).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.quaratra", view.getData().getAuthority());
    }
}
