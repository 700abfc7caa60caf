/*
 * Builds an OkHttpClient step by step: each setter derives a new client from the current one, so
 * timeout and proxy settings accumulate in call order. okHttpClient hands out the latest result,
 * and the setters return this so they can be chained.
 */
package com.dravevo.core.net;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * 获取带有超时与代理配置的 OkHttpClient
 */
public class SDKClient {

    /**
     * Replaced, not mutated, by each setter; a client already handed out keeps its old settings.
     */
    private OkHttpClient mOkHttpClient;

    public SDKClient(){

        mOkHttpClient = new OkHttpClient.Builder()
                .build();
    }

    public SDKClient setTimeout(long timeout){
        // One value in seconds for connect, write and read, e.g. setTimeout(5) gives 5 s to each.
        mOkHttpClient = mOkHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout,TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();

        return this;
    }

    public SDKClient setProxy(final String proxyUrl, final int proxyPort, final String proxyUserName,final String proxyPassword){

        // A null or empty host or a port of 0 leaves the client unchanged, so no proxy is used.
        if(!TextUtils.isEmpty(proxyUrl) && proxyPort != 0){
            mOkHttpClient = mOkHttpClient.newBuilder()
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUrl, proxyPort)))
                    .proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, @NonNull Response response) throws IOException {
                            Request request;
                            // Answers the proxy's challenge (also for an HTTPS tunnel) only when both
                            // name and password are non-empty. Otherwise the challenge is not answered.
                            if(!TextUtils.isEmpty(proxyUserName) && !TextUtils.isEmpty(proxyPassword)){
                                request = response.request().newBuilder()
                                        .header("Proxy-Authorization", Credentials.basic(proxyUserName, proxyPassword))
                                        .build();
                            } else {
                                request = null;
                            }
                            return request;
                        }
                    })
                    .build();
        }

        return this;
    }

    /**
     * Call after the setters; it returns whichever client the last setter built.
     */
    public OkHttpClient okHttpClient(){
        return mOkHttpClient;
    }
}
