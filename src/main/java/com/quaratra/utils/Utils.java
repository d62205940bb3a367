/*
 * Static helpers with no shared state beyond the fixed extension tables. The digest helpers all
 * end in toHex. getFileType depends on getExtension. The folder getters create their folder before
 * returning its path, so the deletion and local-cloud code can use that path directly.
 * readMemoryMappedFile returns a buffer that ByteBufferBackedInputStream can read as a stream.
 */
package com.quaratra.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Static helpers: hex digests, the app's folders, file types and sizes, and the access string.
 */
public class Utils {

    private static final String[] PHOTO = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};
    private static final String[] VIDEO = {"mp4", "avi", "mkv", "mov", "3gp", "webm", "wmv"};
    private static final String[] MUSIC = {"mp3", "wav", "ogg", "flac", "aac", "m4a", "wma"};
    private static final String[] DOC = {"txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "rtf", "html", "csv"};
    private static final String[] ARCHIVE = {"zip", "rar", "7z", "tar", "gz", "bz2", "xz"};

    /**
     * Two lowercase hex digits per byte; %02x treats a negative byte as unsigned, so -1 becomes
     * "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Hashes the UTF-8 bytes of the string; a missing algorithm is rethrown unchecked, so callers
     * have no checked exception to handle.
     */
    private static String digest(String algorithm, String s) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 20 digest bytes give 40 hex characters; SHA-256 gives 64 and SHA-512 gives 128.
     */
    public static String getSHA1(String s) {
        return digest("SHA-1", s);
    }

    public static String getSHA256(String s) {
        return digest("SHA-256", s);
    }

    public static String getSHA512(String s) {
        return digest("SHA-512", s);
    }

    /** Hex SHA-1 of the file's content, or null when it cannot be read. */
    public static String getSHA1(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Reads in 64 KiB chunks until read returns -1, so the whole file is never held in
            // memory.
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file gives null rather than an exception.
            return null;
        }
    }

    /** 64 random hex characters: Base64url-safe with a length divisible by 4, as Crypto needs. */
    public static String getNewAccessString() {
        // 32 random bytes become 64 hex characters after toHex.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return toHex(bytes);
    }

    /** The extension with its dot, or "" when the name has none. */
    public static String getExtension(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        // dot > 0 rejects names such as ".hidden", and the slash test rejects a dot in a folder
        // name: "a/b.tar.gz" gives ".gz", while "dir.v2/file" gives "".
        return dot > 0 && dot > fileName.lastIndexOf('/') ? fileName.substring(dot) : "";
    }

    /** 2 photo, 3 video, 4 music, 5 doc, 6 archive, 1 any other file. */
    public static int getFileType(String path) {
        // "Photo.JPG" becomes "jpg", which matches PHOTO at index 0 and so returns 2.
        String ext = getExtension(path).replace(".", "").toLowerCase(Locale.US);
        // The order of this array fixes the returned numbers, since each index is shifted by 2;
        // reordering it changes every type code.
        String[][] groups = {PHOTO, VIDEO, MUSIC, DOC, ARCHIVE};
        for (int i = 0; i < groups.length; i++) {
            for (String e : groups[i]) {
                if (e.equals(ext)) return i + 2;
            }
        }
        // No extension, or one not in any table, falls through to 1.
        return 1;
    }

    private static String folder(File dir) {
        // Creates the folder and any missing parents on every call before its absolute path is
        // returned.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Where downloaded files are kept, decrypted (shared through the FileProvider). */
    public static String getQuaraTraFolder(Context context) {
        return folder(new File(context.getExternalFilesDir(null), "QuaraTra"));
    }

    /** Where encrypted blocks wait on their way to and from the clouds. */
    public static String getQuaraTraCacheFolder(Context context) {
        return folder(new File(context.getCacheDir(), "blocks"));
    }

    /** The store of the local cloud (cloud 0). */
    public static String getQuaraTraLocalCloudFolder(Context context) {
        return folder(new File(context.getExternalFilesDir(null), "LocalCloud"));
    }

    public static void deleteLocalDownloadedFiles(Context context) {
        // Only the top-level entries are deleted; listFiles gives null when the folder cannot be
        // listed, and then nothing happens.
        File[] files = new File(getQuaraTraFolder(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static ByteBuffer readMemoryMappedFile(String path, long offset, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // A mapping stays valid after its channel is closed, so the buffer can still be read
            // once the try block has closed the file.
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, size);
        }
    }

    public static long getTotalSizeExternalSD() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    public static long getUsableSizeExternalSD() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static String bytesToGb(long bytes) {
        // 1610612736 bytes give "1.50".
        return String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the whole power of unit below bytes: 1536 with si false gives exp 1, "Ki" and
        // "1.5 KiB"; 1500 with si true gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /** The file-system path behind a picked URI, or null when it has none. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file URI already carries its path; any other URI is looked up through the DATA column
        // of the content resolver.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        }
        return null;
    }

    public static boolean isLocal(String path) {
        // Anything non-empty that does not start with "http" counts as local, so "https" addresses
        // are excluded too.
        return path != null && !path.isEmpty() && !path.startsWith("http");
    }
}
