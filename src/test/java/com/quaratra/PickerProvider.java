package com.quaratra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's document picker, as the app sees it: content://picker/direct/PATH names a file
 * with its path on the device (_data), as the media store gives it; content://picker/copy/PATH
 * gives only a name and the bytes, so the app has to copy it first.
 */
public class PickerProvider extends ContentProvider {

    public static Uri uri(boolean direct, File file) {
        return Uri.parse("content://picker/" + (direct ? "direct" : "copy") + file.getAbsolutePath());
    }

    private static File file(Uri uri) {
        return new File(uri.getPath().substring(uri.getPathSegments().get(0).length() + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean direct = uri.getPathSegments().get(0).equals("direct");
        String[] columns = direct ? new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}
                : new String[]{OpenableColumns.DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = file(uri);
        cursor.addRow(direct ? new Object[]{file.getName(), file.getAbsolutePath()} : new Object[]{file.getName()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
