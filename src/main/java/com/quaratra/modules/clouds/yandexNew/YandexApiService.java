/*
 * Declares the Retrofit HTTP calls used against Yandex, each taking its full target address
 * through @Url so the caller picks the endpoint per request. Most calls send the caller's value as
 * the Authorization header. getDownloadShareURL instead names a public resource by its public_key
 * query, and logoutUser posts form fields. Every method returns a raw ResponseBody call, leaving
 * parsing to the caller.
 */
package com.quaratra.modules.clouds.yandexNew;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {

    /**
     * Retrofit sends bearerToken as the header value exactly as given, so any scheme prefix must
     * already be part of the string.
     */
    @GET
    Call<ResponseBody> getUserCloudInfo(@Url String url, @Header("Authorization") String bearerToken, @Query("fields") String fields);

    @GET
    Call<ResponseBody> getDownloadShareURL(@Url String url, @Query("public_key") String publicKey);

    @GET
    Call<ResponseBody> getDownloadURL(@Url String url, @Header("Authorization") String bearerToken);

    @GET
    Call<ResponseBody> downloadFileFromUrl(@Url String url, @Header("Authorization") String bearerToken);

    @GET
    Call<ResponseBody> getUploadURL(@Url String url, @Header("Authorization") String bearerToken);

    /**
     * The given RequestBody is sent unchanged as the PUT payload.
     */
    @PUT
    Call<ResponseBody> uploadFileToURL(@Url String url, @Header("Authorization") String bearerToken, @Body RequestBody file);

    @GET
    Call<ResponseBody> getFileMetaData(@Url String url, @Header("Authorization") String bearerToken);

    /**
     * createFolder and shareFile send a PUT with no body, so the URL alone determines what
     * happens.
     */
    @PUT
    Call<ResponseBody> createFolder(@Url String url, @Header("Authorization") String bearerToken);

    @PUT
    Call<ResponseBody> shareFile(@Url String url, @Header("Authorization") String bearerToken);

    @DELETE
    Call<ResponseBody> removeFile(@Url String url, @Header("Authorization") String bearerToken);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> logoutUser(@Url String url, @FieldMap Map<String, String> fields);

}
