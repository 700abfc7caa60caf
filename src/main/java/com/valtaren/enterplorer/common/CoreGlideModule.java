package com.valtaren.enterplorer.common;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class CoreGlideModule extends AppGlideModule {
    private OkHttpClient mOkHttpClient;

    /**
     * 要给glide增加无代理能力就要让glide不使用HttpURLConnection，所以这里就用ok，
     * 添加自定义的ModelLoaderFactory，这个工厂返回用Proxy修饰的的ok的供glide加载的ModelLoader
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        if (mOkHttpClient == null) {
            // The port is read only when the client is first built. The client is cached in
            // mOkHttpClient, so a later port change is not picked up by it.
            int port = ConfigManager.getInstance().getProxyServerPort();
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .proxy(proxy)
                    .build();
        }
        // replace discards the loaders already registered for this model and data pair, so every
        // GlideUrl fetch goes through the proxied client.
        registry.replace(GlideUrl.class, InputStream.class, new GlideOkHttpLoader(mOkHttpClient));
    }

    private static class GlideOkHttpLoader implements ModelLoaderFactory<GlideUrl, InputStream> {
        private OkHttpClient mOkHttpClient;

        GlideOkHttpLoader(OkHttpClient okHttpClient) {
            mOkHttpClient = okHttpClient;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new OkHttpUrlLoader(mOkHttpClient);
        }

        /**
         * Nothing to release here: the client belongs to the module and is shared by all loaders
         * built from this factory.
         */
        @Override
        public void teardown() {
        }
    }
}
