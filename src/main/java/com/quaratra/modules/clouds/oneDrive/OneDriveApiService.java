/*
 * Retrofit calls for the drive service. Each method takes its full address through @Url. All
 * except logoutUser take the Authorization value as a header. Retrofit omits a header whose value
 * is null, and the tokenless shared-link download relies on that.
 */
package com.quaratra.modules.clouds.oneDrive;

import com.quaratra.application.model.Item;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface OneDriveApiService {

  @POST
  Call<ResponseBody> logoutUser(@Url String url, @QueryMap Map<String, String> params);

  @POST
  Call<ResponseBody> createFolder(@Url String url, @Header("Authorization") String token, @Body RequestBody body);

  @GET
  Call<ResponseBody> getUserCloudInfo(@Url String url, @Header("Authorization") String token);

  @GET
  Call<ResponseBody> findingFolder(@Url String url, @Header("Authorization") String token, @QueryMap Map<String, String> params);

  /**
   * The reply is converted directly into an Item, so the Retrofit instance needs a converter that
   * can build an Item.
   */
  @PUT
  Call<Item> uploadFile(@Url String url, @Header("Authorization") String token, @Body RequestBody body);

  @DELETE
  Call<ResponseBody> removeFile(@Url String url, @Header("Authorization") String token);

  @POST
  Call<ResponseBody> shareFile(@Url String url, @Header("Authorization") String token, @Body RequestBody body);

  @Streaming
  @GET
  Call<ResponseBody> downloadFile(@Url String url, @Header("Authorization") String token);
}
