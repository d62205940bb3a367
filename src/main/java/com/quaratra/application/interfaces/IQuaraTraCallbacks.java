/*
 * Result callbacks for account, file, sharing and key operations: sign-up, device adding, upload,
 * delete, listings, permissions, blocks, renaming, moving and private key metadata. Most successes
 * have a separate error callback that takes only a message String, plus a general onError. Only
 * onErrorUploadFile and onErrorUpdatePermissions also pass the FileObject involved.
 */
package com.quaratra.application.interfaces;

import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.PrivateKeyMetadata;

import java.util.ArrayList;

public interface IQuaraTraCallbacks {

    void onSignUpUserFinished();
    void onAddDeviceOK(String response);

    void onFileUploaded(FileObject fileObject);
    void onFileDeleted(String fileId, FileObject fileObject);

    /**
     * Only this listing carries a parent String with its results; the two shared listings pass the
     * list alone.
     */
    void onGetFilesList(ArrayList<FileObject> fileObjects, String parent);
    void onGetSharedList(ArrayList<FileObject> fileObjects);
    void onGetSharedListByMe(ArrayList<FileObject> fileObjects);

    void onGetPrivateKeyMetadata(PrivateKeyMetadata privateKeyMetadata);
    void onSetPrivateKeyMetadata(PrivateKeyMetadata privateKeyMetadata);

    void onGetReAccess(PrivateKeyMetadata privateKeyMetadata, String privateCryptKeyEncoded, String encryptAccessString);
    void onSetReAccess(PrivateKeyMetadata privateKeyMetadata, String response);

    void onGetPublicRSA(FileObject fileObject, String userNickName, String publicKey);

    void onUpdatePermissions(FileObject fileObject);
    void onUpdateBlocks(FileObject fileObject);
    void onFileRename(FileObject fileObject, String newFileName);
    /**
     * Passes only the original file id, while a rename passes the FileObject and the new name.
     */
    void onFileMove(String originFileId);
    void onUserAuthFinished(String userName);

    void onError(String error);

    void onErrorGetFileList(String error);
    void onErrorUploadFile(FileObject fileObject, String error);
    void onErrorDeleteFile(String error);
    void onErrorAddDevice(String error);
    void onErrorSignUp(String error);
    void onErrorSignIn(String error);
    void onErrorGetSharedList(String error);
    void onErrorGetSharedListByMe(String error);
    void onErrorGetReAccess(String error);
    void onErrorSetReAccess(String error);
    void onErrorSetPrivateKeyMetadata(String error);
    void onErrorGetPublicRSA(String error);
    void onErrorUpdatePermissions(FileObject fileObject, String error);
    void onErrorUpdateBlocks(String error);

}
