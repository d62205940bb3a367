/*
 * Client side of file sharing: it fetches a recipient's RSA public key, pushes a file's block list
 * and permission list to the server, and fetches both the files shared with the user and the files
 * the user has shared. Each method builds a Retrofit call from the inherited API service and
 * header token, enqueues it, and routes the outcome to a success or error method of the
 * IQuaraTraCallbacks taken from the constructor's context. Update bodies are produced by
 * serializing the small RequestBlocks and RequestPermissions wrappers with Gson, and list
 * responses are decoded by JSONParser. The two list requests reschedule themselves on the main
 * thread when they fail with a timeout.
 */
package com.quaratra.modules.clouds.quaratra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quaratra.application.interfaces.IQuaraTraCallbacks;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.FileObject;
import com.quaratra.application.model.ReceiverUsers;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuaraTraShare extends QuaraTraOAuth2 {
    private static final String TAG = QuaraTraShare.class.getSimpleName();

    /**
     * Set only when the context implements IQuaraTraCallbacks; every response handler
     * dereferences it.
     */
    private IQuaraTraCallbacks mIQuaraTraCallbacks;

    /**
     * Package-private; the context doubles as the callback receiver when it implements
     * IQuaraTraCallbacks.
     */
    QuaraTraShare(Context context) {
        super(context);

        // check interface implementation
        if (context instanceof IQuaraTraCallbacks) {
            mIQuaraTraCallbacks = (IQuaraTraCallbacks) context;
        }
    }

    /*
     Request the RSA public key of a user
     */
    public void getPublicRSA(final FileObject fileObject, final String userId) {

        // create call with user id and token
        Call<ResponseBody> call = getApiService().getPublicRSA(userId, getHeaderToken());

        // send request
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int code = response.code();
                String str = getBodyString(response);

                // Only status 200 counts as success; any other code sends the message extracted
                // from the body to onErrorGetPublicRSA.
                if (code == 200 & response.isSuccessful()) {
                    // parse response
                    JsonObject object = getBodyJson(str);
                    // The "publicKey" member is read as a string. The fileObject and userId
                    // captured from the call are passed back unchanged, so the receiver can tell
                    // which share request the key belongs to.
                    String rsaPublicKey = object.get("publicKey").getAsString();
                    // callback onGetPublicRSA
                    mIQuaraTraCallbacks.onGetPublicRSA(fileObject, userId, rsaPublicKey);

                } else {
                    // callback onError
                    mIQuaraTraCallbacks.onErrorGetPublicRSA(getMassageFromBodyJson(getBodyJson(str)));
                }

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // callback onError
                Log.e(TAG, "getPublicRSA() - errorException:: " + error);
                // Network failures go to the general onError, not to onErrorGetPublicRSA.
                mIQuaraTraCallbacks.onError(error.getMessage());
            }
        });

    }


    /*
     Request to update blocks
     */
    public void updateBlocks(final FileObject fileObject) {

        // Wrapping the list yields a body of the form {"blocks":[...]}, with Gson using the field
        // name as the key; under Gson's default settings a null block list is left out, giving {}.
        String jsonStr = new Gson().toJson(new RequestBlocks(fileObject.getBlocks()));

        // create body metadata
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonStr);

        // create call with file id, token and body
        Call<ResponseBody> call = getApiService().updateBlocks(fileObject.getFileId(), getHeaderToken(), body);

        // send request
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int code = response.code();
                String str = getBodyString(response);

                if (code == 200 & response.isSuccessful()) {
                    // create callback
                    mIQuaraTraCallbacks.onUpdateBlocks(fileObject);

                } else {
                    // create callback
                    mIQuaraTraCallbacks.onErrorUpdateBlocks(getMassageFromBodyJson(getBodyJson(str)));

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // create callback
                Log.e(TAG, "updateBlocks() - errorException:: " + error);
                // A rejected block update and a transport failure both report to
                // onErrorUpdateBlocks, and neither passes the file object back.
                mIQuaraTraCallbacks.onErrorUpdateBlocks(error.getMessage());
            }
        });
    }

    /*
     Request to update permissions
     */
    public void updatePermissions(final FileObject fileObject) {

        // Same flow as updateBlocks, with the body {"permissions":[...]} built from
        // RequestPermissions.
        String jsonStr = new Gson().toJson(new RequestPermissions(fileObject.getPermissions()));

        // create body metadata
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonStr);

        Call<ResponseBody> call = getApiService().updatePermissions(fileObject.getFileId(), getHeaderToken(), body);

        // Async
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int code = response.code();
                String str = getBodyString(response);

                if (code == 200 & response.isSuccessful()) {

                    mIQuaraTraCallbacks.onUpdatePermissions(fileObject);

                } else {

                    // Permission errors, whether from a rejected status here or a transport
                    // failure below, carry the fileObject so the receiver knows which file's
                    // update failed.
                    mIQuaraTraCallbacks.onErrorUpdatePermissions(fileObject, getMassageFromBodyJson(getBodyJson(str)));

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // create callback
                Log.e(TAG, "updatePermissions() - errorException:: " + error);
                mIQuaraTraCallbacks.onErrorUpdatePermissions(fileObject, error.getMessage());
            }
        });
    }

    /*
     Request the list of files shared with the user; retried on timeout
     */
    public void getSharedFileList() {

        // create call with token
        Call<ResponseBody> call = getApiService().getSharedFileList(getHeaderToken());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int code = response.code();
                String str = getBodyString(response);

                if (code == 200 & response.isSuccessful()) {

                    JSONParser jsonParser = new JSONParser();
                    // JSONParser logs rather than throws, so a malformed 200 body still reaches
                    // onGetSharedList as an empty or partial list, possibly with null entries for
                    // objects it could not read.
                    ArrayList<FileObject> list = jsonParser.parseFileObjectsList(str);

                    mIQuaraTraCallbacks.onGetSharedList(list);

                } else {

                    mIQuaraTraCallbacks.onErrorGetSharedList(getMassageFromBodyJson(getBodyJson(str)));
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                Log.e(TAG, "getSharedFileList() - errorException:: " + error.getMessage());

                // Only a failure whose message is exactly "timeout" is retried; any other failure,
                // or a null message, goes to onErrorGetSharedList.
                if ("timeout".equals(error.getMessage())){
                    // There is no retry limit: each retry is a fresh call, repeated every 3000 ms
                    // for as long as timeouts continue.
                    Log.e(TAG, "getSharedFileList() errorException - THREAD_SLEEP_TIMER::  and try getSharedFileList() again");
                    // The pause is a delayed post, so the thread delivering this callback (the
                    // main thread) is not blocked.
                    new Handler(Looper.getMainLooper()).postDelayed(QuaraTraShare.this::getSharedFileList, 3000L);

                }else {
                    mIQuaraTraCallbacks.onErrorGetSharedList(error.getMessage());
                }
            }
        });
    }

    /*
    * request the list of files shared by me; retried on timeout
    * */
    public void getSharedFileListByMe(){


        Call<ResponseBody> call = getApiService().getSharedFileListByMe(getHeaderToken());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int code = response.code();
                String str = getBodyString(response);

                // Same flow as getSharedFileList, but results go to the ByMe callbacks.
                if (code ==200 && response.isSuccessful()){

                    JSONParser jsonParser = new JSONParser();
                    ArrayList<FileObject> list = jsonParser.parseFileObjectsList(str);

                    mIQuaraTraCallbacks.onGetSharedListByMe(list);
                } else {

                    mIQuaraTraCallbacks.onErrorGetSharedListByMe(getMassageFromBodyJson(getBodyJson(str)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                Log.e(TAG, "getSharedFileListByMe() - errorException:: " + error.getMessage());

                if ("timeout".equals(error.getMessage())){
                    Log.e(TAG, "getSharedFileListByMe() errorException - THREAD_SLEEP_TIMER::  and try getSharedFileList() again");
                    // Same unbounded retry as getSharedFileList: a fresh request is posted to the
                    // main looper 3000 ms later, so this callback returns at once.
                    new Handler(Looper.getMainLooper()).postDelayed(QuaraTraShare.this::getSharedFileListByMe, 3000L);

                }else {
                    mIQuaraTraCallbacks.onErrorGetSharedListByMe(error.getMessage());
                }
            }
        });
    }
    /**
     * Serialized only through Gson, which writes the permissions field as the single key of the
     * permission update body.
     */
    private class RequestPermissions {
        private List<ReceiverUsers> permissions;

        public RequestPermissions(List<ReceiverUsers> permissions) {
            this.permissions = permissions;
        }
    }

    /**
     * Body wrapper for updateBlocks; its one field becomes the "blocks" key.
     */
    private class RequestBlocks {
        private List<BlockContainer> blocks;

        private RequestBlocks(List<BlockContainer> blocks) {
            this.blocks = blocks;
        }
    }

}
