/*
 * Declares the Retrofit calls for the Box REST API. Every method takes the full target with @Url,
 * so the Retrofit base URL is overridden on each call, and authenticated calls take the whole
 * Authorization header value as a string. All calls return a raw ResponseBody that the caller
 * parses itself.
 */
package com.quaratra.modules.clouds.boxCom;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit
 * */

public interface BoxComApiService {

    /**
     * Posts the given map as form-encoded fields, and takes no Authorization header.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> logoutUser(@Url String url, @FieldMap Map<String, String> params);


    /**
     * Box End point GET /users/me {query}
     * */
    @GET
    Call<ResponseBody> getUserCloudInfo(@Url String url,
                                        @Header("Authorization") String auth_token,
                                        @Query("fields") String mQuery);

    /**
     * Each map entry becomes one query parameter on the given URL.
     */
    @GET
    Call<ResponseBody> findingFolder(@Url String url,
                                     @Header("Authorization") String auth_token,
                                     @QueryMap Map<String, String> mQueryMap);

    /**
     * Box End point POST /folders
     * */
    @POST
    Call<ResponseBody> createFolder(@Url String url,
                                    @Header("Authorization") String auth_token,
                                    @Body RequestBody body);
    /**
     * Box End point POST /files/content
     * */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String url,
                                  @Header("Authorization") String auth_token,
                                  @Part MultipartBody.Part attributes,
                                  @Part MultipartBody.Part file);

    /**
     * PUT on a file URL, which the caller uses to set the file's shared link from a JSON body.
     */
    @PUT
    Call<ResponseBody> shareFile(@Url String url,
                                 @Header("Authorization") String auth_token,
                                 @Body RequestBody body);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url,
                                    @Header("Authorization") String auth_token);


    /**
     * The file to delete is picked by the id in the URL, and the method sends no body.
     */
    @DELETE
    Call<ResponseBody> removeFile(@Url String url,
                                  @Header("Authorization") String auth_token);

}
