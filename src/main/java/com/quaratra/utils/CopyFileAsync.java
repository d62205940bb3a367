/*
 * Copies the content behind a Uri into a file of the given name in the folder from
 * Utils.getQuaraTraFolder, showing a non-cancelable horizontal progress dialog while it runs.
 * onPreExecute builds the dialog. doInBackground streams the bytes and updates the dialog's
 * percentage. onPostExecute dismisses the dialog and passes the resulting File to
 * MainActivity.uploadFileToQuaraTra. The dialog field is shared across all three steps, so it must
 * exist before the copy starts.
 */
package com.quaratra.utils;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class CopyFileAsync extends AsyncTask<String, String, File> {

    /**
     * Held weakly so the running task does not by itself keep the activity reachable.
     */
    private final WeakReference<MainActivity> context;
    private ProgressDialog pDialog;
    private Uri fromFile;
    private String fileName;

    public CopyFileAsync(MainActivity context, String fileName, Uri fromFile) {
        this.context = new WeakReference<>(context);
        this.fromFile = fromFile;
        this.fileName = fileName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing progress dialog
        pDialog = new ProgressDialog(context.get());
        pDialog.setMessage(context.get().getString(R.string.dialog_copy_file, fileName));
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected File doInBackground(String... params) {
        // FileOutputStream truncates an existing file of the same name, so a repeated copy
        // overwrites rather than appends.
        File fileTo = new File(Utils.getQuaraTraFolder(context.get()), fileName);
        try (InputStream inputStream = context.get().getContentResolver().openInputStream(fromFile)) {
            // The estimated size is read once, before copying, and every percentage is taken
            // against it.
            int lengthOfFile = inputStream.available();
            try (OutputStream output = new FileOutputStream(fileTo)) {
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Copies in 1024-byte blocks until read returns -1 at end of stream.
                while ((count = inputStream.read(data)) > 0) {
                    total += count;
                    // available() may report 0 for streams of unknown length
                    if (lengthOfFile > 0) {
                        // total is a long, so total * 100 cannot overflow an int. For example,
                        // 2048 bytes read of 4096 gives 50.
                        pDialog.setProgress((int) ((total * 100) / lengthOfFile));
                    }
                    output.write(data, 0, count);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed, so uploadFileToQuaraTra skips it as a missing file.
            fileTo.delete();
        }
        // The File is returned even after a failed copy, so the caller receives a path whose file
        // was deleted.
        return fileTo;
    }

    @Override
    protected void onPostExecute(File updatedFile) {
        // dismiss the dialog once done
        pDialog.dismiss();
        // Runs on the main thread after the dialog closes, handing the copied file to the
        // activity.
        context.get().uploadFileToQuaraTra(updatedFile);
    }
}
