/*
 * Streams a file from any given URL; with @Streaming the body is read lazily and must be closed.
 */
package com.valtaren.enterplorer.data;

import io.reactivex.Flowable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {
    @GET
    @Streaming
    Flowable<Response<ResponseBody>> downloadFile(@Url String url);
}
