// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.chromiun.net.GURLUtils;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkView (the Crosswalk web engine): a FrameLayout that
 * holds an android.webkit.WebView and hands the page to it. The XWalkResourceClient,
 * XWalkUIClient and XWalkDownloadListener set here are fed from the WebView's WebViewClient,
 * WebChromeClient and DownloadListener callbacks. loadUrl sends the per-host headers kept by
 * GURLUtils.setHeader and the accept-language set here with the page request.
 */
public class XWalkView extends FrameLayout {
    public static final int RELOAD_NORMAL = 0;

    private final WebView mWebView;
    private final XWalkSettings mSettings;
    private final XWalkNavigationHistory mNavigationHistory;
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;
    private String mAcceptLanguages;
    /**
     * Status of the page load under way, reported by onPageLoadStopped when it ends.
     */
    private XWalkUIClient.LoadStatus mLoadStatus = XWalkUIClient.LoadStatus.FINISHED;

    @SuppressLint("SetJavaScriptEnabled")
    public XWalkView(Context context) {
        super(context);
        mWebView = new WebView(context);
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Crosswalk runs pages with JavaScript and DOM storage on; the WebView starts with them off.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mSettings = new XWalkSettings(webSettings);
        mNavigationHistory = new XWalkNavigationHistory(mWebView);
        mWebView.setWebViewClient(new ViewClient());
        mWebView.setWebChromeClient(new ChromeClient());
    }

    public void loadUrl(String url) {
        Map<String, String> headers = new HashMap<>(GURLUtils.getHeaders(url));
        if (!TextUtils.isEmpty(mAcceptLanguages)) {
            // The header goes only with the request made by this loadUrl, as WebView adds extra
            // loadUrl headers to that request alone, so subresources and pages the page navigates
            // to get the WebView's own Accept-Language. Crosswalk's setAcceptLanguages sets the
            // language for all of the view's requests.
            headers.put("Accept-Language", mAcceptLanguages);
        }
        mWebView.loadUrl(url, headers);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    /**
     * RELOAD_NORMAL is the only mode.
     */
    public void reload(int mode) {
        // The mode is ignored here and every call does a normal reload; in Crosswalk,
        // RELOAD_IGNORE_CACHE reloads without using the cache.
        mWebView.reload();
    }

    public void stopLoading() {
        mLoadStatus = XWalkUIClient.LoadStatus.CANCELLED;
        mWebView.stopLoading();
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public String getTitle() {
        return mWebView.getTitle();
    }

    public void setUserAgentString(String userAgent) {
        mWebView.getSettings().setUserAgentString(userAgent);
    }

    public String getUserAgentString() {
        return mWebView.getSettings().getUserAgentString();
    }

    /**
     * Sent as the Accept-Language header of the pages loaded by loadUrl.
     */
    public void setAcceptLanguages(String acceptLanguages) {
        mAcceptLanguages = acceptLanguages;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        mWebView.removeJavascriptInterface(name);
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return mNavigationHistory;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void setDownloadListener(final XWalkDownloadListener listener) {
        mWebView.setDownloadListener(listener == null ? null
                : (url, userAgent, contentDisposition, mimetype, contentLength)
                -> listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength));
    }

    public void onDestroy() {
        mResourceClient = null;
        mUIClient = null;
        removeView(mWebView);
        mWebView.destroy();
    }

    private final class ViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XWalkResourceClient client = mResourceClient;
            return client != null && client.shouldOverrideUrlLoading(XWalkView.this, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoadStatus = XWalkUIClient.LoadStatus.FINISHED;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            XWalkResourceClient client = mResourceClient;
            if (client != null) {
                client.onLoadStarted(XWalkView.this, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            XWalkResourceClient client = mResourceClient;
            if (client != null) {
                client.onReceivedResponse(XWalkView.this, url);
                client.onLoadFinished(XWalkView.this, url);
            }
            XWalkUIClient uiClient = mUIClient;
            if (uiClient != null) {
                uiClient.onPageLoadStopped(XWalkView.this, url, mLoadStatus);
            }
        }

        /**
         * The WebView calls this form for main-frame errors only, on every API level.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mLoadStatus = XWalkUIClient.LoadStatus.FAILED;
            XWalkResourceClient client = mResourceClient;
            if (client != null) {
                client.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            XWalkResourceClient client = mResourceClient;
            if (client != null) {
                // This runs only for responses that WebView reports as HTTP errors (status 400 and
                // up). Crosswalk calls onReceivedResponseHeaders for every response the view
                // receives.
                client.onReceivedResponseHeaders(XWalkView.this, new XWalkWebResourceRequest(request),
                        new XWalkWebResourceResponse(errorResponse));
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            XWalkResourceClient client = mResourceClient;
            if (client == null) {
                return null;
            }
            XWalkWebResourceResponse response = client.shouldInterceptLoadRequest(XWalkView.this,
                    new XWalkWebResourceRequest(request));
            return response == null ? null : response.toWebResourceResponse();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            XWalkResourceClient client = mResourceClient;
            if (client == null) {
                handler.cancel();
                return;
            }
            client.onReceivedSslError(XWalkView.this, value -> {
                if (Boolean.TRUE.equals(value)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            XWalkResourceClient client = mResourceClient;
            if (client == null) {
                handler.cancel();
                return;
            }
            client.onReceivedHttpAuthRequest(XWalkView.this, new XWalkHttpAuthHandler(handler), host, realm);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, android.webkit.ClientCertRequest request) {
            XWalkResourceClient client = mResourceClient;
            if (client == null) {
                request.cancel();
                return;
            }
            client.onReceivedClientCertRequest(XWalkView.this, new ClientCertRequest(request));
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            XWalkResourceClient client = mResourceClient;
            if (client != null) {
                client.onProgressChanged(XWalkView.this, newProgress);
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            XWalkUIClient client = mUIClient;
            if (client != null) {
                client.onJavascriptCloseWindow(XWalkView.this);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            XWalkUIClient client = mUIClient;
            return client != null && client.onConsoleMessage(XWalkView.this, consoleMessage.message(),
                    consoleMessage.lineNumber(), consoleMessage.sourceId(), typeOf(consoleMessage.messageLevel()));
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            XWalkUIClient client = mUIClient;
            return client != null && client.onJsConfirm(XWalkView.this, url, message, new XWalkJavascriptResult(result));
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            XWalkUIClient client = mUIClient;
            return client != null
                    && client.onJsPrompt(XWalkView.this, url, message, defaultValue, new XWalkJavascriptResult(result));
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            XWalkUIClient client = mUIClient;
            if (client == null) {
                return false;
            }
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String acceptType = acceptTypes == null ? "" : TextUtils.join(",", acceptTypes);
            client.openFileChooser(XWalkView.this,
                    uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}),
                    acceptType, String.valueOf(fileChooserParams.isCaptureEnabled()));
            return true;
        }
    }

    private static XWalkUIClient.ConsoleMessageType typeOf(ConsoleMessage.MessageLevel level) {
        switch (level) {
            case DEBUG:
                return XWalkUIClient.ConsoleMessageType.DEBUG;
            case ERROR:
                return XWalkUIClient.ConsoleMessageType.ERROR;
            case WARNING:
                return XWalkUIClient.ConsoleMessageType.WARNING;
            case TIP:
                return XWalkUIClient.ConsoleMessageType.INFO;
            default:
                return XWalkUIClient.ConsoleMessageType.LOG;
        }
    }
}
