package com.dalritec.core.base.api;

import com.dalritec.core.base.result.UploadFileResult;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import unnamed.ApiRequest;
import unnamed.GET;
import unnamed.Multipart;
import unnamed.POST;
import unnamed.Part;
import unnamed.Streaming;
import unnamed.Url;

public interface FileApi {

  /**
   * Both upload calls send the same multipart fields and differ only in path.
   */
  @Multipart
  @POST("/v1/uploadfile")
  ApiRequest<UploadFileResult> uploadFile(@Part("c") RequestBody c, @Part("b") RequestBody b, @Part("sign") RequestBody sign, @Part MultipartBody.Part files);

  @Multipart
  @POST("/ynkp/uploadfile")
  ApiRequest<UploadFileResult> uploadFileYnkp(@Part("c") RequestBody c, @Part("b") RequestBody b, @Part("sign") RequestBody sign, @Part MultipartBody.Part files);

  /**
   * The full address comes from the url argument at call time, not from a fixed path.
   */
  @Streaming
  @GET
  ApiRequest<ResponseBody> downloadFile(@Url String url);
}
