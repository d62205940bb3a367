/*
 * Declares the Retrofit endpoints of the QuaraTra API: sign-in and sign-up, support messages, file
 * upload, fetch, listing, move, rename and delete, sharing and permissions, devices, account
 * deletion, key metadata and re-access. QuaraTraOAuth2 builds one implementation per instance, and
 * the file client calls it, passing the bearer header it builds before each request. Methods that
 * return Call do nothing until the caller enqueues or executes them. Observable methods send their
 * request when subscribed.
 */
package com.quaratra.modules.clouds.quaratra;

import com.quaratra.application.model.VerifiedUser;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Paths are relative to the base URL set in QuaraTraOAuth2. Methods without an Authorization
 * parameter (sign-in, sign-up, addDevice, reaccess) are sent without a bearer token.
 */
public interface QuaraTraApiService {

    /**
     * reSignIN and signIN hit the same endpoint. This variant returns an RxJava Observable that
     * emits the Response for any HTTP status, so callers check the code themselves. Network
     * failures arrive as onError instead.
     */
    @POST("signin")
    Observable<Response<ResponseBody>> reSignIN(@Body VerifiedUser user);

    /**
     * QuaraTraOAuth2.verify executes this synchronously and stores access_token and expires_in
     * from a 200 body.
     */
    @POST("signin")
    Call<ResponseBody> signIN(@Body VerifiedUser user);

    @POST("signup")
    Call<ResponseBody> signUP(@Body RequestBody requestBody);

    @POST("support")
    Observable<Response<ResponseBody>> sendMessage(@Header("Authorization") String auth, @Body RequestBody requestBody);

    // Body: {"fileObject": {...}}, response contains "fileId"
    @POST("user/file")
    Call<ResponseBody> uploadFile(@Header("Authorization") String auth, @Body RequestBody requestBody);

    /**
     * Retrofit URL-encodes the fileId path value by default, so an id with reserved characters
     * stays in one segment.
     */
    @GET("user/file/{fileId}")
    Call<ResponseBody> getFile(@Path("fileId") String fileId, @Header("Authorization") String auth);

    @GET("user/dir/{folderId}")
    Call<ResponseBody> getFileList(@Path("folderId") String folderId, @Header("Authorization") String auth);

    /**
     * Sends the same request as getFileList, but as an Observable; getSortedFileList subscribes to
     * it.
     */
    @GET("user/dir/{folderId}")
    Observable<Response<ResponseBody>> getObservableFileList(@Path("folderId") String folderId, @Header("Authorization") String auth);

    @DELETE("user/file/{fileId}")
    Call<ResponseBody> deleteFileById(@Path("fileId") String fileId, @Header("Authorization") String auth);

    // Body: {"parent": String}
    @PUT("user/file/move/{fileId}")
    Call<ResponseBody> moveFile(@Path("fileId") String fileId, @Header("Authorization") String auth, @Body RequestBody requestBody);

    // Body: {"newName": String}
    @PUT("user/file/rename/{fileId}")
    Call<ResponseBody> renameFile(@Path("fileId") String fileId, @Header("Authorization") String auth, @Body RequestBody requestBody);

    @GET("shared/by-me")
    Call<ResponseBody> getSharedFileListByMe(@Header("Authorization") String auth);

    @GET("shared")
    Call<ResponseBody> getSharedFileList(@Header("Authorization") String auth);

    @POST("shared/{fileId}")
    Call<ResponseBody> updatePermissions(@Path("fileId") String fileId, @Header("Authorization") String auth, @Body RequestBody requestBody);

    /**
     * The Gson converter parses this body directly as a JSON array of strings, unlike the
     * ResponseBody endpoints that callers read by hand.
     */
    @GET("user/device")
    Observable<Response<String[]>> getAvailableDevices(@Header("Authorization") String auth);

    @POST("user/device")
    Call<ResponseBody> addDevice(@Body RequestBody requestBody);

    @HTTP(method = "DELETE", path = "user", hasBody = true)
    Observable<Response<ResponseBody>> deleteUser(@Header("Authorization") String auth, @Body RequestBody requestBody);

    @DELETE("user/device/{deviceId}")
    Observable<Response<ResponseBody>> deleteDevice(@Path("deviceId") String deviceId, @Header("Authorization") String auth);

    @GET("user/public/{userId}")
    Call<ResponseBody> getPublicRSA(@Path("userId") String userId, @Header("Authorization") String auth);

    @GET("meta/key")
    Call<ResponseBody> getPrivateKeyMetadata(@Header("Authorization") String auth);

    @PUT("user/key")
    Call<ResponseBody> setPrivateKeyMetadata(@Header("Authorization") String auth, @Body RequestBody requestBody);

    @GET("reaccess/{userDeviceId}")
    Call<ResponseBody> getReAccess(@Path("userDeviceId") String userDeviceId);

    @POST("reaccess")
    Call<ResponseBody> setReAccess(@Body RequestBody requestBody);

    /**
     * Uses the same path as getFile and deleteFileById and differs from them only by the PUT
     * method and the request body.
     */
    @PUT("user/file/{fileId}")
    Call<ResponseBody> updateBlocks(@Path("fileId") String fileId, @Header("Authorization") String auth, @Body RequestBody requestBody);
}
