/*
 * Intercepts the face web view's requests whose path lies under /engine/<version> and answers them
 * from files in app storage. The version comes from the manifest's runtimVersion. Paths under the
 * xcloud2json subfolder map to the unpacked adapter packages, and the rest map to the unpacked
 * runtime. Every other request returns null and loads normally. Each resolved file is
 * canonicalised and must lie inside its base directory, otherwise nothing is served.
 */
package com.dravevo.core.ui.client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravevo.core.model.AdapterTarget;
import com.dravevo.core.utils.MimeTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Client of the FaceWebView: serves the runtime's pages (/engine/<version>/...) and the adapter
 * files below them (/engine/<version>/xcloud2json/...) from app storage, as
 * AdapterEnterWebViewClient does for the web view behind.
 */
public class FaceWebViewClient extends WebViewClient {

    private final AdapterTarget mAdapterTarget;

    public FaceWebViewClient(AdapterTarget adapterTarget) {
        mAdapterTarget = adapterTarget;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getEncodedPath();
        String runtime = mAdapterTarget.xCloudManifest.runtimVersion;
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(runtime)) {
            return null;
        }
        // "^2.1.0" becomes "2.+", the same name as the engine directory the runtime is unpacked
        // to; a plain version is used as is.
        String version = runtime.startsWith("^") ? runtime.replace("^", "").split("\\.")[0] + ".+" : runtime;
        String engine = File.separator + "engine" + File.separator + version;
        String files = view.getContext().getFilesDir().getPath();
        String base;
        String local;
        if (path.startsWith(engine + File.separator + "xcloud2json" + File.separator)) {
            base = files + File.separator + "web" + File.separator + "xcloud2json";
            // For example, /engine/2.+/xcloud2json/app/a.js maps to
            // <files>/web/xcloud2json/app/a.js.
            local = base + File.separator + path.substring((engine + "/xcloud2json/").length());
        } else if (path.startsWith(engine + File.separator)) {
            base = files + engine;
            local = files + path;
        } else {
            return null;
        }
        try {
            File file = new File(Uri.decode(local)).getCanonicalFile();
            // Rejects paths, such as ones with ../ segments, that resolve outside the base
            // directory.
            if (!file.getPath().startsWith(new File(base).getCanonicalPath() + File.separator)) {
                return null;
            }
            return new WebResourceResponse(MimeTypeUtils.getMimeType(view.getContext(), path), "UTF-8", new FileInputStream(file));
        } catch (IOException e) {
            // A missing file or failed canonicalisation returns null, and the request goes through
            // the normal load.
            return null;
        }
    }
}
