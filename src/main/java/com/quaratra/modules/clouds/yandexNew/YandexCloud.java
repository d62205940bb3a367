/*
 * Implements the cloud-storage interface against a REST disk API: it creates a work folder,
 * uploads and downloads content blocks, publishes blocks for sharing, removes them and reads
 * account space. Each block operation is a two-step exchange: a first authorized request returns
 * JSON with an "href", and a second request to that href moves the bytes or reads the metadata.
 * Results go back through the IFileOperations and IUserInfo callbacks taken from the Context,
 * while the folder name, space figures and tokens live in DBHelper. The block operations call
 * execute() and block the calling thread; the two space queries are enqueued asynchronously.
 */
package com.quaratra.modules.clouds.yandexNew;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.quaratra.R;
import com.quaratra.application.interfaces.ICloudStorage;
import com.quaratra.application.interfaces.IFileOperations;
import com.quaratra.application.interfaces.IUserInfo;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Block;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.CloudInfo;
import com.quaratra.application.model.FileAbstractModel;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.Item;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.utils.Utils;
import com.quaratra.utils.Constants;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Token lookup and the shared Retrofit service come from YandexOAuth2; the authorized requests
 * here pass getHeaderToken() as their authorization value.
 */
public class YandexCloud extends YandexOAuth2 implements ICloudStorage {

    /**
     * Endpoint bases; the resource-style ones get a "path" query appended, built as
     * "/<folder>/<block name>".
     */
    private static final String YANDEX_DOWNLOAD_URL        = "https://cloud-api.yandex.net/v1/disk/resources/download";
    private static final String TAG                        = "YandexCloud";
    private static final String YANDEX_PUBLIC_DOWNLOAD_URL = "https://cloud-api.yandex.net/v1/disk/public/resources/download";
    private static final String YANDEX_DISK_URL            = "https://cloud-api.yandex.net/v1/disk";
    private static final String YANDEX_UPLOAD_URL          = "https://cloud-api.yandex.net/v1/disk/resources/upload";
    private static final String YANDEX_SHARED_URL          = "https://cloud-api.yandex.net/v1/disk/resources/publish";
    private static final String YANDEX_RESOURCES_URL       = "https://cloud-api.yandex.net/v1/disk/resources";

    /**
     * Stores the work folder name and cloud sizes, and is read back to build the paths for
     * sharing, downloading and removing.
     */
    private DBHelper        db;
    private Context         mContext;
    /**
     * Set only when the Context implements IFileOperations; upload, download, share and remove
     * results are delivered here.
     */
    private IFileOperations mUICallback;
    /**
     * Set only when the Context implements IUserInfo; updateCloudSpace hands its parsed CloudInfo
     * to it.
     */
    private IUserInfo       mIUserInfo;

    /**
     * The Context also serves as the callback target: it is cast to each callback interface it
     * implements, and a field stays null for any interface it does not implement.
     */
    public YandexCloud(Context mContext) {
        super(mContext);
        this.mContext  = mContext;
        this.db = DBHelper.getInstance(mContext);
        if (mContext instanceof IFileOperations) {
            mUICallback = (IFileOperations) mContext;
        }
        if (mContext instanceof IUserInfo) {
            mIUserInfo = (IUserInfo) mContext;
        }
    }

    /**
     * Builds the header value by prefixing "OAuth " to the stored token, e.g. token abc gives
     * "OAuth abc". It returns null when getToken finds no usable token.
     */
    private String getHeaderToken() {
        final String token = getToken();
        return token == null ? null : "OAuth " + token;
    }

    @Override
    public void getCloudInfo() {
        // Delegates to updateCloudSpace, so the result reaches IUserInfo rather than any view.
        updateCloudSpace();
    }

    /**
     * Asynchronously requests the user, total_space and used_space fields, fills whichever of the
     * three TextViews are non-null and stores the sizes in the database. A null view is simply
     * skipped.
     */
    public void getUserCloudInfo(TextView userName, TextView userMail, TextView userUsedStorage) {
        getApiService()
                .getUserCloudInfo(YANDEX_DISK_URL, getHeaderToken(),
                        "user,total_space,used_space")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            String body = null;
                            try {
                                body = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The body string is turned into a CloudInfo by JSONParser. That
                            // object supplies the name, email and formatted space text, and the
                            // two sizes.
                            CloudInfo cloudInfo = new JSONParser().parseCloudInfo(body);
                            if (userName != null) {
                                // post queues the setText on the view's UI thread, so the text is
                                // written there whatever thread runs this callback.
                                userName.post(() -> {
                                    userName.setText(cloudInfo.getUser_name());
                                });
                            }
                            if (userMail != null) {
                                userMail.post(() -> {
                                    userMail.setText(cloudInfo.getEmail());
                                });
                            }
                            if (userUsedStorage != null) {
                                userUsedStorage.post(() -> {
                                    userUsedStorage.setText(cloudInfo.getStringSpace());
                                });
                            }
                            // The sizes are stored after the view updates have been queued, and
                            // this happens whether or not any view was passed.
                            db.updateCloudSize(4, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
                        } else {
                            try {
                                // A non-success response is only logged with its code and error
                                // body; no view or callback is touched.
                                Log.e(TAG, "updateCloudSpace() error Code:: " + response.code()
                                        + "\nerrorBody():: " + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "updateCloudSpace() errorException:: " + t.getMessage());

                    }
                });
    }

    /**
     * Sends the same query as getUserCloudInfo. On success it stores the sizes and passes the
     * parsed CloudInfo to IUserInfo instead of writing into views.
     */
    public void updateCloudSpace() {
        getApiService()
                .getUserCloudInfo(YANDEX_DISK_URL, getHeaderToken(),
                        "user,total_space,used_space")
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            String body = null;
                            try {
                                body = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            CloudInfo cloudInfo = new JSONParser().parseCloudInfo(body);

                            // The database is updated before the listener is called, so a listener
                            // that reads the stored sizes sees the new values.
                            db.updateCloudSize(4, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
                            mIUserInfo.onGetCloudUserInfo(cloudInfo);
                        } else {
                            try {
                                Log.e(TAG, "updateCloudSpace() error Code:: " + response.code()
                                        + "\nerrorBody():: " + response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "updateCloudSpace() errorException:: " + t.getMessage());
                    }
                });
    }

    @Override
    public void findOrCreateWorkFolder(String folderName) {
        // Runs createWorkFolder on the calling thread, so this call blocks until the request
        // finishes.
        createWorkFolder(folderName);
    }

    @Override
    public ArrayList<Item> getFileList() {
        return null;
    }

    @Override
    public void logoutUser() {
        super.logoutUser();
    }

    /**
     * Sends a synchronous create request for the folder. The name is recorded as the work folder
     * on 201 Created and also on 409 Conflict, so calling it again for a folder that exists still
     * leaves the name stored.
     */
    private void createWorkFolder(String folder) {
        final String url = YANDEX_RESOURCES_URL + "?path=" + folder;
        Call<ResponseBody> call = getApiService().createFolder(url, getHeaderToken());
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                // The body is read only to consume the response; its content is not used.
                response.body().string();
                int responseCode = response.code();
                if (responseCode == 201) {
                    db.updateCloudFolderID(Constants.CLOUD_ID_YANDEX, folder);
                }
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "createWorkFolder() error Code:: " + response.code()
                        + "\nerrorBody():: " + errorBody);
                // the folder already exists
                if (response.code() == 409) {
                    db.updateCloudFolderID(Constants.CLOUD_ID_YANDEX, folder);
                }
            }
        } catch (IOException e) {
            // Network failures are only logged; the stored folder stays as it was.
            Log.e(TAG, "createWorkFolder() errorException:: " + e.getMessage());
        }

    }

    /**
     * First step of an upload: it asks for an upload href for "/<sFolder>/<block name>" with
     * overwrite=true, e.g. folder data and block b1 give path=/data/b1. The href is then passed to
     * uploadToUrl, which sends the bytes.
     */
    @Override
    public void uploadFile(FileAbstractModel file, BlockContainer blockContainer, Block block,
                           String sFolder) {
        final String url = YANDEX_UPLOAD_URL + "?path=/"
                + sFolder + "/" + block.getName() + "&overwrite=true";
        Call<ResponseBody> call = getApiService().getUploadURL(url, getHeaderToken());
        try {
            Response<ResponseBody> response = call.execute();
            int responseCode = response.code();
            if (response.isSuccessful()) {
                String sLoadUrl = response.body().string();
                // Only a 200 response goes on to uploadToUrl; the JSON is expected to hold the
                // target URL under "href".
                if (responseCode == 200) {
                    try {
                        JSONObject jObject = new JSONObject(sLoadUrl);
                        uploadToUrl(file, blockContainer, block, jObject.getString("href"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A non-success response is reported as a failed block, using the HTTP status
                // message wrapped in a FileNotFoundException.
                mUICallback.onErrorUploadBlockEvent(file, blockContainer, block,
                        new FileNotFoundException(response.message()));
            }
        } catch (IOException e) {
            Log.e(TAG, "uploadFile() errorException:: " + e.getMessage());
            // Only an IOException whose message is exactly "timeout" is retried. The method waits
            // 3 seconds and calls itself with the same arguments, so it runs again from the first
            // step.
            if ("timeout".equals(e.getMessage())) {
                Log.e(TAG, "uploadFile() errorException - THREAD_SLEEP_TIMER::  and try upload() again");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                uploadFile(file, blockContainer, block, sFolder);
            } else {

                // Any other I/O error is reported as a failed upload for this block.
                mUICallback.onErrorUploadBlockEvent(file, blockContainer, block,
                        new FileNotFoundException(e.getMessage()));
            }
        }
    }

    /**
     * Publishes the block at "/<stored folder>/<block name>". The "href" in the reply is then
     * requested by getPublicKey to obtain the public key.
     */
    @Override
    public void shareFile(FileObject file, Block block) {
        final String url = YANDEX_SHARED_URL + "?path=/"
                + db.getCloudInfo(Constants.CLOUD_ID_YANDEX).getFolder() + "/" + block.getName();
        Call<ResponseBody> call = getApiService().shareFile(url, getHeaderToken());

        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                String link = null;
                try {
                    JSONObject jObject = new JSONObject(body);
                    link = jObject.getString("href");
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                // If no href could be read, the share fails with the code and raw body joined by a
                // colon, e.g. "200:{...}".
                if (link != null) {
                    getPublicKey(file, block, link);
                } else {
                    // Both this branch and the non-success branch report through
                    // onErrorBlockShare, so the caller sees the status code and the body text.
                    mUICallback.onErrorBlockShare(file, response.code() + ":" + body);
                }
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "shareFile() error Code:: " + response.code()
                        + "\nerrorBody():: " + errorBody);
                mUICallback.onErrorBlockShare(file, response.code() + ":" + errorBody);
            }
        } catch (IOException e) {
            Log.e(TAG, "shareFile() errorException:: " + e.getMessage());
            mUICallback.onErrorBlockShare(file, e.getMessage());
        }
    }

    /**
     * Requests the metadata at link and takes its "public_key", which is stored on the block as
     * its share URL before onBlockShareEvent fires. downloadSharedFile later sends that stored
     * value to the public download endpoint.
     */
    private void getPublicKey(FileObject file, Block block, String link) {
        final String url = link;
        Call<ResponseBody> call = getApiService().getFileMetaData(url, getHeaderToken());
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                String publicKey = null;
                try {
                    JSONObject jObject = new JSONObject(body);
                    publicKey = jObject.getString("public_key");
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                // A reply without public_key is reported as a share error with its code and body.
                if (publicKey != null) {
                    block.setShareUrl(publicKey);
                    mUICallback.onBlockShareEvent(file, block);
                } else {
                    mUICallback.onErrorBlockShare(file, response.code() + ":" + body);
                }
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "sharedPublicKey() error Code:: " + response.code()
                        + "\nerrorBody():: " + errorBody);
                // Among non-success codes only 404 reaches the callback; any other code is just
                // logged.
                if (response.code() == 404) {
                    mUICallback.onErrorBlockShare(file, response.code() + ":" + errorBody);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "shareFile() errorException:: " + e.getMessage());
            mUICallback.onErrorBlockShare(file, e.getMessage());
        }
    }

    /**
     * Mirrors uploadFile for reading: it gets a download href for "/<stored folder>/<block name>"
     * and hands it to downloadByUrl with authorization enabled.
     */
    @Override
    public void downloadFile(FileAbstractModel file, Block block, File destinationFile) {
        final String url = YANDEX_DOWNLOAD_URL + "?path=/" + db.getCloudInfo(Constants.CLOUD_ID_YANDEX).getFolder()
                + "/" + block.getName();
        Call<ResponseBody> call = getApiService().getDownloadURL(url, getHeaderToken());
        try {
            Response<ResponseBody> response = call.execute();
            int responseCode = response.code();
            if (response.isSuccessful()) {
                String sLoadUrl = response.body().string();
                if (responseCode == 200) {
                    try {
                        JSONObject jObject = new JSONObject(sLoadUrl);
                        // true makes downloadByUrl send the OAuth header to the href.
                        downloadByUrl(file, block, destinationFile, jObject.getString("href"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String errorBody = response.errorBody().string();
                mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(errorBody));
            }
        } catch (IOException e) {
            Log.e(TAG, "downloadFile() errorException:: " + e.getMessage());
            // Same retry rule as uploadFile: a "timeout" message leads to a 3-second sleep and a
            // full second attempt.
            if ("timeout".equals(e.getMessage())) {
                Log.e(TAG, "downloadFile() errorException - THREAD_SLEEP_TIMER::  and try upload() again");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                downloadFile(file, block, destinationFile);
            } else {

                mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(e));
            }
        }
    }

    /**
     * Downloads a published block without the user's token: the stored public key goes to the
     * public download endpoint, and the returned href is fetched without an authorization header.
     */
    @Override
    public void downloadSharedFile(FileAbstractModel file, Block block, File destinationFile) {
        // A block that was never shared has no share URL, so the method returns without calling
        // any callback.
        if (block.getShareUrl() == null) {
            return;
        }
        String shareUrl = block.getShareUrl();
        Call<ResponseBody> call = getApiService()
                .getDownloadShareURL(YANDEX_PUBLIC_DOWNLOAD_URL, shareUrl);
        try {
            Response<ResponseBody> response = call.execute();
            int responseCode = response.code();
            if (response.isSuccessful()) {
                String sLoadUrl = response.body().string();
                if (responseCode == 200) {
                    try {
                        JSONObject jObject = new JSONObject(sLoadUrl);
                        // false makes downloadByUrl send no authorization header for this public
                        // link.
                        downloadByUrl(file, block, destinationFile, jObject.getString("href"), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String errorBody = response.errorBody().string();
                mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(errorBody));
            }
        } catch (IOException e) {
            Log.e(TAG, "downloadSharedFile() errorException:: " + e.getMessage());
            if ("timeout".equals(e.getMessage())) {
                Log.e(TAG, "downloadSharedFile() errorException - THREAD_SLEEP_TIMER::  and try upload() again");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                downloadSharedFile(file, block, destinationFile);
            } else {

                mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(e));
            }
        }
    }

    /**
     * Permanently deletes "/<folder>/<fileName>". When no folder is stored, the root_folder string
     * resource takes its place, e.g. a null folder and file b1 give "/<root_folder>/b1".
     */
    @Override
    public void removeFile(String fileName) {
        String folder = db.getCloudInfo(Constants.CLOUD_ID_YANDEX).getFolder();

        final String url = YANDEX_RESOURCES_URL + "?path=/"
                + (folder == null ? mContext.getString(R.string.root_folder) : folder) + "/" + fileName + "&permanently=true";
        Call<ResponseBody> call = getApiService().removeFile(url, getHeaderToken());
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                // Only success notifies the UI; a failed removal is logged and produces no
                // callback.
                mUICallback.onBlockRemoveEvent();
            } else {
                Log.e(TAG, "removeFile() error Code:: " + response.code()
                        + "\nerrorBody():: " + response.errorBody().string());
            }
        } catch (IOException e) {
            Log.e(TAG, "removeFile() errorException:: " + e.getMessage());
        }

    }

    /**
     * Second step of an upload: it sends the cached copy of the block as application/octet-stream
     * to the href from uploadFile. The file must already exist in the cache folder under the
     * block's name.
     */
    private void uploadToUrl(FileAbstractModel file, BlockContainer blockContainer, Block block, String sLoadUrl) {
        File f = new File(Utils.getQuaraTraCacheFolder(mContext), block.getName());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), f);

        Call<ResponseBody> call = getApiService().uploadFileToURL(sLoadUrl, getHeaderToken(), requestBody);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                response.body().string();
                // The block's id is set to its name, because later share, download and remove
                // requests address it by name under the work folder.
                block.setId(block.getName());
                // A PrivateKeyMetadata model gets the private-key callback; any other model is
                // cast to FileObject.
                if (file instanceof PrivateKeyMetadata) {
                    mUICallback.onBlockPrivateKeyUploadEvent((PrivateKeyMetadata) file, block);
                } else {
                    mUICallback.onBlockUploadEvent((FileObject) file, block);
                }
            } else {
                Log.d(TAG, "uploadToUrl() error Code:: " + response.code()
                        + "\nerrorBody():: " + response.errorBody().string());
                mUICallback.onErrorUploadBlockEvent(file, blockContainer, block,
                        new FileNotFoundException(response.message()));
            }
        } catch (IOException e) {
            Log.d(TAG, "uploadToUrl() errorException:: " + e.getMessage());
            // A "timeout" retry reuses the same href after 3 seconds instead of asking for a new
            // one.
            if ("timeout".equals(e.getMessage())) {
                Log.e(TAG, "uploadToUrl() errorException - THREAD_SLEEP_TIMER::  and try upload() again");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                uploadToUrl(file, blockContainer, block, sLoadUrl);
            } else {

                mUICallback.onErrorUploadBlockEvent(file, blockContainer, block,
                        new FileNotFoundException(e.getMessage()));
            }
        }
    }

    /**
     * ifNoPublic decides whether the href gets the OAuth header: true for the user's own files in
     * downloadFile, false for published ones in downloadSharedFile.
     */
    private void downloadByUrl(FileAbstractModel file, Block block, File destinationFile, String url, boolean ifNoPublic) {
        String mHeaderToken;
        if (ifNoPublic) {
            mHeaderToken = getHeaderToken();
        } else {
            mHeaderToken = null;
        }
        Call<ResponseBody> call = getApiService().downloadFileFromUrl(url, mHeaderToken);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                try {
                    // createNewFile leaves an existing file in place; the byte sink then writes
                    // the whole body over its contents.
                    destinationFile.createNewFile();
                    // bytes() reads the entire body into memory before anything is written to the
                    // file.
                    Files.asByteSink(destinationFile).write(response.body().bytes());
                    if (file instanceof PrivateKeyMetadata) {
                        mUICallback.onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata) file, block);
                    } else {
                        mUICallback.onBlockDownloadEvent((FileObject) file, block);
                    }
                } catch (IOException e) {
                    // A failure while writing reports the block as failed, so its duplicate is
                    // tried.
                    destinationFile.delete();
                    mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(e));
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "downloadByUrlContent() error Code:: " + response.code()
                        + "\nerrorBody():: " + response.errorBody().string());
                // 403 and 404 are logged with their own messages, and then every non-success code
                // is reported as a download error carrying the HTTP status message.
                switch (response.code()) {
                    case 403:
                        Log.e(TAG, "downloadByUrlContent() onForbidden == need _____== ");
                        mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(response.message()));
                        break;
                    case 404:
                        Log.e(TAG, "downloadByUrlContent() onNotFound == send error on service == ");
                        mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(response.message()));
                        break;
                    default:
                        mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(response.message()));
                }
            }
        } catch (IOException e) {
            // Unlike the other methods, an I/O error here is never retried and goes straight to
            // the error callback.
            Log.e(TAG, "downloadByUrlContent() errorException:: " + e.getMessage());
            mUICallback.onErrorDownloadBlockEvent(file, block, new Throwable(e));
        }
    }

}
