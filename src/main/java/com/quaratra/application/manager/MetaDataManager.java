package com.quaratra.application.manager;

import android.content.Context;
import android.util.Log;

import com.quaratra.application.model.ActiveCloud;
import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that provides methods for working with local metadata and search metadata in arrays, other composite structures
 */
public class MetaDataManager {

    private static final String LOG_TAG = "MetaDataManager";

    private Context context;

    public MetaDataManager(Context context) {
        this.context = context;
    }

    /**
     * Keyed by parent id; each list holds the file objects whose parent is that key. The map is
     * loaded from filesMap.json on first access.
     */
    private ConcurrentHashMap<String, ArrayList<FileObject>> localMetaDataHashMap;

    private ArrayList<String> removeFileListId;

    private Queue<FileObject> removeFileQueue;

    /**
     * The getter of map with metadata
     * @return local metadata
     */
    public ConcurrentHashMap<String, ArrayList<FileObject>> getLocalMetaDataHashMap() {
        // The first access reads filesMap.json; readJSON also stores the result in the field, so
        // later calls reuse the same map instance.
        return localMetaDataHashMap == null ? readJSON() : localMetaDataHashMap;
    }

    /**
     * Clear the local metadata from all files, except those that are still downloading or uploading
     * @param checkStatus checking statuses or not
     */
    public void clearLocalMetaDataHashMap(boolean checkStatus) {
        // Starts empty, so without status checking every entry is dropped and nothing is re-added.
        ArrayList<FileObject> arrayTempFilesUploadingOrDownloading = new ArrayList<>();
        if (checkStatus) {
            // Collected before clear() because clear() empties the map these objects are read
            // from.
            arrayTempFilesUploadingOrDownloading = getUploadingOrDownloadingFiles();
        }
        getLocalMetaDataHashMap().clear();
        for (FileObject fileObject : arrayTempFilesUploadingOrDownloading) {
            // Each kept object is regrouped under its own parent key and saved. The final save
            // below also covers the case where nothing was kept.
            addFileObjectInLocalMetadataHashMap(fileObject);
        }
        saveLocalMetaData();
    }

    /**
     * Save local metadata to JSON
     */
    public void saveLocalMetaData() {
        writeJSON(getLocalMetaDataHashMap());
    }

    /**
     * Method for reading local metadata from JSON
     * @return Local metadata
     */
    private ConcurrentHashMap<String, ArrayList<FileObject>> readJSON() {
        Gson gson = new Gson();
        // The field is reset before reading, so when the file is missing, empty or fails to
        // parse, the empty map is kept and returned.
        localMetaDataHashMap = new ConcurrentHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(context.getFileStreamPath("filesMap.json")))) {
            // The TypeToken keeps the generic types, so Gson builds a ConcurrentHashMap of
            // ArrayList<FileObject> rather than its default map and list types.
            Type mapType = new TypeToken<ConcurrentHashMap<String, ArrayList<FileObject>>>() {
            }.getType();
            ConcurrentHashMap<String, ArrayList<FileObject>> readMap = gson.fromJson(reader, mapType);
            // An empty file parses to null.
            if (readMap != null) localMetaDataHashMap = readMap;
        } catch (JsonSyntaxException | IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return localMetaDataHashMap;
    }

    /**
     * Saving local metadata to JSON
     * @param metaDataHashMap local metadata
     */
    private void writeJSON(Object metaDataHashMap) {
        Gson gson = new Gson();
        // FileWriter truncates the file, so every save rewrites the whole map. Write errors are
        // only logged.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(context.getFileStreamPath("filesMap.json")))) {
            gson.toJson(metaDataHashMap, writer);
        } catch (IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Method that forms arrays of uploading or downloading files
     * @return array with uploading or downloading files
     */
    private ArrayList<FileObject> getUploadingOrDownloadingFiles() {
        ArrayList<FileObject> resultArrayFileObject = new ArrayList<>();
        for (ArrayList<FileObject> arrayFileObject : getLocalMetaDataHashMap().values()) {
            for (FileObject fileObject : arrayFileObject) {
                // Uploading and joining files are the ones preserved by clearLocalMetaDataHashMap(true).
                if (fileObject.getStatus() == Constants.STATUS_FILE_UPLOADING
                        || fileObject.getStatus() == Constants.STATUS_FILE_JOINING) {
                    resultArrayFileObject.add(fileObject);
                }
            }
        }
        return resultArrayFileObject;
    }

    /**
     * This method adds a file in the sync queue, i.e. in the structures that will be synchronized
     * @param fileObject added file object in local metadata
     */
    public synchronized void addFileObjectInLocalMetadataHashMap(FileObject fileObject) {
        // An object equal to one already stored is not added a second time. In that case the
        // existence check copies its name and permissions onto the stored one. The map is saved
        // either way.
        if (!isFileObjectExistsInLocalMetadataHashMap(fileObject)) {
            ArrayList<FileObject> arrayFileObject = getLocalMetaDataHashMap().get(fileObject.getParent());
            if (arrayFileObject != null) {
                arrayFileObject.add(fileObject);
            } else {
                arrayFileObject = new ArrayList<>();
                arrayFileObject.add(fileObject);
                getLocalMetaDataHashMap().put(fileObject.getParent(), arrayFileObject);
            }
        }
        saveLocalMetaData();
    }

    /**
     * This method checks local metadata for the presence of a file object and returns the corresponding result
     * @param fileObject file object
     * @return exists or not in local metadata
     */
    private boolean isFileObjectExistsInLocalMetadataHashMap(FileObject fileObject) {
        for (ArrayList<FileObject> arrayFileObject : getLocalMetaDataHashMap().values()) {
            for (FileObject tmpFileObject : arrayFileObject) {
                // On the first equal object, the argument's permissions and name are copied onto
                // the stored object and the search stops.
                if (tmpFileObject.equals(fileObject)) {
                    editLocalFileObjectIfNeed(tmpFileObject, fileObject);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The method that returns the file object in local metadata
     * @param fileId file id object
     * @return file object in local metadata
     */
    public synchronized FileObject getFileObjectInLocalMetadataHashMap(String fileId) {
        // Linear scan over every parent's list. Returns the first object with this id, or null
        // when none has it.
        for (ArrayList<FileObject> arrayFileObject : getLocalMetaDataHashMap().values()) {
            for (FileObject fileObject : arrayFileObject) {
                if (fileObject.getFileId().equals(fileId)) {
                    return fileObject;
                }
            }
        }
        return null;
    }

    /**
     * Method that deletes the file object from the sync queue
     * @param fileObject deleted file object
     */
    public synchronized void deleteFileObjectInLocalMetadataHashMap(FileObject fileObject) {
        // idx is a position inside whichever list held the match, and the last match wins because
        // the loop does not stop. The removal below applies it to the list under the argument's
        // parent, so both must be the same list.
        int idx = -1;
        for (ArrayList<FileObject> arrayFileObject : getLocalMetaDataHashMap().values()) {
            for (FileObject tmpFileObject : arrayFileObject) {
                if (tmpFileObject.equals(fileObject)) {
                    idx = arrayFileObject.indexOf(tmpFileObject);
                }
            }
        }
        if (idx != -1) {
            getLocalMetaDataHashMap().get(fileObject.getParent()).remove(idx);
        }
        saveLocalMetaData();
    }

    /**
     * The method that returns file objects from the sync queue by their parent
     * @param parent parent id
     * @return file objects from the sync queue
     */
    public ArrayList<FileObject> getFileObjectsFromLocalMetadataHashMap(String parent) {
        // An unknown parent gives a new empty list. A known parent gives the live stored list, so
        // changing it changes the metadata.
        if (getLocalMetaDataHashMap().containsKey(parent)) {
            return getLocalMetaDataHashMap().get(parent);
        }
        return new ArrayList<>();
    }

    /**
     * A method that removes file objects from the local metadata if they no longer exist remotely
     * @param arrayLocalFileObject array with local file objects
     * @param arrayRemoteFileObject array with remote file objects
     */
    public void deleteLocalFileObjectIfNeed(ArrayList<FileObject> arrayLocalFileObject, ArrayList<FileObject> arrayRemoteFileObject) {
        // Removals are collected first because arrayLocalFileObject may be the live list from
        // getFileObjectsFromLocalMetadataHashMap. Deleting from it while iterating would throw
        // ConcurrentModificationException.
        ArrayList<FileObject> arrayFileObjectForRemove = new ArrayList<>();
        for (FileObject localFileObject : arrayLocalFileObject) {
            boolean needRemove = true;
            for (FileObject remoteFileObject : arrayRemoteFileObject) {
                if (localFileObject.equals(remoteFileObject)) {
                    needRemove = false;
                }
            }
            // Uploading and preparing objects are kept even when they are absent remotely.
            if (needRemove && localFileObject.getStatus() != Constants.STATUS_FILE_UPLOADING
                    && localFileObject.getStatus() != Constants.STATUS_FILE_PREPARING) {
                arrayFileObjectForRemove.add(localFileObject);
            }
        }
        if (!arrayFileObjectForRemove.isEmpty()) {
            for (FileObject fileObject : arrayFileObjectForRemove) {
                deleteFileObjectInLocalMetadataHashMap(fileObject);
            }
        }
    }

    /**
     * A method that clears the local repository of shared files
     */
    public void deleteAllSharedFilesInLocalMetadataHashMap() {
        // Only the list under the "shared" key is emptied. The key stays, and nothing is written
        // to disk here.
        ArrayList<FileObject> arrayList = getLocalMetaDataHashMap().get(Constants.SHARE_FOLDER);
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    /**
     * A method that updates the really local file object if necessary
     * @param fileObjectLocal local file object
     * @param fileObjectRemote remote file object
     */
    private void editLocalFileObjectIfNeed(FileObject fileObjectLocal, FileObject fileObjectRemote) {
        fileObjectLocal.setPermissions(fileObjectRemote.getPermissions());
        if (!fileObjectLocal.getName().equals(fileObjectRemote.getName())) {
            fileObjectLocal.setName(fileObjectRemote.getName());
        }
    }

    /**
     * The method that counts the downloaded blocks of the file object
     * @param fileObject file object
     * @return downloaded blocks
     */
    public int getCountDownloadedBlocks(FileObject fileObject) {
        int count = 0;
        for (BlockContainer blockContainer : fileObject.getBlocks()) {
            Block origin = blockContainer.getOrigin();
            Block duplicate = blockContainer.getDuplicate();
            // A container counts once if either copy is downloaded. For example, with 3 containers,
            // one with both copies downloaded and one with only the duplicate, the result is 2.
            if (origin.getStatus() == Constants.STATUS_CHUNK_DOWNLOADED
                    || duplicate.getStatus() == Constants.STATUS_CHUNK_DOWNLOADED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Method for checking that all file blocks are uploaded
     * @param blockContainers file block structure
     * @return uploaded or not uploaded
     */
    public boolean isAllBlocksUploaded(List<BlockContainer> blockContainers) {
        // Origin and duplicate are counted separately, so a full upload means two counts per
        // container: 4 containers need 8.
        return getCountUploadedBlocks(blockContainers) == 2 * blockContainers.size();
    }

    /**
     * A method that calculates the number of uploaded file blocks
     * @param blockContainers file block structure
     * @return the number of uploaded file blocks
     */
    public int getCountUploadedBlocks(List<BlockContainer> blockContainers) {
        int count = 0;
        for (BlockContainer blockContainer : blockContainers) {
            Block origin = blockContainer.getOrigin();
            Block duplicate = blockContainer.getDuplicate();
            // a duplicate with id "-1" is treated as uploaded
            if (duplicate.getId() != null && duplicate.getId().equals("-1")) {
                duplicate.setStatus(Constants.STATUS_CHUNK_UPLOADED);
            }
            // A copy with a null id is never counted, so a container with such a copy keeps
            // isAllBlocksUploaded false.
            if (duplicate.getId() != null && duplicate.getStatus() == Constants.STATUS_CHUNK_UPLOADED) {
                count++;
            }
            if (origin.getId() != null && origin.getStatus() == Constants.STATUS_CHUNK_UPLOADED) {
                count++;
            }
        }
        return count;
    }

    /**
     * The method that counts the shared blocks of the file object
     * @param fileObject file object
     * @return shared blocks
     */
    public int getCountSharedBlocks(FileObject fileObject) {
        int count = 0;
        for (BlockContainer blockContainer : fileObject.getBlocks()) {
            Block origin = blockContainer.getOrigin();
            Block duplicate = blockContainer.getDuplicate();
            // Unlike the downloaded count, origin and duplicate are counted separately here, so
            // the result can reach twice the number of containers.
            if (origin.getStatus() == Constants.STATUS_CHUNK_SHARED) {
                count++;
            }
            if (duplicate.getStatus() == Constants.STATUS_CHUNK_SHARED) {
                count++;
            }
        }
        return count;
    }



    /**
     * A method that calculates the number of downloaded private key blocks
     * @param privateKeyMetadata private key metadata
     * @return the number of downloaded blocks
     */
    public int getCountDownloadedBlocksPrivateKey(PrivateKeyMetadata privateKeyMetadata) {
        int count = 0;
        for (BlockContainer blockContainer : privateKeyMetadata.getPrivate_key()) {
            Block origin = blockContainer.getOrigin();
            Block duplicate = blockContainer.getDuplicate();
            // Same rule as getCountDownloadedBlocks, applied to the private key containers.
            if (origin.getStatus() == Constants.STATUS_CHUNK_DOWNLOADED
                    || duplicate.getStatus() == Constants.STATUS_CHUNK_DOWNLOADED) {
                count++;
            }
        }
        return count;
    }

    /**
     * The getter of array with IDs of removed files
     * @return IDs of removed files
     */
    public ArrayList<String> getRemoveFileListId() {
        if (removeFileListId == null) {
            removeFileListId = new ArrayList<>();
        }
        return removeFileListId;
    }

    /**
     * The method of getting a queue of deleted file objects
     * @return queue of deleted file objects
     */
    public Queue<FileObject> getRemoveFileQueue() {
        if (removeFileQueue == null) {
            removeFileQueue = new LinkedList<>();
        }
        return removeFileQueue;
    }

    /**
     * The method that checks the need to delete a file object
     * @param fileObject file object
     * @return Is it necessary to delete
     */
    public boolean isFileNeedRemove(FileObject fileObject) {
        boolean isNeedRemove = false;
        // A match adds this object's own id to the list, so its children match on later calls. For
        // example, with folder A listed, file B under A is listed and queued, and then C under B
        // matches too. Parents must be checked before their children.
        for (String fileParentId : getRemoveFileListId()) {
            if (fileParentId.equals(fileObject.getParent())) {
                isNeedRemove = true;
            }
        }
        if (isNeedRemove) {
            getRemoveFileListId().add(fileObject.getFileId());
            getRemoveFileQueue().offer(fileObject);
        }
        return isNeedRemove;
    }

    /**
     * The method that returns the ID of the first cloud used by the blocks that is not among the active clouds
     * @param blockContainers file object blocks
     * @param activeClouds active client clouds
     * @return ID of the first such cloud, or -2 if there is none
     */
    public int getFirstCloudIdNeededLogin(List<BlockContainer> blockContainers, ArrayList<ActiveCloud> activeClouds) {
        ArrayList<Integer> clouds = new ArrayList<>();
        Set<Integer> activeCloudIds = new HashSet<>();
        for (ActiveCloud activeCloud : activeClouds) {
            activeCloudIds.add(activeCloud.getActiveCloud());
        }
        for (BlockContainer blockContainer : blockContainers) {
            // Set.add returns false for ids already present, so active clouds and clouds already
            // listed are skipped. The first other cloud, in origin-then-duplicate order, is
            // returned. The result is -2 when there are no blocks or every block cloud is active.
            if (activeCloudIds.add(blockContainer.getOrigin().getCloudId())) {
                clouds.add(blockContainer.getOrigin().getCloudId());
            }
            if (activeCloudIds.add(blockContainer.getDuplicate().getCloudId())) {
                clouds.add(blockContainer.getDuplicate().getCloudId());
            }
        }
        return clouds.size() != 0 ? clouds.get(0) : -2;
    }

    /**
     * The method for checking the match of active clouds and the cloud of file object blocks
     * @param activeClouds active clouds
     * @param blockContainers file object blocks
     * @return equal or not equal
     */
    public boolean isActiveCloudsEqualsCloudsInBlocs(ArrayList<ActiveCloud> activeClouds, List<BlockContainer> blockContainers) {
        // Sets drop duplicates and order, so only distinct cloud ids are compared. For example,
        // blocks on clouds 1, 2, 1 equal active clouds 2, 1.
        SortedSet<Integer> clouds = new TreeSet<>();
        for (BlockContainer blockContainer : blockContainers) {
            clouds.add(blockContainer.getOrigin().getCloudId());
            clouds.add(blockContainer.getDuplicate().getCloudId());
        }
        SortedSet<Integer> cloudsFromActiveClouds = new TreeSet<>();
        for (ActiveCloud activeCloud : activeClouds) {
            cloudsFromActiveClouds.add(activeCloud.getActiveCloud());
        }
        return clouds.equals(cloudsFromActiveClouds);
    }

    /**
     * The method for checking folders for uploading files
     * @param folderId folder id
     * @return Does this folder contain uploading files or not
     */
    public boolean isFolderContainUploadingFiles(String folderId) {
        FileObject fileObject = getFileObjectInLocalMetadataHashMap(folderId);
        // Type 0 is searched recursively through the children stored under its id; an empty one
        // returns false. Any other type answers from its own status, preparing or uploading.
        if (fileObject.getType() == 0) {
            ArrayList<FileObject> arrayFiles = getFileObjectsFromLocalMetadataHashMap(folderId);
            for (FileObject tmpFileObject : arrayFiles) {
                if (isFolderContainUploadingFiles(tmpFileObject.getFileId())) {
                    return true;
                }
            }
        } else {
            return fileObject.getStatus() == Constants.STATUS_FILE_UPLOADING || fileObject.getStatus() == Constants.STATUS_FILE_PREPARING;
        }
        return false;
    }
}
