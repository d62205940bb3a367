/*
 * Turns local files into upload metadata and rebuilds them from downloaded pieces.
 * prepareFileObject fills a FileObject, splits it by byte ranges into BlockContainers whose origin
 * and duplicate blocks are assigned to clouds, and wraps a fresh AES random string with the user's
 * string; addUserShare then wraps that random string with each receiver's RSA public key.
 * preparePrivateKeyMetadata cuts a key file into eight plain pieces in the cache folder and
 * deletes the file. joinFileFromChunks and joinPrivateKey concatenate pieces from the cache folder
 * in block order, compare SHA-1 checksums and report through the IFileOperations callback. All
 * random cloud picks share one static Random.
 */
package com.quaratra.modules.constructor;

import android.content.Context;
import android.util.Log;

import com.quaratra.R;
import com.quaratra.application.interfaces.IFileOperations;
import com.quaratra.application.model.ActiveCloud;
import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.application.model.ReceiverUsers;
import com.quaratra.modules.crypto.AESStep;
import com.quaratra.modules.crypto.Crypto;
import com.quaratra.modules.crypto.RSAStep;
import com.quaratra.utils.Constants;
import com.quaratra.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Constructor {
    private static final String TAG = Constructor.class.getSimpleName();
    /**
     * Thresholds and chunk sizes in bytes, in decimal units (64000 is shown as 64 KB below);
     * determineSizeChunk uses only the S, M, ML and L values, while XL and XXL serve
     * determineSizeChunkUP.
     */
    private static long chunkLSize = 4000000;
    private static long chunkMLSize = 3000000;
    private static long chunkMSize = 512000;
    private static long chunkSSize = 64000;
    private static long chunkXLSize = 32000000;
    private static long chunkXXLSize = 256000000;
    /**
     * Shared by every instance and replaced by each constructor call; getOriginCloud and
     * getDuplicateCloud draw from it.
     */
    private static Random RANDOM;
    private Context context;
    /**
     * Stays null unless the context implements IFileOperations; both join methods report their
     * results through it, so they need such a context.
     */
    private IFileOperations mUICallback;

    /**
     * Initialize constructor
     */

    public Constructor(Context context) {
        RANDOM = new Random();
        this.context = context;
        if (this.context instanceof IFileOperations) {
            this.mUICallback = (IFileOperations) context;
        }
    }

    /**
     * Prepare FileObject and FileObject Blocks
     */

    public FileObject prepareFileObject(String file, String parent, String userId,
                                        ArrayList<ActiveCloud> activeClouds, String userRandString) {
        File fileToPrepare = new File(file);
        FileObject fileObject = new FileObject();
        // -1 marks a file with no server id yet; the object starts in the preparing status with an
        // empty permission list.
        fileObject.setFileId("-1");
        fileObject.setName(fileToPrepare.getName());
        fileObject.setParent(parent);
        fileObject.setUserId(userId);
        fileObject.setType(Utils.getFileType(file));
        fileObject.setPath(file);
        fileObject.setSize(fileToPrepare.length());
        fileObject.setCreated_datetime(fileToPrepare.lastModified());
        fileObject.setProgress(0);
        fileObject.setStatus(Constants.STATUS_FILE_PREPARING);
        fileObject.setUpdate_datetime(System.currentTimeMillis());
        fileObject.setPermissions(new ArrayList<>());
        // Splitting needs the path set above, since it hashes and measures the file at that path.
        prepareFileObjectSplit(fileObject, activeClouds, userRandString);
        return fileObject;
    }

    private void prepareFileObjectSplit(FileObject file, ArrayList<ActiveCloud> activeClouds,
                                        String userRandString) {
        // This checksum of the whole plain file is what joinFileFromChunks compares the rebuilt
        // file against.
        file.setCheck_sum(Utils.getSHA1(new File(file.getPath())));
        file.setBlocks(splitter(file.getPath(), file.getParent(), activeClouds));
        AESStep secretKey = new AESStep();
        // The random string must be set before the next step, which wraps it with the user's
        // string; joinFileFromChunks later uses its bytes as the AES key for every block.
        file.setRandomString(secretKey.getRandomString());
        file.setEncryptedEncodingString(
                Crypto.encryptString(file.getRandomString(), userRandString)
        );

    }

    /**
     * Add a user to permissionList of FileObject
     */

    public void addUserShare(FileObject fileObject, String username, String publicKey,
                             String randomString) {
        // A null or empty list is replaced by a new one holding only this user; otherwise
        // usernames are matched exactly.
        if (fileObject.getPermissions() != null && fileObject.getPermissions().size() > 0) {
            boolean contains = false;
            for (ReceiverUsers receiverUsers : fileObject.getPermissions()) {
                // A user already listed only gets read rights back; the encrypted string made
                // earlier is kept, so the public key and random string passed now are not used.
                if (receiverUsers.getUsername().equals(username)){
                    contains = true;
                    receiverUsers.setHasRightToRead(true);
                    break;
                }
            }
            if (!contains) {
                // A new receiver gets the random string wrapped with their RSA public key; if
                // wrapping failed, the stored value is null.
                ReceiverUsers receiverUsers = new ReceiverUsers(username,
                        createEncryptRSAEncodingString(publicKey, randomString),
                        true);
                fileObject.getPermissions().add(receiverUsers);
            }
        }else {
            ReceiverUsers receiverUsers = new ReceiverUsers(username, true);
            ArrayList<ReceiverUsers> arrayList = new ArrayList<>();
            arrayList.add(receiverUsers);
            fileObject.setPermissions(arrayList);
            receiverUsers.setEncryptRSAEncodingString(createEncryptRSAEncodingString(publicKey,
                    randomString));
        }
    }

    /**
     * Any crypto failure is printed and null is returned instead of an exception.
     */
    private String createEncryptRSAEncodingString(String publicKey, String randomString) {
        String ret = null;
        try {
            ret = new RSAStep().encryptWithPublicKey(
                    randomString,
                    publicKey
            );
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException |
                InvalidKeyException | InvalidKeySpecException | BadPaddingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Join a file from Blocks
     */

    public void joinFileFromChunks(FileObject fileObject) {

        try {

            // One AESStep serves all blocks; each block is decrypted with its IV bytes and the
            // file's random string as key.
            AESStep secretKey = new AESStep();

            // The target name must be a plain file name, so the output stays inside the folder.
            File joinedFile = new File(Utils.getQuaraTraFolder(context),
                    requireFileName(fileObject.getName()));

            // Closing this stream before hashing flushes the 1,024,000-byte buffer, so the
            // checksum below sees the whole file.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(joinedFile),
                    1024000)) {
                // Blocks are appended in list order, which is their offset order from splitter,
                // and only each origin block's cache file is read.
                for (BlockContainer blockContainer : fileObject.getBlocks()) {
                    File f = new File(Utils.getQuaraTraCacheFolder(context),
                            requireFileName(blockContainer.getOrigin().getName()));

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                            secretKey.decryptBlock(secretKey.getIvBytesArray(), fileObject.getRandomString().getBytes(),
                                    f)
                    );

                    BufferedInputStream bis = new BufferedInputStream(byteArrayInputStream);
                    int b;
                    while ((b = bis.read()) != -1) {
                        bos.write(b);
                    }
                    bis.close();
                }
            }
            // This path names the same file as joinedFile, since the name already passed
            // requireFileName.
            String checkSum = Utils
                    .getSHA1(new File(Utils.getQuaraTraFolder(context) + "/" + fileObject.getName()));

            // A null checksum is treated as a mismatch.
            if (checkSum != null && checkSum.equals(fileObject.getCheck_sum())) {
                mUICallback.onFileJoinEvent(fileObject);
            }
            else {
                mUICallback.onErrorFileJoinEvent(fileObject,
                        context.getString(R.string.constructor_error_checksum));
            }
        }
        catch (Exception e) {
            // Any failure, including a bad name or a missing block file, is recorded and reported
            // as a join error rather than thrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, Log.getStackTraceString(e));
            mUICallback.onErrorFileJoinEvent(fileObject, e.getMessage());
        }
    }

    /**
     * Works out block boundaries only: it reads just the file length and copies no bytes.
     */
    private List<BlockContainer> splitter(String file, String parent, ArrayList<ActiveCloud>
            activeClouds) {

        List<BlockContainer> splittedFile = new ArrayList<BlockContainer>();
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");

            long sizeOfFiles = raf.length();
            long chunksize = determineSizeChunk(sizeOfFiles);

            // Example: 100,000 bytes gives chunks of 64,000, so one full block at offset 0 and
            // then a 36,000-byte block at offset 64,000.
            long fullBlocks = sizeOfFiles / chunksize;

            for (int i = 0; i < fullBlocks; i++) {
                BlockContainer blockContainer = new BlockContainer();
                Block origin = new Block();
                Block duplicate = new Block();
                // Origin and duplicate share one name, hashed from path, parent and a fresh
                // 32-character string, so names differ from block to block within the same file.
                String randomString = randomString32();
                origin.setName(Utils.getSHA1(file + parent + randomString));
                duplicate.setName(Utils.getSHA1(file + parent + randomString));
                // i is an int but chunksize is a long, so the product is computed as a long.
                origin.setOffset(i * chunksize);
                duplicate.setOffset(i * chunksize);
                origin.setSize(chunksize);
                duplicate.setSize(chunksize);
                origin.setCloudId(getOriginCloud(activeClouds));
                duplicate.setCloudId(getDuplicateCloud(origin.getCloudId(),
                        activeClouds));
                blockContainer.setOrigin(origin);
                blockContainer.setDuplicate(duplicate);
                splittedFile.add(blockContainer);
            }

            // bytes left after the full chunks go into one last, smaller block; an empty file
            // gets one empty block
            long lastOffset = chunksize * fullBlocks;
            long remainder = sizeOfFiles - lastOffset;
            if (remainder > 0 || fullBlocks == 0) {
                BlockContainer blockContainer = new BlockContainer();
                Block origin = new Block();
                Block duplicate = new Block();

                origin.setName(Utils.getSHA1(file + parent + randomString32()));
                duplicate.setName(origin.getName());
                origin.setOffset(lastOffset);
                duplicate.setOffset(lastOffset);
                origin.setSize(remainder);
                duplicate.setSize(remainder);
                origin.setCloudId(getOriginCloud(activeClouds));
                duplicate.setCloudId(getDuplicateCloud(origin.getCloudId(),
                        activeClouds));

                blockContainer.setOrigin(origin);
                blockContainer.setDuplicate(duplicate);

                splittedFile.add(blockContainer);
            }
            raf.close();
        }
        catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // No block list is kept for a file that could not be split: the upload stops here.
            throw new IllegalStateException(e);
        }
        return splittedFile;
    }

    /**
     * Example: 10 bytes gives chunks of 5 and two full blocks; 10,000,000 bytes gives chunks of
     * 3,000,000, so three full blocks and a last one of 1,000,000.
     */
    private long determineSizeChunk(long fileSize){
        if(fileSize <= chunkSSize) {
            // at least one byte, so a file of one byte or none is split without dividing by zero
            return Math.max(fileSize / 2, 1);
        }
        else if(fileSize > chunkSSize && fileSize <=chunkMSize){
            return chunkSSize;
        }
        else if(fileSize > chunkMSize && fileSize <= chunkLSize){
            return chunkMSize;
        }else {
            return chunkMLSize;
        }
    }

    /**
     * Same tiers as determineSizeChunk plus two larger ones, but without the one-byte floor, so a
     * file of 0 or 1 byte yields 0.
     */
    private long determineSizeChunkUP(long fileSize){
        if(fileSize <= chunkSSize) {
            return fileSize / 2;
        }
        else if(fileSize > chunkSSize && fileSize <=chunkMSize){
            return chunkSSize; //64 KB
        }
        else if(fileSize > chunkMSize && fileSize <= chunkLSize){
            return chunkMSize; // 512 KB
        }else if (fileSize > chunkLSize && fileSize <= chunkXLSize) {
            return chunkLSize; //4 MB
        } else if (fileSize > chunkXLSize && fileSize <= chunkXXLSize) {
            return chunkXLSize; //32MB
        } else {
            return chunkXXLSize;
        }
    }

    /**
     * Draws 32 characters from 36 lowercase letters and digits with a new Random on each call; the
     * result only salts block names.
     */
    private static String randomString32() {
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 32; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Prepare PrivateKeyMetaData and BlockContainers
     */

    public PrivateKeyMetadata preparePrivateKeyMetadata(File file,
                                                        ArrayList<ActiveCloud> activeClouds)
            throws IOException {
        // Exactly eight blocks: seven of length/8 and a last one that also takes the remainder.
        // Example: 1003 bytes gives 125-byte blocks at offsets 0 to 750 and a last block of 128
        // bytes at 875; a file shorter than eight bytes gives seven empty blocks and one holding
        // all of it.
        long blockSize = file.length() / 8;
        long remainder = file.length() - (blockSize * 8);
        ArrayList<BlockContainer> privateKeyBlocks = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            if(i == 7) {
                blockSize = blockSize + remainder;
            }
            BlockContainer blockContainer = new BlockContainer();
            Block origin = new Block();
            Block duplicate = new Block();
            // The generated password key plus the index makes each name differ; origin and
            // duplicate get the same name.
            String randomString = AESStep.generatePasswordKey() + i;
            String randomBlockName = file.getPath() + randomString;
            origin.setName(Utils.getSHA1(randomBlockName));
            duplicate.setName(Utils.getSHA1(randomBlockName));
            // The last block starts after seven blocks of the base size; only its size grows.
            origin.setOffset(i * (file.length() / 8));
            duplicate.setOffset(i * (file.length() / 8));
            origin.setSize(blockSize);
            duplicate.setSize(blockSize);
            origin.setCloudId(getOriginCloud(activeClouds));
            duplicate.setCloudId(getDuplicateCloud(origin.getCloudId(),
                    activeClouds));
            blockContainer.setOrigin(origin);
            blockContainer.setDuplicate(duplicate);
            privateKeyBlocks.add(blockContainer);
        }

        try {
            // The file is read straight through without seeking, which matches the offsets because
            // the blocks are contiguous and written in order.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            long blockSizeCP = file.length() / 8;
            for (int i = 0; i < 8; i++) {
                File newFile = new File(Utils.getQuaraTraCacheFolder(context),
                        privateKeyBlocks.get(i).getOrigin().getName());
                BufferedOutputStream bufferedOutputStream =
                        new BufferedOutputStream(new FileOutputStream(newFile));
                if(i == 7) {
                    blockSizeCP = blockSizeCP + remainder;
                }
                long sizeToRead = blockSizeCP;
                // Copies in pieces of at most 8192 bytes: a 20,000-byte block takes two full
                // pieces and one of 3,616.
                if (sizeToRead > 8192) {
                    long oneRead = blockSizeCP / 8192;
                    long readRemainder = blockSizeCP % 8192;
                    for (int j = 0; j < oneRead; j++) {
                        sizeToRead = 8192;
                        readWrite(raf, bufferedOutputStream, sizeToRead);
                    }
                    if (readRemainder > 0) {
                        sizeToRead = readRemainder;
                        readWrite(raf, bufferedOutputStream, sizeToRead);
                    }
                } else {
                    readWrite(raf, bufferedOutputStream, sizeToRead);
                }
                bufferedOutputStream.close();
            }
            raf.close();
            // Checksums come from the written cache files; origin and duplicate get the same value
            // because they share one file.
            for (BlockContainer blockContainer : privateKeyBlocks) {
                String checkSum = Utils.getSHA1(new File(
                        Utils.getQuaraTraCacheFolder(context),
                        blockContainer.getOrigin().getName()));
                blockContainer.getOrigin().setCheckSum(checkSum);
                blockContainer.getDuplicate().setCheckSum(checkSum);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The key file is kept: no metadata is made from parts that were not all written.
            throw e;
        }
        PrivateKeyMetadata privateKeyMetadata = new PrivateKeyMetadata();
        privateKeyMetadata.setName(Constants.PRIVATE_KEY_PATH);
        // The whole-file checksum is taken before the delete below; joinPrivateKey checks the
        // rebuilt key against it.
        privateKeyMetadata.setPrivate_key_checksum(Utils.getSHA1(file));
        privateKeyMetadata.setPath(file.getPath());
        privateKeyMetadata.setPrivate_key(privateKeyBlocks);
        // Rebuilding writes into this parent folder under the name Constants.PRIVATE_KEY_PATH, not
        // under the original file name.
        privateKeyMetadata.setRoot_path(file.getParent());
        // From here the key exists only as the eight pieces in the cache folder; the result of
        // delete is not checked.
        file.delete();
        return privateKeyMetadata;
    }

    /**
     * Rejects null, empty, "." and "..", and any name with a path part, since File.getName then
     * returns a shorter string; a name like sub/file fails.
     */
    private static String requireFileName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || !new File(name).getName().equals(name)) {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    /**
     * Allocates a buffer of the full piece size on each call and writes it unless the read finds
     * the file already at its end.
     */
    private static void readWrite(RandomAccessFile raf, BufferedOutputStream bos, long sizeToRead)
            throws IOException {
        byte[] buffer = new byte[(int) sizeToRead];
        if (raf.read(buffer) != -1) {
            bos.write(buffer);
        }
    }

    /**
     * Every origin goes to the local cloud whenever the list holds an entry equal to one built
     * from CLOUD_ID_LOCAL; otherwise an entry is picked at random. An empty list makes nextInt
     * throw IllegalArgumentException.
     */
    private int getOriginCloud(ArrayList<ActiveCloud> activeClouds) {
        ActiveCloud search = new ActiveCloud(Constants.CLOUD_ID_LOCAL);
        if (activeClouds.contains(search)) {
            return activeClouds.get(activeClouds.indexOf(search)).getActiveCloud();
        } else {
            return activeClouds
                    .get(RANDOM.nextInt(activeClouds.size()))
                    .getActiveCloud();
        }
    }

    /**
     * With more than one entry it redraws, by calling itself, until the id differs from the
     * origin; example: clouds 1, 2, 3 and origin 2, a draw of 2 retries and a draw of 3 returns 3.
     * With one entry the duplicate shares the origin's cloud.
     */
    private static int getDuplicateCloud(int originCloud, ArrayList<ActiveCloud> activeClouds) {
        if (activeClouds.size() > 1) {
            int maybeDuplicate = activeClouds
                    .get(RANDOM.nextInt(activeClouds.size()))
                    .getActiveCloud();
            if (maybeDuplicate != originCloud) {
                return maybeDuplicate;
            } else {
                return getDuplicateCloud(maybeDuplicate, activeClouds);
            }
        } else {
            return originCloud;
        }
    }

    /**
     * Join PrivateKey from BlockContainer
     */

    public void joinPrivateKey(PrivateKeyMetadata privateKeyMetadata) throws IOException {

        // Pieces are joined without decryption, since preparePrivateKeyMetadata stores them as
        // plain copies; I/O failures and invalid names are thrown to the caller rather than passed
        // to the callback.
        File privateKey = new File(privateKeyMetadata.getRoot_path(),
                privateKeyMetadata.getName());
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(privateKey))) {
            for (BlockContainer blockContainer : privateKeyMetadata.getPrivate_key()) {

                File f = new File(Utils.getQuaraTraCacheFolder(context),
                        requireFileName(blockContainer.getOrigin().getName()));
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                int b;
                while ((b = bis.read()) != -1) {
                    bos.write(b);
                }
                bis.close();
            }
        }
        String checkSum = Utils.getSHA1(privateKey);
        // The stored checksum is the receiver of equals, so a null rebuilt checksum counts as a
        // mismatch.
        if (privateKeyMetadata.getPrivate_key_checksum().equals(checkSum)) {
            mUICallback.onPrivateKeyMetadataJoined(privateKeyMetadata);
        }
        else {
            mUICallback.onJoinPrivateKeyError(privateKeyMetadata,
                    new Throwable("PrivateKey CHECK_SUM DOES NOT MATCH"));
        }
    }

    /**
     * Prepare a FileObject for folder
     */

    public FileObject prepareFileObjectFolder(String folderName, String parentId) {
        // A folder has no content: size 0, type 0 and a placeholder user, and it is marked done at
        // once with no blocks.
        FileObject fileObject = new FileObject();
        fileObject.setFileId("-1");
        fileObject.setName(folderName);
        fileObject.setParent(parentId);
        fileObject.setUserId("noUserId");
        fileObject.setType(0);
        fileObject.setPath(folderName);
        fileObject.setSize(0);
        fileObject.setCreated_datetime(System.currentTimeMillis());
        fileObject.setProgress(0);
        // The checksum hashes only the name plus the parent id, so the same folder name under the
        // same parent always gets the same value.
        fileObject.setCheck_sum(Utils.getSHA1(folderName+parentId));
        fileObject.setStatus(Constants.STATUS_FILE_DONE);
        fileObject.setUpdate_datetime(System.currentTimeMillis());
        return fileObject;
    }
}
