package com.dravevo.core.ui.client;

import com.dravevo.core.ui.view.EnterWebView;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Client of a page shown as the original site ("_ysp_forcepc=1"), without adapter: links load in
 * the same view, after the tab has had the chance to take them.
 */
public final class PCModeEnterWebViewClient extends EnterWebViewClient {

    public PCModeEnterWebViewClient(EnterWebView webView, OnEnterWebViewClientInteractionListener listener) {
        super(webView, listener);
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        if (mEnterWebViewClientInteractionListener != null) {
            if (mEnterWebViewClientInteractionListener.shouldLoadUrlSelf(view, url)) {
                return true;
            }
            mEnterWebViewClientInteractionListener.onWebViewUrlChanged(url);
        }
        if (url.startsWith("enterbridge://")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        return false;
    }

    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        super.onReceivedResponseHeaders(view, request, response);
        if (mEnterWebViewClientInteractionListener != null) {
            mEnterWebViewClientInteractionListener.onReceivedResponseHeaders(view, request, response);
        }
    }
}
