package com.quaratra.modules.clouds.googleDrive;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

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

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Drive storage backend on the Drive v3 REST API, in the form of the other clouds: blocks
 * go into the work folder, are shared by an "anyone can read" permission and fetched by id or by
 * their anonymous link. Every call blocks the calling thread; results go to the context when it
 * implements IFileOperations or IUserInfo.
 */
public class GoogleDriveCloud extends GoogleDriveOAuth2 implements ICloudStorage {

    private static final String TAG = GoogleDriveCloud.class.getSimpleName();

    private static final String FILES_URL = "https://www.googleapis.com/drive/v3/files";
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id";
    private static final String ABOUT_URL = "https://www.googleapis.com/drive/v3/about?fields=user,storageQuota";
    private static final String SHARE_URL = "https://drive.google.com/uc?export=download&id=";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final MediaType JSON = MediaType.parse("application/json");

    private Context mContext;
    private DBHelper db;
    private IFileOperations mUICallback;
    private IUserInfo mIUserInfo;

    public GoogleDriveCloud(Context context) {
        super(context);
        mContext = context;
        db = DBHelper.getInstance(mContext);
        if (mContext instanceof IFileOperations) {
            mUICallback = (IFileOperations) mContext;
        }
        if (mContext instanceof IUserInfo) {
            mIUserInfo = (IUserInfo) mContext;
        }
    }

    /** Runs a request, with the bearer token when authorised; the caller closes the response. */
    private Response call(Request.Builder builder, boolean authorised) throws IOException {
        String token = authorised ? getToken() : null;
        if (token != null) builder.header("Authorization", "Bearer " + token);
        return okHttpClient.newCall(builder.build()).execute();
    }

    private CloudInfo readCloudInfo() throws IOException {
        try (Response response = call(new Request.Builder().url(ABOUT_URL), true)) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "getCloudInfo() error Code:: " + response.code());
                return null;
            }
            CloudInfo cloudInfo = new JSONParser().parseUserDriveInfo(response.body().string());
            db.updateCloudSize(1, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
            return cloudInfo;
        }
    }

    /** Called off the main thread; the texts are posted to their views. */
    public void getUserCloudInfo(final TextView userNameView, final TextView userEmailView, final TextView userSpaceView) {
        try {
            CloudInfo cloudInfo = readCloudInfo();
            if (cloudInfo == null) return;
            if (userNameView != null) userNameView.post(() -> userNameView.setText(cloudInfo.getUser_name()));
            if (userEmailView != null) userEmailView.post(() -> userEmailView.setText(cloudInfo.getEmail()));
            if (userSpaceView != null) userSpaceView.post(() -> userSpaceView.setText(cloudInfo.getStringSpace()));
        } catch (IOException e) {
            Log.e(TAG, "getUserCloudInfo() errorException:: " + e.getMessage());
        }
    }

    @Override
    public void getCloudInfo() {
        try {
            CloudInfo cloudInfo = readCloudInfo();
            if (cloudInfo != null && mIUserInfo != null) mIUserInfo.onGetCloudUserInfo(cloudInfo);
        } catch (IOException e) {
            Log.e(TAG, "getCloudInfo() errorException:: " + e.getMessage());
        }
    }

    /**
     * Looks the work folder up by name in the drive root and creates it when it is not there;
     * its id is stored as the folder of cloud 1.
     */
    @Override
    public void findOrCreateWorkFolder(String workFolder) {
        HttpUrl url = HttpUrl.get(FILES_URL).newBuilder()
                .addQueryParameter("q", "name='" + workFolder + "' and mimeType='" + FOLDER_MIME + "' and trashed=false")
                .addQueryParameter("fields", "files(id,name)")
                .build();
        try {
            String id = null;
            try (Response response = call(new Request.Builder().url(url), true)) {
                if (response.isSuccessful()) {
                    ArrayList<Item> items = new JSONParser().parseFileList(new JSONObject(response.body().string()));
                    if (!items.isEmpty()) id = items.get(0).getId();
                } else {
                    Log.e(TAG, "findWorkFolder() error Code:: " + response.code());
                    return;
                }
            }
            if (id == null) {
                String body = new JSONObject().put("name", workFolder).put("mimeType", FOLDER_MIME).toString();
                try (Response response = call(new Request.Builder().url(FILES_URL).post(RequestBody.create(JSON, body)), true)) {
                    if (response.isSuccessful()) {
                        id = new JSONParser().parseObject(new JSONObject(response.body().string())).getId();
                    }
                }
            }
            if (id != null) db.updateCloudFolderID(Constants.CLOUD_ID_GOOGLE_DRIVE, id);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "findOrCreateWorkFolder() errorException:: " + e.getMessage());
        }
    }

    @Override
    public ArrayList<Item> getFileList() {
        return null;
    }

    @Override
    public void uploadFile(FileAbstractModel model, BlockContainer blockContainer, Block block, String folderId) {
        File fileToUpload = new File(Utils.getQuaraTraCacheFolder(mContext), block.getName());
        try {
            String metadata = new JSONObject().put("name", block.getName())
                    .put("parents", new org.json.JSONArray().put(folderId)).toString();
            RequestBody body = new MultipartBody.Builder().setType(MediaType.parse("multipart/related"))
                    .addPart(RequestBody.create(JSON, metadata))
                    .addPart(RequestBody.create(MediaType.parse("application/octet-stream"), fileToUpload))
                    .build();
            try (Response response = call(new Request.Builder().url(UPLOAD_URL).post(body), true)) {
                if (response.isSuccessful()) {
                    block.setId(new JSONObject(response.body().string()).getString("id"));
                    if (model instanceof PrivateKeyMetadata) {
                        mUICallback.onBlockPrivateKeyUploadEvent((PrivateKeyMetadata) model, block);
                    } else {
                        mUICallback.onBlockUploadEvent((FileObject) model, block);
                    }
                } else {
                    mUICallback.onErrorUploadBlockEvent(model, blockContainer, block, new FileNotFoundException(response.code() + ":" + response.message()));
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "uploadFile() errorException:: " + e.getMessage());
            mUICallback.onErrorUploadBlockEvent(model, blockContainer, block, new FileNotFoundException(e.getMessage()));
        }
    }

    /** Lets anyone with the link read the block; the link downloads it without a token. */
    @Override
    public void shareFile(FileObject fileObject, Block block) {
        String body = "{\"role\":\"reader\",\"type\":\"anyone\"}";
        Request.Builder request = new Request.Builder().url(FILES_URL + "/" + block.getId() + "/permissions")
                .post(RequestBody.create(JSON, body));
        try (Response response = call(request, true)) {
            if (response.isSuccessful()) {
                block.setShareUrl(SHARE_URL + block.getId());
                mUICallback.onBlockShareEvent(fileObject, block);
            } else {
                mUICallback.onErrorBlockShare(fileObject, response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            Log.e(TAG, "shareFile() errorException:: " + e.getMessage());
            mUICallback.onErrorBlockShare(fileObject, e.getMessage());
        }
    }

    @Override
    public void downloadFile(FileAbstractModel model, Block block, File file) {
        download(model, block, FILES_URL + "/" + block.getId() + "?alt=media", file, true);
    }

    @Override
    public void downloadSharedFile(FileAbstractModel model, Block block, File file) {
        download(model, block, block.getShareUrl(), file, false);
    }

    private void download(FileAbstractModel model, Block block, String url, File file, boolean authorised) {
        try (Response response = call(new Request.Builder().url(url), authorised)) {
            if (response.isSuccessful()) {
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(response.body().source());
                sink.close();
                if (model instanceof PrivateKeyMetadata) mUICallback.onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata) model, block);
                else mUICallback.onBlockDownloadEvent((FileObject) model, block);
            } else {
                mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(response.message()));
            }
        } catch (IOException e) {
            Log.e(TAG, "download() errorException:: " + e.getMessage());
            mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(e));
        }
    }

    @Override
    public void removeFile(String fileId) {
        try (Response response = call(new Request.Builder().url(FILES_URL + "/" + fileId).delete(), true)) {
            if (response.isSuccessful()) {
                mUICallback.onBlockRemoveEvent();
            } else {
                Log.e(TAG, "removeFile() error Code:: " + response.code());
            }
        } catch (IOException e) {
            Log.e(TAG, "removeFile() errorException:: " + e.getMessage());
        }
    }

    @Override
    public void logoutUser() {
        super.logoutUser();
    }
}
