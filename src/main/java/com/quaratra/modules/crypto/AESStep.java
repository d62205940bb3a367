/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. It works on byte arrays, input
 * streams and files, and offers hex helpers that turn strings into bytes and back. Each cipher
 * method builds a new Cipher from the IV and raw key bytes the caller passes in, so calls share no
 * cipher state. The constructor turns the fixed hex ivString into ivBytesArray through toByte,
 * which callers such as Crypto pass back in as the IV. The streaming methods push 8192-byte chunks
 * through a CipherOutputStream, and closing that stream writes the final padded block.
 */
package com.quaratra.modules.crypto;

import com.quaratra.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESStep {
    private static final String HEX = "0123456789ABCDEF";
    private static final String TAG = AESStep.class.getSimpleName();
    /**
     * Holds 32 hex characters, which toByte turns into 16 bytes. That is the 16-byte IV length
     * that CBC requires.
     */
    private String ivString = "E303CA052C90E7776196DBE22CBAB891";
    private String randomString;
    private byte[] ivBytesArray;

    public AESStep() {
        // Keeps the first 32 characters of what Utils.getSHA512 returns for a fresh random key;
        // substring throws if that result is shorter. setRandomString can replace the value later.
        this.randomString = Utils.getSHA512(generatePasswordKey()).substring(0,32);
        ivBytesArray = toByte(ivString);
    }

    public static String generatePasswordKey(){
        // A UUID string has 36 characters, 4 of them hyphens, so removing the hyphens leaves 32
        // hex characters.
        return UUID.randomUUID().toString().replace("-","");
    }

    /**
     * Encrpyt
     *
     * @param iv
     * @param passwordKey
     * @param plainText
     * @return
     */
    public byte[] encrypt(byte[] iv, byte[] passwordKey, byte[] plainText)
    throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, InvalidAlgorithmParameterException,
    IllegalBlockSizeException, BadPaddingException {

        // Cipher.init throws InvalidKeyException unless the key is 16, 24 or 32 bytes long. It
        // throws InvalidAlgorithmParameterException unless the IV is 16 bytes long.
        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec sks = new SecretKeySpec(passwordKey, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, sks, ips);

        // Padding always adds between 1 and 16 bytes. A 20-byte input gives 32 bytes of
        // ciphertext, and a 16-byte input also gives 32.
        return c.doFinal(plainText);
    }

    /**
     * Encrypt falt file
     *
     * @param iv
     * @param passwordKey
     * @param is
     * @param outFile
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public void encrypt(byte[] iv, byte[] passwordKey,
                        InputStream is,  File outFile) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        FileOutputStream out = new FileOutputStream(outFile);

        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec sks = new SecretKeySpec(passwordKey, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, sks, ips);

        // CipherOutputStream holds back any partial block until more data arrives or the stream
        // closes.
        CipherOutputStream cos = new CipherOutputStream(out, c);
        byte[] b = new byte[8192];
        int i = is.read(b);
        while (i != -1) {
            cos.write(b, 0, i);
            i = is.read(b);
        }
        cos.flush();
        // Closing runs the cipher's doFinal, which writes the last padded block; flush alone
        // leaves it out. Closing also closes the FileOutputStream.
        cos.close();
        // The caller's stream is closed here, so the caller must not reuse it after this call.
        is.close();
    }

    /**
     * Decrypt
     *
     * @param iv
     * @param passwordKey
     * @param encrypted
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public byte[] decrypt(byte[] iv, byte[] passwordKey, byte[] encrypted)
    throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, InvalidAlgorithmParameterException,
    IllegalBlockSizeException, BadPaddingException {

        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec sks = new SecretKeySpec(passwordKey, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, sks, ips);

        // doFinal checks and strips the padding. A wrong key or IV usually ends in
        // BadPaddingException, and input that is not a multiple of 16 bytes raises
        // IllegalBlockSizeException.
        return c.doFinal(encrypted);
    }

    /**
     * Decrypt one buffer block
     *
     * @param iv
     * @param passwordKey
     * @param in
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public byte[] decryptBlock(byte[] iv, byte[] passwordKey, File in)
    throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, InvalidAlgorithmParameterException,
    IllegalBlockSizeException, BadPaddingException, IOException {

        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec sks = new SecretKeySpec(passwordKey, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, sks, ips);

        // Sizes the buffer to the whole file, narrowed to int, and deciphers it in one doFinal
        // call.
        byte[] buffer = new byte[(int) in.length()];
        InputStream input = new FileInputStream(in);
        input.read(buffer);
        input.close();
        return c.doFinal(buffer);
    }

    /**
     * Decrypt flat file
     *
     * @param iv
     * @param passwordKey
     * @param inFile
     * @param outFile
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public void decrypt(byte[] iv, byte[] passwordKey,
                        File inFile, File outFile) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        FileInputStream in = new FileInputStream(inFile);
        FileOutputStream out = new FileOutputStream(outFile);

        IvParameterSpec ips = new IvParameterSpec(iv);
        SecretKeySpec sks = new SecretKeySpec(passwordKey, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, sks, ips);

        CipherOutputStream cos = new CipherOutputStream(out, c);
        byte[] b = new byte[8192];
        int i = in.read(b);
        while (i != -1) {
            cos.write(b, 0, i);
            i = in.read(b);
        }
        cos.flush();
        // Closing finishes decryption: it deciphers the held-back final block, removes its padding
        // and writes it.
        cos.close();
        in.close();
    }

    /**
     * Generate a random 32-byte IV as a string.
     *
     * @return
     */
    public String generateIV() {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[32];
        random.nextBytes(iv);
        // The 32 random bytes are turned into text with the platform default charset, not hex, so
        // toByte cannot read this string back.
        return new String(iv);
    }

    public String getRandomString() {
        return randomString;
    }

    public void setRandomString(String randomString) {
        this.randomString = randomString;
    }

    public byte[] getIvBytesArray() {
        // Returns the internal array itself, so changes the caller makes show up in later calls.
        return ivBytesArray;
    }

    public String getIvString() {
        return ivString;
    }

    /**
     * Each pair of hex characters becomes one byte, and a trailing odd character is ignored. For
     * "7F80", Integer.valueOf gives 127 and 128, and byteValue narrows them to 127 and -128. A
     * non-hex pair throws NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        // A null array gives an empty string, and any other array gives two upper-case hex
        // characters per byte.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The shift on a negative byte extends the sign, and the mask keeps only the high nibble.
        // For -128 (0x80), b>>4 is -8, -8&0x0f is 8 and b&0x0f is 0, which gives "80".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
