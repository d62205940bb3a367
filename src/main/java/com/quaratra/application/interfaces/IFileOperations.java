/*
 * Event contract for block-level file work: joining a file, uploading, downloading and sharing its
 * blocks, and handling private key metadata. Most operations pair a success event with an error
 * event that carries the same file model and block. Upload and download errors carry a Throwable,
 * while join and share errors carry a message String.
 */
package com.quaratra.application.interfaces;

import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileAbstractModel;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.PrivateKeyMetadata;

public interface IFileOperations {

    void onFileJoinEvent(FileObject fileObject);
    void onErrorFileJoinEvent(FileObject fileObject, String errorMessage);

    /**
     * Has no matching success event; it passes the Block and a message String.
     */
    void onErrorNeedAddCloud(FileObject fileObject, Block block, String errorMessage);

    void onBlockUploadEvent(FileObject fileObject, Block block);
    /**
     * The BlockContainer and the target Block arrive separately here, unlike the download error,
     * which has no container.
     */
    void onErrorUploadBlockEvent(FileAbstractModel fileAbstractModel, BlockContainer block, Block targetBlock, Throwable error);

    void onErrorDownloadBlockEvent(FileAbstractModel fileAbstractModel, Block targetBlock, Throwable error);
    void onBlockDownloadEvent(FileObject fileObject, Block block);

    void onErrorBlockShare(FileObject fileObject, String errorMessage);
    void onBlockShareEvent(FileObject fileObject, Block block);

    void onPrivateKeyMetadataJoined(PrivateKeyMetadata privateKeyMetadata);
    void onJoinPrivateKeyError(PrivateKeyMetadata privateKeyMetadata, Throwable error);

    /**
     * The only event with no arguments, so it cannot say which file or block it concerns.
     */
    void onBlockRemoveEvent();
    void onBlockPrivateKeyDownloadEvent(PrivateKeyMetadata privateKeyMetadata, Block block);
    void onBlockPrivateKeyUploadEvent(PrivateKeyMetadata privateKeyMetadata, Block block);
}
