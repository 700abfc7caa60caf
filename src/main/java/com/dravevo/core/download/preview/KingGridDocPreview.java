/*
 * Builds a download model from JSON parameters passed in as text and hands it to FilePreview,
 * which yields the converted page's URL. Parsing happens lazily inside fromCallable, so malformed
 * JSON surfaces as an error of the returned Flowable rather than as a throw from start().
 */
package com.dravevo.core.download.preview;

import android.content.Context;

import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.XDownloadModel;

import io.reactivex.Flowable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Online preview of a King Grid document: the page's open-document parameters (downloadUrl,
 * docName, docType, downloadType, downloadHttpHeaders.cookie, downloadHttpParams) name the file,
 * which is then converted as FilePreview does.
 */
public class KingGridDocPreview {

    private final Context mContext;
    private final FilePreviewConfig mConfig;
    private final String mCallbackParams;
    private final String mHost;
    private final int mPort;
    private final HttpAuthModel mAuthModel;

    public KingGridDocPreview(Context context, FilePreviewConfig config, String callbackParams, String host, int port, HttpAuthModel authModel) {
        // Keeps the application context rather than the one passed in; FilePreview only needs it
        // for the cache directory.
        mContext = context.getApplicationContext();
        mConfig = config;
        mCallbackParams = callbackParams;
        mHost = host;
        mPort = port;
        mAuthModel = authModel;
    }

    public Flowable<String> start() {
        return Flowable.fromCallable(() -> {
            JSONObject params = new JSONObject(mCallbackParams);
            JSONObject headers = params.optJSONObject("downloadHttpHeaders");
            JSONArray body = params.optJSONArray("downloadHttpParams");
            // Missing fields fall back to defaults: downloadUrl and docName become "",
            // downloadType becomes GET, and cookie and params become empty. docName and docType
            // are joined with nothing between, so "report" and ".doc" give "report.doc", but a
            // docType of "doc" gives "reportdoc".
            return new XDownloadModel(params.optString("downloadUrl"),
                    params.optString("downloadType", "GET"),
                    headers != null ? headers.optString("cookie", "") : "",
                    params.optString("docName") + params.optString("docType", ""),
                    body != null ? body.toString() : "");
        }).flatMap(model -> new FilePreview(model, mConfig, mHost, mPort, mAuthModel).start(mContext));
    }
}
