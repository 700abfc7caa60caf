package com.dravevo.core.manager;

import android.content.Context;

import com.dravevo.core.common.Callback;
import com.dravevo.core.model.EntityProfile;
import com.dravevo.core.model.ServerConfig;
import com.dravevo.core.net.SDKNet;
import com.dravevo.core.utils.ExceptionUtils;
import com.valtaren.enterplorer.data.DeviceInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.chromiun.net.GURLUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;

/**
 * Entry point of the web container SDK: the app configures the web kernel once at start.
 */
public class XCloudSDKManager {

    private static final XCloudSDKManager INSTANCE = new XCloudSDKManager();

    private Context mContext;

    private ServerConfig mServerConfig;

    /**
     * Set by a successful authRequest; null before.
     */
    private volatile EntityProfile mEntityProfile;

    private XCloudSDKManager() {
    }

    public static XCloudSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context for the SDK and lets the web kernel keep the web apps'
     * cookies, which their single sign-on relies on.
     */
    public void configKernel(Context context) {
        mContext = context.getApplicationContext();
        new XWalkCookieManager().setAcceptCookie(true);
    }

    /**
     * Points the SDK's requests at the company's management server, through the HTTP proxy at
     * proxyHost:proxyPort (none with port 0). The SDK's network layer is rebuilt for it.
     */
    public void configServer(Context context, String managerServer, String domainName, String proxyHost, int proxyPort) {
        mContext = context.getApplicationContext();
        mServerConfig = new ServerConfig(managerServer, domainName, proxyHost, proxyPort);
        SDKNet.instance().destroy();
        SDKNet.instance().init(mServerConfig);
    }

    /**
     * Authenticates this device's SDK for the configured company (company info, then device login
     * with the request's sum, then the manifests of applicationIds) and keeps the result as the
     * entity profile. The callback is told on the main thread.
     */
    public void authRequest(Context context, final Callback callback, final String[] applicationIds) {
        final String deviceInfo = new DeviceInfo().allInfo(context.getApplicationContext());
        SDKNet.instance().companyInfo(mServerConfig.domainName)
                .flatMap(companyInfo -> {
                    long timestamp = System.currentTimeMillis();
                    return SDKNet.instance().auth(companyInfo.companyId, timestamp, deviceInfo,
                            authSum(companyInfo.companyId, timestamp, deviceInfo));
                })
                .flatMap(dataProfile -> SDKNet.instance().manifest(applicationIds)
                        .map(manifests -> new EntityProfile(dataProfile, manifests)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entityProfile -> {
                    mEntityProfile = entityProfile;
                    callback.success();
                }, throwable -> callback.error(ExceptionUtils.generateError(throwable)));
    }

    /**
     * The sum of a device login: keys sdk (the company id), timestamp and deviceInfo, summed by
     * GURLUtils as the server does.
     */
    private static String authSum(String companyId, long timestamp, String deviceInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sdk", companyId);
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("deviceInfo", deviceInfo);
        return GURLUtils.getSDKSum(jsonObject.toString());
    }

    public EntityProfile getEntityProfile() {
        return mEntityProfile;
    }

    public ServerConfig getServerConfig() {
        return mServerConfig;
    }

    public Context getContext() {
        return mContext;
    }
}
