/*
 * Reads and writes a user's private key metadata on the server through the API service and header
 * token inherited from QuaraTraOAuth2. Both requests are sent asynchronously with Retrofit's
 * enqueue. Each outcome is reported through the IQuaraTraCallbacks taken from the constructor's
 * context, either as a success callback or as a request-specific or general error callback.
 * getPrivateKeyMetadata combines the server's key blocks and checksum with the location of a local
 * file. setPrivateKeyMetadata sends the key blocks and checksum together with a password hash.
 */
package com.quaratra.modules.clouds.quaratra;

import android.content.Context;
import android.util.Log;

import com.quaratra.application.interfaces.IQuaraTraCallbacks;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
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

/*
 Get or set private key metadata
 */
public class QuaraTraPrivateKey extends QuaraTraOAuth2 {
    private static final String TAG = QuaraTraPrivateKey.class.getSimpleName();

    /**
     * Every response handler calls this, so the context passed in must implement
     * IQuaraTraCallbacks; otherwise the field stays null.
     */
    private IQuaraTraCallbacks mIQuaraTraCallbacks;

    /**
     * Package-private, so instances are created from within this package; the callback field is
     * assigned only here.
     */
    QuaraTraPrivateKey(Context context) {
        super(context);

        // check interface implementation
        if (context instanceof IQuaraTraCallbacks) {
            mIQuaraTraCallbacks = (IQuaraTraCallbacks) context;
        }
    }
    /*
     Request private key metadata
     */
    public void getPrivateKeyMetadata(final File file) {

        Call<ResponseBody> call = getApiService().getPrivateKeyMetadata(getHeaderToken());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int code = response.code();
                String str = getBodyString(response);

                // Only an HTTP 200 counts as success; any other status, including other 2xx codes,
                // goes to the error branch with a message taken from the body.
                if (code == 200 & response.isSuccessful()) {

                    JsonObject jsonObject = getBodyJson(str);
                    // Remains null when the body has no "privateKey" entry, and that null is still
                    // delivered to onGetPrivateKeyMetadata rather than treated as an error.
                    PrivateKeyMetadata privateKeyMetadata = null;

                    if (jsonObject.get("privateKey") != null) {
                        privateKeyMetadata = new PrivateKeyMetadata();
                        // The "privateKey" value is read as a JSON array, and Gson maps each
                        // element to a BlockContainer.
                        ArrayList<BlockContainer> privateKey = new Gson().fromJson(jsonObject.get("privateKey").getAsJsonArray(), new TypeToken<ArrayList<BlockContainer>>(){}.getType());
                        privateKeyMetadata.setPrivate_key(privateKey);
                        // Name, parent directory and full path all come from the File argument,
                        // not from the response; for /data/keys/key.bin they are key.bin,
                        // /data/keys and /data/keys/key.bin.
                        privateKeyMetadata.setName(file.getName());
                        privateKeyMetadata.setRoot_path(file.getParent());
                        privateKeyMetadata.setPath(file.getPath());
                        if (jsonObject.has("privateKeyChecksum")){
                            privateKeyMetadata.setPrivate_key_checksum(jsonObject.get("privateKeyChecksum").getAsString());
                        }
                    }
                    // create callback
                    mIQuaraTraCallbacks.onGetPrivateKeyMetadata(privateKeyMetadata);

                } else {
                    // create callback
                    mIQuaraTraCallbacks.onError(getMassageFromBodyJson(getBodyJson(str)));

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // create callback
                Log.e(TAG, "getPrivateKeyMetadata() - errorException:: " + error);
                // Transport failures, as opposed to error statuses, reach the general onError with
                // the throwable's message.
                mIQuaraTraCallbacks.onError(error.getMessage());
            }
        });
    }

    /*
     Send private key metadata
     */
    public void setPrivateKeyMetadata(final PrivateKeyMetadata privateKeyMetadata, String main_password_hash) {

        // Fallback body: if building the JSON fails, the request is still sent with an empty
        // object.
        String jsonStr = "{}";

        try {
            JSONObject rsaKeyMetaData = null;

            Map<String, Object> rsaKeyMetaDataMap = new HashMap<String, Object>();
            rsaKeyMetaDataMap.put("privateKey",privateKeyMetadata.getPrivate_key());
            rsaKeyMetaDataMap.put("privateKeyChecksum", privateKeyMetadata.getPrivate_key_checksum());

            // Serializing the map with Gson and re-parsing it with org.json nests rsaKeyMetaData
            // as a JSON object rather than a quoted string. The resulting body has the form
            // {"nickPassMainPass": hash, "rsaKeyMetaData": {"privateKey": [...],
            // "privateKeyChecksum": ...}}.
            rsaKeyMetaData = new JSONObject(new Gson().toJson(rsaKeyMetaDataMap));

            JSONObject object = new JSONObject();
            object.put("nickPassMainPass", main_password_hash);
            object.put("rsaKeyMetaData", rsaKeyMetaData);

            jsonStr = object.toString();

        } catch (JSONException e) {
            Log.e(TAG,Log.getStackTraceString( e));
        }

        // create body metadata
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonStr);

        // create call with token and metadata
        Call<ResponseBody> call = getApiService().setPrivateKeyMetadata(getHeaderToken(), body);

        // send set metadata request
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int code = response.code();
                String str = getBodyString(response);

                Log.d(TAG, "setPrivateKeyMetadata() - Code:: " + code + " bodyString" + str);

                // On success, the caller's own privateKeyMetadata object is passed back; nothing
                // from the response body is used.
                if (code == 200 & response.isSuccessful()) {
                    // create callback
                    mIQuaraTraCallbacks.onSetPrivateKeyMetadata(privateKeyMetadata);

                } else {
                    // create callback
                    mIQuaraTraCallbacks.onErrorSetPrivateKeyMetadata(getMassageFromBodyJson(getBodyJson(str)));

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // A rejected status goes to onErrorSetPrivateKeyMetadata, but a transport failure
                // is reported through the general onError instead.
                Log.e(TAG, "setPrivateKeyMetadata() - errorException:: " + error.getMessage());
                // create callback
                mIQuaraTraCallbacks.onError(error.getMessage());
            }
        });
    }


}
