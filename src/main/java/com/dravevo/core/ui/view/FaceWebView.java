package com.dravevo.core.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dravevo.core.ui.client.FaceWebChromeClient;

/**
 * The front web view of an application running in two web views: it shows the runtime's app page
 * while the EnterWebView behind it loads the original site. It answers the same runtime page
 * functions as EnterWebView.
 */
public class FaceWebView extends WebView {

    private FaceWebChromeClient mFaceWebChromeClient;
    private GestureDetector mGestureDetector;

    @SuppressLint("SetJavaScriptEnabled")
    public FaceWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * Without copying, a long press is taken here, so the page's text cannot be selected.
     */
    public void setCanCopy(boolean canCopy) {
        setOnLongClickListener(canCopy ? null : (View.OnLongClickListener) v -> true);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setFaceWebChromeClient(FaceWebChromeClient client) {
        mFaceWebChromeClient = client;
        setWebChromeClient(client);
    }

    public FaceWebChromeClient getFaceWebChromeClient() {
        return mFaceWebChromeClient;
    }

    public void loadJsBack(ValueCallback<String> callback) {
        evaluateJavascript(EnterWebView.JS_BACK, callback);
    }

    public void loadJsRefresh(ValueCallback<String> callback) {
        evaluateJavascript(EnterWebView.JS_REFRESH, callback);
    }

    public void loadJsNetConnected(boolean isWifi) {
        loadUrl(EnterWebView.netChangeJs(true, isWifi));
    }

    public void loadJsNetDisConnected() {
        loadUrl(EnterWebView.netChangeJs(false, false));
    }

    public void loadAdapter(String adapterURL, String encodeURL, boolean isAutoLogin) {
        loadUrl(EnterWebView.loadAdapterJs(adapterURL, encodeURL, isAutoLogin));
    }
}
