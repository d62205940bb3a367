package com.quaratra.application.interfaces;

import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.PrivateKeyMetadata;

import java.util.ArrayList;

/**
 * Results of server requests. Success callbacks carry the affected model objects, while the
 * onError variants receive the error body as a string.
 */
public interface IQuaraTraCallbacks {

    void onSignUpUserFinished();
    void onAddDeviceOK(String getErrorJSON);

    void onFileUploaded(FileObject fileObject);
    void onFileDeleted(String fileName, FileObject fileObject);

    void onGetFilesList(ArrayList<FileObject> listTree, String path);
    void onGetSharedList(ArrayList<FileObject> listTree);
    void onGetSharedListByMe(ArrayList<FileObject> listTree);

    void onGetPrivateKeyMetadata(PrivateKeyMetadata privateKeyMetadata);
    void onSetPrivateKeyMetadata(PrivateKeyMetadata privateKeyMetadata);

    void onGetReAccess(PrivateKeyMetadata privateKeyMetadata, String emailTo, String idTo);
    void onSetReAccess(PrivateKeyMetadata privateKeyMetadata, String email);

    void onGetPublicRSA(FileObject fileObject, String getStringRSAPublicKey, String userId);

    void onUpdatePermissions(FileObject fileObject);
    void onUpdateBlocks(FileObject fileObject);
    void onFileRename(FileObject fileObject, String fileName);
    void onFileMove(String folderPath);
    void onUserAuthFinished(String getSErrorBody);

    /**
     * General error callback, separate from the operation-specific error methods below.
     */
    void onError(String getBodyError);

    void onErrorGetFileList(String getBodyError);
    /**
     * Upload and permission errors also pass the FileObject, so the receiver knows which file
     * failed.
     */
    void onErrorUploadFile(FileObject fileObject, String getBodyError);
    void onErrorDeleteFile(String getBodyError);
    void onErrorAddDevice(String getBodyError);
    void onErrorSignUp(String getBodyError);
    void onErrorSignIn(String getBodyError);
    void onErrorGetSharedList(String getBodyError);
    void onErrorGetSharedListByMe(String getBodyError);
    void onErrorGetReAccess(String getBodyError);
    void onErrorSetReAccess(String getBodyError);
    void onErrorSetPrivateKeyMetadata(String getBodyError);
    void onErrorGetPublicRSA(String getBodyError);
    void onErrorUpdatePermissions(FileObject fileObject, String getBodyError);
    void onErrorUpdateBlocks(String getBodyError);

}
