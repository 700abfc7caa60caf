// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkResourceClient: the loading callbacks of an
 * XWalkView, called by it from the callbacks of the WebView's WebViewClient / WebChromeClient
 * (see XWalkView). The defaults here refuse what needs an answer (bad certificates, HTTP
 * authentication, client certificates) and otherwise do nothing.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /**
     * From WebViewClient.onLoadResource: the view is about to load this resource.
     */
    public void onLoadStarted(XWalkView view, String url) {
    }

    /**
     * From WebViewClient.onPageFinished.
     */
    public void onLoadFinished(XWalkView view, String url) {
    }

    /**
     * From WebViewClient.onPageFinished, before onLoadFinished.
     */
    public void onReceivedResponse(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    /**
     * From WebViewClient.onReceivedHttpError, the one WebView callback that sees a response's
     * headers.
     */
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request,
                                          XWalkWebResourceResponse response) {
    }

    /**
     * Main-frame load errors; errorCode is one of WebViewClient's ERROR_ codes.
     */
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    /**
     * Returns the response to use instead of loading from the network, or null to load it.
     * Called on a background thread.
     */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, data));
    }

    /**
     * callback true goes on with the load, false cancels it.
     */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
        request.cancel();
    }
}
