/*
 * Retrofit description of the SDK backend, resolved against the base URL given to SDKNet:
 * form-encoded POSTs for company lookup, device login, manifest and heartbeat, a GET to any URL
 * for file download, and a raw-body POST for log upload.
 */
package com.dravevo.core.net;

import com.dravevo.core.model.CompanyInfo;
import com.dravevo.core.model.ContainerManifest;
import com.dravevo.core.model.DataProfile;
import com.dravevo.core.model.HeartBeat;
import com.dravevo.core.model.SDKMessage;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ServiceApi {

    @FormUrlEncoded
    @POST("sdk/v2/companyInfo")
    Flowable<CompanyInfo> authCompany(@Field("cid") String cid);

    @FormUrlEncoded
    @POST("sdk/v2/newLogin")
    Flowable<DataProfile> authDevice(@Field("companyId") String companyId,
                                     @Field("timestamp") long timestamp,
                                     @Field("deviceInfo") String deviceInfo,
                                     @Field("sdk_sum") String sdkSum);

    /**
     * applicationId carries the comma-separated id list built by SDKNet.manifest.
     */
    @FormUrlEncoded
    @POST("sdk/v2/manifest")
    Flowable<List<ContainerManifest>> manifest(@Field("applicationId") String applicationId);

    /**
     * No path here: the argument becomes the whole URL, absolute or relative to the base.
     */
    @GET
    Flowable<Response<ResponseBody>> downloadFile(@Url String url);

    @FormUrlEncoded
    @POST("sdk/v2/heartbeat")
    Flowable<HeartBeat> heartBeat(@Field("companyId") String companyId,
                                  @Field("timestamp") long timestamp,
                                  @Field("deviceToken") String deviceToken,
                                  @Field("uuid") String uuid,
                                  @Field("sdk_sum") String sdkSum);

    /**
     * Takes a prebuilt body, so the caller chooses its encoding.
     */
    @POST("sdk/debug/upload")
    Flowable<SDKMessage> uploadLogFile(@Body RequestBody body);

}
