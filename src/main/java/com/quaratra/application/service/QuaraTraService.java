/*
 * Runs as the long-lived service that keeps the signed-in user's state and carries out the
 * client's account, file, sharing and private-key requests. Most binder calls post their work to
 * the main looper, then hand it to lazily created helpers (the QuaraTra API, Worker, Constructor
 * and MetaDataManager). The results come back through the callback methods here, which update
 * FileObject status and progress, save local metadata and post numeric codes or text messages to
 * mHandler for the UI. The private RSA key links these flows: sign-up creates and uploads it in
 * blocks, later sessions fetch and join those blocks, and file and share keys are decrypted with
 * it.
 */
package com.quaratra.application.service;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.quaratra.R;
import com.quaratra.application.interfaces.IQuaraTraCallbacks;
import com.quaratra.application.interfaces.IFileOperations;
import com.quaratra.application.interfaces.IUserInfo;
import com.quaratra.application.manager.MetaDataManager;
import com.quaratra.application.model.ActiveCloud;
import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.model.FileAbstractModel;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.LoginData;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.application.model.User;
import com.quaratra.application.model.VerifiedUser;
import com.quaratra.modules.clouds.quaratra.QuaraTraApi;
import com.quaratra.modules.clouds.local.Local;
import com.quaratra.modules.constructor.Constructor;
import com.quaratra.modules.crypto.Crypto;
import com.quaratra.modules.crypto.RSAStep;
import com.quaratra.modules.worker.Worker;
import com.quaratra.utils.Constants;
import com.quaratra.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QuaraTraService extends Service implements IQuaraTraCallbacks, IFileOperations, IUserInfo {

    private static final String LOG_TAG = QuaraTraService.class.getSimpleName();
    /**
     * The current session's user. onCreate and sendGoOnLoginAndCleanService set it to an empty
     * User, and sign-up, sign-in, add-device and reAccess replace it. Many methods dereference it
     * with no null check, so it must not be set to null.
     */
    private User user;
    /**
     * The private-key block layout the server last reported (onGetPrivateKeyMetadata) or last
     * confirmed as saved (onSetPrivateKeyMetadata). initNewClouds compares it with the active
     * clouds, and a forced re-login clears it.
     */
    private PrivateKeyMetadata fromServerRSAMetaData;
    /**
     * The layout of the key upload now in progress. The sign-up, set-key and set-re-access error
     * callbacks remove the blocks it lists, so a failed upload leaves no partial key behind.
     */
    private PrivateKeyMetadata tempRSAMetaData;
    /**
     * Set by reAccess. While it is true, onGetPrivateKeyMetadata checks cloud logins first and
     * onPrivateKeyMetadataJoined re-uploads the key. It is cleared on error, when a cloud needs
     * login, and once the setReAccess request is sent.
     */
    private boolean isReAccess = false;
    /**
     * Keeps isPrivateKeyReady to a single key fetch at a time. It is cleared when the key is read,
     * saved or fails to download, and in onError.
     */
    private boolean isProcessGetRSA = false;
    /**
     * The folder the client last listed or acted in. deleteLocalFile reads it to choose between
     * refreshing the shared list and the file list.
     */
    protected String currentParentId = Constants.MAIN_FOLDER;
    /**
     * The next four helpers are created on first use by their getters below, so other code should
     * go through the getters and not these fields, which may still be null.
     */
    private QuaraTraApi quaraTraApi;
    private Constructor constructor;
    private Worker worker;
    private MetaDataManager metaDataManager;

    /**
     * Holds the clients registered through the binder. onDestroy kills it, which drops every
     * registration.
     */
    final RemoteCallbackList<IRemoteServiceCallback> mCallbacks
            = new RemoteCallbackList<IRemoteServiceCallback>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate()");
        // Gives user an empty placeholder so the binder getters and the null checks in
        // getUserForVerifyToken work before anyone signs in.
        user = new User(null, null, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand()");
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind()");
        // Every bound client gets the same stub instance, so they all share this service's state.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, "onUnbind(intent)");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

        // Drops queued list refreshes so the handler does not run them for a service that is going
        // away. Callbacks are killed after that.
        mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
        mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        mCallbacks.kill();
        Log.i(LOG_TAG, "onDestroy() + Unregister all callbacks");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOG_TAG, "Task removed: " + rootIntent);
        super.onTaskRemoved(rootIntent);
        // When the task is swiped away, the application's onTerminate is called directly and the
        // service then stops itself.
        Application application = getApplication();
        application.onTerminate();
        this.stopSelf();
    }


    public MetaDataManager getMetaDataManager() {
        // Created once with this service and reused. Later calls return the same instance.
        if (metaDataManager == null) {
            metaDataManager = new MetaDataManager(this);
        }
        return metaDataManager;
    }

    public QuaraTraApi getQuaraTraApi() {
        // Built on first use and cached. Every request and callback in this class shares this one
        // API object.
        if (quaraTraApi == null) {
            quaraTraApi = new QuaraTraApi(this);
        }
        return quaraTraApi;
    }

    public Worker getWorker() {
        // Built on first use and cached. Upload, download and key-block traffic all run through
        // this single Worker.
        if (worker == null) {
            worker = new Worker(this);
        }
        return worker;
    }

    public Constructor getConstructor() {
        // Built on first use and cached. It prepares FileObject and key metadata and joins
        // downloaded chunks.
        if (constructor == null) {
            constructor = new Constructor(this);
        }
        return constructor;
    }


    /**
     * The IRemoteInterface is defined through IDL
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

        /**
         * Often you want to allow a service to call back to its clients.
         * This shows how to do so, by registering a callback interface with
         * the service.
         */
        public void registerCallback(IRemoteServiceCallback cb) {
            // Null callbacks are ignored. RemoteCallbackList keys entries on the callback's
            // binder, so registering the same client twice still leaves a single entry.
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        /**
         * Remove a previously registered callback interface.
         */
        public void unregisterCallback(IRemoteServiceCallback cb) {
            // Null is ignored. Unregistering a callback that was never registered changes nothing.
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }



        /**************************************************************************************
         ************************** SIGN_UP / SIGN_IN **********************************/

        public void signUpUser(final String email, final String nickName, final String password, final String mainPass) {
            // Binder calls arrive on a binder thread. Posting to the main looper keeps the
            // replacement of user and the steps after it on the main thread.
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // ANDROID_ID serves as this device's id in every server call that identifies the
                // device.
                String thisDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                user = new User(thisDeviceId, email, nickName, password, mainPass);
                // hashPass is SHA-256 of the password. privateCryptKey is SHA-256 of the nickname
                // followed by that hash, and it encrypts the private RSA key file. signInUser,
                // addThisDevice and the re-access join use the same derivation, so the same
                // nickname and password give the same crypt key on any device.
                user.setHashPass(Utils.getSHA256(password));
                user.setPrivateCryptKey(Utils.getSHA256(nickName + user.getHashPass()));
                // Sign-up goes on in the background. The server sign-up request is sent only after
                // every key block has uploaded (onBlockPrivateKeyUploadEvent, then
                // sendSignUpRequest).
                createAndLocalUploadPrivateKey();
            });
        }

        @Override
        public void signInUser(String nickName, String password) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                String thisDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                user = new User(thisDeviceId, nickName, password);
                user.setHashPass(Utils.getSHA256(password));
                user.setPrivateCryptKey(Utils.getSHA256(nickName + user.getHashPass()));
                // The server gets the device id, the password hash and a SHA-256 of the nickname,
                // not the plain nickname. Success arrives in onUserAuthFinished and failure in
                // onErrorSignIn.
                getQuaraTraApi().getQuaraTra().authUser(user.getThisDeviceId(), user.getHashPass(), Utils.getSHA256(user.getNickName()));
            });
        }

        public void deleteUser(String mainPass) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                user.setMainPass(mainPass);
                // The crypt key is encrypted under SHA-256 of the main password, the same form
                // sendSignUpRequest and addThisDevice send.
                String privateCryptKeyEncoded = Crypto.encryptString(
                        user.getPrivateCryptKey(), Utils.getSHA256(user.getMainPass()));
                CompositeDisposable disposableShare = new CompositeDisposable();
                // A success closes the dialog. A failure forwards the throwable's message as
                // dialog text, with no token or connection check.
                disposableShare.add(getQuaraTraApi().getQuaraTra().deleteUser(privateCryptKeyEncoded)
                        .subscribe(integer -> mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE),
                                throwable -> {
                                    sendMessage(throwable.getMessage(), null);
                                }));
            });
        }

        public void addThisDevice(String nickName, String password, String mainPass) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Called only so the Worker exists before the device is added. The returned value
                // is not used.
                getWorker();
                String thisDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                user = new User(thisDeviceId, nickName, password, mainPass);
                user.setHashPass(Utils.getSHA256(password));
                user.setPrivateCryptKey(Utils.getSHA256(nickName + user.getHashPass()));
                // The crypt key derived just above is sent encrypted under SHA-256 of the main
                // password. The outcome arrives in onAddDeviceOK or onErrorAddDevice.
                String privateCryptKeyEncoded = Crypto.encryptString(
                        user.getPrivateCryptKey(), Utils.getSHA256(user.getMainPass()));
                getQuaraTraApi().getQuaraTra().addDevice(user.getThisDeviceId(), privateCryptKeyEncoded);
            });
        }


        /* ******************************************************************************************************
         *  ********************************** RE_ACCESS GETTERS ********************************** */


        public void reAccess(final String userId, final String email, String password) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Set before the request so the key callbacks that follow take the re-access
                // branches.
                isReAccess = true;
                String thisDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                user = new User(thisDeviceId, email, password, userId);
                user.setHashPass(Utils.getSHA256(password));
                File privateKeyFile = getBaseContext().getFileStreamPath(Constants.PRIVATE_KEY_PATH);
                // The answer arrives in onGetReAccess, which decrypts the stored crypt key and
                // then follows the usual key-metadata path.
                getQuaraTraApi().getQuaraTra().getReAccess(thisDeviceId, privateKeyFile);
            });
        }


        // ************************** GETTERS **********************************
        public String getUserId() {
            // Returns null until onUserAuthFinished has stored the id from the server.
            return user.getUserId();
        }

        @Override
        public String[] getLoginData() {
            LoginData loginData = getLoginDataForFingerprint();
            // Without user data the service has asked for a new sign-in; the client gets null.
            if (loginData == null) return null;
            // Packed as {nickname, password} for the client.
            String loginDataReduce[] = new String[2];
            loginDataReduce[0] = loginData.getLogin();
            loginDataReduce[1] = loginData.getPassword();
            return loginDataReduce;
        }

        @Override
        public String[] getVerifyUser() {
            VerifiedUser userForVerifyToken = getUserForVerifyToken();
            // A null here means getUserForVerifyToken has already reset the service and asked the
            // UI for a new sign-in.
            if (userForVerifyToken == null) return null;
            // Packed as {device id, SHA-256 of password, SHA-256 of nickname}, the same values
            // signInUser sends to authUser.
            String verifyUserReduce[] = new String[3];
            verifyUserReduce[0] = userForVerifyToken.getThisDeviceId();
            verifyUserReduce[1] = userForVerifyToken.getHashPass();
            verifyUserReduce[2] = userForVerifyToken.getHashNickName();
            return verifyUserReduce;
        }

        public boolean isPrivateKeyReady() {
            // The key counts as ready once user holds a non-empty base64 private key, which
            // readPrivateKeyFromFile or key creation puts there.
            if (user.getPrivateKeyBase64() != null && !user.getPrivateKeyBase64().isEmpty()) {
                return true;
            } else if (!isProcessGetRSA) {
                isProcessGetRSA = true;
                mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
                sendMessage(getString(R.string.dialog_private_key_message), null);
                getPrivateKeyFromQuaraTra();
                return false;
            } else {
                return false;
            }
        }


        @Override
        public void getFileList(String parentId) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Two pseudo-folder ids go to the share listings and leave currentParentId alone.
                // Any other id is a real folder and becomes current. A null parentId throws, since
                // switch on a null String does.
                switch (parentId) {
                    case Constants.SHARE_FOLDER:
                        getQuaraTraApi().getQuaraTraShare().getSharedFileList();
                        break;
                    case Constants.SHARE_BY_ME_FOLDER:
                        getQuaraTraApi().getQuaraTraShare().getSharedFileListByMe();
                        break;
                    default:
                        currentParentId = parentId;
                        getQuaraTraApi().getQuaraTraFile().getFileList(parentId);
                }
            });

        }

        @Override
        public void clearLocalMetaDataMap() {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Clears the local metadata map, deletes downloaded files and refreshes both lists
                // so no stale entries stay on screen.
                getMetaDataManager().clearLocalMetaDataHashMap(true);
                Utils.deleteLocalDownloadedFiles(QuaraTraService.this);
                mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
            });
        }

        @Override
        public void logoutFromAllClouds() {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Runs the same local cleanup as after sign-up: cloud logout, metadata clear and
                // deletion of downloaded files.
                cleanLocalUserData();
            });

        }


        @Override
        public boolean isSomeCloudExist() {
            // True when the Worker reports at least one active cloud.
            return getWorker().getActiveClouds().size() > 0;
        }


        @Override
        public void initNewClouds(boolean isWriteSettings) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // After the clouds are re-read, the user is asked to update the key only when
                // clouds exist, key metadata is known, and MetaDataManager reports that the active
                // clouds differ from those holding the key blocks.
                ArrayList<ActiveCloud> activeClouds = getWorker().initActiveClouds(isWriteSettings);
                if (activeClouds.size() != 0) {
                    if (fromServerRSAMetaData != null) {
                        if (!getMetaDataManager().isActiveCloudsEqualsCloudsInBlocs(activeClouds,
                                fromServerRSAMetaData.getPrivate_key())) {
                            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_NEED_UPDATE_SHOW);
                        }
                    }
                }
            });
        }


        @Override
        public void updateRSAKeyMetaData(String mainPass) {
            // Unlike most binder methods, this one runs directly, not posted. It stores the main
            // password, which onBlockPrivateKeyUploadEvent uses to encrypt the crypt key once the
            // upload under the update path completes.
            user.setMainPass(mainPass);
            updatePrivateKeyToExternalCloud(Constants.PRIVATE_KEY_PATH_UPDATE);
        }


        /***********************************************************************************************
         *  ********************************** CLOUD_CLOUD FILE API ******************************** */

        @Override
        public void uploadFile(String filePath, String parentId) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                currentParentId = parentId;
                FileObject fileObject = null;
                try {
                    // The Constructor builds the FileObject from the path, parent, user id, active
                    // clouds and SHA-256 of the private key.
                    fileObject = getConstructor().prepareFileObject(
                            filePath, parentId, user.getUserId(),
                            getWorker().getActiveClouds(),
                            Utils.getSHA256(user.getPrivateKeyBase64()));
                    // The file is recorded only when both the random string and its encrypted form
                    // were produced. It goes into local metadata before the upload, so the list
                    // shows it while it is in progress.
                    if (fileObject.getRandomString() != null && fileObject.getEncryptedEncodingString() != null) {
                        getMetaDataManager().addFileObjectInLocalMetadataHashMap(fileObject);
                        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                        getWorker().uploadBlocksAccordingFileObject(fileObject);
                    } else {
                        Log.e(LOG_TAG, "uploadFile error RandomStringEncoding - ");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "uploadFile - ", e);
                }
            });
        }


        @Override
        public void addFolder(String parentId, String folderName) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // A folder is built locally, added to the map and sent to the server through the
                // file upload call, with no block upload.
                FileObject fileObject = getConstructor().prepareFileObjectFolder(folderName, parentId);
                getMetaDataManager().addFileObjectInLocalMetadataHashMap(fileObject);
                getQuaraTraApi().getQuaraTraFile().uploadFile(fileObject);
            });
        }

        @Override
        public void downloadFile(String fileId) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Without the key, the block keys could not be decrypted. isPrivateKeyReady also
                // starts a key fetch the first time this fails.
                if (isPrivateKeyReady()) {
                    FileObject fileObject = getMetaDataManager().getFileObjectInLocalMetadataHashMap(fileId);
                    if (fileObject != null) {
                        // Status is set to downloading and saved before the download starts, so
                        // checkFileDoNotUpload can resume the download after the key is loaded
                        // again.
                        fileObject.setStatus(Constants.STATUS_FILE_DOWNLOADING);
                        getMetaDataManager().saveLocalMetaData();
                        String parentId = fileObject.getParent();
                        // Files in the shared pseudo-folder use the shared-block download and
                        // refresh the shared list. Own files set the current folder and use the
                        // normal download.
                        if (parentId.equals(Constants.SHARE_FOLDER)) {
                            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
                            getWorker().downloadSharedBlocks(fileObject);
                        } else {
                            currentParentId = parentId;
                            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                            getWorker().downloadBlocksAccordingFileObject(fileObject);
                        }
                    } else {
                        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
                        sendMessage(getString(R.string.massage_download_file_not_exist), null);
                    }
                } else {
                    mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
                    sendMessage(getString(R.string.message_download_file_private_key_not_ready), null);
                }
            });
        }


        @Override
        public void renameFile(String fileId, String newFileName) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // The file must be in the local map, because getParent is called on the result.
                // The local copy and metadata name change only after the server confirms, in
                // onFileRename.
                FileObject fileObject = getMetaDataManager().getFileObjectInLocalMetadataHashMap(fileId);
                currentParentId = fileObject.getParent();
                getQuaraTraApi().getQuaraTraFile().rename(fileObject, newFileName);
            });
        }

        @Override
        public void moveFiles(List<FileObject> fileObjects, String destParent) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                QuaraTraApi quaraTraApi = getQuaraTraApi();
                for (FileObject fileObject : fileObjects) {
                    // Skips items already in the destination and a folder moved into itself. Every
                    // other item gets its own move request, and onFileMove then drops its local
                    // entry.
                    if (!fileObject.getParent().equals(destParent)
                            && !fileObject.getFileId().equals(destParent)) {
                        quaraTraApi.getQuaraTraFile().moveFile(fileObject.getFileId(), destParent);
                    }
                }
            });
        }


        @Override
        public void shareFile(FileObject clientFileObject, String userNickName) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                currentParentId = clientFileObject.getParent();
                // Uses the FileObject stored in the local map, not the client's instance, so
                // status and key changes made later land on the stored object. The next step is
                // onGetPublicRSA.
                FileObject fileObject = getMetaDataManager()
                        .getFileObjectInLocalMetadataHashMap(clientFileObject.getFileId());
                getQuaraTraApi().getQuaraTraShare().getPublicRSA(fileObject, userNickName);
            });
        }


        @Override
        public void updatePermissions(FileObject clientFileObject) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {

                FileObject fileObject = getMetaDataManager()
                        .getFileObjectInLocalMetadataHashMap(clientFileObject.getFileId());
                // Only the permissions are taken from the client's object. Everything else comes
                // from the stored copy.
                fileObject.setPermissions(clientFileObject.getPermissions());
                getQuaraTraApi().getQuaraTraShare().updatePermissions(fileObject);
            });
        }


        public void deleteLocalFile(FileObject fileObject) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                currentParentId = fileObject.getParent();
                FileObject fileObjectLocal = getMetaDataManager().getFileObjectInLocalMetadataHashMap(
                        fileObject.getFileId());
                // Deletes the decrypted local copy, not the server file. The plain-name check
                // keeps the path inside the app folder, and a successful delete sets the status
                // back to done.
                if (fileObjectLocal != null && isPlainFileName(fileObjectLocal.getName())) {
                    File file = new File(Utils.getQuaraTraFolder(QuaraTraService.this), fileObjectLocal.getName());
                    if (file.delete()) {
                        fileObjectLocal.setStatus(Constants.STATUS_FILE_DONE);
                    }
                }
                // currentParentId was just set from the file's parent, so the refreshed list is
                // the one that showed the file.
                if (currentParentId.equals(Constants.SHARE_FOLDER)) {
                    mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
                } else {
                    mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                }
            });
        }


        @Override
        public synchronized void removeFile(FileObject fileObject) {
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(() -> {
                // Type 0 is handled as a folder. Any other type is deleted on the server directly.
                if (fileObject.getType() != 0) {
                    getQuaraTraApi().getQuaraTraFile().deleteFile(fileObject.getFileId());
                } else {
                    // A folder that still holds uploading files is refused with a dialog that
                    // names it.
                    if (getMetaDataManager().isFolderContainUploadingFiles(fileObject.getFileId())) {
                        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
                        String message = getString(R.string.dialog_file_remove_uploading_error_folder)
                                + " \"" + fileObject.getName() + "\" "
                                + getString(R.string.dialog_file_remove_uploading_error);
                        sendMessage(message, null);
                    } else {
                        Queue<FileObject> removeFileQueue = getMetaDataManager().getRemoveFileQueue();
                        // The folder is queued for deletion and its id marked. Its children are
                        // then listed, and onGetFilesList expands subfolders before it drains the
                        // queue. If offer fails, nothing happens.
                        if (removeFileQueue.offer(fileObject)) {
                            getMetaDataManager().getRemoveFileListId().add(fileObject.getFileId());
                            getQuaraTraApi().getQuaraTraFile().getFileList(fileObject.getFileId());
                        }
                    }
                }
            });
        }

    };


    /* Handler for service messages*/
    private final Handler mHandler = new ServiceHandler(this);

    private void sendMessage(String text, Throwable throwable) {
        // The Message keeps the default what of 0. The text goes under the key "message" and, when
        // a throwable is given, its stack trace under "error". Callers often send a dialog code
        // first, and the single handler queue keeps the two in that order.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("message", text);
        if (throwable != null) {
            bundle.putString("error", Log.getStackTraceString(throwable));
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


    /****************************************************************************
     *  ********** CLOUD API CALL BACK ******************************************/
    @Override
    public void onSignUpUserFinished() {
        // Registration ends by clearing local user data, so the user then has to sign in.
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_COMPLETE);
        sendMessage(getString(R.string.dialog_registration_massage_ok), null);
        cleanLocalUserData();
    }

    @Override
    public void onUserAuthFinished(String userName) {
        // The server's user id is stored, and getUserId returns it from here on.
        user.setUserId(userName);
        mHandler.sendEmptyMessage(Constants.HANDLER_UI_AUTH_OK);
    }

    @Override
    public void onAddDeviceOK(String response) {
        // Closes the progress dialog and shows the device-added dialog. No service state changes
        // here.
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ADDED);
    }

    private void cleanLocalUserData() {
        // Logs out of every cloud, clears metadata (passing false, unlike clearLocalMetaDataMap)
        // and deletes downloaded files. The user object itself is kept.
        Worker worker = getWorker();
        worker.logoutFromClouds();
        getMetaDataManager().clearLocalMetaDataHashMap(false);
        Utils.deleteLocalDownloadedFiles(QuaraTraService.this);

    }


    @Override
    public void onGetReAccess(final PrivateKeyMetadata privateKeyMetadata,
                              String privateCryptKeyEncoded, String encryptAccessString) {
        // Reverses the encryption done at sign-up and add-device by decrypting with SHA-256 of the
        // main password. The encrypted access string is kept for onPrivateKeyMetadataJoined.
        user.setPrivateCryptKey(Crypto.decryptString(
                privateCryptKeyEncoded, Utils.getSHA256(user.getMainPass())));
        user.setEncryptAccessString(encryptAccessString);
        onGetPrivateKeyMetadata(privateKeyMetadata);

    }

    @Override
    public void onSetReAccess(PrivateKeyMetadata privateKeyMetadata, String response) {
        // A re-access save is handled as a normal key save, and then the recovered dialog is
        // shown.
        onSetPrivateKeyMetadata(privateKeyMetadata);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_RECOVERED);
    }


    @Override
    public void onGetPublicRSA(FileObject fileObject, String userNickName, String publicKey) {
        // Without the recipient's public key, sharing stops with a toast posted to the main
        // looper.
        if (publicKey == null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this, R.string.toast_recipient_key_error, Toast.LENGTH_LONG).show());
        } else {
            fileObject.setStatus(Constants.STATUS_FILE_SHARING);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
            // A file key not yet known is recovered by decrypting the stored encrypted string with
            // SHA-256 of the private key. Only the first 32 characters are kept, and a shorter
            // result leaves it null.
            if (fileObject.getRandomString() == null) {
                String randomString = Crypto.decryptString(fileObject.getEncryptedEncodingString(),
                        Utils.getSHA256(user.getPrivateKeyBase64()));
                if (randomString != null && randomString.length() >= 32) {
                    fileObject.setRandomString(randomString.substring(0, 32));
                }
            }
            // Sharing goes on only with a 32-character key. Otherwise the file stays in sharing
            // status with no message.
            if (fileObject.getRandomString() != null
                    && fileObject.getRandomString().length() == 32) {
                getConstructor().addUserShare(fileObject, userNickName, publicKey, fileObject.getRandomString());
                // When the permission list has more than one entry after the recipient is added,
                // only the permissions are updated. Otherwise the blocks are shared first, and the
                // chain onBlockShareEvent, updateBlocks, onUpdateBlocks and updatePermissions
                // follows.
                if (fileObject.getPermissions().size() > 1) {
                    getQuaraTraApi().getQuaraTraShare().updatePermissions(fileObject);
                } else {
                    getWorker().shareBlocks(fileObject);
                }
            }
        }
    }

    @Override
    public void onUpdateBlocks(FileObject fileObject) {
        // Block sharing has finished, so the permissions update completes the share.
        getQuaraTraApi().getQuaraTraShare().updatePermissions(fileObject);
    }

    @Override
    public void onUpdatePermissions(FileObject fileObject) {
        // Ends a share or permission change. Status is set back to done, saved and shown.
        fileObject.setStatus(Constants.STATUS_FILE_DONE);
        getMetaDataManager().saveLocalMetaData();
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
    }

    @Override
    public void onGetFilesList(ArrayList<FileObject> fileObjects, String parent) {
        boolean isRemoveFileQueueEmpty = true;
        // A non-empty listing takes its parent from the first item, so all items are treated as
        // children of that folder. Local entries missing from the listing are removed and each
        // listed item is stored.
        if (!fileObjects.isEmpty()) {
            ArrayList<FileObject> fileObjectsFromLDB = getMetaDataManager()
                    .getFileObjectsFromLocalMetadataHashMap(fileObjects.get(0).getParent());
            getMetaDataManager().deleteLocalFileObjectIfNeed(fileObjectsFromLDB, fileObjects);
            for (FileObject fileObject : fileObjects) {
                getMetaDataManager().addFileObjectInLocalMetadataHashMap(fileObject);
                // Both operands are evaluated (non-short-circuit &). For each folder
                // MetaDataManager marks for removal, its children are requested, so removal goes
                // down the tree and the queue is not drained yet.
                boolean isStartDeletingFilesFromRemoveFileQueue = getMetaDataManager().isFileNeedRemove(fileObject)
                        & fileObject.getType() == 0;
                if (isStartDeletingFilesFromRemoveFileQueue) {
                    isRemoveFileQueueEmpty = false;
                    getQuaraTraApi().getQuaraTraFile().getFileList(fileObject.getFileId());
                }
            }
        } else {
            // An empty listing uses the parent argument, so that folder's local entries are
            // reconciled against nothing.
            ArrayList<FileObject> fileObjectsFromLDB = getMetaDataManager().getFileObjectsFromLocalMetadataHashMap(parent);
            getMetaDataManager().deleteLocalFileObjectIfNeed(fileObjectsFromLDB, fileObjects);
        }

        // The queue is drained only after a listing finds no marked folder left to expand.
        if (isRemoveFileQueueEmpty) {
            startDeletingFilesFromRemoveFileQueue();
        }
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
    }

    @Override
    public void onGetSharedList(ArrayList<FileObject> fileObjects) {
        // As with file lists, the parent comes from the first item. An empty result clears every
        // shared entry held locally.
        if (!fileObjects.isEmpty()) {
            String parent = fileObjects.get(0).getParent();
            ArrayList<FileObject> fileObjectsFromLDB = getMetaDataManager()
                    .getFileObjectsFromLocalMetadataHashMap(parent);
            getMetaDataManager().deleteLocalFileObjectIfNeed(fileObjectsFromLDB, fileObjects);
            for (FileObject fileObject : fileObjects) {
                getMetaDataManager().addFileObjectInLocalMetadataHashMap(fileObject);
            }
        } else {
            getMetaDataManager().deleteAllSharedFilesInLocalMetadataHashMap();
        }
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
    }

    @Override
    public void onGetSharedListByMe(ArrayList<FileObject> fileObjects) {

    }

    @Override
    public void onFileUploaded(FileObject fileObject) {
        // Progress goes back to 0 and the state is saved. Then the origin block files are deleted
        // from the cache, because the upload no longer needs them.
        fileObject.setStatus(Constants.STATUS_FILE_DONE);
        fileObject.setProgress(0);
        getMetaDataManager().saveLocalMetaData();
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        if (fileObject.getBlocks() != null) {
            for (BlockContainer blockContainer : fileObject.getBlocks()) {
                // Only plain names are used, so a name from metadata cannot point outside the
                // cache folder.
                if (isPlainFileName(blockContainer.getOrigin().getName())) {
                    File file = new File(Utils.getQuaraTraCacheFolder(this), blockContainer.getOrigin().getName());
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onFileDeleted(String fileId, FileObject fileObject) {
        // With no local entry, only the list is refreshed. Otherwise the entry, its blocks on the
        // clouds and any decrypted local copy are removed.
        FileObject fileObjectInLocalMetadataHashMap = getMetaDataManager()
                .getFileObjectInLocalMetadataHashMap(fileId);
        if (fileObjectInLocalMetadataHashMap != null) {
            getMetaDataManager().deleteFileObjectInLocalMetadataHashMap(fileObjectInLocalMetadataHashMap);
            if (fileObjectInLocalMetadataHashMap.getBlocks() != null) {
                if (!fileObjectInLocalMetadataHashMap.getBlocks().isEmpty()) {
                    getWorker().deleteBlocks(fileObjectInLocalMetadataHashMap.getBlocks());
                }
            }
            File file = new File(Utils.getQuaraTraFolder(this),
                    fileObjectInLocalMetadataHashMap.getName());
            if (isPlainFileName(fileObjectInLocalMetadataHashMap.getName()) && file.exists()) {
                file.delete();
            }
        }
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
    }


    @Override
    public void onFileRename(FileObject fileObject, String newFileName) {
        File file = new File(Utils.getQuaraTraFolder(this), fileObject.getName());
        // The local file is renamed only when both names are plain and the file exists. The
        // metadata name changes in every case.
        if (isPlainFileName(fileObject.getName()) && isPlainFileName(newFileName) && file.exists()) {
            file.renameTo(new File(Utils.getQuaraTraFolder(this), newFileName));
        }
        fileObject.setName(newFileName);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        getMetaDataManager().saveLocalMetaData();
    }

    @Override
    public void onFileMove(String originFileId) {
        // The moved entry leaves the old folder's local list. It reappears when the destination
        // folder is listed.
        getMetaDataManager().deleteFileObjectInLocalMetadataHashMap(
                getMetaDataManager().getFileObjectInLocalMetadataHashMap(originFileId));
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
    }

    /*************************************************************************************
     ****************** GET / SET PRIVATE KEY ******************************************** */

    @Override
    public void onGetPrivateKeyMetadata(PrivateKeyMetadata fromServerRSAMetaData) {
        // The server layout is stored first, so initNewClouds and onSetPrivateKeyMetadata can use
        // it.
        if (fromServerRSAMetaData != null) {
            this.fromServerRSAMetaData = fromServerRSAMetaData;
            // That check also starts loading the key from the app's files folder when every block
            // is already there. Only then are the clouds skipped.
            if (!isChunksDownloadedFromLocalFolder(fromServerRSAMetaData)) {
                if (isReAccess) {
                    Log.i(LOG_TAG, "onGetPrivateKeyMetadata() IsReAccess = true");
                    // During re-access, a cloud that holds key blocks but needs login stops the
                    // process. Its id is sent as the message text, and the flag is cleared.
                    int idCloudIsLostLogin = getMetaDataManager().getFirstCloudIdNeededLogin(
                            fromServerRSAMetaData.getPrivate_key(),
                            getWorker().getActiveCloudsWithLocal()
                    );
                    if (idCloudIsLostLogin >= 0) {
                        sendMessage(String.valueOf(idCloudIsLostLogin), null);
                        isReAccess = false;
                    } else {
                        getWorker().downloadPrivateKey(fromServerRSAMetaData);
                    }
                } else {
                    getWorker().downloadPrivateKey(fromServerRSAMetaData);
                }
            }
        } else {
            // No key metadata on the server: the key dialog reports that the key file does not
            // exist.
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
            sendMessage("File private_key NOT Exists", null);
            Log.e(LOG_TAG, "===== File private_key NOT Exists ======");
        }
    }

    @Override
    public void onSetPrivateKeyMetadata(PrivateKeyMetadata privateKeyMetadata) {
        // The old layout's blocks are removed from the clouds and local storage before the new
        // layout replaces it, so a key update leaves one copy.
        removeRSABlocksFromEverywhere(fromServerRSAMetaData);
        fromServerRSAMetaData = privateKeyMetadata;
        // Temp files are cleared, the dialog is closed and the key-fetch guard is reset, then a
        // toast is posted on the main looper.
        deleteRSATempFilesIfNeed(privateKeyMetadata);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
        isProcessGetRSA = false;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this, R.string.toast_private_key_updated, Toast.LENGTH_LONG).show());
    }


    /**********************************************************************************************
     * ************************** ERRORS HANDLING ***************************** */

    @Override
    public void onErrorSignUp(String error) {
        Log.e(LOG_TAG, "onErrorSignUp() - errorMsg:: " + error);
        // The key blocks uploaded for this sign-up are removed, so a retry starts clean.
        removeRSABlocksFromEverywhere(tempRSAMetaData);
        // isTokenOrConnectError reports token and connection failures itself, so only other errors
        // get the registration error dialog here.
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_REGISTRATION_ERROR);
            sendMessage(error, null);
        }
    }

    @Override
    public void onErrorSignIn(String error) {
        Log.e(LOG_TAG, "onErrorSignIn() - errorMsg:: " + error);
        // Sign-in failures show only the auth-error dialog, without the error text.
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_AUTH_ERROR);
        }
    }

    @Override
    public void onErrorAddDevice(String error) {
        Log.e(LOG_TAG, "onErrorAddDevice() - errorMsg:: " + error);
        // Add-device failures show their own error dialog, unless the error was already handled as
        // a token or connection failure.
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_ADD_DEVICE_ERROR);
        }
    }



    @Override
    public void onErrorGetReAccess(String error) {
        // Always closes the dialog and shows the re-access error, with no token or connection
        // check.
        Log.e(LOG_TAG, "onErrorGetReAccess() - errorMsg:: " + error);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_ERROR);
    }


    @Override
    public void onErrorSetReAccess(String error) {
        Log.e(LOG_TAG, "onErrorSetReAccess() - errorMsg:: " + error);
        // Removes the blocks of the re-access key upload before the error is reported.
        removeRSABlocksFromEverywhere(tempRSAMetaData);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_LOGIN_SHOW_DIALOG_RE_ACCESS_ERROR);
        }
    }



    @Override
    public void onErrorGetFileList(String error) {
        Log.e(LOG_TAG, "onErrorGetFileList() - errorMsg:: " + error);
        // The file list is refreshed after the message, so the UI shows whatever the local map
        // still holds.
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        }
    }

    @Override
    public void onErrorUploadFile(FileObject fileObject, String error) {
        // The error text is shown only when it is not a token or connection failure.
        Log.e(LOG_TAG, "onErrorUploadFile() - errorMsg:: " + error);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
        // Runs for any error: the local entry, the cached origin blocks and any uploaded blocks
        // are dropped, so the upload has to start over.
        getMetaDataManager().deleteFileObjectInLocalMetadataHashMap(fileObject);
        List<BlockContainer> blocks = fileObject.getBlocks();
        if (blocks != null) {
            if (!blocks.isEmpty()) {
                for (BlockContainer blockContainer : fileObject.getBlocks()) {
                    if (isPlainFileName(blockContainer.getOrigin().getName())) {
                        File file = new File(Utils.getQuaraTraCacheFolder(this), blockContainer.getOrigin().getName());
                        file.delete();
                    }
                }
                getWorker().deleteBlocks(fileObject.getBlocks());
            }
        }
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
    }

    @Override
    public void onErrorDeleteFile(String error) {
        // Only the message is shown. The local entry stays until a listing or onFileDeleted
        // removes it.
        Log.e(LOG_TAG, "onErrorDeleteFile() - errorMsg:: " + error);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }

    @Override
    public void onErrorSetPrivateKeyMetadata(String error) {
        Log.e(LOG_TAG, "onErrorSetPrivateKeyMetadata() - errorMsg:: " + error);
        // The partial key upload is removed, and the error text is sent with no dialog code.
        removeRSABlocksFromEverywhere(tempRSAMetaData);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            sendMessage(error, null);
        }
    }


    /**
     *************************************************************************************
     ************************************* RSA SHARE *************************************
     */

    @Override
    public void onErrorGetPublicRSA(String error) {
        Log.e(LOG_TAG, "onErrorGetPublicRSA() - errorMsg:: " + error);
        // Shows the error when the recipient's key lookup fails for a reason other than a token or
        // connection failure.
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }

    @Override
    public void onErrorUpdateBlocks(String error) {
        // Shows the error when the block update that ends a share fails. The file keeps its
        // current status.
        Log.e(LOG_TAG, "onErrorUpdateBlocks() - errorMsg:: " + error);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }

    @Override
    public void onErrorUpdatePermissions(FileObject fileObject, String error) {
        Log.e(LOG_TAG, "onErrorUpdatePermissions() - errorMsg:: " + error);
        // The file's status is set back to done only on errors other than token or connection
        // failures.
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            fileObject.setStatus(Constants.STATUS_FILE_DONE);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }


    @Override
    public void onErrorGetSharedList(String error) {
        Log.e(LOG_TAG, "onErrorGetSharedList() - errorMsg::" + error);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        // The shared list is refreshed before the error is shown.
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }

    @Override
    public void onErrorGetSharedListByMe(String error) {
        Log.e(LOG_TAG, "onErrorGetSharedListByMe() - errorMsg::" + error);
        // The by-me list is refreshed first, whatever kind of error it is.
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_BY_ME);
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }



    @Override
    public void onError(String error) {
        Log.e(LOG_TAG, "onError() - errorMsg:: " + error);
        // Both key-flow flags are reset, so a later isPrivateKeyReady call can start a new fetch.
        isReAccess = false;
        isProcessGetRSA = false;
        boolean isTokenOrConnectError = isTokenOrConnectError(error);
        if (!isTokenOrConnectError) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(error, null);
        }
    }

    /**
     * error must be non-null. This method has side effects: it reports the case itself and returns
     * true, so callers skip their own handling. "invalid_token" anywhere forces a re-login.
     * "Failed to connect to" is exactly 20 characters, so that phrase alone, with nothing after
     * it, does not match. "Unable to resolve host" is 22, so any message containing it passes the
     * length test.
     */
    private boolean isTokenOrConnectError(String error) {
        if (error.contains("invalid_token")) {
            sendGoOnLoginAndCleanService();
            return true;
        } else if (error.length() > 20 && error.contains("Failed to connect to")) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(getString(R.string.dialog_massage_failed_to_connect_to), null);
            return true;
        } else if (error.length() > 20 && error.contains("Unable to resolve host")) {
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
            sendMessage(getString(R.string.dialog_massage_failed_to_connect_to), null);
            return true;
        }
        return false;
    }


    @Override
    public synchronized void onBlockUploadEvent(FileObject fileObject, Block block) {
        // Events for a file already marked done are ignored, so late events cannot move its status
        // back.
        if (fileObject.getStatus() != Constants.STATUS_FILE_DONE) {
            fileObject.setStatus(Constants.STATUS_FILE_UPLOADING);
            block.setStatus(Constants.STATUS_CHUNK_UPLOADED);
            // Each container holds an origin and a duplicate, so a file is complete at twice the
            // container count. With 3 containers, the 6th uploaded block sends the file metadata
            // to the server, and onFileUploaded follows.
            int countUploadedBlocks = getMetaDataManager().getCountUploadedBlocks(fileObject.getBlocks());
            fileObject.setProgress(countUploadedBlocks);
            getMetaDataManager().saveLocalMetaData();
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
            if (countUploadedBlocks == (fileObject.getBlocks().size() * 2)) {
                getQuaraTraApi().getQuaraTraFile().uploadFile(fileObject);
            }
        }
    }

    @Override
    public synchronized void onBlockDownloadEvent(FileObject fileObject, Block block) {
        fileObject.setStatus(Constants.STATUS_FILE_DOWNLOADING);
        block.setStatus(Constants.STATUS_CHUNK_DOWNLOADED);
        // The file key is worked out once, on the first block event. Own files decrypt it with
        // SHA-256 of the private key, and shared files RSA-decrypt it with the private key.
        if (fileObject.getRandomString() == null) {
            String randomString = null;
            try {
                if (fileObject.getEncryptedEncodingString() != null) {
                    randomString = Crypto.decryptString(fileObject.getEncryptedEncodingString(),
                            Utils.getSHA256(user.getPrivateKeyBase64()));
                } else if (fileObject.getEncryptRSAEncodingString() != null) {
                    RSAStep rsaStep = new RSAStep();
                    randomString = rsaStep.decryptWithPrivateKey(
                            fileObject.getEncryptRSAEncodingString(),
                            user.getPrivateKeyBase64()
                    );
                }
            } catch (Exception e) {
                // Returns before progress is saved. The block stays marked downloaded, but the
                // file is not joined.
                e.printStackTrace();
                mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
                sendMessage("Error decrypting randomString for file", e);
                return;
            }
            // A key shorter than 32 characters is refused. Otherwise only the first 32 characters
            // are kept, the same as in onGetPublicRSA.
            if (randomString == null || randomString.length() < 32) {
                mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
                sendMessage("Error decrypting randomString for file", null);
                return;
            }
            fileObject.setRandomString(randomString.substring(0, 32));
        }
        int countDownloadedBlocks = getMetaDataManager().getCountDownloadedBlocks(fileObject);
        fileObject.setProgress(countDownloadedBlocks);
        getMetaDataManager().saveLocalMetaData();
        if (fileObject.getParent().equals(Constants.SHARE_FOLDER)) {
            // Removing pending messages before sending one collapses a burst of block events into
            // a single list refresh.
            mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
        } else {
            mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_FILE_LIST);
            mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        }
        if (fileObject.getRandomString() != null) {
            // One copy per container is enough here, unlike uploads. With 4 containers, the 4th
            // downloaded block starts the join. Block statuses go back to preparing, and status
            // JOINING lets checkFileDoNotUpload rejoin after a restart.
            if (countDownloadedBlocks == fileObject.getBlocks().size()) {
                for (BlockContainer blockContainer : fileObject.getBlocks()) {
                    blockContainer.getOrigin().setStatus(Constants.STATUS_CHUNK_PREPARING);
                    blockContainer.getDuplicate().setStatus(Constants.STATUS_CHUNK_PREPARING);
                }
                fileObject.setStatus(Constants.STATUS_FILE_JOINING);
                if (fileObject.getParent().equals(Constants.SHARE_FOLDER)) {
                    mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
                    mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
                } else {
                    mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                    mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                }
                getConstructor().joinFileFromChunks(fileObject);
            }
        }

    }


    @Override
    public synchronized void onBlockPrivateKeyUploadEvent(PrivateKeyMetadata privateKeyMetadata, Block block) {
        block.setStatus(Constants.STATUS_CHUNK_UPLOADED);
        try {
            // Waits until every key block is uploaded. The file path the key was written to then
            // decides the next step.
            if (getMetaDataManager().isAllBlocksUploaded(privateKeyMetadata.getPrivate_key())) {
                // The update path means a key update, so the metadata and encrypted crypt key are
                // saved with setPrivateKeyMetadata, and the answer comes in
                // onSetPrivateKeyMetadata.
                if (privateKeyMetadata.getPath().equals(getBaseContext().getFileStreamPath(Constants.PRIVATE_KEY_PATH_UPDATE).getPath())) {
                    String privateCryptKeyEncoded = Crypto.encryptString(
                            user.getPrivateCryptKey(), Utils.getSHA256(user.getMainPass()));
                    getQuaraTraApi().getQuaraTraPrivateKey().setPrivateKeyMetadata(privateKeyMetadata, privateCryptKeyEncoded);
                } else if (privateKeyMetadata.getPath().equals(getBaseContext().getFileStreamPath(Constants.PRIVATE_KEY_PATH_RE_ACCESS).getPath())) {
                    String privateCryptKeyEncoded = Crypto.encryptString(
                            user.getPrivateCryptKey(), Utils.getSHA256(user.getMainPass()));
                    getQuaraTraApi().getQuaraTra().setReAccess(user.getThisDeviceId(),
                            user.getHashAccessString(),
                            privateCryptKeyEncoded,
                            user.getHashPass(),
                            Utils.getSHA256(user.getNickName()),
                            privateKeyMetadata
                    );
                    isReAccess = false;
                } else {
                    // Any other path is the key made at sign-up. Temp files are cleared and the
                    // sign-up request is sent.
                    deleteRSATempFilesIfNeed(privateKeyMetadata);
                    sendSignUpRequest(privateKeyMetadata);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }


    @Override
    public synchronized void onBlockPrivateKeyDownloadEvent(PrivateKeyMetadata privateKeyMetadata, Block block) {
        block.setStatus(Constants.STATUS_CHUNK_DOWNLOADED);
        // Once every key container has a downloaded block, the Constructor joins the key, and
        // onPrivateKeyMetadataJoined follows.
        int count = getMetaDataManager().getCountDownloadedBlocksPrivateKey(privateKeyMetadata);
        if (count == privateKeyMetadata.getPrivate_key().size()) {
            try {
                getConstructor().joinPrivateKey(privateKeyMetadata);
            } catch (Exception e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
    }


    @Override
    public void onBlockShareEvent(FileObject fileObject, Block block) {
        Log.e(LOG_TAG, "onBlockShareEvent blockName = " + block.getName());
        // As with uploads, both copies of each container are shared. The block update starts at
        // twice the container count.
        block.setStatus(Constants.STATUS_CHUNK_SHARED);
        int count = getMetaDataManager().getCountSharedBlocks(fileObject);
        if (count == fileObject.getBlocks().size() * 2) {
            getQuaraTraApi().getQuaraTraShare().updateBlocks(fileObject);
        }
    }

    @Override
    public void onBlockRemoveEvent() {

    }


    @Override
    public void onErrorUploadBlockEvent(FileAbstractModel fileAbstractModel, BlockContainer blockContainer, Block block, Throwable throwable) {
        // The user is told the upload stopped. Connectivity is then checked every 5 seconds.
        block.setStatus(Constants.STATUS_CHUNK_ERROR_UPLOADING);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
        String message = getString(R.string.dialog_error_upload_no_connection_first)
                + fileAbstractModel.getName()
                + getString(R.string.dialog_error_upload_no_connection_second);
        sendMessage(message, null);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(
                startCheckInternet().subscribe(aBoolean -> {
                    // On the first connected tick, the block is retried (FileObject only) and
                    // polling stops. While offline, polling goes on.
                    if (aBoolean) {
                        if (fileAbstractModel instanceof FileObject) {
                            getWorker().attemptUploadBLockAgain((FileObject) fileAbstractModel, blockContainer, block);
                        }
                        compositeDisposable.dispose();
                    }
                })
        );
    }

    @Override
    public void onErrorDownloadBlockEvent(FileAbstractModel fileAbstractModel, Block block, Throwable throwable) {
        block.setStatus(Constants.STATUS_CHUNK_ERROR_DOWNLOADING);
        try {
            // Key downloads and file downloads share this path. The block list comes from
            // whichever model type failed.
            List<BlockContainer> blockContainers = null;
            if (fileAbstractModel instanceof FileObject) {
                blockContainers = ((FileObject) fileAbstractModel).getBlocks();
            } else if (fileAbstractModel instanceof PrivateKeyMetadata) {
                blockContainers = ((PrivateKeyMetadata) fileAbstractModel).getPrivate_key();
            }

            int indexOf = -1;
            for (BlockContainer blockContainer : blockContainers) {
                String originCheckSum = blockContainer.getOrigin().getCheckSum();
                // Finds the container whose origin checksum matches the failed block.
                if (originCheckSum.equals(block.getCheckSum())) {
                    indexOf = blockContainers.indexOf(blockContainer);
                    break;
                }
            }
            if (indexOf != -1) {
                // If the duplicate has not failed too, it is fetched, using the shared-block
                // download for files that carry an RSA-encrypted key.
                if (blockContainers.get(indexOf).getDuplicate().getStatus() != Constants.STATUS_CHUNK_ERROR_DOWNLOADING) {
                    if (fileAbstractModel instanceof FileObject
                            && ((FileObject) fileAbstractModel).getEncryptRSAEncodingString() != null) {
                        Block duplicate = blockContainers.get(indexOf).getDuplicate();
                        getWorker().downloadSharedBlock((FileObject) fileAbstractModel, duplicate);
                    } else {
                        getWorker().downloadBlock(fileAbstractModel, blockContainers.get(indexOf).getDuplicate());
                    }
                } else {
                    // If both copies failed, the user is told which cloud held the duplicate. All
                    // blocks are reset, and the file goes back to done, or, for a key, the fetch
                    // guard is cleared.
                    int cloudId = blockContainers.get(indexOf).getDuplicate().getCloudId();
                    mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
                    sendMessage(getString(R.string.dialog_error_downloaded_chunks)
                            + "\n"
                            + Constants.getCloudName(cloudId)
                            + "\n" + "and try again", null);
                    for (BlockContainer blockContainer : blockContainers) {
                        blockContainer.getOrigin().setStatus(Constants.STATUS_CHUNK_PREPARING);
                        blockContainer.getDuplicate().setStatus(Constants.STATUS_CHUNK_PREPARING);
                    }
                    if (fileAbstractModel instanceof FileObject) {
                        ((FileObject) fileAbstractModel).setStatus(Constants.STATUS_FILE_DONE);
                        getMetaDataManager().saveLocalMetaData();
                        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                    } else {
                        isProcessGetRSA = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and recorded with Crashlytics, not thrown.
            Log.e(LOG_TAG, "onErrorDownloadBlockEvent", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    @Override
    public void onErrorBlockShare(FileObject fileObject, String throwable) {
        Log.e(LOG_TAG, "onErrorBlockShare = " + throwable);
    }

    @Override
    public void onErrorNeedAddCloud(FileObject fileObject, Block block, String message) {
        // Forwards the message with the dialog code, so the user sees which cloud is needed.
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
        sendMessage(message, null);
    }

    @Override
    public void onPrivateKeyMetadataJoined(PrivateKeyMetadata privateKeyMetadata) {
        try {
            Log.v(LOG_TAG, "onPrivateKeyMetadataJoined()");
            File privateKeyFile = getBaseContext().getFileStreamPath(Constants.PRIVATE_KEY_PATH);
            // Decrypts the key file into user. The cached key chunks are then deleted.
            readPrivateKeyFromFile(privateKeyFile);
            String cacheFolderPath = new File(Utils.getQuaraTraCacheFolder(this)).getPath();
            for (BlockContainer blockContainer : privateKeyMetadata.getPrivate_key()) {
                if (isPlainFileName(blockContainer.getOrigin().getName())) {
                    File file = new File(cacheFolderPath, blockContainer.getOrigin().getName());
                    file.delete();
                }
            }
            deleteRSATempFilesIfNeed(privateKeyMetadata);
            // With the key loaded, uploads, downloads and joins stopped earlier are resumed.
            checkFileDoNotUpload();
            if (isReAccess) {
                // sendSignUpRequest stored the access string encrypted under SHA-256 of the
                // private key, with its SHA-256 as the access hash. Decrypting and hashing here
                // rebuilds that hash, the crypt key is derived again from the new password, and
                // the key is re-uploaded under the re-access path.
                user.setHashAccessString(Utils.getSHA256(Crypto.decryptString(
                        user.getEncryptAccessString(),
                        Utils.getSHA256(user.getPrivateKeyBase64()))));
                user.setPrivateCryptKey(Utils.getSHA256(user.getNickName() + user.getHashPass()));
                updatePrivateKeyToExternalCloud(Constants.PRIVATE_KEY_PATH_RE_ACCESS);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "onPrivateKeyMetadataJoined()", e);

        }
    }

    @Override
    public void onJoinPrivateKeyError(PrivateKeyMetadata privateKeyMetadata, Throwable throwable) {
        // A key join failure is sent as a message with the throwable's stack trace attached.
        sendMessage("ERROR ", throwable);
    }

    @Override
    public void onFileJoinEvent(FileObject fileObject) {
        Log.e(LOG_TAG, "onFileJoinEvent():: " + fileObject.getName());
        // PREVIEW marks the decrypted file as available locally. Both lists are refreshed, since
        // the file may belong to either.
        fileObject.setStatus(Constants.STATUS_FILE_PREVIEW);
        fileObject.setProgress(0);
        deleteTempBlocks(fileObject);
        getMetaDataManager().saveLocalMetaData();
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);

    }

    @Override
    public void onErrorFileJoinEvent(FileObject fileObject, String errorMsg) {
        // A failed join resets the file to done and deletes the partial output and the temp blocks
        // before the error is shown.
        fileObject.setProgress(0);
        fileObject.setStatus(Constants.STATUS_FILE_DONE);
        if (isPlainFileName(fileObject.getName())) {
            File file = new File(Utils.getQuaraTraFolder(this), fileObject.getName());
            file.delete();
        }
        deleteTempBlocks(fileObject);
        getMetaDataManager().saveLocalMetaData();
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_FILE_SHOW);
        sendMessage(fileObject.getName() + "\n" + errorMsg, null);
    }

    private void deleteTempBlocks(FileObject fileObject) {
        // Only origin block names are used. Names that are not plain are skipped, so nothing
        // outside the cache folder is touched.
        for (BlockContainer blockContainer : fileObject.getBlocks()) {
            if (!isPlainFileName(blockContainer.getOrigin().getName())) {
                continue;
            }
            File file = new File(Utils.getQuaraTraCacheFolder(this), blockContainer.getOrigin().getName());
            file.delete();
            file = new File(Utils.getQuaraTraCacheFolder(this), blockContainer.getOrigin().getName());
            file.delete();
        }
    }

    private static boolean isPlainFileName(String name) {
        // True only for a single path component: "a.txt" passes, while "dir/a", "../a", ".", ".."
        // and empty or null names fail. Every place that builds a local File from a metadata name
        // checks it first.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    @Override
    public void onGetCloudUserInfo(CloudInfo cloudResponse) {
        // Only signals the UI that cloud space changed. The response object is not read.
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_CLOUD_SPACE_CHANGE);
    }


    public void createAndLocalUploadPrivateKey() {
        // Each call runs on a new single-thread executor, so key generation stays off the main
        // thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            File privateKeyFile = getBaseContext()
                    .getFileStreamPath(Constants.PRIVATE_KEY_PATH);
            // Any old key file is removed before the new pair is created.
            privateKeyFile.delete();
            RSAStep rsaStep = new RSAStep();
            try {
                rsaStep.generateKeys();
                user.setPrivateKeyBase64(rsaStep.getPrivateBase64());
                FileOutputStream fos = openFileOutput(Constants.PRIVATE_KEY_PATH, MODE_PRIVATE);
                // The key is encrypted under the crypt key, and its base64 form is decoded to raw
                // bytes for the file. readPrivateKeyFromFile reverses this with
                // encodingFileToBase64 and then decryption.
                fos.write(Base64.decode(Crypto
                        .encryptString(rsaStep.getPrivateBase64(), user.getPrivateCryptKey()),
                        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE));
                fos.close();
                // Only a key that was made and written is split and uploaded.
                ArrayList<ActiveCloud> clouds = new ArrayList<>();
                // At sign-up the key is split only onto the local cloud. The public key is
                // attached for the server.
                clouds.add(getWorker().getLocalActiveCloud());
                tempRSAMetaData = getConstructor().preparePrivateKeyMetadata(privateKeyFile, clouds);
                tempRSAMetaData.setPublicKey(rsaStep.getPublicBase64());
                getWorker().uploadPrivateKey(tempRSAMetaData, clouds);
            } catch (Exception e) {
                // Any failure shows the key dialog with a stack trace, and no sign-up request is
                // sent.
                mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
                sendMessage("Error create Private/Public Key", e);
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        });
    }

    private void updatePrivateKeyToExternalCloud(String privateFileName) {
        // The key dialog stays up until onSetPrivateKeyMetadata or a failure closes it.
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
        try {
            File privateKeyFile = getBaseContext().getFileStreamPath(privateFileName);
            privateKeyFile.delete();
            FileOutputStream fos = openFileOutput(privateFileName, MODE_PRIVATE);
            // Uses the same file encoding as key creation, but with the private key already held
            // in user.
            fos.write(Base64.decode(Crypto
                    .encryptString(user.getPrivateKeyBase64(), user.getPrivateCryptKey()),
                    Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_CLOSE));
            fos.close();
            // The key goes to all active clouds, or only to the local cloud when none exist.
            // tempRSAMetaData is kept so the error callbacks can remove a partial upload.
            ArrayList<ActiveCloud> clouds = new ArrayList<>(getWorker().getActiveClouds());
            if (clouds.size() < 1) {
                clouds.add(getWorker().getLocalActiveCloud());
            }
            tempRSAMetaData = getConstructor().preparePrivateKeyMetadata(privateKeyFile, clouds);
            getWorker().uploadPrivateKey(tempRSAMetaData, clouds);
        } catch (IOException e) {
            sendMessage("Error update Private Key", e);
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    private boolean isChunksDownloadedFromLocalFolder(PrivateKeyMetadata fromServerRSAMetaData) {
        boolean isAllBlocksUploaded = true;
        String privateKeyFolder = getBaseContext().getFileStreamPath(Constants.PRIVATE_KEY_PATH).getParent();
        // Checks every block without stopping early. Any missing origin file means the clouds must
        // be used.
        for (BlockContainer blockContainer : fromServerRSAMetaData.getPrivate_key()) {
            if (!new File(privateKeyFolder, blockContainer.getOrigin().getName()).exists()) {
                isAllBlocksUploaded = false;
            }
        }
        if (isAllBlocksUploaded) {
            // Side effect: when all chunks are present, loading from the local folder starts here,
            // and the caller skips the cloud download.
            getWorker().downloadPrivateKeyChunkFromClientFolder(fromServerRSAMetaData, privateKeyFolder);
        }
        return isAllBlocksUploaded;
    }


    public void getPrivateKeyFromQuaraTra() {
        Log.i(LOG_TAG, "getPrivateKeyFromQuaraTra");
        File privateKeyFile = getBaseContext().getFileStreamPath(Constants.PRIVATE_KEY_PATH);
        // The reply arrives in onGetPrivateKeyMetadata, or in onError.
        getQuaraTraApi().getQuaraTraPrivateKey().getPrivateKeyMetadata(privateKeyFile);
    }


    public void readPrivateKeyFromFile(File privateKeyFile) throws IOException {
        String encodingPrivateKey = Crypto.encodingFileToBase64(privateKeyFile);
        // Decrypts with the crypt key, then deletes the encrypted file. The key is then held only
        // in memory, and the guard and dialog are reset.
        String decryptedPrivateKey = Crypto.decryptString(encodingPrivateKey, user.getPrivateCryptKey());
        user.setPrivateKeyBase64(decryptedPrivateKey);
        privateKeyFile.delete();
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_CLOSE);
        isProcessGetRSA = false;
    }

    private void sendSignUpRequest(PrivateKeyMetadata privateKeyMetadata) {
        sendMessage("Send Sign UP on Server Cloud-Clout", null);
        // A new access string is created. Its SHA-256 is sent, along with a copy encrypted under
        // SHA-256 of the private key, which re-access later decrypts to rebuild the hash.
        String accessString = Utils.getNewAccessString();
        String accessStringEncrypt = Utils.getSHA256(accessString);
        String accessStringEncode = Crypto.encryptString(
                accessString, Utils.getSHA256(user.getPrivateKeyBase64()));
        String privateCryptKeyEncoded = Crypto.encryptString(
                user.getPrivateCryptKey(), Utils.getSHA256(user.getMainPass()));
        String hashNickName = Utils.getSHA256(user.getNickName());
        // The main-password-encrypted crypt key, the password hash and the hashed nickname are
        // sent along with the key layout. The outcome arrives in onSignUpUserFinished or
        // onErrorSignUp.
        getQuaraTraApi().getQuaraTra().signUP(user.getEmail(), user.getThisDeviceId(),
                accessStringEncode, accessStringEncrypt, privateCryptKeyEncoded,
                user.getHashPass(), hashNickName, privateKeyMetadata);
    }

    private void deleteRSATempFilesIfNeed(PrivateKeyMetadata fromServerRSAMetaData) {
        // Deletes the cached fragments and the key file only when more than one cloud is active.
        // With one or none, they are kept.
        if (getWorker().getActiveClouds().size() > 1) {
            File file = new File(fromServerRSAMetaData.getPath());
            for (BlockContainer blockContainer : fromServerRSAMetaData.getPrivate_key()) {
                if (isPlainFileName(blockContainer.getOrigin().getName())) {
                    File tempFragment = new File(Utils.getQuaraTraCacheFolder(this), blockContainer.getOrigin().getName());
                    tempFragment.delete();
                }
            }
            file.delete();
        }
    }

    private void removeRSABlocksFromEverywhere(PrivateKeyMetadata privateKeyMetadata) {
        // Only the local file cleanup is inside the try, so a failure there still lets the cloud
        // and local-store removal below run. The metadata must not be null.
        try {
            File tempPrivateKey = new File(privateKeyMetadata.getPath());
            for (BlockContainer blockContainer : privateKeyMetadata.getPrivate_key()) {
                if (isPlainFileName(blockContainer.getOrigin().getName())) {
                    File tempFragment = new File(tempPrivateKey.getParent(), blockContainer.getOrigin().getName());
                    tempFragment.delete();
                }
            }
            tempPrivateKey.delete();
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        // The key blocks are deleted from the clouds, then each origin name is removed through
        // Local.
        getWorker().deleteBlocks(privateKeyMetadata.getPrivate_key());
        Local local = new Local(this);
        for (BlockContainer blockContainer : privateKeyMetadata.getPrivate_key()) {
            local.removeFile(blockContainer.getOrigin().getName());
        }
    }


    private void checkFileDoNotUpload() {
        Log.i(LOG_TAG, "checkFileDoNotUpload()");
        // Goes through every folder in local metadata and resumes each file by its status.
        Collection<ArrayList<FileObject>> values = getMetaDataManager().getLocalMetaDataHashMap().values();
        for (ArrayList<FileObject> fileParentList : values) {
            for (FileObject fileObject : fileParentList) {
                if (fileObject.getStatus() == Constants.STATUS_FILE_UPLOADING
                        || fileObject.getStatus() == Constants.STATUS_FILE_PREPARING) {
                    // A file key missing from an unfinished upload is recovered the same way as in
                    // onGetPublicRSA, before the upload continues.
                    if (fileObject.getRandomString() == null
                            && fileObject.getEncryptedEncodingString() != null) {
                        String randomString = Crypto.decryptString(fileObject.getEncryptedEncodingString(),
                                Utils.getSHA256(user.getPrivateKeyBase64()));
                        if (randomString != null && randomString.length() >= 32) {
                            fileObject.setRandomString(randomString.substring(0, 32));
                        }
                    }
                    getWorker().continueUpload(fileObject);
                } else if (fileObject.getStatus() == Constants.STATUS_FILE_DOWNLOADING) {
                    getWorker().continueDownload(fileObject);
                } else if (fileObject.getStatus() == Constants.STATUS_FILE_JOINING) {
                    getConstructor().joinFileFromChunks(fileObject);
                } else if (fileObject.getStatus() == Constants.STATUS_FILE_DONE) {
                    // A done file with id "-1" has metadata that never reached the server, so it
                    // is sent again.
                    if (fileObject.getFileId().equals("-1")) {
                        getQuaraTraApi().getQuaraTraFile().uploadFile(fileObject);
                    }
                } else if (fileObject.getStatus() == Constants.STATUS_FILE_PREVIEW) {
                    // A preview whose local file is gone goes back to done, so the UI offers a
                    // download again.
                    File file = new File(Utils.getQuaraTraFolder(this), fileObject.getName());
                    if (!file.exists()) {
                        fileObject.setStatus(Constants.STATUS_FILE_DONE);
                        getMetaDataManager().saveLocalMetaData();
                        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_FILE_LIST);
                        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_SHARE_LIST_TO_ME);
                    }

                }

            }
        }
    }

    /**
     * Synchronized on the service. Each queued folder gets a server delete, and onFileDeleted then
     * cleans each entry.
     */
    private synchronized void startDeletingFilesFromRemoveFileQueue() {
        Queue<FileObject> removeFileQueue = getMetaDataManager().getRemoveFileQueue();
        if (!removeFileQueue.isEmpty()) {
            do {
                FileObject fileObject = removeFileQueue.remove();
                getQuaraTraApi().getQuaraTraFile().deleteFile(fileObject.getFileId());
            } while (!removeFileQueue.isEmpty());
        }
    }


    /**
     * *****************************************************************************************************
     * <p>
     * USER INFO IMPLEMENTATION
     * ***************************************************************************************************
     */


    public VerifiedUser getUserForVerifyToken() {
        Log.i(LOG_TAG, "getUserForVerifyToken");
        // if Service still having data about user
        if (user.getThisDeviceId() != null && user.getPassword() != null && user.getNickName() != null) {
            Log.i(LOG_TAG, "getUserForVerifyToken User name:: " + user.getNickName());
            // The server checks these hashes, which match what signInUser sends.
            return new VerifiedUser(user.getThisDeviceId(),
                    Utils.getSHA256(user.getPassword()),
                    Utils.getSHA256(user.getNickName()));
        }
        // Proceeding is not possible: reset the service state and ask for a new sign-in
        sendGoOnLoginAndCleanService();
        return null;
    }


    public LoginData getLoginDataForFingerprint() {
        Log.i(LOG_TAG, "getLoginDataForFingerprint");
        // if Service still having data about user
        if (user.getThisDeviceId() != null && user.getPassword() != null && user.getNickName() != null) {
            Log.i(LOG_TAG, "getLoginDataForFingerprint User name:: " + user.getNickName());
            return new LoginData(
                    user.getNickName(),
                    user.getPassword());
        }
        // Proceeding is not possible: reset the service state and ask for a new sign-in
        sendGoOnLoginAndCleanService();
        return null;
    }


    private void sendGoOnLoginAndCleanService() {
        // Resets the user and the key layout. The rest of the local metadata is not touched here.
        user = new User(null, null, null);
        fromServerRSAMetaData = null;
        mHandler.sendEmptyMessage(Constants.HANDLER_UI_GO_ON_LOGIN_APP);
        // Any pending key dialog is replaced, so the sign-in-again message is the one shown.
        mHandler.removeMessages(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
        mHandler.sendEmptyMessage(Constants.HANDLER_UPDATE_UI_DIALOG_KEY_SHOW);
        sendMessage(getString(R.string.dialog_error_invalid_token_sign_in_again), null);
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(() -> {
            Toast.makeText(
                    QuaraTraService.this,
                    getString(R.string.dialog_error_invalid_token_sign_in_again),
                    Toast.LENGTH_LONG).show();
            // The toast and stopSelf run on the main looper, after the messages queued above.
            this.stopSelf();
        });
    }


    private Observable<Boolean> isInternetOn(Context context) {
        // Without a ConnectivityManager or an active network, this emits false.
        ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        return Observable.just(activeNetwork != null && activeNetwork.isConnected());
    }


    private Observable<Boolean> startCheckInternet() {
        // Emits the connection state every 5 seconds, starting after the first 5, until the
        // subscriber disposes it.
        return Observable.interval(5, TimeUnit.SECONDS)
                .flatMap(o -> isInternetOn(QuaraTraService.this))
                .subscribeOn(AndroidSchedulers.mainThread());
    }


}
