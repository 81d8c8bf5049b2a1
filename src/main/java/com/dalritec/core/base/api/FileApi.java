/*
 * Declares Retrofit endpoints that upload one multipart file to either of two server paths and
 * that stream a download from a caller-given URL.
 */
package com.dalritec.core.base.api;

import com.dalritec.core.base.result.UploadFileResult;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import unnamed.ApiRequest;

public interface FileApi {

  @Multipart
  @POST("/v1/uploadfile")
  ApiRequest<UploadFileResult> uploadFile(@Part("c") RequestBody c, @Part("b") RequestBody b, @Part("sign") RequestBody sign, @Part MultipartBody.Part files);

  /**
   * Takes the same multipart fields as uploadFile; only the server path differs.
   */
  @Multipart
  @POST("/ynkp/uploadfile")
  ApiRequest<UploadFileResult> uploadFileYnkp(@Part("c") RequestBody c, @Part("b") RequestBody b, @Part("sign") RequestBody sign, @Part MultipartBody.Part files);

  @Streaming
  @GET
  ApiRequest<ResponseBody> downloadFile(@Url String url);
}
