/*
 * Retrofit endpoints for document conversion: both POST a raw request body to absolute paths and
 * stream back a reply decoded as a JSONObject.
 */
package com.dravevo.core.net;

import io.reactivex.Flowable;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface DocConvertApi {

    @POST("/dcs.web/onlinefile")
    @Streaming
    Flowable<JSONObject> docServerConvert(@Body RequestBody body);

    @POST("/dcs.web/upload")
    @Streaming
    Flowable<JSONObject> uploadConvert(@Body RequestBody body);
}
