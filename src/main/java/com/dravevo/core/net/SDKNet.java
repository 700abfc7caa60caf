/*
 * Holds Retrofit services for the SDK backend and the hub server behind one lazily created
 * singleton. init must run before any call that forwards to mServiceApi; setProxy rebuilds that
 * service, and destroy drops both so they are created anew. The hub service is built on first use
 * from the URL then given.
 */
package com.dravevo.core.net;

import android.text.TextUtils;

import com.dravevo.core.model.CompanyInfo;
import com.dravevo.core.model.ContainerManifest;
import com.dravevo.core.model.DataProfile;
import com.dravevo.core.model.HeartBeat;
import com.dravevo.core.model.SDKMessage;
import com.dravevo.core.model.ServerConfig;
import com.dravevo.core.model.XCloudManifest;
import com.dravevo.core.net.converter.SDKConverterFactory;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class SDKNet {

    /**
     * Main backend service; null before init and after destroy.
     */
    private ServiceApi mServiceApi;

    /**
     * Hub service, created lazily by downloadHubRuntime and kept for later calls.
     */
    private HubServiceApi mHubServiceApi;

    private SDKNet(){

    }

    public static SDKNet instance(){
        // The holder class loads on first access, so the JVM creates the single instance once,
        // lazily and without explicit locking.
        return Holder.instance;
    }

    public synchronized void init(ServerConfig config){
        // Only the first call builds the service; later configs are ignored until destroy clears
        // it. Synchronized so concurrent first calls build just one.
        if(mServiceApi == null){
            // 5-second connect, write and read timeouts, with a proxy only when the config gives a
            // host and a non-zero port.
            SDKClient sdkClient = new SDKClient()
                    .setTimeout(5)
                    .setProxy(config.proxyHost,config.proxyPort,config.proxyUserName,config.proxyPassword);
            mServiceApi = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(SDKConverterFactory.create())
                    .client(sdkClient.okHttpClient())
                    .baseUrl(config.serverAddress)
                    .build()
                    .create(ServiceApi.class);
        }
    }

    public void setProxy(ServerConfig config,String proxyHost,int proxyPort){
        // Writes the new host and port into the caller's config, then rebuilds unconditionally
        // with that config's proxy credentials and server address.
        config.proxyHost = proxyHost;
        config.proxyPort = proxyPort;

        SDKClient sdkClient = new SDKClient()
                .setTimeout(5)
                .setProxy(config.proxyHost,config.proxyPort,config.proxyUserName,config.proxyPassword);
        mServiceApi = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(SDKConverterFactory.create())
                .client(sdkClient.okHttpClient())
                .baseUrl(config.serverAddress)
                .build()
                .create(ServiceApi.class);
    }

    public void destroy(){
        // Until init runs again, the calls that forward to mServiceApi have no service to use.
        mServiceApi = null;
        mHubServiceApi = null;
    }

    public Flowable<CompanyInfo> companyInfo(String cid){
        return mServiceApi.authCompany(cid);
    }

    public Flowable<DataProfile> auth(String companyId,long timestamp,String deviceInfo,String sdkSum){
        return mServiceApi.authDevice(companyId,timestamp,deviceInfo,sdkSum);
    }

    public Flowable<List<XCloudManifest>> manifest(String[] applicationIds){
        // Non-empty ids are joined with commas; e.g. {"a", null, "", "b"} gives "a,b", and a null
        // array sends an empty string.
        String appIdsStr = "";
        if(applicationIds != null){
            for(String appId : applicationIds){
                if(!TextUtils.isEmpty(appId)){
                    appIdsStr = TextUtils.isEmpty(appIdsStr) ? appIdsStr + appId : appIdsStr + "," + appId;
                }
            }
        }
        // Each reply item is unwrapped to its xCloudManifest field; a null list maps to an empty
        // one.
        return mServiceApi.manifest(appIdsStr).map(new Function<List<ContainerManifest>, List<XCloudManifest>>() {
            @Override
            public List<XCloudManifest> apply(List<ContainerManifest> containerManifests) throws Exception {
                List<XCloudManifest> xCloudManifests = new ArrayList<>();
                if(containerManifests != null){
                    for(ContainerManifest containerManifest : containerManifests){
                        xCloudManifests.add(containerManifest.xCloudManifest);
                    }
                }
                return xCloudManifests;
            }
        });
    }

    public Flowable<Response<ResponseBody>> downloadManagerFile(String fileId){
        // fileId is sent as the request URL, so it must be a full URL or a path resolved against
        // the server address.
        return mServiceApi.downloadFile(fileId);
    }

    public Flowable<Response<ResponseBody>> downloadHubRuntime(String hubServerUrl,String companyId,String specificVersion,String primaryVersion){

        // Built once with the first hubServerUrl, 5-second timeouts and no proxy; later calls
        // reuse it even with a different URL, until destroy.
        if(mHubServiceApi == null){
            SDKClient sdkClient = new SDKClient()
                    .setTimeout(5);
            mHubServiceApi = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(SDKConverterFactory.create())
                    .client(sdkClient.okHttpClient())
                    .baseUrl(hubServerUrl)
                    .build()
                    .create(HubServiceApi.class);
        }

        // Form fields for the hub; source is fixed to "mobile".
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("companyId",companyId);
        builder.add("source","mobile");
        builder.add("primaryVersion",primaryVersion);
        builder.add("specificVersion",specificVersion);
        return mHubServiceApi.downloadRuntime(builder.build());
    }

    public Flowable<HeartBeat> heartBeat(String companyId,long timestamp,String deviceToken,String uuid,String sdkSum){
        return mServiceApi.heartBeat(companyId,timestamp,deviceToken,uuid,sdkSum);
    }

    public Flowable<SDKMessage> uploadLogs(String userName,String deviceType,String deviceUdid,String companyId,String filename,String managerServer,String file){
        // platform is always "Android"; file goes as a plain form field string, not a multipart
        // upload.
        FormBody body = new FormBody.Builder()
                .add("userName",userName)
                .add("deviceType",deviceType)
                .add("deviceUDID",deviceUdid)
                .add("companyId",companyId)
                .add("filename",filename)
                .add("platform","Android")
                .add("managerServer",managerServer)
                .add("file",file)
                .build();
        return mServiceApi.uploadLogFile(body);
    }

    private static final class Holder{
        private static final SDKNet instance = new SDKNet();
    }

}
