/*
 * Base client for EnterWebView pages that carries the JS bridge. Navigations to the enterbridge
 * scheme are consumed and handed to the view, and when a page finishes, the view's queued startup
 * messages are dispatched. Progress, load errors, HTTP auth and client certificate requests are
 * forwarded to an optional listener, and certificate errors are always rejected. Subclasses read
 * the listener field and ENCODING directly.
 */
package com.dravevo.core.ui.client;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.ValueCallback;

import com.dravevo.core.common.bridge.model.EnterBridgeMessage;
import com.dravevo.core.ui.view.EnterWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class EnterWebViewClient extends BaseXWalkViewClient {
    /**
     * Charset used both to decode bridge URLs and for the responses that subclasses build.
     */
    final String ENCODING = "UTF-8";
    public EnterWebView webView;
    OnEnterWebViewClientInteractionListener mEnterWebViewClientInteractionListener;

    EnterWebViewClient(EnterWebView webView, OnEnterWebViewClientInteractionListener listener) {
        super(webView);
        this.webView = webView;
        this.mEnterWebViewClientInteractionListener = listener;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        // Decoding first lets the prefixes below match percent-encoded bridge URLs; if decoding
        // fails, the raw URL is used.
        try {
            url = URLDecoder.decode(url, ENCODING);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The return prefix must be tested before the general bridge prefix, which it also
        // matches.
        if (url.startsWith("enterbridge://return/")) {
            webView.handlerReturnData(url);
            return true;
        }
        if (url.startsWith("enterbridge://")) {
            // Any other bridge URL is treated as a signal to flush the view's message queue.
            webView.flushMessageQueue();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onProgressChanged(XWalkView view, int progress) {
        super.onProgressChanged(view, progress);
        if (mEnterWebViewClientInteractionListener != null) {
            mEnterWebViewClientInteractionListener.updateProgress(progress);
        }
    }

    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        // Reject connections with invalid certificates
        callback.onReceiveValue(false);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        // The default handling runs when there is no listener or the listener returns false.
        if (mEnterWebViewClientInteractionListener == null || !mEnterWebViewClientInteractionListener.onReceivedEnterHttpAuthRequest(view, handler, host,realm)) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        if (mEnterWebViewClientInteractionListener != null) {
            // The listener learns of the failure before the base class replaces the description.
            mEnterWebViewClientInteractionListener.onLoadFailed();
        }
        super.onReceivedLoadError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
        // Only the listener handles client certificate requests; super is not called.
        if (mEnterWebViewClientInteractionListener != null) {
            mEnterWebViewClientInteractionListener.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        super.onLoadFinished(view, url);
        // Startup messages are sent after the first finished load and then cleared, so later loads
        // do not send them again.
        if (webView.getStartupMessages() != null) {
            for (EnterBridgeMessage m : webView.getStartupMessages()) {
                webView.dispatchJJMessage(m);
            }
            webView.setStartupMessages(null);
        }
    }

    public interface OnEnterWebViewClientInteractionListener {
        void updateProgress(int progress);

        boolean shouldLoadUrlSelf(XWalkView view, String url);

        void onWebViewUrlChanged(String url);

        void onLoadFailed();

        boolean matchOverrideUrl(String url);

        boolean onReceivedEnterHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm);

        void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response);

        void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request);
    }
}
