/*
 * Keeps the list of cloud storage accounts this app is signed in to, and spreads block upload,
 * download, share and delete work for files and private keys across them on a background thread
 * pool. The cloud list is built lazily. Cloud instances are created, any without a token are
 * logged out and dropped, and each kept entry gets a root folder id read from DBHelper, or a
 * folder lookup is started for it. Block operations look up a block's cloud in that cached list by
 * cloud id and call into ICloudStorage. Results and errors go back through the Context, which must
 * implement IFileOperations or every callback cast throws ClassCastException. Each block container
 * pairs an origin block with a duplicate. Duplicates that sit on the origin's own cloud are
 * handled with a "-1" id marker instead of a second upload or delete.
 */
package com.quaratra.modules.worker;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quaratra.R;
import com.quaratra.application.interfaces.ICloudStorage;
import com.quaratra.application.interfaces.IFileOperations;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.ActiveCloud;
import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileAbstractModel;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.modules.clouds.boxCom.BoxComCloud;
import com.quaratra.modules.clouds.googleDrive.GoogleDriveCloud;
import com.quaratra.modules.clouds.local.Local;
import com.quaratra.modules.clouds.oneDrive.OneDriveCloud;
import com.quaratra.modules.clouds.yandexNew.YandexCloud;
import com.quaratra.modules.crypto.Crypto;
import com.quaratra.utils.Constants;
import com.quaratra.utils.PreferenceManager;
import com.quaratra.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

/**
 * One instance caches its cloud list and root folder ids across calls. Work submitted from any
 * method shares a single lazily created executor.
 */
public class Worker {

    private static final String LOG_TAG = "Worker";
    /**
     * Cached result of initActiveClouds. List order is local (when enabled), Google Drive,
     * OneDrive, Box, Yandex, and indexOf lookups depend on it.
     */
    private ArrayList<ActiveCloud> activeClouds;
    private Context mContext;
    private ExecutorService executorService;
    /**
     * The five root folder fields are copies of the DBHelper folder values. They are refreshed on
     * every initCloudsFolderFromDB call and may be null when no folder is stored yet.
     */
    private String rootFolderGoogleDrive;
    private String rootFolderOneDrive;
    private String rootFolderBoxCom;
    private String rootFolderYandex;
    private String rootFolderLocal;

    public Worker(Context context) {
        this.mContext = context;
        this.activeClouds = new ArrayList<>();
        // Called only for its side effect. The list is empty here, so this always runs
        // initActiveClouds, which reads the DB, creates cloud instances and calls getCloudInfo on
        // the constructing thread.
        getActiveClouds();
    }

    public ArrayList<ActiveCloud> getActiveClouds() {
        // An empty list is treated as not yet loaded. If no cloud has a token and the local folder
        // is off, every call rebuilds everything, logging each cloud out again.
        if (activeClouds.size() < 1) {
            // when user permits phone folder then init it QuaraTra Cache folder on the phone
            return initActiveClouds(PreferenceManager.getUseLocalSDStatus(mContext));
        } else {
            return this.activeClouds;
        }
    }

    public ArrayList<ActiveCloud> getActiveCloudsWithLocal() {
        // Works on a copy so that adding the local entry never changes the cached list. The
        // elements themselves are shared with the cache.
        ArrayList<ActiveCloud> clouds = new ArrayList<>(getActiveClouds());
        if (!clouds.contains(new ActiveCloud(Constants.CLOUD_ID_LOCAL))) {
            clouds.add(getLocalActiveCloud());
        }
        return clouds;
    }

    public ActiveCloud getLocalActiveCloud() {
        // A new Local instance is built on each call. Its root is whatever rootFolderLocal held
        // after the last DB read, so it may be null on the cached-list path.
        ActiveCloud local = new ActiveCloud(Constants.CLOUD_ID_LOCAL, new Local(mContext), this.rootFolderLocal);
        ((ICloudStorage) local.getCloudInstance()).findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
        return local;
    }

    public ArrayList<ActiveCloud> initActiveClouds(boolean withLocal) {
        ArrayList<ActiveCloud> activeClouds = new ArrayList<>();
        GoogleDriveCloud googleDriveCloud = new GoogleDriveCloud(mContext);
        OneDriveCloud oneDriveCloud = new OneDriveCloud(mContext);
        BoxComCloud boxComCloud = new BoxComCloud(mContext);
        YandexCloud yandexCloud = new YandexCloud(mContext);
        // Must run before the ActiveCloud entries are built, because their root folder arguments
        // come from these fields.
        initCloudsFolderFromDB();
        if (withLocal)
            activeClouds.add(getLocalActiveCloud());
        // The same pattern repeats for each remote cloud. A non-null token keeps it, and a null
        // token logs that cloud out and leaves it out of the list, so its blocks later take the
        // not-connected paths.
        if (googleDriveCloud.getToken() != null) {
            activeClouds.add(new ActiveCloud(Constants.CLOUD_ID_GOOGLE_DRIVE, googleDriveCloud, this.rootFolderGoogleDrive));
        } else {
            googleDriveCloud.logoutUser();
        }
        if (oneDriveCloud.getToken() != null) {
            activeClouds.add(new ActiveCloud(Constants.CLOUD_ID_ONE_DRIVE, oneDriveCloud, this.rootFolderOneDrive));
        } else {
            oneDriveCloud.logoutUser();
        }
        if (boxComCloud.getToken() != null) {
            activeClouds.add(new ActiveCloud(Constants.CLOUD_ID_BOX_COM, boxComCloud, this.rootFolderBoxCom));
        } else {
            boxComCloud.logoutUser();
        }
        if (yandexCloud.getToken() != null) {
            activeClouds.add(new ActiveCloud(Constants.CLOUD_ID_YANDEX, yandexCloud, this.rootFolderYandex));
        } else {
            yandexCloud.logoutUser();
        }
        // Set before the two calls below, because both iterate the field rather than the local
        // list.
        this.activeClouds = activeClouds;

        // Entries whose DB folder was null still have a null root at this point. This pass fills
        // in the ones it can.
        checkActiveCloudsFolder();
        updateCloudSize();

        return activeClouds;
    }

    private void updateCloudSize() {
        if (activeClouds.size() > 0) {
            // getCloudInfo runs for each cloud in turn on the calling thread, not on the executor.
            for (ActiveCloud ac : this.activeClouds) {
                ((ICloudStorage) ac.getCloudInstance()).getCloudInfo();
            }
        }
    }

    public void logoutFromClouds() {
        // Goes through getActiveClouds, so an empty cache is first rebuilt (and clouds without
        // tokens logged out) before the remaining ones are logged out.
        for (ActiveCloud ac : getActiveClouds()) {
            ((ICloudStorage) ac.getCloudInstance()).logoutUser();
        }
    }

    private void checkActiveCloudsFolder() {
        // Re-reads the DB on every call, so a folder that has been stored since the last read gets
        // picked up here.
        initCloudsFolderFromDB();
        for (ActiveCloud valueAC : activeClouds) {
            // Entries that already have a root are left as they are.
            if (valueAC.getRootFolder() == null) {
                switch (valueAC.getActiveCloud()) {
                    case Constants.CLOUD_ID_LOCAL: {
                        // Unlike the remote clouds, the local work folder lookup runs at once on
                        // the calling thread, whether or not a stored folder was found.
                        if (this.rootFolderLocal != null) {
                            valueAC.setRootFolder(this.rootFolderLocal);
                        }
                        ((ICloudStorage) valueAC.getCloudInstance()).findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                        break;
                    }
                    case Constants.CLOUD_ID_GOOGLE_DRIVE: {
                        if (this.rootFolderGoogleDrive == null) {
                            // No stored folder, so the lookup is queued on the pool and this
                            // entry's root stays null for now. A later call of this method sets it
                            // once the DB returns a folder.
                            getExecutorService().execute(() -> {
                                ((ICloudStorage) valueAC.getCloudInstance()).findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                            });
                        } else {
                            // With a stored folder the id is copied straight onto the entry and no
                            // lookup is made. The OneDrive, Box and Yandex cases below follow the
                            // same two branches.
                            valueAC.setRootFolder(this.rootFolderGoogleDrive);
                        }
                        break;
                    }
                    case Constants.CLOUD_ID_ONE_DRIVE:
                        if (this.rootFolderOneDrive == null) {
                            getExecutorService().execute(() -> {
                                ((ICloudStorage) valueAC.getCloudInstance()).findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                            });
                        } else {
                            valueAC.setRootFolder(this.rootFolderOneDrive);
                        }
                        break;
                    case Constants.CLOUD_ID_BOX_COM:
                        if (this.rootFolderBoxCom == null) {
                            getExecutorService().execute(() -> {
                                ((ICloudStorage) valueAC.getCloudInstance()).findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                            });
                        } else {
                            valueAC.setRootFolder(this.rootFolderBoxCom);
                        }
                        break;
                    case Constants.CLOUD_ID_YANDEX:
                        if (this.rootFolderYandex == null) {
                            getExecutorService().execute(() -> {
                                ((ICloudStorage) valueAC.getCloudInstance()).findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                            });
                        } else {
                            valueAC.setRootFolder(this.rootFolderYandex);
                        }
                        break;
                }
            }
        }
    }

    private void initCloudsFolderFromDB() {
        // Each getCloudInfo result is dereferenced right away, so this assumes DBHelper returns a
        // row object for all five cloud ids.
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        this.rootFolderGoogleDrive = dbHelper.getCloudInfo(Constants.CLOUD_ID_GOOGLE_DRIVE).getFolder();
        this.rootFolderOneDrive = dbHelper.getCloudInfo(Constants.CLOUD_ID_ONE_DRIVE).getFolder();
        this.rootFolderBoxCom = dbHelper.getCloudInfo(Constants.CLOUD_ID_BOX_COM).getFolder();
        this.rootFolderYandex = dbHelper.getCloudInfo(Constants.CLOUD_ID_YANDEX).getFolder();
        this.rootFolderLocal = dbHelper.getCloudInfo(Constants.CLOUD_ID_LOCAL).getFolder();
    }

//#############################################################
//    FileObject Section / DOWNLOAD / UPLOAD / SHARE / DELETE
//#############################################################

    private synchronized void sendNeedAddCloud(FileObject fileObject, Block b, String customMessage) {
        // Synchronized on the Worker, so callbacks coming from several pool threads reach the
        // Context one at a time. A null customMessage falls back to a message built from the
        // block's cloud name.
        String message;
        if (customMessage == null) {
            message = "Need connect to Cloud: " + Constants.getCloudName(b.getCloudId());
        } else {
            message = customMessage;
        }
        ((IFileOperations) mContext).onErrorNeedAddCloud(fileObject, b, message);
        Log.e(LOG_TAG, "sendNeedAddCloud() - need Add CLOUD: " + b.getCloudId());
    }

    public void uploadBlocksAccordingFileObject(FileObject fileObject) {
        // Each container becomes its own pool task, so blocks upload in parallel and their
        // callbacks can arrive in any order.
        ArrayList<BlockContainer> uncompletedBlocks = fileObject.getBlocks();
        for (BlockContainer blockContainer : uncompletedBlocks) {
            getExecutorService().execute(() -> {
                Block b = blockContainer.getOrigin();
                int index = activeClouds.indexOf(new ActiveCloud(b.getCloudId()));
                // If the origin's cloud is not connected, nothing is encrypted or uploaded for
                // this container, and the duplicate is skipped too.
                if (index != -1) {
                    Crypto crypto = new Crypto();
                    // Encryption comes before both upload requests, so the duplicate and the
                    // origin are both sent after encryptBlock has run on the container.
                    crypto.encryptBlock(fileObject, blockContainer, mContext);
                    attemptUploadBlockDuplicate(fileObject, blockContainer);
                    sendUploadRequest(activeClouds.get(index), fileObject, blockContainer, b);
                } else {
                    sendNeedAddCloud(fileObject, b, null);
                }
            });
        }
    }

    public void downloadBlocksAccordingFileObject(FileObject fileObject) {
        ArrayList<BlockContainer> uncompletedBlocks = fileObject.getBlocks();
        for (BlockContainer blockContainer : uncompletedBlocks) {
            // Only origin blocks are fetched here. Duplicates are never read by this path.
            getExecutorService().execute(() -> downloadBlock(fileObject, blockContainer.getOrigin()));
        }
    }

    public void downloadBlock(FileAbstractModel fileModel, Block b) {
        int index = activeClouds.indexOf(new ActiveCloud(b.getCloudId()));
        // A cache file whose SHA-1 already matches the block checksum skips the network and fires
        // the completion callback at once. The index found above is only used in the else branch.
        if (isBlockDownloaded(b)) {
            // Any model that is not a PrivateKeyMetadata is cast to FileObject, so other
            // FileAbstractModel subtypes would throw here.
            if (fileModel instanceof PrivateKeyMetadata) {
                ((IFileOperations) mContext).onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata) fileModel, b);
            } else {
                ((IFileOperations) mContext).onBlockDownloadEvent((FileObject) fileModel, b);
            }
        } else {
            if (index != -1) {
                ActiveCloud ac = activeClouds.get(index);
                ((ICloudStorage) ac.getCloudInstance()).downloadFile(fileModel, b, new File(Utils.getQuaraTraCacheFolder(mContext), b.getName()));
            } else {
                ((IFileOperations) mContext).onErrorDownloadBlockEvent(fileModel, b, new Throwable("Not connected to Cloud" + Constants.getCloudName(b.getCloudId())));
            }
        }
    }

    public void shareBlocks(FileObject fileObject) {
        ArrayList<BlockContainer> blocks = fileObject.getBlocks();
        for (BlockContainer blockContainer : blocks) {
            getExecutorService().execute(() -> {
                Block originBlock = blockContainer.getOrigin();
                Block duplicateBlock = blockContainer.getDuplicate();

                int indexOfOrigin = activeClouds.indexOf(new ActiveCloud(originBlock.getCloudId()));
                // Both lookups are made before any branch. A result of -1 means that block's cloud
                // is not in the cached list.
                int indexOfDuplicate = activeClouds.indexOf(new ActiveCloud(duplicateBlock.getCloudId()));

                // A duplicate on the same cloud as its origin is not shared on its own. It is
                // marked shared instead.
                if (duplicateCloudIdEqualOrigin(blockContainer)) {
                    duplicateBlock.setStatus(Constants.STATUS_CHUNK_SHARED);
                } else {
                    // A duplicate is shared only when it has an id and its cloud is connected.
                    // Otherwise it either takes the cloud-id-0 path or asks the user to connect
                    // its cloud.
                    if (duplicateBlock.getId() != null && indexOfDuplicate != -1) {
                        ((ICloudStorage) activeClouds.get(indexOfDuplicate).getCloudInstance()).shareFile(fileObject, duplicateBlock);
                    } else {
                        // if duplicate is local cloud
                        if (duplicateBlock.getCloudId() == 0) {
                            // Cloud id 0 gets no network call. The block gets share url "-1" and
                            // the share event fires at once.
                            duplicateBlock.setShareUrl("-1");
                            ((IFileOperations) mContext).onBlockShareEvent(fileObject, duplicateBlock);
                        } else {
                            sendNeedAddCloud(fileObject, duplicateBlock, null);
                        }
                    }
                }

                // The origin uses the same three-way choice as the duplicate, but it has no
                // same-cloud shortcut.
                if (originBlock.getId() != null && indexOfOrigin != -1) {
                    ((ICloudStorage) activeClouds.get(indexOfOrigin).getCloudInstance()).shareFile(fileObject, originBlock);
                } else {
                    // if origin is local cloud
                    if (originBlock.getCloudId() == 0) {
                        originBlock.setShareUrl("-1");
                        ((IFileOperations) mContext).onBlockShareEvent(fileObject, originBlock);
                    } else {
                        sendNeedAddCloud(fileObject, originBlock, null);
                    }
                }

                try {
                    // Each task waits 150 ms after its requests, holding a pool thread during that
                    // time. An interrupt is printed and the task simply ends.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public void downloadSharedBlocks(FileObject fileObject) {
        ArrayList<BlockContainer> blocks = fileObject.getBlocks();
        for (BlockContainer blockContainer : blocks) {
            Block b = blockContainer.getOrigin();
            // Runs on the calling thread only to pick a cloud. The download itself is queued
            // inside downloadSharedFile, and only origin blocks are requested.
            downloadSharedFile(b.getCloudId(), fileObject, b);
        }
    }

    /**
     * Synchronized covers only the scheduling step. The download runs later on the pool, outside
     * the lock.
     */
    public synchronized void downloadSharedBlock(FileObject fileObject, Block b) {
        downloadSharedFile(b.getCloudId(), fileObject, b);
    }

    public void attemptUploadBLockAgain(final FileObject fileObject, final BlockContainer blockContainer, final Block block) {
        getExecutorService().execute(() -> {
            // Retries one block. If it already has an id, it is reported as uploaded, and only a
            // block without an id is encrypted and sent.
            if (isBlockUploaded(block)) {
                ((IFileOperations) mContext).onBlockUploadEvent(fileObject, block);
            } else {
                encryptAndUploadBlock(fileObject, blockContainer, block);
            }
        });
    }

    public synchronized void continueUpload(FileObject fileObject) {
        // Scheduling is synchronized, but the tasks run unsynchronized on the pool, as in the
        // other upload methods.
        ArrayList<BlockContainer> uncompletedBlocks = fileObject.getBlocks();
        for (BlockContainer blockContainer : uncompletedBlocks) {
            getExecutorService().execute(() -> {
                Block duplicate = blockContainer.getDuplicate();
                // A duplicate that already has an id ("-1" on the origin's own cloud) is
                // reported as done, so it is not uploaded again.
                if (isBlockUploaded(duplicate)) {
                    ((IFileOperations) mContext).onBlockUploadEvent(fileObject, duplicate);
                } else {
                    // encryptAndUploadBlock encrypts the whole container. When the duplicate and
                    // the origin are both pending, encryptBlock runs once for each of them, in
                    // order.
                    encryptAndUploadBlock(fileObject, blockContainer, duplicate);
                }
                Block origin = blockContainer.getOrigin();
                if (isBlockUploaded(origin)) {
                    ((IFileOperations) mContext).onBlockUploadEvent(fileObject, origin);
                } else {
                    // The origin is handled after the duplicate in the same task, so any upload
                    // request for the duplicate is sent first.
                    encryptAndUploadBlock(fileObject, blockContainer, origin);
                }
            });
        }
    }

    public void continueDownload(FileObject fileObject) {
        ArrayList<BlockContainer> uncompletedBlocks = fileObject.getBlocks();
        for (BlockContainer blockContainer : uncompletedBlocks) {
            // Same steps as downloadBlocksAccordingFileObject: one pool task per container, origin
            // block only.
            getExecutorService().execute(() -> downloadBlock(fileObject, blockContainer.getOrigin()));
        }
    }

    public void deleteBlocks(List<BlockContainer> allBlocks) {
        for (BlockContainer blockContainer : allBlocks) {
            getExecutorService().execute(() -> {
                removeBlock(blockContainer.getOrigin());
                // A same-cloud duplicate carries the "-1" marker id set in
                // attemptUploadBlockDuplicate, so skipping it keeps that marker from being passed
                // to removeFile.
                if (!duplicateCloudIdEqualOrigin(blockContainer)) {
                    removeBlock(blockContainer.getDuplicate());
                }
                try {
                    // Same 150 ms wait and interrupt handling as in shareBlocks.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
    }

//#############################################################
//    			PrivateKeyMetadata Section / DOWNLOAD / UPLOAD
//#############################################################

    public void uploadPrivateKey(PrivateKeyMetadata privateKey, ArrayList<ActiveCloud> cloudList) {
        // Unlike the file path, key blocks are not encrypted here before upload.
        List<BlockContainer> allKeyBlocks = privateKey.getPrivate_key();
        for (BlockContainer bc : allKeyBlocks) {
            getExecutorService().execute(() -> {
                Block b = bc.getOrigin();
                // The origin cloud is looked up in the caller's cloudList. The duplicate upload
                // below still uses the cached activeClouds field, so the two lists may disagree.
                int index = cloudList.indexOf(new ActiveCloud(b.getCloudId()));
                if (index != -1) {
                    attemptUploadBlockDuplicate(privateKey, bc);
                    sendUploadRequest(cloudList.get(index), privateKey, bc, b);
                } else {
                    // No FileObject is available for a key block, so the callback gets null as its
                    // file argument.
                    sendNeedAddCloud(null, b, null);
                }
            });
        }
    }

    public void downloadPrivateKeyChunkFromClientFolder(PrivateKeyMetadata privateKey, String clientFolder) {
        List<BlockContainer> allKeyBlocks = privateKey.getPrivate_key();
        for (BlockContainer bc : allKeyBlocks) {
            // Each chunk gets a new Local instance and is copied from the given client folder into
            // the cache folder under the block name.
            getExecutorService().execute(() -> new Local(mContext).downloadFileFromClientFolder(privateKey, bc.getOrigin(), new File(Utils.getQuaraTraCacheFolder(mContext), bc.getOrigin().getName()), clientFolder));
        }
    }

    public void downloadPrivateKey(PrivateKeyMetadata privateKey) {
        List<BlockContainer> allKeyBlocks = privateKey.getPrivate_key();
        for (BlockContainer bc : allKeyBlocks) {
            // Goes through downloadBlock, which takes the PrivateKeyMetadata callback branch when
            // the file is already cached.
            getExecutorService().execute(() -> downloadBlock(privateKey, bc.getOrigin()));
        }
    }

    private void downloadSharedFile(int cloudId, FileObject fileObject, Block b) {
        // The instance is built fresh from the id, not taken from activeClouds, so a shared block
        // on a cloud missing from the list still gets a request. An unknown id leaves cloud null,
        // and then no request and no callback happen.
        ICloudStorage cloud = null;
        switch (cloudId) {
            case Constants.CLOUD_ID_LOCAL:
                cloud = new Local(mContext);
                break;
            case Constants.CLOUD_ID_GOOGLE_DRIVE:
                cloud = new GoogleDriveCloud(mContext);
                break;
            case Constants.CLOUD_ID_ONE_DRIVE:
                cloud = new OneDriveCloud(mContext);
                break;
            case Constants.CLOUD_ID_BOX_COM:
                cloud = new BoxComCloud(mContext);
                break;
            case Constants.CLOUD_ID_YANDEX:
                cloud = new YandexCloud(mContext);
                break;
        }
        if (cloud != null) {
            // A copy is needed because cloud is reassigned in the switch, and a lambda can only
            // capture an effectively final variable.
            ICloudStorage finalCloud = cloud;
            getExecutorService().execute(() -> finalCloud.downloadSharedFile(fileObject, b, new File(Utils.getQuaraTraCacheFolder(mContext), b.getName())));
        }
    }

    /**
     * A non-null id counts as uploaded and also sets the uploaded status as a side effect. Same-cloud
     * duplicates carry id "-1", so they count as uploaded.
     */
    private boolean isBlockUploaded(Block block) {
        if (block.getId() != null) {
            block.setStatus(Constants.STATUS_CHUNK_UPLOADED);
        }
        return block.getId() != null;
    }

    private boolean isBlockDownloaded(Block block) {
        // A block counts as downloaded only when its cache file exists and the file's SHA-1 equals
        // the stored checksum. A missing file, a null hash or a mismatch all return false and
        // trigger a download.
        File f = new File(Utils.getQuaraTraCacheFolder(mContext), block.getName());
        if (f.exists()) {
            String hash = Utils.getSHA1(f);
            return hash != null && hash.equals(block.getCheckSum());
        }
        return false;
    }

    private boolean duplicateCloudIdEqualOrigin(BlockContainer blockContainer) {
        // Compared by cloud id only. Two blocks on the same cloud return true even if their other
        // fields differ.
        return blockContainer.getOrigin().getCloudId() == blockContainer.getDuplicate().getCloudId();
    }

    private void encryptAndUploadBlock(FileObject fileObject, BlockContainer blockContainer, Block block) {
        int index = activeClouds.indexOf(new ActiveCloud(block.getCloudId()));
        // Unlike uploadBlocksAccordingFileObject, a missing cloud here gives an upload error event
        // rather than a need-add-cloud message.
        if (index != -1) {
            Log.d(LOG_TAG, "encryptAndUploadBlock() - blockName = " + block.getName());
            Crypto crypto = new Crypto();
            crypto.encryptBlock(fileObject, blockContainer, mContext);
            sendUploadRequest(activeClouds.get(index), fileObject, blockContainer, block);
        } else {
            sendOnErrorUploadBlockEvent(fileObject, blockContainer, block);
        }
    }

    private void attemptUploadBlockDuplicate(FileAbstractModel fileAbstractModel, BlockContainer blockContainer) {
        Block duplicate = blockContainer.getDuplicate();
        // The lookup result is used only in the else branch.
        int indexOfDuplicate = activeClouds.indexOf(new ActiveCloud(duplicate.getCloudId()));
        if (duplicateCloudIdEqualOrigin(blockContainer)) {
            // The id "-1" with the uploaded status marks the duplicate as done without an upload.
            // isBlockUploaded and deleteBlocks rely on this marker.
            duplicate.setId("-1");
            duplicate.setStatus(Constants.STATUS_CHUNK_UPLOADED);
        } else {
            // upload duplicate block only when connected cloud with duplicate already added to the application
            if (indexOfDuplicate != -1) {
                sendUploadRequest(activeClouds.get(indexOfDuplicate), fileAbstractModel, blockContainer, duplicate);
            } else {
                // A failed duplicate only fires an error event. The caller still goes on to upload
                // the origin.
                sendOnErrorUploadBlockEvent(fileAbstractModel, blockContainer, duplicate);
            }
        }
    }

    private void sendOnErrorUploadBlockEvent(FileAbstractModel fileModel, BlockContainer blockContainer, Block block) {
        ((IFileOperations) mContext).onErrorUploadBlockEvent(fileModel, blockContainer, block,
                new Throwable(mContext.getString(R.string.worker_error_external_cloud) + Constants.getCloudName(block.getCloudId()) + mContext.getString(R.string.worker_error_not_exist)));
    }

    private void sendUploadRequest(ActiveCloud ac, FileAbstractModel fileModel, BlockContainer blockContainer, Block block) {
        // A null root triggers a folder check first, and the root is read again afterwards. A
        // remote cloud whose lookup was only queued can still hand uploadFile a null folder.
        if (ac.getRootFolder() == null) {
            checkActiveCloudsFolder();
        }
        ((ICloudStorage) ac.getCloudInstance()).uploadFile(fileModel, blockContainer, block, ac.getRootFolder());
    }

    private void removeBlock(Block block) {
        // A block with no id and a block on a cloud missing from the list both get the same
        // need-add-cloud message.
        int index = activeClouds.indexOf(new ActiveCloud(block.getCloudId()));
        // if block is uploaded and cloud folder is connected then send delete request
        if (block.getId() != null && index != -1) {
            ((ICloudStorage) activeClouds.get(index).getCloudInstance()).removeFile(block.getId());
        } else {
            sendNeedAddCloud(null, block, mContext.getString(R.string.message_error_block_in_cloud)
                    + " " + Constants.getCloudName(block.getCloudId()) + " " + mContext.getString(R.string.message_error_block_cloud_not_connected));
        }
    }

//##############################################################
// Executor
//##############################################################

    private ExecutorService getExecutorService() {
        // The pool is created on first use, and all tasks from every method share it.
        if (executorService == null) {
            initExecutorService();
        }
        return executorService;
    }

    private void initExecutorService() {
        // On API 24 and later, a work-stealing pool is used, sized to the available processors.
        // Earlier versions use a ForkJoinPool with parallelism 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            executorService = Executors.newWorkStealingPool();
        } else {
            executorService = new ForkJoinPool(4);
        }
    }

}
