/*
 * Sends account, device, re-access and messaging requests to the QuaraTra server through the API
 * service inherited from QuaraTraOAuth2, building the JSON bodies by hand. Enqueued calls answer
 * through mIQuaraTraCallbacks. An accepted response gets a success callback, and a refused one
 * gets an error callback carrying the message getMassageFromBodyJson extracts from the body. In
 * the Rx methods, the request is issued inside flatMap, so it goes out only after
 * getObservableHeaderToken emits for a subscriber. An unsuccessful response there becomes an error
 * whose message comes from the same body helpers. authUser is the only call here that stores a
 * token, through saveTokenToDB.
 */
package com.quaratra.modules.clouds.quaratra;

import android.content.Context;
import android.util.Log;

import com.quaratra.application.interfaces.IQuaraTraCallbacks;
import com.quaratra.application.model.BlockContainer;
import com.quaratra.application.model.PrivateKeyMetadata;
import com.quaratra.application.model.VerifiedUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Client for the QuaraTra server. Callback-based methods report through the context's
 * IQuaraTraCallbacks. Rx-based methods attach the header token first and deliver their results
 * on the main thread.
 */
public class QuaraTra extends QuaraTraOAuth2 {

    private static final String TAG = "QuaraTra";

    /**
     * Receives every callback-based result. The enqueued handlers call it without checking for
     * null.
     */
    private IQuaraTraCallbacks mIQuaraTraCallbacks;


    /**
     * The callback-based methods need a context that implements IQuaraTraCallbacks. With any
     * other context this field stays null.
     */
    public QuaraTra(Context context) {
        super(context);
        if (context instanceof IQuaraTraCallbacks) {
            mIQuaraTraCallbacks = (IQuaraTraCallbacks) context;
        }
    }

    /***
     * Sign up user in QuaraTra Server.
     *
     * @param email
     * @param userDeviceId
     * @param encryptAccessString
     * @param hashAccessString
     * @param nickPassMainPass
     * @param hashPass
     * @param hashNickName
     * @param rsaKeyMetaData
     */
    public void signUP(String email, String userDeviceId,
                       String encryptAccessString, String hashAccessString,
                       String nickPassMainPass, String hashPass,
                       String hashNickName, PrivateKeyMetadata rsaKeyMetaData) {

        // Starts as "{}", so if building the body throws JSONException, an empty JSON object is
        // still sent.
        String jsonObjectString = "{}";
        try {
            JSONObject rsaKeyMetaDataBody;
            JSONObject jsonObject = new JSONObject();
            // Gson serializes the key fields, including the private key, which getReAccess shows
            // is a list of BlockContainer. The text is then reparsed so that rsaKeyMetaData nests
            // as a JSON object rather than as an escaped string.
            Map<String, Object> map = new HashMap<>();

            map.put("privateKey", rsaKeyMetaData.getPrivate_key());
            map.put("privateKeyChecksum", rsaKeyMetaData.getPrivate_key_checksum());
            map.put("publicKey", rsaKeyMetaData.getPublicKey());
            String json = new Gson().toJson(map);

            rsaKeyMetaDataBody = new JSONObject(json);

            jsonObject.put("emailAddress", email);
            jsonObject.put("userDeviceId", userDeviceId);
            jsonObject.put("encryptAccessString", encryptAccessString);
            jsonObject.put("hashAccessString", hashAccessString);
            jsonObject.put("nickPassMainPass", nickPassMainPass);
            jsonObject.put("hashPass", hashPass);
            jsonObject.put("hashNickName", hashNickName);
            jsonObject.put("rsaKeyMetaData", rsaKeyMetaDataBody);

            jsonObjectString = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                jsonObjectString);

        QuaraTraApiService apiService = getApiService();

        final Call<ResponseBody> call = apiService.signUP(requestBody);

        // Only a 201 counts as a completed sign-up. Any other status, including other 2xx codes,
        // goes to onErrorSignUp with the server's message.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                String responseBody = getBodyString(response);
                if (responseCode == 201 & response.isSuccessful()) {
                    mIQuaraTraCallbacks.onSignUpUserFinished();
                } else {
                    mIQuaraTraCallbacks.onErrorSignUp(getMassageFromBodyJson(getBodyJson(responseBody)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "signUP() - errorException:: " + t.getMessage());
                // Transport failures also go to onErrorSignUp, whereas authUser, addDevice and
                // getReAccess report them through onError.
                mIQuaraTraCallbacks.onErrorSignUp(t.getMessage());
            }
        });
    }

    /**
     * Only a 200 counts as signed in. The body must then hold the fields saveTokenToDB reads and a
     * "username" string, and saveTokenToDB is called before the listener hears of the success.
     */
    public void authUser(String userDeviceId, String hashPass, String hashNickName) {

        VerifiedUser verifiedUser = new VerifiedUser(userDeviceId, hashPass, hashNickName);

        getApiService().signIN(verifiedUser).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int responseCode = response.code();
                String responseString = getBodyString(response);

                if (responseCode == 200 & response.isSuccessful()) {
                    JsonObject jsonObject = getBodyJson(responseString);
                    saveTokenToDB(jsonObject);
                    String userName = jsonObject.get("username").getAsString();
                    mIQuaraTraCallbacks.onUserAuthFinished(userName);

                } else {
                    mIQuaraTraCallbacks.onErrorSignIn(getMassageFromBodyJson(getBodyJson(responseString)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "authUser() - errorException:: " + t);
                mIQuaraTraCallbacks.onError(t.getMessage());
            }
        });
    }

    /**
     * Emits true when the server accepts the deletion; an unsuccessful response becomes an error
     * carrying the server's message. The body is built when this method is called, not at
     * subscription.
     */
    public Observable<Boolean> deleteUser(String nickPassMainPass) {

        JsonObject body = new JsonObject();
        body.addProperty("nickPassMainPass", nickPassMainPass);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                body.toString());

        // subscribeOn places the header-token lookup and the request on the io scheduler, so
        // neither runs on the caller's thread.
        return getObservableHeaderToken()
                .subscribeOn(Schedulers.io())
                .flatMap(headerToken -> getApiService().deleteUser(headerToken, requestBody)
                        .map(response -> {
                            String responseString = getBodyString(response);
                            if (!response.isSuccessful()) {
                                throw new Exception(getMassageFromBodyJson(getBodyJson(responseString)));
                            } else {
                                return true;
                            }
                        }))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /***
     * Add new unknown device to QuaraTra Server.
     *
     * @param userDeviceId
     * @param nickPassMainPass
     */
    public void addDevice(String userDeviceId, String nickPassMainPass) {

        String jsonObjectString = "{}";
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("userDeviceId", userDeviceId);
            jsonObject.put("nickPassMainPass", nickPassMainPass);

            jsonObjectString = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                jsonObjectString);

        // Any 2xx status counts here, and the message parsed from the success body is passed to
        // onAddDeviceOK.
        getApiService().addDevice(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int responseCode = response.code();
                String responseBody = getBodyString(response);
                if (response.isSuccessful()) {
                    String massageFromBodyJson = getMassageFromBodyJson(getBodyJson(responseBody));
                    mIQuaraTraCallbacks.onAddDeviceOK(massageFromBodyJson);
                } else {
                    mIQuaraTraCallbacks.onErrorAddDevice(getMassageFromBodyJson(getBodyJson(responseBody)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "addDevice() - errorException:: " + t.getMessage());
                mIQuaraTraCallbacks.onError(t.getMessage());
            }
        });
    }

    /***
     * Get available (verified) user devices from QuaraTra Server.
     */
    public Observable<ArrayList<String>> getAvailableDevices() {

        return getObservableHeaderToken()
                .subscribeOn(Schedulers.io())
                .flatMap(headerToken -> getApiService().getAvailableDevices(headerToken)
                        .doOnNext(response -> {
                        }))
                // A refused request carries the server's message instead of a list.
                .map(response -> {
                    if (!response.isSuccessful()) {
                        throw new Exception(getMassageFromBodyJson(getBodyJson(response.errorBody().string())));
                    }
                    return response.body();
                })
                .map(Arrays::asList)
                .map(ArrayList::new)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /***
     * Delete existing (verified) user device from QuaraTra Server.
     *
     * @param deviceId
     */
    public Completable deleteDevice(String deviceId) {

        return getObservableHeaderToken()
                .subscribeOn(Schedulers.io())
                .flatMap(headerToken -> getApiService().deleteDevice(deviceId, headerToken)
                        .doOnNext(response -> {
                        })
                ).ignoreElements()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends {"content": message} and emits true once the server accepts it; otherwise the error
     * carries the server's message.
     */
    public Observable<Boolean> sendMessage(String message) {

        JsonObject body = new JsonObject();
        body.addProperty("content", message);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                body.toString());

        // Same chain as deleteUser: the header token comes first, then the request runs on the io
        // scheduler and the result returns on the main thread.
        return getObservableHeaderToken()
                .subscribeOn(Schedulers.io())
                .flatMap(headerToken -> getApiService().sendMessage(headerToken, requestBody).map(response -> {

                    String responseString = getBodyString(response);

                    if (!response.isSuccessful()) {
                        throw new Exception(getMassageFromBodyJson(getBodyJson(responseString)));
                    } else {
                        return true;
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * On success, fills PrivateKeyMetadata from the response's rsaKeyMetaData and reads
     * nickPassMainPass and encryptAccessString. The given file only supplies the name, parent
     * directory and path recorded in the metadata. onGetReAccess is called for every successful
     * response, with null metadata and empty strings for whatever was absent or failed to parse.
     */
    public void getReAccess(String userDeviceId, File privateKeyPathReAccess) {

        getApiService().getReAccess(userDeviceId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int responseCode = response.code();
                String responseBody = getBodyString(response);
                if (response.isSuccessful()) {
                    JSONObject jsonObject;
                    PrivateKeyMetadata privateKeyMetadata = null;
                    // Defaults passed on to onGetReAccess when the fields are absent.
                    String nickPassMainPass = "", encryptAccessString = "";
                    try {
                        jsonObject = new JSONObject(responseBody);
                        if (jsonObject.has("rsaKeyMetaData")) {
                            JSONObject rsaKeyMetaData = jsonObject.getJSONObject("rsaKeyMetaData");
                            // A missing privateKey throws here, and the catch below then also
                            // skips the two string fields, so they stay empty. An empty privateKey
                            // leaves the metadata null.
                            if (!rsaKeyMetaData.getString("privateKey").isEmpty()) {
                                privateKeyMetadata = new PrivateKeyMetadata();
                                // The key arrives as JSON text that Gson decodes into a list of
                                // BlockContainer. getString returns that text whether the server
                                // sent a string or a nested array.
                                privateKeyMetadata.setPrivate_key(new Gson().fromJson(rsaKeyMetaData
                                        .getString("privateKey"), new TypeToken<ArrayList<BlockContainer>>() {
                                }.getType()));
                                privateKeyMetadata.setName(privateKeyPathReAccess.getName());
                                // File.getParent returns null when the path has no parent
                                // directory.
                                privateKeyMetadata.setRoot_path(privateKeyPathReAccess.getParent());
                                privateKeyMetadata.setPath(privateKeyPathReAccess.getPath());
                                if (rsaKeyMetaData.has("privateKeyChecksum")) {
                                    privateKeyMetadata.setPrivate_key_checksum(rsaKeyMetaData.getString("privateKeyChecksum"));
                                }
                            }
                        }

                        if (jsonObject.has("nickPassMainPass")) {
                            nickPassMainPass = jsonObject.getString("nickPassMainPass");
                        }
                        if (jsonObject.has("encryptAccessString")) {
                            encryptAccessString = jsonObject.getString("encryptAccessString");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                    mIQuaraTraCallbacks.onGetReAccess(
                            privateKeyMetadata,
                            nickPassMainPass,
                            encryptAccessString
                    );
                } else {
                    mIQuaraTraCallbacks.onErrorGetReAccess(getMassageFromBodyJson(getBodyJson(responseBody)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "getReAccess() - errorException:: " + t.getMessage());
                mIQuaraTraCallbacks.onError(t.getMessage());
            }
        });

    }

    /**
     * Builds the same body as signUP but without email.
     */
    public void setReAccess(String userDeviceId,
                            String hashAccessString,
                            String nickPassMainPass,
                            String hashPass,
                            String hashNickName,
                            PrivateKeyMetadata newPrivateKeyMetadata) {

        // Same fallback as signUP: a JSONException leaves "{}" as the body.
        String jsonObjectString = "{}";
        try {
            JSONObject rsaKeyMetaDataBody;
            JSONObject jsonObject = new JSONObject();
            Map<String, Object> map = new HashMap<>();

            map.put("privateKey", newPrivateKeyMetadata.getPrivate_key());
            map.put("privateKeyChecksum", newPrivateKeyMetadata.getPrivate_key_checksum());
            map.put("publicKey", newPrivateKeyMetadata.getPublicKey());
            String json = new Gson().toJson(map);

            rsaKeyMetaDataBody = new JSONObject(json);

            jsonObject.put("userDeviceId", userDeviceId);
            jsonObject.put("hashAccessString", hashAccessString);
            jsonObject.put("nickPassMainPass", nickPassMainPass);
            jsonObject.put("hashPass", hashPass);
            jsonObject.put("hashNickName", hashNickName);
            jsonObject.put("rsaKeyMetaData", rsaKeyMetaDataBody);

            jsonObjectString = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                jsonObjectString);

        // Only a 200 counts. The new metadata and the raw response text go to onSetReAccess, and
        // both refusals and transport failures go to onErrorSetReAccess.
        getApiService().setReAccess(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int responseCode = response.code();
                String responseBody = getBodyString(response);
                if (responseCode == 200 & response.isSuccessful()) {
                    mIQuaraTraCallbacks.onSetReAccess(newPrivateKeyMetadata, responseBody);
                } else {
                    mIQuaraTraCallbacks.onErrorSetReAccess(getMassageFromBodyJson(getBodyJson(responseBody)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "setReAccess() - errorException:: " + t.getMessage());
                mIQuaraTraCallbacks.onErrorSetReAccess(t.getMessage());
            }
        });
    }
}
