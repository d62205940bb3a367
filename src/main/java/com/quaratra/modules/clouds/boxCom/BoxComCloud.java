/*
 * Runs cloud storage operations against the Box REST API on top of the OAuth2 base class, which
 * supplies getToken, getApiService and logoutUser. Each request builds a bearer header from the
 * current token. Account info is fetched asynchronously with enqueue, while folder creation,
 * upload, share, download and remove use execute and block the calling thread. Results go to the
 * context's IFileOperations and IUserInfo callbacks and to DBHelper, which stores the work folder
 * id and the cloud sizes. Upload and share re-run work folder creation when the API answers 404.
 */
package com.quaratra.modules.clouds.boxCom;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit
 * */

public class BoxComCloud extends BoxComOAuth2 implements ICloudStorage {
    private final static String TAG = BoxComCloud.class.getSimpleName();
    private static final String BOX_ABOUT_URL = "https://api.box.com/2.0/users/me";
    private static final String BOX_FOLDER_URL = "https://api.box.com/2.0/folders";
    /**
     * Base for per-file requests: shareFile, downloadFile and removeFile append a file id and then
     * a query or /content to it.
     */
    private static final String BOX_FILE_URL = "https://api.box.com/2.0/files";
    /**
     * Uploads go to a different host from all the other calls.
     */
    private static final String FILE_UPLOAD_URL = "https://upload.box.com/api/2.0/files/content";

    private Context mContext;
    /**
     * Null unless the context implements IFileOperations. Upload, share, download and remove call
     * it without a null check, so such a context is required for them.
     */
    private IFileOperations mUICallback;
    /**
     * Null unless the context implements IUserInfo, and updateCloudSpace calls it unchecked on
     * success.
     */
    private IUserInfo mIUserInfo;

    private DBHelper db;

    public BoxComCloud(Context context) {
        super(context);
        mContext = context;

        db = DBHelper.getInstance(mContext);

        if (context instanceof IFileOperations)
            mUICallback = (IFileOperations) context;

        if (context instanceof IUserInfo)
            mIUserInfo = (IUserInfo) context;

    }

    private String getHeaderToken() {
        final String token = getToken();
        return token != null ? "Bearer " + token : null;
    }


    /**
     * Returns nothing itself, and the result comes later through the IUserInfo callback of
     * updateCloudSpace.
     */
    @Override
    public void getCloudInfo() {
        updateCloudSpace();
    }

    /**
     * Asks only for the name, login, space_amount and space_used fields. Each view may be null and
     * is then skipped.
     */
    public void getUserCloudInfo(final TextView userNameView,
                                 final TextView userEmailView,
                                 final TextView userSpaceView) {
        Call<ResponseBody> call = getApiService()
                .getUserCloudInfo(BOX_ABOUT_URL, getHeaderToken(), "name,login,space_amount,space_used");
        // asynchronously call the API
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String jsonUserCloudInfo = null;
                    try {
                        jsonUserCloudInfo = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If reading the body failed, the parser is given null.
                    CloudInfo cloudInfo = new JSONParser().parseCloudInfo(jsonUserCloudInfo);

                    // post queues the setText on the view's own thread, so the text can be set
                    // from whatever thread runs this callback.
                    if (userNameView != null) {
                        userNameView.post(() -> userNameView.setText(cloudInfo.getUser_name()));
                    }

                    if (userSpaceView != null)
                        userSpaceView.post(() -> userSpaceView.setText(cloudInfo.getStringSpace()));

                    if (userEmailView != null)
                        userEmailView.post(() -> userEmailView.setText(cloudInfo.getEmail()));

                    // The sizes are stored in the database as well, just as updateCloudSpace does.
                    db.updateCloudSize(3, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
                } else {
                    try {
                        // Reading errorBody consumes it, so it can be read only once here.
                        Log.e(TAG, "getUserCloudInfo() error Code:: " + response.code() +
                                "\nerrorBody():: " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Log.e(TAG, "getUserCloudInfo() - errorException:: " + throwable);
            }
        });
    }


    /**
     * Same request as getUserCloudInfo, but it updates no views. It stores the sizes and then
     * hands the parsed CloudInfo to IUserInfo.
     */
    public void updateCloudSpace() {
        Call<ResponseBody> call = getApiService()
                .getUserCloudInfo(BOX_ABOUT_URL, getHeaderToken(), "name,login,space_amount,space_used");
        // asynchronously call the API
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String jsonUserCloudInfo = null;
                    try {
                        jsonUserCloudInfo = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    CloudInfo ci = new JSONParser().parseCloudInfo(jsonUserCloudInfo);

                    db.updateCloudSize(3, ci.getTotal_size(), ci.getUsed_size());
                    // Runs only after the database update, so a listener reading the sizes from
                    // the database sees the new values.
                    mIUserInfo.onGetCloudUserInfo(ci);
                } else {
                    try {
                        String errorBody = response.errorBody().string();
                        Log.e(TAG, "updateCloudSpace() error Code:: " + response.code() +
                                "\nerrorBody():: " + errorBody);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                Log.e(TAG, "updateCloudSpace() errorException:: " + throwable.getMessage());
            }
        });
    }

    /**
     * Never searches first: it always tries to create the folder, and an existing folder is
     * detected from the 409 answer.
     */
    @Override
    public void findOrCreateWorkFolder(String rootFolderName) {
        createWorkFolder(rootFolderName);
    }

    /**
     * For a name "Work" the body is {"name":"Work","parent":{"id":"0"}}. If building the JSON
     * fails, the body stays "{}".
     */
    private void createWorkFolder(String rootFolderName) {
        String jsonStr = "{}";
        try {
            // create body for post
            JSONObject subjectPostObject = new JSONObject();
            subjectPostObject.put("name", rootFolderName);
            JSONObject parentObj = new JSONObject();
            parentObj.put("id", "0");
            subjectPostObject.put("parent", parentObj);
            jsonStr = subjectPostObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);

        Call<ResponseBody> call = getApiService().createFolder(BOX_FOLDER_URL, getHeaderToken(), requestBody);

        try {
            // execute blocks until the response arrives, so on Android this must run off the main
            // thread.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                String workFolderJsonString = null;
                try {
                    workFolderJsonString = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Item item = new JSONParser().parseObject(workFolderJsonString);

                // A null parse result leaves the stored folder id unchanged.
                if (item != null) {
                    db.updateCloudFolderID(Constants.CLOUD_ID_BOX_COM, item.getId());
                }
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "createWorkFolder() error Code:: " + response.code() +
                        "\nerrorBody():: " + errorBody);
                // On 409 the folder already exists, and the id read from the conflict error body
                // is stored, so the existing folder is reused as the work folder.
                if (response.code() == 409) {
                    String id = new JSONParser().parseErrorConflict(errorBody);
                    db.updateCloudFolderID(Constants.CLOUD_ID_BOX_COM, id);
                    Log.d(TAG, "createWorkFolder() - findWorkFolder id = " + id);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "createWorkFolder() errorException:: " + e.getMessage());
        }
    }

    @Override
    public void uploadFile(FileAbstractModel itemModel, BlockContainer blockContainer, Block block, String workFolderId) {
        uploadMultiPartFile(itemModel, blockContainer, block, workFolderId);
    }


    /**
     * Uploads the cached block file named by block.getName() into the given folder. The same name
     * is used for the attributes and for the multipart file name. The file must exist in the cache
     * folder; otherwise execute throws and the error callback gets that message.
     */
    private void uploadMultiPartFile(final FileAbstractModel itemModel,
                                     final BlockContainer blockContainer,
                                     final Block block,
                                     String cloudFolderId) {
        String jsonStr = "{}";
        try {
            // create jsonString For POST
            JSONObject subjectPostObject = new JSONObject();
            subjectPostObject.put("name", block.getName());
            JSONObject parentObj = new JSONObject();
            parentObj.put("id", cloudFolderId);  // parent obj = work folder
            subjectPostObject.put("parent", parentObj);
            jsonStr = subjectPostObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // attributes POST
        final MultipartBody.Part attributesPart = MultipartBody.Part.createFormData("attributes", jsonStr);

        // file POST
        RequestBody fileRequest = RequestBody.create(MediaType.parse("application/octet-stream"),
                new File(Utils.getQuaraTraCacheFolder(mContext), block.getName()));
        // The file is read from disk only when the request body is written during execute, not at
        // this point.
        final MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", block.getName(), fileRequest);
        // service call
        Call<ResponseBody> call = getApiService().uploadFile(FILE_UPLOAD_URL, getHeaderToken(), attributesPart, filePart);


        try {
            Response<ResponseBody> response = call.execute();
            // The status code is captured before the branch because the 404 and 409 checks below
            // need it.
            int errorCode = response.code();
            if (response.isSuccessful()) {
                String uploadedFilesObjectString = response.body().string();
                // The upload response holds a list of entries, and only the first is taken as the
                // uploaded block.
                Item uploadedObj = new JSONParser().parseFileList(uploadedFilesObjectString).get(0);
                if (uploadedObj != null) {
                    block.setId(uploadedObj.getId());
                    // itemModel must be a PrivateKeyMetadata or a FileObject, since any other type
                    // fails the cast in the else branch.
                    if (itemModel instanceof PrivateKeyMetadata) {
                        mUICallback.onBlockPrivateKeyUploadEvent((PrivateKeyMetadata) itemModel, block);
                    } else {
                        mUICallback.onBlockUploadEvent((FileObject) itemModel, block);
                    }
                }
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "uploadFile() errorCode:: " + response.code() +
                        "\nerrorBody():: " + errorBody);
                // A missing folder makes the stored work folder id get refreshed, and then the
                // block is still reported as failed.
                if (errorCode == 404) {
                    findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                    mUICallback.onErrorUploadBlockEvent(itemModel, blockContainer, block, new FileNotFoundException(response.message()));
                } else if (errorCode == 409) {
                    // 409 Conflict: a file with the same name already exists;
                    // its id is in context_info.conflicts.id, remove it and upload again

                    try {
                        JSONObject jsonObject = new JSONObject(errorBody);
                        String fileId = jsonObject.getJSONObject("context_info").getJSONObject("conflicts").getString("id");
                        // A successful removal also fires onBlockRemoveEvent before the upload is
                        // tried again.
                        removeFile(fileId);
                        uploadMultiPartFile(itemModel, blockContainer, block, cloudFolderId);
                        // The return keeps this failed attempt from reporting anything once the
                        // retry has reported its own result.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mUICallback.onErrorUploadBlockEvent(itemModel, blockContainer, block, new FileNotFoundException(response.message()));
                    }

                } else {
                    mUICallback.onErrorUploadBlockEvent(itemModel, blockContainer, block, new FileNotFoundException(response.message()));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "uploadFile() errorException:: " + e.getMessage());
            // Only an IOException whose message is exactly "timeout" is retried, after a 3 second
            // sleep, with the same arguments. Every other message is reported as an upload error.
            if ("timeout".equals(e.getMessage())) {
                Log.e(TAG, "uploadFile() errorException - THREAD_SLEEP_TIMER:: " + " and try upload() again");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                uploadMultiPartFile(itemModel, blockContainer, block, cloudFolderId);
            } else {
                mUICallback.onErrorUploadBlockEvent(itemModel, blockContainer, block, new FileNotFoundException(e.getMessage()));
            }
        }
    }


    /**
     * For block id 123 the request goes to BOX_FILE_URL/123?fields=shared_link with the body
     * {"shared_link":{"access":"open"}}, and the returned link is stored on the block.
     */
    @Override
    public void shareFile(FileObject itemModel, Block block) {
        // create service url string
        final String urlStr = BOX_FILE_URL + '/' + block.getId() + "?fields=shared_link";
        String jsonString = "{}";
        // create RequestBody
        try {
            JSONObject access = new JSONObject();
            access.put("access", "open");

            JSONObject sharedLinkObj = new JSONObject();
            sharedLinkObj.put("shared_link", access);

            jsonString = sharedLinkObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonString);

        // Service call:
        Call<ResponseBody> call = getApiService().shareFile(urlStr, getHeaderToken(), requestBody);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                String fileInfo = response.body().string();
                String url = null;
                try {
                    JSONObject obj = new JSONObject(fileInfo);
                    // get throws when shared_link is missing, and url then stays null, so the else
                    // branch reports the status code and raw body.
                    String sharedLink = obj.get("shared_link").toString();

                    obj = new JSONObject(sharedLink);
                    url = obj.getString("url");
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }

                if (url != null) {
                    block.setShareUrl(url);
                    mUICallback.onBlockShareEvent(itemModel, block);
                } else {
                    mUICallback.onErrorBlockShare(itemModel, response.code() + ":" + fileInfo);
                }
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "shareFile() error Code:: " + response.code() +
                        "\nerrorBody():: " + errorBody);
                // A 404 refreshes the work folder id, but the share is reported as failed in all
                // cases.
                if (response.code() == 404) {
                    findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
                }
                mUICallback.onErrorBlockShare(itemModel, response.code() + ":" + errorBody);
            }
        } catch (IOException e) {
            Log.e(TAG, "shareFile() errorException:: " + e.getMessage());
            mUICallback.onErrorBlockShare(itemModel, e.getMessage());
        }
    }

    /**
     * Downloads with the bearer header from the file's content endpoint.
     */
    @Override
    public void downloadFile(FileAbstractModel itemModel, Block block, File localBlockFile) {
        final String urlStr = BOX_FILE_URL + '/' + block.getId() + "/content";
        downloadFileContent(itemModel, block, urlStr, localBlockFile, true);
    }

    @Override
    public void downloadSharedFile(FileAbstractModel itemModel, Block block, File localBlockFile) {
        if (block.getShareUrl() != null) {
            // substring drops the first 22 characters of the share URL and keeps the rest as the
            // shared name. A share URL shorter than 22 characters makes substring throw
            // StringIndexOutOfBoundsException.
            String sharedName = block.getShareUrl();
            // length of the share url prefix before the shared name
            int lengt = 22;
            // get shared name
            sharedName = sharedName.substring(lengt);

            // The file id is sent with an "f_" prefix. The request goes without Authorization
            // because the last argument is false.
            final String urlStr = "https://app.box.com/index.php?rm=box_download_shared_file&shared_name="
                    + sharedName
                    + "&file_id="
                    + "f_"
                    + block.getId();

            downloadFileContent(itemModel, block, urlStr, localBlockFile, false);
        } else {
            // Without a share URL no request is made and the block is reported as failed at once.
            mUICallback.onErrorDownloadBlockEvent(itemModel, block, new Throwable("getShareUrl == null"));
        }
    }

    /**
     * Only success is reported, through onBlockRemoveEvent. An error status or IOException is only
     * logged, so callers get no callback for it.
     */
    @Override
    public void removeFile(String id) {
        final String urlStr = BOX_FILE_URL + '/' + id;
        Call<ResponseBody> call = getApiService().removeFile(urlStr, getHeaderToken());
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                mUICallback.onBlockRemoveEvent();
            } else {
                String errorBody = response.errorBody().string();
                Log.e(TAG, "removeFile() error Code:: " + response.code() +
                        "\nerrorBody():: " + errorBody);
            }
        } catch (IOException e) {
            Log.e(TAG, "removeFile() errorException:: " + e.getMessage());
        }
    }

    /**
     * Shared by authenticated and shared-link downloads. The flag decides whether a bearer header
     * is sent, and on a timeout the same flag is passed on to the retry.
     */
    private void downloadFileContent(final FileAbstractModel itemModel,
                                     final Block block,
                                     final String urlStr,
                                     final File localBlockFile,
                                     final boolean autorized) {
        String headerStr = null;
        // headerStr stays null for shared downloads, so no Authorization header is sent.
        if (autorized)
            headerStr = getHeaderToken();
        Call<ResponseBody> call = getApiService().downloadFile(urlStr, headerStr);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                try {
                    // The body streams straight into localBlockFile, and callbacks fire only after
                    // the sink is closed. Sink and body are closed on a write error too.
                    try (ResponseBody body = response.body();
                         BufferedSink sink = Okio.buffer(Okio.sink(localBlockFile))) {
                        sink.writeAll(body.source());
                    }
                    //ALL GOOD, FILE WRITTEN TO LOCAL FOLDER
                    if (itemModel instanceof PrivateKeyMetadata) {
                        // The same type rule as for uploads holds: anything that is not
                        // PrivateKeyMetadata is cast to FileObject.
                        mUICallback.onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata) itemModel, block);
                    } else {
                        mUICallback.onBlockDownloadEvent((FileObject) itemModel, block);
                    }

                } catch (IOException e) {
                    // A write error deletes the partial file and reports the block as failed, so
                    // its duplicate is tried.
                    localBlockFile.delete();
                    mUICallback.onErrorDownloadBlockEvent(itemModel, block, new Throwable(e));
                    e.printStackTrace();
                }
            } else {
                String errorBody = null;
                // The error body is null-checked here, unlike in the other methods, so the log
                // always gets a string.
                if (response.errorBody() != null) {
                    errorBody = response.errorBody().string();
                } else {
                    errorBody = "response.errorBody() = null";
                }
                Log.e(TAG, "downloadFileContent() error Code:: " + response.code() +
                        "\nerrorBody():: " + errorBody);
                // All three cases send the same error callback with the response message, and they
                // differ only in their log line.
                switch (response.code()) {
                    case 404:
                        Log.e(TAG, "downloadFileContent() onNotFound == send error on service == ");
                        mUICallback.onErrorDownloadBlockEvent(itemModel, block, new Throwable(response.message()));
                        break;
                    // 403 is reported like the other errors: a retry with the same header would
                    // be refused again.
                    case 403:
                        Log.e(TAG, "downloadFileContent() onForbidden == need _____== ");
                        mUICallback.onErrorDownloadBlockEvent(itemModel, block, new Throwable(response.message()));
                        break;
                    default:
                        mUICallback.onErrorDownloadBlockEvent(itemModel, block, new Throwable(response.message()));
                }
            }


        } catch (IOException e) {
            Log.e(TAG, "downloadFileContent() errorException:: " + e.getMessage());
            // The retry calls getHeaderToken again, so a token that changed in the meantime is
            // used. Only the exact message "timeout" is retried, after a 3 second sleep.
            if ("timeout".equals(e.getMessage())) {
                Log.e(TAG, "downloadFileContent() errorException - THREAD_SLEEP_TIMER:: " + " and try upload() again");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                downloadFileContent(itemModel, block, urlStr, localBlockFile, autorized);
            } else {
                mUICallback.onErrorDownloadBlockEvent(itemModel, block, new Throwable(e.getMessage()));
            }
        }
    }


    /**
     * Adds nothing to the base class logout.
     */
    @Override
    public void logoutUser() {
        super.logoutUser();
    }

    /**
     * Always returns null, so callers of this cloud must handle a null list.
     */
    @Override
    public ArrayList<Item> getFileList() {
        return null;
    }
}
