/*
 * Declares what a cloud storage backend must do: list its items, move single blocks of a file
 * between a local File and the cloud, remove by file id, share a block, set up a work folder,
 * report account info and log out.
 */
package com.quaratra.application.interfaces;

import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileAbstractModel;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.Item;

import java.io.File;
import java.util.ArrayList;

/**
 *  Интерфейс операций с облачным хранилищем.
 */
public interface ICloudStorage {

    ArrayList<Item> getFileList();

    /**
     * Like every method here, the transfers return void, so success or failure reaches the caller
     * some other way than a return value.
     */
    void downloadFile(FileAbstractModel fileAbstractModel, Block block, File localFile);

    void downloadSharedFile(FileAbstractModel fileAbstractModel, Block block, File localFile);

    void uploadFile(FileAbstractModel fileAbstractModel, BlockContainer blockContainer, Block block, String cloudInternalPath);

    void removeFile(String fileID);

    void getCloudInfo();

    void findOrCreateWorkFolder(String workFolder);

    void shareFile(FileObject fileObject, Block block);

    void logoutUser();

}
