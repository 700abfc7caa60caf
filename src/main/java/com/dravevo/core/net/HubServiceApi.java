/*
 * Retrofit endpoint that POSTs a caller-built body to the hub's runtime download path and streams
 * back the raw response.
 */
package com.dravevo.core.net;

import io.reactivex.Flowable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface HubServiceApi {

    @POST("/api/runtime/download")
    @Streaming
    Flowable<Response<ResponseBody>> downloadRuntime(@Body RequestBody body);
}
