/*
 * Runs the service's Constructor and Crypto directly, with no activity, using a QuaraTraService
 * built by Robolectric for its folders and constructor. encryptedFile writes the content to a
 * temporary file, has prepareFileObject split it for one ActiveCloud(0) keyed by the SHA-256 of
 * "private key", and encrypts each block. The tests then join the file back, tamper with its
 * checksum, or seal its file key with a recipient's RSA public key.
 */
package com.quaratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaratra.application.model.ActiveCloud;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.service.QuaraTraService;
import com.quaratra.modules.constructor.Constructor;
import com.quaratra.modules.crypto.Crypto;
import com.quaratra.modules.crypto.RSAStep;
import com.quaratra.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** A file split, encrypted, joined and decrypted by the service's Constructor and Crypto; the sharing key. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own created
     * service.
     */
    private final QuaraTraService service = Robolectric.buildService(QuaraTraService.class).create().get();

    private FileObject encryptedFile(byte[] content) throws Exception {
        File source = File.createTempFile("source", ".bin");
        Files.write(source.toPath(), content);
        // A single cloud with id 0 receives every block.
        ArrayList<ActiveCloud> clouds = new ArrayList<>(Arrays.asList(new ActiveCloud(0)));
        FileObject fileObject = service.getConstructor().prepareFileObject(source.getPath(), "main", "user",
                clouds, Utils.getSHA256("private key"));
        for (BlockContainer container : fileObject.getBlocks()) {
            // Each block is encrypted before the tests read it; the first test reads the first
            // block from the cache folder under its origin name.
            new Crypto().encryptBlock(fileObject, container, service);
        }
        return fileObject;
    }

    @Test
    public void fileComesBackByteForByte() throws Exception {
        byte[] content = new byte[200_000];
        new Random(1).nextBytes(content);
        FileObject fileObject = encryptedFile(content);
        // 200,000 bytes are split into 4 blocks.
        assertEquals(4, fileObject.getBlocks().size());

        BlockContainer first = fileObject.getBlocks().get(0);
        byte[] block = Files.readAllBytes(new File(Utils.getQuaraTraCacheFolder(service), first.getOrigin().getName()).toPath());
        // The first getSize bytes of the plain content and of the stored block must differ, so the
        // block is not kept as plaintext; copyOf pads a shorter array with zeros.
        assertFalse(Arrays.equals(Arrays.copyOf(content, (int) first.getOrigin().getSize()), Arrays.copyOf(block, (int) first.getOrigin().getSize())));

        // the owner gets the file key back from its encrypted form, as downloads do
        String key = Crypto.decryptString(fileObject.getEncryptedEncodingString(), Utils.getSHA256("private key"));
        // Only the first 32 characters of the decrypted key are the file's random string.
        assertEquals(fileObject.getRandomString(), key.substring(0, 32));

        service.getConstructor().joinFileFromChunks(fileObject);
        // Status 4 follows a successful join, and the joined file lands in the QuaraTra folder
        // under the file's name.
        assertEquals(4, fileObject.getStatus());
        byte[] joined = Files.readAllBytes(new File(Utils.getQuaraTraFolder(service), fileObject.getName()).toPath());
        assertArrayEquals(content, joined);
    }

    @Test
    public void tamperedBlockFailsTheChecksum() throws Exception {
        byte[] content = new byte[100_000];
        new Random(2).nextBytes(content);
        FileObject fileObject = encryptedFile(content);
        // The SHA-1 of another string does not match the joined content, so the join must set
        // status -1 and leave no output file.
        fileObject.setCheck_sum(Utils.getSHA1("something else"));
        service.getConstructor().joinFileFromChunks(fileObject);
        assertEquals(-1, fileObject.getStatus());
        assertFalse(new File(Utils.getQuaraTraFolder(service), fileObject.getName()).exists());
    }

    @Test
    public void sharedFileKeyOpensWithRecipientsPrivateKey() throws Exception {
        RSAStep recipient = new RSAStep();
        // A fresh RSA key pair for the recipient: its public half seals the file key and its
        // private half opens it.
        recipient.generateKeys();
        FileObject fileObject = new FileObject();
        fileObject.setRandomString("0123456789abcdef0123456789abcdef");
        Constructor constructor = service.getConstructor();
        // Adds a read permission for the recipient id, with the random string sealed by the
        // recipient's public key.
        constructor.addUserShare(fileObject, "ABCDEFGHIJ", recipient.getPublicBase64(), fileObject.getRandomString());

        String sealed = fileObject.getPermissions().get(0).getEncryptRSAEncodingString();
        assertTrue(fileObject.getPermissions().get(0).isHasRightToRead());
        assertEquals(fileObject.getRandomString(), recipient.decryptWithPrivateKey(sealed, recipient.getPrivateBase64()));
    }
}
