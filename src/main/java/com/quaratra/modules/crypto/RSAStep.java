/*
 * Generates 4096-bit RSA key pairs and encrypts and decrypts with RSA/OAEP (SHA-1, MGF1). Keys
 * travel as Base64 strings using Crypto's flags. generateKeys stores the X.509 public encoding and
 * the PKCS#8 private encoding in fields that the getters return. The encrypt and decrypt methods
 * take their key as an argument instead of reading those fields. encryptWithPrivateKey rebuilds a
 * public key from the private key's modulus, then encrypts through encryptWithPublicKey, and
 * overwrites publicBase64 along the way.
 */
package com.quaratra.modules.crypto;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Step for generation RSA keys and RSA Encryption
 */
public class RSAStep {

    /**
     * RSA keys size
     */
    private static final int KEY_SIZE = 4096;

    /**
     * Public key
     */
    private String publicBase64;

    /**
     * Private key
     */
    private String privateBase64;

    /**
     * Generation RSA Keys
     *
     * @throws NoSuchAlgorithmException
     */
    public void generateKeys() throws NoSuchAlgorithmException {

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        // A 4096-bit modulus is 512 bytes. OAEP with SHA-1 uses 2*20+2 = 42 of them, which leaves
        // at most 470 bytes of plaintext.
        keyPairGenerator.initialize(KEY_SIZE);

        KeyPair keyPair = keyPairGenerator.genKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();

        PublicKey publicKey = keyPair.getPublic();
        // getEncoded gives X.509 for the public key and PKCS#8 for the private key. These match
        // the key specs the methods below decode.
        this.publicBase64 = Base64.encodeToString(publicKey.getEncoded(), Crypto.FLAGS_TO_CONVERT_BASE64);
        this.privateBase64 = Base64.encodeToString(privateKey.getEncoded(), Crypto.FLAGS_TO_CONVERT_BASE64);
    }

    /**
     * Encryption string with public Key
     *
     * @param text
     * @param key
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encryptWithPublicKey(String text, String key)
    throws NoSuchAlgorithmException,
    NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {

        byte[] byteKey = Base64.decode(key, Crypto.FLAGS_TO_CONVERT_BASE64);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(byteKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // The text is encoded with the default charset. With a 4096-bit key, more than 470 bytes
        // raises IllegalBlockSizeException.
        byte[] encryptedText = rsa.doFinal(text.getBytes());
        return Base64.encodeToString(encryptedText, Crypto.FLAGS_TO_CONVERT_BASE64);
    }

    /**
     * Encryption string with the public key derived from a private Key
     *
     * @param text
     * @param key
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encryptWithPrivateKey(String text, String key)
    throws NoSuchPaddingException, NoSuchAlgorithmException,
    InvalidKeySpecException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Encryption still uses the public half. It is derived here because the caller holds only
        // the private key.
        String publicKey  = generatePublicKeyFromPrivateKey(key);
        return encryptWithPublicKey(text,publicKey);
    }

    /**
     * Decryption string with private Key
     *
     * @param text
     * @param key
     * @return
     */
    public String decryptWithPrivateKey(String text, String key)
    throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, IllegalBlockSizeException,
    BadPaddingException, InvalidKeySpecException {

        byte[] byteKey = Base64.decode(key, Crypto.FLAGS_TO_CONVERT_BASE64);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byteKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        // Expects Base64 ciphertext as encryptWithPublicKey produces. The result is decoded with
        // the default charset.
        byte[] byteText = Base64.decode(text, Crypto.FLAGS_TO_CONVERT_BASE64);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptedText = rsa.doFinal(byteText);

        return new String(decryptedText);
    }

    private void writeToFileByte(File file, byte[] data) {
        try {
            // Creates the file if it is missing, then writes the data; IOExceptions are printed,
            // not thrown.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate public key from Private Key
     *
     * @param key
     * @return
     * @throws InvalidKeySpecException
     */
    private String generatePublicKeyFromPrivateKey(String key)
    throws InvalidKeySpecException, NoSuchAlgorithmException {


        byte[] byteKey = Base64.decode(key, Crypto.FLAGS_TO_CONVERT_BASE64);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byteKey);
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        // Only the modulus is taken from this spec.
        RSAPrivateKeySpec rsaPrivateKeySpec = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);

        // Assumes the common public exponent F4
        BigInteger publicExponent = BigInteger.valueOf(65537);
        // If the key pair was made with any exponent other than 65537, the rebuilt public key does
        // not match the private key. Anything encrypted with it will then fail to decrypt.
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaPrivateKeySpec.getModulus(), publicExponent);
        PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
        // After this, getPublicBase64 returns the derived key in place of any key generateKeys
        // stored.
        this.publicBase64 = Base64.encodeToString(publicKey.getEncoded(), Crypto.FLAGS_TO_CONVERT_BASE64);

        return this.publicBase64;

    }

    public String getPublicBase64() {
        // Null until generateKeys or encryptWithPrivateKey sets it.
        return publicBase64;
    }

    public String getPrivateBase64() {
        // Null until generateKeys runs.
        return privateBase64;
    }
}
