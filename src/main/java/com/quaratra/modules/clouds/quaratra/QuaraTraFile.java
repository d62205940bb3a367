/*
 * Runs file operations against the QuaraTra API for one context: upload, fetch, list, delete,
 * rename and move. Each builds a request through the inherited getApiService and adds the bearer
 * header from getToken, which may sign in again first. The reply body is read once with
 * getBodyString, then parsed with JSONParser or turned into an error text by
 * getMassageFromBodyJson. Most methods enqueue their call and report through the
 * IQuaraTraCallbacks taken from the constructor. getFile blocks and returns its result, and
 * getSortedFileList returns an Observable that the caller subscribes to.
 */
package com.quaratra.modules.clouds.quaratra;

import android.content.Context;
import android.util.Log;

import com.quaratra.application.interfaces.IQuaraTraCallbacks;
import com.quaratra.application.model.FileObject;
import com.quaratra.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * File operations built on the token handling in QuaraTraOAuth2. Except for getSortedFileList,
 * results go to IQuaraTraCallbacks rather than being returned.
 */
public class QuaraTraFile extends QuaraTraOAuth2 {
	private static final String TAG = "QuaraTraFile";

	private IQuaraTraCallbacks mIQuaraTraCallbacks;

	/**
	 * Callbacks are wired only when the context implements IQuaraTraCallbacks. Every handler
	 * below calls them without a null check, so such a context is required.
	 */
	public QuaraTraFile(Context context) {
		super(context);
		if (context instanceof IQuaraTraCallbacks){
			mIQuaraTraCallbacks = (IQuaraTraCallbacks) context;
		}
	}

	/**
	 * Sends the file's fields wrapped as {"fileObject": {...}}. On success the server's fileId is
	 * written into the same FileObject instance before onFileUploaded receives it.
	 */
	public void uploadFile( final FileObject fileObject) {
		String jsonParams;
		try {
			Map<String, Object> postParam = new HashMap<String, Object>();
			postParam.put("name", fileObject.getName());
			postParam.put("checkSum", fileObject.getCheck_sum());
			postParam.put("size", fileObject.getSize());
			postParam.put("createdDatetime", fileObject.getCreated_datetime());
			postParam.put("type", fileObject.getType());
			postParam.put("parent", fileObject.getParent());
			postParam.put("encryptedEncodingString", fileObject.getEncryptedEncodingString());
			postParam.put("permissions", fileObject.getPermissions());
			// The blocks key is added only when blocks exist, so otherwise it is absent from the
			// request.
			if (fileObject.getBlocks() != null) {
				postParam.put("blocks", fileObject.getBlocks());
			}
			// Gson turns the map into JSON text, and org.json reparses it so it can be nested
			// under the fileObject key. A JSONException in this step leaves the body as "{}".
			Gson gson = new Gson();
			String postParamJSONStr = gson.toJson(postParam);
			JSONObject jsonObjectParam = new JSONObject(postParamJSONStr);
			JSONObject jsonAll = new JSONObject();
			jsonAll.put("fileObject", jsonObjectParam);
			jsonParams = jsonAll.toString();
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			jsonParams = "{}";
		}
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonParams);
		// getHeaderToken runs getToken on the calling thread, so this may wait for a sign-in
		// before the upload is queued.
		Call<ResponseBody> fileCall = getApiService().uploadFile(getHeaderToken(), body);
		fileCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				int code = response.code();
				String bodyString = getBodyString(response);
				// Only a 201 counts as success. Any other code, including another 2xx such as 200,
				// goes to the error branch with whatever message the body yields.
				if (code == 201 & response.isSuccessful()) {
					JsonObject jsonObject = getBodyJson(bodyString);
					String fileId = jsonObject.get("fileId").getAsString();
					fileObject.setFileId(fileId);
					mIQuaraTraCallbacks.onFileUploaded(fileObject);
				} else {
					// The done status marks an HTTP-level failure. On a network failure (onFailure) the
					// status is left unchanged.
					fileObject.setStatus(Constants.STATUS_FILE_DONE);
					mIQuaraTraCallbacks.onErrorUploadFile(fileObject, getMassageFromBodyJson(getBodyJson(bodyString)));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable error) {
				// onFailure receives network errors and other exceptions raised by the call. They
				// carry no HTTP code, so only the exception message is forwarded.
				Log.e(TAG, "uploadFile() - errorException:: " + error);
				mIQuaraTraCallbacks.onErrorUploadFile(fileObject, error.getMessage());
			}
		});
	}

	/**
	 * Blocks on execute(), so the file is returned once the reply is read; null on an error,
	 * which goes to onError.
	 */
	public FileObject getFile( String fileId) {
		// getHeaderToken may sign in first, and execute() then performs the request on this
		// thread, so Android requires this to run off the main thread.
		Call<ResponseBody> fileCall = getApiService().getFile(fileId, getHeaderToken());
		FileObject fileObject = null;
		try {
			Response<ResponseBody> response = fileCall.execute();
			int code = response.code();
			String bodyString = getBodyString(response);
			if (code == 200 & response.isSuccessful()) {
				// Only a 200 body is handed to JSONParser. Any other status leaves the result
				// null.
				fileObject = new JSONParser().parseFileObjectFromString(bodyString);
			} else {
				mIQuaraTraCallbacks.onError(getMassageFromBodyJson(getBodyJson(bodyString)));
			}
		} catch (IOException error) {
			Log.e(TAG, "getFile() - errorException:: " + error);
			mIQuaraTraCallbacks.onError(error.getMessage());
		}
		return fileObject;
	}
	/*
	* return sorted by type, then by name
	* */
	public Observable<ArrayList<FileObject>> getSortedFileList(String parentId) {
		//noinspection Convert2MethodRef
		return getObservableHeaderToken()
				.subscribeOn(Schedulers.io())
				.flatMap(s -> getApiService().getObservableFileList(parentId, getHeaderToken())
						.doOnNext(response -> {})
				)
				.map(response -> {
					// Upstream, fromCallable fetches the token on the io scheduler, so any sign-in
					// and the request run off the subscriber's thread. The response reaches this
					// step for any status code.
					String bodyString = getBodyString(response);
					if (response.isSuccessful()) {
						return new JSONParser().parseFileObjectsList(bodyString);
					} else {
						// Throwing here ends the stream with onError, carrying the server's
						// message instead of a list.
						throw new Exception(getMassageFromBodyJson(getBodyJson(bodyString)));
					}
				})
				.map(fileObjects -> {
					// Collections.sort is stable, so sorting by name and then by type keeps names
					// in order within each type. Example: b(1), a(2), c(1) becomes a(2), b(1),
					// c(1) after this sort and b(1), c(1), a(2) after the next.
					Collections.sort(fileObjects, (first, second) ->
							first.getName().compareTo(second.getName()));
					return fileObjects;
				})
				.map(fileObjects -> {
					Collections.sort(fileObjects, (first, second) ->
							first.getType() - second.getType());
					return fileObjects;
				});
	}

	public void getFileList(final String parentId) {
		Call<ResponseBody> fileCall = getApiService().getFileList(parentId, getHeaderToken());
		fileCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				int code = response.code();
				String bodyString = getBodyString(response);
				if (code == 200 & response.isSuccessful()) {
					ArrayList<FileObject> fileObjects = new JSONParser().parseFileObjectsList(bodyString);
					// The list is delivered together with the parentId it was requested for, since
					// the reply itself is not tied to a folder here.
					mIQuaraTraCallbacks.onGetFilesList(fileObjects, parentId);
				} else {
					mIQuaraTraCallbacks.onErrorGetFileList(getMassageFromBodyJson(getBodyJson(bodyString)));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable error) {
				Log.e(TAG, "getFileList() - errorException:: " + error);
				mIQuaraTraCallbacks.onErrorGetFileList(error.getMessage());
			}
		});
	}

	public void deleteFile(final String fileId) {
		Call<ResponseBody> fileCall = getApiService().deleteFileById(fileId, getHeaderToken());
		fileCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				int code = response.code();
				String bodyString = getBodyString(response);
				// Success is exactly 200 or 204 rather than isSuccessful, so any other 2xx is
				// reported as an error. onFileDeleted receives null as its second argument.
				if (code == 200 || code == 204) {
					mIQuaraTraCallbacks.onFileDeleted(fileId, null);
				} else {
					mIQuaraTraCallbacks.onErrorDeleteFile(getMassageFromBodyJson(getBodyJson(bodyString)));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable error) {
				Log.e(TAG, "deleteFile() - errorException:: " + error);
				mIQuaraTraCallbacks.onErrorDeleteFile(error.getMessage());
			}
		});
	}

	public void rename(final FileObject fileObject, final String newName) {
		JsonObject postParam = new JsonObject();
		postParam.addProperty("newName", newName);
		// Gson's JsonObject renders this as {"newName":"..."}, with the name escaped as a JSON
		// string.
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), postParam.toString());
		Call<ResponseBody> fileCall = getApiService().renameFile(fileObject.getFileId(), getHeaderToken(), body);
		fileCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				int code = response.code();
				String bodyString = getBodyString(response);
				// Any 2xx counts as success. The FileObject is not modified here; onFileRename
				// receives it with the new name as a separate argument.
				if (response.isSuccessful()) {
					mIQuaraTraCallbacks.onFileRename(fileObject, newName);
				} else {
					mIQuaraTraCallbacks.onError(getMassageFromBodyJson(getBodyJson(bodyString)));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable error) {
				Log.e(TAG, "rename() - errorException:: " + error);
				mIQuaraTraCallbacks.onError(error.getMessage());
			}
		});
	}

	public void moveFile(final String fileId, final String parent) {
		JsonObject postParam = new JsonObject();
		postParam.addProperty("parent", parent);
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), postParam.toString());
		Call<ResponseBody> fileCall = getApiService().moveFile(fileId, getHeaderToken(), body);
		fileCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				int code = response.code();
				String bodyString = getBodyString(response);
				if (response.isSuccessful()) {
					// Only the id is reported on success; the new parent value passed in is not
					// handed to the callback.
					mIQuaraTraCallbacks.onFileMove(fileId);
				} else {
					mIQuaraTraCallbacks.onError(getMassageFromBodyJson(getBodyJson(bodyString)));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable error) {
				Log.e(TAG, "moveFile() - errorException:: " + error);
				mIQuaraTraCallbacks.onError(error.getMessage());
			}
		});
	}
}
