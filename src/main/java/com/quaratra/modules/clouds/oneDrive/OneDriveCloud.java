/*
 * Implements ICloudStorage for the drive service on top of the OAuth2 base class, which supplies
 * the token and the Retrofit service. Account details are fetched asynchronously with enqueue and
 * written to the database and the UI. Folder lookup, upload, sharing, removal and download call
 * execute, so they block the calling thread and must not run on the main thread. The work folder
 * is found by name among the root's children, or created, and its id is stored in the database.
 * Uploads address files by path inside that folder, and a 404 on upload or share re-runs the
 * folder step.
 */
package com.quaratra.modules.clouds.oneDrive;

import android.content.Context;
import android.util.ArrayMap;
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
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OneDriveCloud extends OneDriveOAuth2 implements ICloudStorage {

  private static final String TAG = OneDriveCloud.class.getSimpleName();

  /**
   * Items are addressed as ONE_DRIVE_ME_ITEM_URL plus their id, with CONTENT_LINK appended for the
   * bytes and CREATE_LINK for a sharing link. CREATE_FOLDER_URL both lists and creates the root's
   * children.
   */
  private static final String CREATE_FOLDER_URL = "https://graph.microsoft.com/v1.0/me/drive/root/children";
  private static final String ONE_DRIVE_ME_URL = "https://graph.microsoft.com/v1.0/me/drive";
  private static final String ONE_DRIVE_ME_ITEM_URL = ONE_DRIVE_ME_URL + "/items";

  private static final String CONTENT_LINK = "/content";
  private static final String CREATE_LINK = "/createLink";

  private Context mContext;
  private DBHelper db;
  /**
   * Set only when the Context implements IFileOperations. Upload, share, remove and download
   * report through it without a null check, so they need such a Context.
   */
  private IFileOperations mUICallback;
  /**
   * Set only when the Context implements IUserInfo; updateCloudSpace reports to it.
   */
  private IUserInfo mIUserInfo;

  public OneDriveCloud(Context context) {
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

  @Override
  public void getCloudInfo() {
    updateCloudSpace();
  }

  /**
   * Returns the Authorization value "Bearer " plus the token, or null when there is no token. With
   * null, Retrofit sends no Authorization header.
   */
  private String getHeaderToken() {
    String mToken = getToken();
    return mToken != null ? "Bearer " + mToken : null;
  }

  /**
   * Sends the same request as updateCloudSpace and also stores the sizes. It writes name, email
   * and formatted space into whichever TextViews are non-null. post runs each setText on the
   * view's UI thread, whatever thread the callback arrives on.
   */
  public void getUserCloudInfo(final TextView userNameView, final TextView userEmailView, final TextView userSpaceView) {
    Call<ResponseBody> call = getApiService().getUserCloudInfo(ONE_DRIVE_ME_URL, getHeaderToken());
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
          String stringData = null;
          try {
            stringData = response.body().string();
          } catch (IOException e) {
            e.printStackTrace();
          }
          JSONParser parser = new JSONParser();
          CloudInfo cloudInfo = parser.parseUserDriveInfo(stringData);
          if (userNameView != null)
            userNameView.post(() -> userNameView.setText(cloudInfo.getUser_name()));
          if (userEmailView != null)
            userEmailView.post(() -> userEmailView.setText(cloudInfo.getEmail()));
          if (userSpaceView != null)
            userSpaceView.post(() -> userSpaceView.setText(cloudInfo.getStringSpace()));
          db.updateCloudSize(2, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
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

  /**
   * Asynchronous: enqueue returns at once. On success the sizes are stored and the whole CloudInfo
   * is handed to mIUserInfo. HTTP errors and transport failures are only logged, so the listener
   * hears nothing in those cases.
   */
  public void updateCloudSpace() {
    Call<ResponseBody> call = getApiService().getUserCloudInfo(ONE_DRIVE_ME_URL, getHeaderToken());
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
          String stringData = null;
          try {
            stringData = response.body().string();
          } catch (IOException e) {
            e.printStackTrace();
          }
          JSONParser parser = new JSONParser();
          CloudInfo cloudInfo = parser.parseUserDriveInfo(stringData);
          db.updateCloudSize(2, cloudInfo.getTotal_size(), cloudInfo.getUsed_size());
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

  /* ============================================================================== */
  /* ============================ 1. findOrCreateWorkFolder======================================= */
  /* ============================================================================== */
  @Override
  public void findOrCreateWorkFolder(final String rootFolder) {
    // Runs synchronously; the lookup and any folder creation happen on the calling thread.
    findWorkFolder(rootFolder);
  }

  /**
   * Lists the root's children, asking only for name, size and id. It takes the first Item whose
   * name equals folderName exactly and stores its id for the drive. With no match, including a
   * reply that isn't JSON, createWorkFolder runs. An HTTP error only logs and creates nothing.
   */
  private void findWorkFolder(final String folderName) {
    Map<String, String> params = new ArrayMap<>();
    params.put("select", "name,size,id");
    Call<ResponseBody> call = getApiService().findingFolder(CREATE_FOLDER_URL, getHeaderToken(), params);
    try {
      Response<ResponseBody> response = call.execute();
      if (response.isSuccessful()) {
        // get JSON from response
        String data = response.body().string();
        ArrayList<Item> folderList = null;
        try {
          JSONParser parser = new JSONParser();
          JSONObject jsonObj = new JSONObject(data);
          folderList = parser.parseFileList(jsonObj);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        int index = 0;
        String ID = null;
        if (folderList != null) {
          while (index < folderList.size()) {
            Item item = folderList.get(index);
            Log.i(TAG, "item" + item);
            if (item.getName().equals(folderName)) {
              ID = folderList.get(index).getId();
              db.updateCloudFolderID(Constants.CLOUD_ID_ONE_DRIVE, ID);
              break;
            }
            index++;
          }
        }
        if (ID == null) {
          createWorkFolder(folderName);
        }
      } else {
        Log.e(TAG, "findWorkFolder() error Code:: " + response.code() + "\nerrorBody():: " + response.errorBody().string());
      }
    } catch (IOException e) {
      Log.e(TAG, "findWorkFolder() errorException:: " + e.getMessage());
    }
  }

  /**
   * Posts {"name": folderName, "folder": {}} to create the folder under root and stores the
   * returned id. findWorkFolder and this method call each other. A reply that isn't JSON leads
   * back to the lookup, and so does the resource_already_exists branch.
   */
  private void createWorkFolder(final String folderName) {
    // Preparing json body for request
    JSONObject jsonFolder = new JSONObject();
    // Body sent if building the JSON fails.
    String jsonFolderString = "{}";
    try {
      jsonFolder.put("name", folderName);
      JSONObject body = new JSONObject();
      jsonFolder.put("folder", body);
      jsonFolderString = jsonFolder.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestBody sendJsonFolder = RequestBody.create(MediaType.parse("application/json"), jsonFolderString);
    Call<ResponseBody> call = getApiService().createFolder(CREATE_FOLDER_URL, getHeaderToken(), sendJsonFolder);
    try {
      Response<ResponseBody> response = call.execute();
      if (response.isSuccessful()) {
        // convert string response to json
        String data = response.body().string();
        JSONParser parser = new JSONParser();
        JSONObject jsonObject = null;
        Item item;
        try {
          jsonObject = new JSONObject(data);
          item = parser.parseObject(jsonObject);
        } catch (JSONException e) {
          Log.e(TAG, Log.getStackTraceString(e));
          item = null;
        }
        // item is null only when the reply wasn't JSON, because parseObject always returns an
        // object. The lookup is then repeated to get the folder's id.
        if (item != null) {
          db.updateCloudFolderID(Constants.CLOUD_ID_ONE_DRIVE, item.getId());
        } else {
          findWorkFolder(folderName);
        }
      } else {
        String errorBody = response.errorBody().string();
        Log.e(TAG, "createWorkFolder() error Code:: " + response.code() + "\nerrorBody():: " + errorBody);
        // Only a 400 is inspected. Its error body is read as JSON with an error.code field. Any
        // other code, or a body that isn't such JSON, ends with the log line above.
        if (response.code() == 400) {
          try {
            JSONObject jsonObject = new JSONObject(errorBody);
            JSONObject error = jsonObject.getJSONObject("error");
            String stringCode = error.getString("code");
            if (stringCode.equals("resource_already_exists")) {
              Log.e(TAG, "createWorkFolder() error Code:: " + response.code() + "\nerrorBody():: " + response.errorBody().string());
              findWorkFolder(folderName);
            }
          } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
          }
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "createWorkFolder() errorException:: " + e.getMessage());
    }
  }

  @Override
  public ArrayList<Item> getFileList() {
    return null;
  }

  @Override
  public void uploadFile(FileAbstractModel model, BlockContainer blockContainer, Block block, String cloudInternalPath) {
    uploadSingleFile(model, blockContainer, block, cloudInternalPath);
  }

  /**
   * PUTs the block's file to root:/<root_folder>/<block name>:/content, a path inside the work
   * folder, so no folder id is needed. On success the returned Item's id becomes the block's id,
   * which share and download later use.
   */
  private void uploadSingleFile(final FileAbstractModel model, BlockContainer blockContainer, final Block block, final String cloudInternalPath) {

    String url = ONE_DRIVE_ME_URL + "/root:/"
        + mContext.getString(R.string.root_folder) + "/"
        + block.getName() + ":" + CONTENT_LINK;

    // The block must already be in the cache folder under its own name. RequestBody reads the file
    // from disk when the request is written.
    File fileToUpload = new File(Utils.getQuaraTraCacheFolder(mContext), block.getName());
    RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), fileToUpload);
    Call<Item> call = getApiService().uploadFile(url, getHeaderToken(), requestBody);
    try {
      Response<Item> response = call.execute();
      int code = response.code();
      if (response.isSuccessful()) {
        Item item = response.body();
        if (item != null) {
          block.setId(item.getId());
          // The model must be a PrivateKeyMetadata or a FileObject; any other type fails the cast.
          if (model instanceof PrivateKeyMetadata) {
            mUICallback.onBlockPrivateKeyUploadEvent((PrivateKeyMetadata) model, block);
          } else {
            mUICallback.onBlockUploadEvent((FileObject) model, block);
          }
        }
      } else {
        String errorBody = response.errorBody().string();
        Log.e(TAG, "uploadFile() error Code:: " + code + "\nerrorBody():: " + errorBody);
        // On a 404 the work folder is found or created again, and then the block is reported as
        // failed. Other error codes are only logged.
        if (code == 404) {
          findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
          mUICallback.onErrorUploadBlockEvent(model, blockContainer, block, new FileNotFoundException(response.message()));
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "uploadFile() errorException:: " + e.getMessage());
      // Only an IOException whose message is exactly "timeout" is retried. The retry sleeps 3
      // seconds and calls this method again with the same arguments, as often as the timeout
      // repeats. Any other message reports the block as failed.
      if ("timeout".equals(e.getMessage())) {
        Log.e(TAG, "uploadFile() errorException - THREAD_SLEEP_TIMER:: " + " and try upload() again");
        try {
          Thread.sleep(3000L);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
        uploadSingleFile(model, blockContainer, block, cloudInternalPath);
      } else {
        mUICallback.onErrorUploadBlockEvent(model, blockContainer, block, new FileNotFoundException(e.getMessage()));
      }
    }
  }

  @Override
  public void shareFile(FileObject fileObject, final Block block) {
    // Asks for an anonymous embed link on the block's item, identified by the id stored at upload.
    String url = ONE_DRIVE_ME_ITEM_URL + "/" + block.getId() + CREATE_LINK;
    String shareLinkJSON = "{}";
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "embed");
      jsonObject.put("scope", "anonymous");
      shareLinkJSON = jsonObject.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), shareLinkJSON);
    Call<ResponseBody> call = getApiService().shareFile(url, getHeaderToken(), body);
    try {
      Response<ResponseBody> response = call.execute();
      if (response.isSuccessful()) {
        String sharingJSON = response.body().string();
        try {
          JSONObject jsonObject = new JSONObject(sharingJSON);
          // link is read, turned into text and parsed again to get webUrl. Every "embed?" in it
          // becomes "download?", so a URL ending in /embed?x=1 ends in /download?x=1. The result
          // is stored as the block's share URL, which downloadSharedFile fetches.
          sharingJSON = jsonObject.get("link").toString();
          jsonObject = new JSONObject(sharingJSON);
          String url_link = jsonObject.getString("webUrl");
          block.setShareUrl(url_link.replace("embed?", "download?"));
          mUICallback.onBlockShareEvent(fileObject, block);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        String errorBody = response.errorBody().string();
        Log.e(TAG, "shareFile() error Code:: " + response.code() + "\nerrorBody():: " + errorBody);
        // As with upload, a 404 re-runs the folder step and reports the error as code:body. Other
        // codes are only logged.
        if (response.code() == 404) {
          findOrCreateWorkFolder(mContext.getString(R.string.root_folder));
          mUICallback.onErrorBlockShare(fileObject, response.code() + ":" + errorBody);
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "shareFile() errorException:: " + e.getMessage());
      mUICallback.onErrorBlockShare(fileObject, e.getMessage());
    }
  }

  @Override
  public void downloadFile(FileAbstractModel model, Block block, File file) {
    // Fetches the item's content by the id stored at upload, sending the bearer token.
    String fileID = block.getId();
    String downloadUrl = ONE_DRIVE_ME_ITEM_URL + "/" + fileID + CONTENT_LINK;
    downloadFileContent(model, block, downloadUrl, file, true);
  }

  @Override
  public void downloadSharedFile(FileAbstractModel model, Block block, File file) {
    // Fetches the share URL stored by shareFile. isMFile is false, so no Authorization header is
    // sent.
    downloadFileContent(model, block, block.getShareUrl(), file, false);
  }

  @Override
  public void removeFile(String fileId) {
    // Deletes by item id. Success calls onBlockRemoveEvent without saying which file, and failures
    // are only logged.
    String url = ONE_DRIVE_ME_ITEM_URL + "/" + fileId;
    Call<ResponseBody> call = getApiService().removeFile(url, getHeaderToken());
    try {
      Response<ResponseBody> response = call.execute();
      if (response.isSuccessful()) {
        mUICallback.onBlockRemoveEvent();
      } else {
        String error;
        // errorBody can be null, hence the placeholder text.
        if (response.errorBody() != null) {
          error = response.errorBody().string();
        } else {
          error = "no errorBody";
        }
        Log.e(TAG, "removeFile() error Code:: " + response.code() + "\nerrorBody():: " + error);

      }
    } catch (IOException e) {
      Log.e(TAG, "removeFile() errorException:: " + e.getMessage());
    }

  }

  /**
   * Streams the body straight into file. isMFile decides whether the bearer token is sent. HTTP
   * errors, 403 included, report failure.
   */
  private void downloadFileContent(final FileAbstractModel model, final Block block, String url, final File file, boolean isMFile) {
    String token;
    token = isMFile ? getHeaderToken() : null;

    Call<ResponseBody> call = getApiService().downloadFile(url, token);
    try {
      Response<ResponseBody> response = call.execute();
      if (response.isSuccessful()) {
        try {
          // Closing flushes the buffer, so the callback runs only after the whole file is written.
          // Sink and body are closed on a write error too.
          try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(body.source());
          }
          // As in upload, the model must be a PrivateKeyMetadata or a FileObject.
          if (model instanceof PrivateKeyMetadata) mUICallback.onBlockPrivateKeyDownloadEvent((PrivateKeyMetadata) model,block);
          else mUICallback.onBlockDownloadEvent((FileObject) model,block);
        } catch (
            IOException e) {
          // A failure while writing reports the block as failed, so its duplicate is tried.
          file.delete();
          mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(e));
          e.printStackTrace();
        }
      } else {
        Log.e(TAG, "downloadFileContent() error Code:: " + response.code() + "\nerrorBody():: " + response.errorBody().string());
        // 404, 403 and every other code all call onErrorDownloadBlockEvent with the response
        // message. The cases differ only in the log line.
        switch (response.code()) {
          case HttpsURLConnection.HTTP_NOT_FOUND:
            Log.e(TAG, "downloadFileContent() onNotFound == send error on service == ");
            mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(response.message()));
            break;
          case HttpsURLConnection.HTTP_FORBIDDEN:
            Log.e(TAG, "downloadFileContent() onForbidden == need _____== ");
            mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(response.message()));
            break;
          default:
            mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(response.message()));
            break;
        }
      }
    } catch (IOException e) {
      Log.e(TAG, "downloadFileContent() errorException:: " + e.getMessage());
      // Same timeout rule as upload: a message of exactly "timeout" sleeps 3 seconds and repeats
      // the download with the same URL, file and token choice. Any other IOException reports
      // failure.
      if ("timeout".equals(e.getMessage())) {
        Log.e(TAG, "downloadFileContent() errorException - THREAD_SLEEP_TIMER:: " + " and try upload() again");
        try {
          Thread.sleep(3000L);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
        downloadFileContent(model, block, url, file, isMFile);
      } else {
        mUICallback.onErrorDownloadBlockEvent(model, block, new Throwable(e));
      }
    }

  }

  @Override
  public void logoutUser() {
    super.logoutUser();
  }
}
