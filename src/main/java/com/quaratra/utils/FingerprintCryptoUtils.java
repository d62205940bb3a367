package com.quaratra.utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Keeps the sign-in data for the fingerprint: an RSA key pair in the Android key store whose
 * private key only a fingerprint unlocks. encode needs no fingerprint (public key); decode takes
 * the cipher that a successful fingerprint authentication handed back.
 */
public class FingerprintCryptoUtils {

    private static final String TAG = FingerprintCryptoUtils.class.getSimpleName();
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "quaratra_fingerprint";
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    // Both ways name MGF1 with SHA-1, the one the key store takes, as providers default differently.
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    private static KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    public static String encode(String plain) {
        try {
            PublicKey key = getKeyStore().getCertificate(KEY_ALIAS).getPublicKey();
            // A copy outside the key store, so encrypting needs no user authentication.
            PublicKey unrestricted = KeyFactory.getInstance(key.getAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, unrestricted, OAEP);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encode", e);
            return null;
        }
    }

    /** A cipher ready to decrypt once a fingerprint unlocks it; null when the key is no longer valid. */
    public static FingerprintManagerCompat.CryptoObject getCryptoObject() {
        try {
            KeyStore keyStore = getKeyStore();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey(KEY_ALIAS, null), OAEP);
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(KEY_ALIAS);
                return null;
            }
            return new FingerprintManagerCompat.CryptoObject(cipher);
        } catch (Exception e) {
            Log.e(TAG, "getCryptoObject", e);
            return null;
        }
    }

    public static String decode(String encoded, Cipher cipher) {
        try {
            return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decode", e);
            return null;
        }
    }
}
