package com.dravevo.core.common.bridge.model;

import android.text.TextUtils;

import com.dravevo.core.common.bridge.inter.JsCallback;
import com.dravevo.core.ui.view.EnterWebView;

import java.lang.ref.WeakReference;

/**
 * The native handlers a page reaches through the enterbridge:// bridge of an EnterWebView:
 * getPicture, locationBegin and scanQRCode. Each answer goes back to the page as the response to
 * the call's callbackId.
 */
public class JavascriptInject {

    private final WeakReference<EnterWebView> mWebView;
    private final WeakReference<OnJsInjectInteractionListener> mListener;

    public JavascriptInject(EnterWebView webView, OnJsInjectInteractionListener listener) {
        mWebView = new WeakReference<>(webView);
        mListener = new WeakReference<>(listener);
    }

    /**
     * Runs the handler the message names; a message naming no handler here is dropped.
     */
    public void handle(EnterBridgeMessage message) {
        OnJsInjectInteractionListener listener = mListener.get();
        if (listener == null || TextUtils.isEmpty(message.getHandlerName())) {
            return;
        }
        final String callbackId = message.getCallbackId();
        JsCallback callback = new JsCallback() {
            @Override
            public void onCallback(String data) {
                EnterWebView webView = mWebView.get();
                if (webView != null && !TextUtils.isEmpty(callbackId)) {
                    webView.queueMessage(EnterBridgeMessage.response(callbackId, data));
                }
            }
        };
        switch (message.getHandlerName()) {
            case "getPicture":
                listener.getPicture(message.getData(), callback);
                break;
            case "locationBegin":
                listener.locationBegin(callback);
                break;
            case "scanQRCode":
                listener.scanQRCode(message.getData(), callback);
                break;
            default:
                break;
        }
    }

    public interface OnJsInjectInteractionListener {
        void getPicture(String params, JsCallback callback);

        void locationBegin(JsCallback callback);

        void scanQRCode(String type, JsCallback callback);
    }
}
