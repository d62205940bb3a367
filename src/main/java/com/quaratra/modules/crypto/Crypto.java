/*
 * Connects AESStep to the app's file blocks and Base64 strings. encryptBlock memory-maps one
 * region of a file and encrypts it into the cache folder. The key is the file's randomString and
 * the IV is AESStep's fixed IV; afterwards the SHA-1 of the output is recorded on the block's
 * origin and duplicate. encryptString and decryptString take Base64 data and a hex password and
 * return Base64, logging failures instead of throwing. RSAStep also uses the Base64 flags defined
 * here.
 */
package com.quaratra.modules.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.modules.constructor.ByteBufferBackedInputStream;
import com.quaratra.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Crypto class
 */
public class Crypto {

    private static final String TAG = Crypto.class.getSimpleName();

    /**
     * Flags to transfer bytes to Base 64 format
     */
    public static final int FLAGS_TO_CONVERT_BASE64 = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE;

    /**
     * Encrypt Block of file
     *
     * @param fileObject
     * @param blockContainer
     * @param context
     */
    public void encryptBlock(FileObject fileObject, BlockContainer blockContainer, Context context){

        try {
            // The cache file is named after the origin block, so a later call for the same block
            // finds it again.
            File outputFile = new File(Utils.getQuaraTraCacheFolder(context), blockContainer.getOrigin().getName());

            // Skips the work when the cached file exists and its SHA-1 matches the recorded
            // checksum. A null recorded checksum throws here, and the catch below logs it.
            if(!outputFile.exists() || (!blockContainer.getOrigin().getCheckSum().equals(Utils.getSHA1(outputFile)))){

                AESStep aesStep = new AESStep();
                InputStream inputStream = new ByteBufferBackedInputStream(Utils.readMemoryMappedFile(fileObject.getPath(), blockContainer.getOrigin().getOffset(), blockContainer.getOrigin().getSize()));
                // The key bytes come from the file's randomString. AES accepts them only if they
                // come to 16, 24 or 32 bytes.
                aesStep.encrypt(aesStep.getIvBytesArray(), fileObject.getRandomString().getBytes(), inputStream, outputFile);

                // The checksum is taken over the ciphertext, so the comparison above matches this
                // file on the next call.
                String checkSum = Utils.getSHA1(outputFile);

                blockContainer.getOrigin().setCheckSum(checkSum);
                blockContainer.getDuplicate().setCheckSum(checkSum);
            }
        } catch (Exception e) {
            Log.e(TAG, "encryptBlockError", e);
        }
    }

    /**
     * Encryption String
     *
     * @param in
     * @return
     */
    public static String encryptString(String in, String password){
        // Returns null when encryption fails, whereas decryptString returns an empty string in
        // that case.
        String result = null;

        AESStep aesStep = new AESStep();
        // The input must already be Base64 text, not plain text. The password is hex, so 32 hex
        // characters give a 16-byte AES key.
        byte[] inArray = Base64.decode(in,FLAGS_TO_CONVERT_BASE64);
        byte[] passwordKey = AESStep.toByte(password);
        try{
            result = Base64.encodeToString(aesStep.encrypt(aesStep.getIvBytesArray(), passwordKey, inArray), FLAGS_TO_CONVERT_BASE64);
        }
        catch (Exception e){
            Log.e(TAG, "encryptStringError", e);
        }
        return result;
    }

    /**
     * Decrypt String
     *
     * @param in
     * @return
     */
    public static String decryptString(String in, String password){
        String result = "";

        AESStep aesStep = new AESStep();
        byte[] inArray = Base64.decode(in,FLAGS_TO_CONVERT_BASE64);
        byte[] passwordKey = AESStep.toByte(password);
        try{
            byte[] decryptArray = aesStep.decrypt(aesStep.getIvBytesArray(), passwordKey, inArray);
            // The plaintext comes back Base64-encoded, the same form encryptString takes as input.
            result = Base64.encodeToString(decryptArray, FLAGS_TO_CONVERT_BASE64);
        }
        catch (Exception e){
            Log.e(TAG, "decryptStringError", e);
        }
        return result;
    }

    /**
     * Converting Stream to String
     *
     * @param is
     * @return
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line terminators, so lines are joined with nothing between them, and the
        // default charset decodes the bytes.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Encoding File to Base64 format
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static String encodingFileToBase64(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file.getPath(), "r");
        // The whole file is read into memory before it is encoded.
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        return new String(Base64.encode(b, FLAGS_TO_CONVERT_BASE64));
    }

}
