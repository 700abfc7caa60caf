/*
 * Drives page loading for CoreWebView. It records each started url in the JavaScript bridge,
 * updates the address and favicon, and runs the bundled script when a page finishes. It also
 * reports whether the page hit an HTTP error. Requests to hosts ruled out by the strategy black or
 * white list get an empty page and a dialog. Non-web links go to IntentTool, any SSL error cancels
 * the load, and HTTP auth prompts for credentials.
 */
package com.valtaren.enterplorer.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.entity.StrategyConfig;
import com.valtaren.enterplorer.tools.BrowserTool;
import com.valtaren.enterplorer.tools.FileTool;
import com.valtaren.enterplorer.tools.IntentTool;
import com.valtaren.enterplorer.tools.TextTool;
import com.valtaren.enterplorer.ui.view.CoreWebView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreWebViewClient extends WebViewClient {

    private Context mContext;
    private CoreWebView mCoreWebView;
    /**
     * Script read once from assets at construction and run on every finished page with a non-empty
     * url.
     */
    private String mJs;
    private MaterialDialog mBlockDialog;
    /**
     * Host of the last page whose icon was set; the favicon url is rebuilt only when the host
     * changes.
     */
    private String mTempHost = "";
    /**
     * Failed request urls mapped to their status, filled during a load and cleared when it
     * finishes.
     */
    private Map<String, String> mHttpErrorMap = new HashMap<>();

    public CoreWebViewClient(CoreWebView coreWebView) {
        mContext = coreWebView.getContext();
        mCoreWebView = coreWebView;
        mJs = FileTool.readAssertResource(mContext, "valtaren.js");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Set first, so that CoreObject's site checks during this load compare against the new
        // page.
        mCoreWebView.mCoreObject.mPageUrl = url;
        mCoreWebView.updateUrl(url);
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host) && !mTempHost.equals(host)) {
                mTempHost = host;
                int port = uri.getPort();
                String icon = uri.getScheme() + "://" + host + (port == -1 ? "" : ":" + port) + File.separator + "favicon.ico";
                mCoreWebView.updateIcon(icon);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!TextUtils.isEmpty(url)) {
            view.evaluateJavascript(mJs, null);
        }
        boolean isSuc = true;
        // Failure is reported only when the finished url itself had an HTTP error; errors for
        // sub-resources are ignored, though still cleared.
        if (mHttpErrorMap.containsKey(url)) isSuc = false;
        mCoreWebView.loadFinish(url, isSuc);
        mHttpErrorMap.clear();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mHttpErrorMap.put(request.getUrl().toString(), "httpCode:" + errorResponse.getStatusCode());
        }
    }

    /**
     * Web-protocol urls are reported to CoreWebView and the address bar, then left to the default,
     * which lets the WebView load them. Other schemes go to IntentTool, and returning true stops
     * the WebView from loading them.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (BrowserTool.isWebProtocol(url)) {
            mCoreWebView.shouldOverrideUrlLoading(url);
            mCoreWebView.updateUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            IntentTool.intentActionView(mContext, url);
        }
        return true;
    }

    /**
     * Every request, including images and scripts, is checked. This runs off the UI thread, so the
     * dialog is posted to the main thread, and a blocked request gets an empty text/html body
     * instead of a network fetch.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (isUrlEnable(url)){
            return super.shouldInterceptRequest(view, url);
        }else {
            AndroidSchedulers.mainThread().createWorker().schedule(this::showBlockUrlDialog);
            return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream("".getBytes()));
        }
    }

    /**
     * Any certificate error cancels the request; there is no path that proceeds.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }

    /**
     * Asks for credentials in a dialog titled with the host. Confirming passes the trimmed user
     * name and password to the handler, and the negative button cancels the challenge.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        LinearLayout loginView = (LinearLayout) View.inflate(mContext, R.layout.dialog_sign_in, null);
        EditText usernameView = loginView.findViewById(R.id.dialog_sign_in_username);
        EditText passwordView = loginView.findViewById(R.id.dialog_sign_in_password);
        MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .title(mContext.getString(R.string.login_server) + host)
                .customView(loginView, false)
                .positiveText(R.string.green)
                .negativeText(R.string.cancel)
                .onPositive((dialog1, which) -> {
                    String username = usernameView.getText().toString().trim();
                    String password = passwordView.getText().toString().trim();
                    handler.proceed(username, password);
                })
                .onNegative((dialog12, which) -> handler.cancel())
                .show();
    }
    /**
     * Blocks only when rules are on (status 1) and either a black list pattern matches the host,
     * or a white list is set and no pattern matches. An empty white list therefore blocks every
     * host. A missing host, config or settings, an empty or unknown type, and an empty black list
     * all allow. For example, with the white list ["*.a.com"], "x.a.com" passes and "b.com" is
     * blocked.
     */
    private boolean isUrlEnable(String url){
        String host = TextTool.getHost(url);
        if (!TextUtils.isEmpty(host)) {
            StrategyConfig strategyConfig = ConfigManager.getInstance().getStrategyConfig();
            if (strategyConfig != null) {
                StrategyConfig.WebSiteSettings webSiteSettings = strategyConfig.webSiteSettings;
                if(webSiteSettings != null ){
                    if (webSiteSettings.status == 1) {
                        String type = webSiteSettings.type;
                        if(!TextUtils.isEmpty(type)){
                            if("black".equalsIgnoreCase(type)){
                                List<String> websiteList = webSiteSettings.websiteList;
                                if(websiteList != null && websiteList.size() > 0){
                                    for (String site : websiteList) {
                                        CorePattern pattern = CorePattern.compile(site);
                                        if (pattern.match(host)) {
                                            return false;
                                        }
                                    }
                                }
                            }else if("white".equalsIgnoreCase(type)){
                                List<String> websiteList = webSiteSettings.websiteList;
                                if(websiteList != null && websiteList.size() > 0){
                                    for (String site : websiteList) {
                                        CorePattern pattern = CorePattern.compile(site);
                                        if (pattern.match(host)) {
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    /**
     * One dialog is reused so that repeated blocked requests do not stack; it is shown again only
     * when not already showing.
     */
    private void showBlockUrlDialog(){
        if(mBlockDialog == null){
            mBlockDialog = new MaterialDialog.Builder(mContext)
                    .content(R.string.can_not_open_the_url)
                    .positiveText(R.string.green)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                    }).show();
        }else if(!mBlockDialog.isShowing()){
            mBlockDialog.show();
        }
    }

}
