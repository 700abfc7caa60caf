/*
 * Downloads a page's file and opens it. startDownload subscribes to request on an IO thread and
 * saves the body under the model's file name in the app's external download folder. Back on the
 * main thread, it opens the file or shows the error. request builds a proxied OkHttp client whose
 * interceptor adds the page's cookie, user agent and matching Basic credentials, and it chooses
 * GET or a form POST by the model's method.
 */
package com.dravevo.core.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.net.DownloadApi;
import com.dravevo.core.net.SDKClient;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.ExceptionUtils;
import com.dravevo.core.utils.FileUtils;
import com.valtaren.enterplorer.tools.IntentTool;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Downloads the file a page asked for, through the HTTP proxy at host:port (none with port 0),
 * with the page's cookie and user agent and the host's HTTP credentials, into the app's download
 * folder, then opens it.
 */
public class YspDownload {

    public static void startDownload(Context context, final XDownloadModel model, String host, int port, HttpAuthModel authModel) {
        final Context appContext = context.getApplicationContext();
        Toast.makeText(appContext, "开始下载：" + model.getFileName(), Toast.LENGTH_SHORT).show();
        // Only the last path segment of the file name is kept, so a name like "docs/report.pdf" is
        // saved as report.pdf directly in the download folder. Any failure along the chain ends in
        // the error toast.
        request(model, host, port, authModel)
                .map(body -> save(body, new File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), new File(model.getFileName()).getName())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    Toast.makeText(appContext, "下载完成：" + file.getPath(), Toast.LENGTH_SHORT).show();
                    IntentTool.openFile(appContext, file.getPath());
                }, throwable -> Toast.makeText(appContext, "下载失败：" + ExceptionUtils.generateError(throwable), Toast.LENGTH_SHORT).show());
    }

    /**
     * The file's body: GET, or POST with the model's form data (a JSON array of objects whose
     * members are the form fields). Fails on an HTTP error status.
     */
    public static Flowable<ResponseBody> request(final XDownloadModel model, String host, int port, final HttpAuthModel authModel) {
        HttpUrl url = HttpUrl.parse(model.getUrl());
        // An unparseable URL is returned as an error Flowable rather than thrown, so the caller's
        // error path handles it like a failed download.
        if (url == null) {
            return Flowable.error(new IOException("无效的下载地址：" + model.getUrl()));
        }
        OkHttpClient client = new SDKClient().setTimeout(60).setProxy(host, port, null, null).okHttpClient()
                .newBuilder()
                .addInterceptor(chain -> {
                    Request.Builder builder = chain.request().newBuilder();
                    if (!TextUtils.isEmpty(model.getCookie())) builder.header("Cookie", model.getCookie());
                    if (!TextUtils.isEmpty(model.getUserAgent())) builder.header("User-Agent", model.getUserAgent());
                    // Basic credentials go only to the host they were stored for, compared with
                    // the download URL's host.
                    if (authModel != null && authModel.getHost().equals(CommonUtils.getHost(model.getUrl()))) {
                        builder.header("Authorization", Credentials.basic(authModel.getUserName(), authModel.getPassword()));
                    }
                    return chain.proceed(builder.build());
                })
                .build();
        DownloadApi api = new Retrofit.Builder()
                .baseUrl(url.resolve("/"))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DownloadApi.class);
        // The POST is deferred so that a JSONException from reading the form data happens at
        // subscription. It then reaches the subscriber as an error instead of escaping request.
        Flowable<Response<ResponseBody>> call = "POST".equalsIgnoreCase(model.getMethod())
                ? Flowable.defer(() -> api.post(model.getUrl(), formBody(model.getFormData())))
                : api.get(model.getUrl());
        return call.map(response -> {
            // A non-2xx status such as 404, or an empty body, becomes an IOException naming the
            // code.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("下载失败：HTTP " + response.code());
            }
            return response.body();
        });
    }

    /**
     * Each array element that is an object contributes all its members as fields, so
     * [{"a":"1"},{"b":"2","c":"3"}] gives a=1&b=2&c=3. Other elements are skipped, and empty form
     * data gives an empty body.
     */
    private static FormBody formBody(String formData) throws JSONException {
        FormBody.Builder builder = new FormBody.Builder();
        if (!TextUtils.isEmpty(formData)) {
            JSONArray fields = new JSONArray(formData);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field == null) continue;
                Iterator<String> names = field.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    builder.add(name, field.optString(name));
                }
            }
        }
        return builder.build();
    }

    public static File save(ResponseBody body, File file) throws IOException {
        // The body is closed in every case: when the write succeeds, when it returns false (turned
        // into an IOException) and when it throws.
        try {
            if (!FileUtils.writeToFile(file.getParent(), file.getName(), body.byteStream())) {
                throw new IOException("无法保存：" + file);
            }
        } finally {
            body.close();
        }
        return file;
    }
}
