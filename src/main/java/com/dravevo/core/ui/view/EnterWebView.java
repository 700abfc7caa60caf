package com.dravevo.core.ui.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;

import com.dravevo.core.common.bridge.model.EnterBridgeMessage;
import com.dravevo.core.common.bridge.model.JavascriptInject;
import com.dravevo.core.download.TabDownloadListener;
import com.dravevo.core.ui.client.EnterWebChromeClient;
import com.dravevo.core.ui.client.EnterWebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkView;

/**
 * The web view of a tab (the Crosswalk engine), with the enterbridge:// bridge: a page queues its
 * calls in window.EnterBridge and navigates to an enterbridge:// URL; the view then asks for the
 * queue, which the page returns as enterbridge://return/_fetchQueue/<JSON array>. Answers go
 * back through EnterBridge._handleMessageFromNative, held as startup messages until the first
 * page has loaded. The runtime's page functions (_yspBack, _yspRefresh, _yspNetChange,
 * _yspLoadAdapter) are called here when the page defines them.
 */
public class EnterWebView extends XWalkView {

    private static final String FETCH_QUEUE_RETURN = "enterbridge://return/_fetchQueue/";
    private static final String JS_FETCH_QUEUE = "javascript:window.EnterBridge && EnterBridge._fetchQueue();";
    static final String JS_BACK = "window._yspBack ? window._yspBack() === true : false";
    static final String JS_REFRESH = "window._yspRefresh ? window._yspRefresh() === true : false";

    private List<EnterBridgeMessage> mStartupMessages = new ArrayList<>();
    private JavascriptInject mJavascriptInject;
    private EnterWebChromeClient mWebChromeClient;
    private GestureDetector mGestureDetector;

    public EnterWebView(Context context) {
        super(context);
    }

    /**
     * Without copying, a long press is taken here, so the page's text cannot be selected.
     */
    public void setCanCopy(boolean canCopy) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnLongClickListener(canCopy ? null : (View.OnLongClickListener) v -> true);
        }
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setYspDownloadListener(TabDownloadListener listener) {
        setDownloadListener(listener);
    }

    public void setWebViewClient(EnterWebViewClient client) {
        setResourceClient(client);
    }

    public void setWebChromeClient(EnterWebChromeClient client) {
        mWebChromeClient = client;
        setUIClient(client);
    }

    public EnterWebChromeClient getWebChromeClient() {
        return mWebChromeClient;
    }

    /**
     * The handlers of the page's bridge calls.
     */
    public void addJavascriptInterface(JavascriptInject javascriptInject) {
        mJavascriptInject = javascriptInject;
    }

    public void flushMessageQueue() {
        loadUrl(JS_FETCH_QUEUE);
    }

    /**
     * url is the decoded enterbridge://return/ URL of the page's answer.
     */
    public void handlerReturnData(String url) {
        if (!url.startsWith(FETCH_QUEUE_RETURN) || mJavascriptInject == null) {
            return;
        }
        for (EnterBridgeMessage message : EnterBridgeMessage.toList(url.substring(FETCH_QUEUE_RETURN.length()))) {
            mJavascriptInject.handle(message);
        }
    }

    /**
     * Sends a message to the page on the main thread, or keeps it while the first page loads.
     */
    public void queueMessage(final EnterBridgeMessage message) {
        post(() -> {
            if (mStartupMessages != null) {
                mStartupMessages.add(message);
            } else {
                dispatchJJMessage(message);
            }
        });
    }

    public List<EnterBridgeMessage> getStartupMessages() {
        return mStartupMessages;
    }

    public void setStartupMessages(List<EnterBridgeMessage> startupMessages) {
        mStartupMessages = startupMessages;
    }

    public void dispatchJJMessage(EnterBridgeMessage message) {
        loadUrl("javascript:window.EnterBridge && EnterBridge._handleMessageFromNative(" + JSONObject.quote(message.toJson()) + ");");
    }

    /**
     * False when there is no page to go back to.
     */
    public boolean backHistory() {
        XWalkNavigationHistory history = getNavigationHistory();
        if (history.canGoBack()) {
            history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            return true;
        }
        return false;
    }

    public void forwardHistory() {
        XWalkNavigationHistory history = getNavigationHistory();
        if (history.canGoForward()) {
            history.navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
        }
    }

    /**
     * The callback gets "true" when the page handled going back itself.
     */
    public void loadJsBack(ValueCallback<String> callback) {
        evaluateJavascript(JS_BACK, callback);
    }

    /**
     * The callback gets "true" when the page refreshed itself.
     */
    public void loadJsRefresh(ValueCallback<String> callback) {
        evaluateJavascript(JS_REFRESH, callback);
    }

    public void loadJsNetConnected(boolean isWifi) {
        loadUrl(netChangeJs(true, isWifi));
    }

    public void loadJsNetDisConnected() {
        loadUrl(netChangeJs(false, false));
    }

    /**
     * Tells the runtime page which adapter (adapter://scope/file) to apply to the encoded page URL.
     */
    public void loadAdapter(String adapterURL, String encodeURL, boolean isAutoLogin) {
        loadUrl(loadAdapterJs(adapterURL, encodeURL, isAutoLogin));
    }

    static String netChangeJs(boolean connected, boolean isWifi) {
        return "javascript:window._yspNetChange && window._yspNetChange(" + connected + ", " + isWifi + ");";
    }

    static String loadAdapterJs(String adapterURL, String encodeURL, boolean isAutoLogin) {
        return "javascript:window._yspLoadAdapter && window._yspLoadAdapter("
                + JSONObject.quote("xcloud2json/" + adapterURL.replace("adapter://", "")) + ", "
                + JSONObject.quote(encodeURL) + ", " + isAutoLogin + ");";
    }
}
