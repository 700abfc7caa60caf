/*
 * Turns one document into a preview URL in a single Flowable chain. YspDownload fetches the body
 * through the proxy at mHost:mPort, and the body is saved under the cache's preview folder. The
 * saved file is posted as a multipart form to a Retrofit DocConvertApi built for each call, and
 * the JSON reply is reduced to one URL. Nothing runs until the returned Flowable is subscribed, a
 * failure at any stage ends it with an error, and doFinally deletes the temporary file on
 * completion, error or cancellation.
 */
package com.dravevo.core.download.preview;

import android.content.Context;

import com.dravevo.core.download.YspDownload;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.net.DocConvertApi;
import com.dravevo.core.net.SDKClient;

import io.reactivex.Flowable;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Online preview of a document: downloads it (as YspDownload does, through the proxy), uploads
 * it to the config's document conversion server (/dcs.web/upload, multipart "file" and
 * "convertType" the config's type) and emits the URL of the converted page. The server answers
 * {"result": 0, "data": "<url>" or ["<url>", ...]}, or a non-zero result with a "message".
 */
public class FilePreview {

    private final XDownloadModel mModel;
    private final FilePreviewConfig mConfig;
    private final String mHost;
    private final int mPort;
    private final HttpAuthModel mAuthModel;

    public FilePreview(XDownloadModel model, FilePreviewConfig config, String host, int port, HttpAuthModel authModel) {
        mModel = model;
        mConfig = config;
        mHost = host;
        mPort = port;
        mAuthModel = authModel;
    }

    /**
     * The document is kept in the app's cache only while it is uploaded.
     */
    public Flowable<String> start(Context context) {
        // The millisecond prefix keeps two previews of the same name apart, and getName() drops
        // any directory part of the model's file name so the copy lands directly in the preview
        // folder.
        final File file = new File(new File(context.getCacheDir(), "preview"),
                System.currentTimeMillis() + "_" + new File(mModel.getFileName()).getName());
        // The upload client goes through the same proxy host and port with null user name and
        // password, and 60 is passed as its timeout.
        DocConvertApi api = new Retrofit.Builder()
                .baseUrl(mConfig.getDocConvertServer())
                .client(new SDKClient().setTimeout(60).setProxy(mHost, mPort, null, null).okHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new JsonObjectConverterFactory())
                .build()
                .create(DocConvertApi.class);
        // save runs inside map and returns the saved File, which flatMap uploads; the JSONObject
        // reply then goes to convertedUrl.
        return YspDownload.request(mModel, mHost, mPort, mAuthModel)
                .map(body -> YspDownload.save(body, file))
                .flatMap(saved -> api.uploadConvert(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("convertType", String.valueOf(mConfig.getType()))
                        .addFormDataPart("file", saved.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), saved))
                        .build()))
                .map(FilePreview::convertedUrl)
                .doFinally(file::delete);
    }

    /**
     * A reply with no result counts as -1 and fails. data may be an array, whose first element is
     * used, or a plain string; {"result":0,"data":["a","b"]} gives "a", while
     * {"result":0,"data":[]} gives "" and fails.
     */
    private static String convertedUrl(JSONObject result) throws IOException {
        if (result.optInt("result", -1) != 0) {
            throw new IOException(result.optString("message", "文档转换失败"));
        }
        JSONArray urls = result.optJSONArray("data");
        String url = urls != null ? urls.optString(0, "") : result.optString("data", "");
        if (url.isEmpty()) {
            throw new IOException("文档转换失败");
        }
        return url;
    }

    /**
     * Reads the conversion server's replies as JSON objects.
     */
    private static final class JsonObjectConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Returning null tells Retrofit this factory does not handle the type; only JSONObject
            // return types are converted here.
            if (type != JSONObject.class) {
                return null;
            }
            // Reads the whole body as text and closes it in every case. Malformed JSON becomes an
            // IOException, so it reaches the Flowable as an I/O error.
            return (Converter<ResponseBody, JSONObject>) body -> {
                try {
                    return new JSONObject(body.string());
                } catch (org.json.JSONException e) {
                    throw new IOException("文档转换服务返回格式错误", e);
                } finally {
                    body.close();
                }
            };
        }
    }
}
