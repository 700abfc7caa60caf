/*
 * Builds and runs one browser tab. It inflates the tab layout and creates an EnterWebView, then
 * picks a load path from the URL. The paths are forced PC mode, a direct load for URLs starting
 * with YSP_PROTOCOL, or an asynchronous adapter match through TabViewModel; a match downloads a
 * runtime package and loads the runtime engine page, sometimes with a second FaceWebView shown on
 * top. The state fixed at load time, mainly mAdapterTarget and mFaceView, decides whether later
 * refresh, back, network and snapshot calls go to the face view or the back view. Callbacks from
 * the web clients, the JavaScript bridge and the face chrome client come back through the
 * implemented listener interfaces, and most are passed on to the weakly held
 * OnTabItemInteractionListener. loadView must run before the other methods, and release cancels
 * pending matches and tears down both views.
 */
package com.dravevo.core.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.TextureView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravevo.core.R;
import com.dravevo.core.common.bridge.inter.JsCallback;
import com.dravevo.core.common.bridge.model.JavascriptInject;
import com.dravevo.core.download.TabDownloadListener;
import com.dravevo.core.model.AdapterTarget;
import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.model.CookieModel;
import com.dravevo.core.model.JavascriptInterfaceModel;
import com.dravevo.core.model.NativeEventModel;
import com.dravevo.core.model.RequestHeaderSSOModel;
import com.dravevo.core.model.XCloudJsModel;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.net.viewmodel.TabViewModel;
import com.dravevo.core.ui.client.AdapterEnterWebViewClient;
import com.dravevo.core.ui.client.EnterWebChromeClient;
import com.dravevo.core.ui.client.EnterWebViewClient;
import com.dravevo.core.ui.client.FaceWebChromeClient;
import com.dravevo.core.ui.client.FaceWebViewClient;
import com.dravevo.core.ui.client.PCModeEnterWebViewClient;
import com.dravevo.core.ui.view.EnterWebView;
import com.dravevo.core.ui.view.FaceWebView;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.ExceptionUtils;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.SystemUtils;
import com.dravevo.core.utils.ViewUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.chromiun.net.GURLUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Serves as the click handler for its own error views and as the listener for the bridge models
 * and web clients it creates with this as listener, so those components call back into this
 * instance.
 */
public final class TabItem
        implements View.OnClickListener
        , JavascriptInterfaceModel.OnJavascriptInterfaceModelInteractionListener
        , EnterWebChromeClient.OnEnterWebChromeClientInteractionListener
        , EnterWebViewClient.OnEnterWebViewClientInteractionListener
        , FaceWebChromeClient.FaceWebChromeClientInteractionListener
        , JavascriptInject.OnJsInjectInteractionListener {

    /**
     * Prefix of app URLs. An mUrl starting with it skips the adapter match in loadView, and it
     * hides the open-in-PC button on the error panel.
     */
    private static final String YSP_PROTOCOL = "enterplorer://";
    /**
     * Prefix that isAdapterApp excludes, so these URLs keep their app params and receive the host
     * token from getLoadUrl like ordinary pages.
     */
    private static final String UNIVERSAL_WEB_APP = "enterplorer://universal.web.app/";

    /**
     * Refresh model that reloads both the back and face views in commandRefresh. It is also the
     * fallback when the face page does not handle a refresh itself.
     */
    public static final String YSP_REFRESH_MODEL_ALL = "all";

    private static final String YSP_REFRESH_MODEL_BACK = "back";
    private static final String YSP_REFRESH_MODEL_FACE = "face";
    /**
     * Version compared part by part in getJSBackCallback. A failed JS back falls through to onBack
     * only when the manifest runtime is newer than this.
     */
    private static final String BUILT_IN_RUNTIME_VERSION = "2.1.9";

    private Context mContext;
    /**
     * Source of the adapter match and package streams. Both run on io and deliver on the main
     * thread, except in matchOverrideUrl, which sets no schedulers.
     */
    private TabViewModel mTabViewModel;
    /**
     * Back view. It is the only view in PC mode and in plain loads, and it is the hidden runtime
     * host in two-view mode.
     */
    private EnterWebView mWebView;
    /**
     * Face view, created only by loadAdapter in two-view mode and null otherwise. Many methods
     * branch on whether it exists.
     */
    private FaceWebView mFaceView;
    private View mContentView;
    private View mAdapterLoading;
    private TextView mLoadingMsg;
    private ImageView mLoadingImage;
    private FrameLayout mWebViewPlaceHolder;
    private View mPageLoadFailed;
    /**
     * URL this tab was opened with. It is never reassigned after construction, so refresh,
     * matching and getMenu always start from it.
     */
    private String mUrl = "";

    /**
     * Scope of the opener's adapter, passed to every match call. It must be set before loadView
     * for the first match to see it.
     */
    private String mParentWebViewScope = "";

    /**
     * Held weakly so the tab does not keep its host alive. Most callbacks check for null first and
     * do nothing once the host is cleared.
     */
    private WeakReference<OnTabItemInteractionListener> mTabItemInteractionListener;
    /**
     * Set only after a successful package download. When it is non-null, the tab counts as an
     * adapter app for refresh, forward, netChange and snapshots.
     */
    private AdapterTarget mAdapterTarget;
    private EnterWebChromeClient mPCModeWebChromeClient;
    private EnterWebChromeClient mAdapterWebChromeClient;
    private AdapterEnterWebViewClient mAdapterEnterWebViewClient;
    private PCModeEnterWebViewClient mPcModeEnterWebViewClient;
    private JavascriptInterfaceModel mJavascriptInterfaceModel;

    /**
     * Set by onLoadFailed and cleared only when the failure overlay is tapped.
     */
    private boolean isPageLoadFailed = false;
    private RelativeLayout mPageLoadErrorMsgContainer;
    private TextView tvErrorMsg;
    private TextView tvReloadPage;
    private TextView tvCloseCurrentPage;
    private TextView tvOpenPCPage;
    /**
     * Text zoom percentage applied to each view, where 100 means unscaled. It is kept so a face
     * view created later gets the same value.
     */
    private int mTextZoom = 100;

    /**
     * URL of the runtime engine page loaded in the back view. It stays empty until loadAdapter
     * builds it.
     */
    private String mBackWebViewOriginUrl = "";

    /**
     * URL of app.html loaded in the face view in two-view mode. It stays empty in every other
     * mode.
     */
    private String mFaceWebViewOriginUrl = "";
    /**
     * Holds every match and package subscription so release can cancel them all together.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Copy setting applied to each view when it is created, so setCanCopy only has an effect
     * before loadView.
     */
    private boolean isCanCopy = false;


    /**
     * Only stores the arguments. Views are built later by loadView, and the listener is wrapped
     * weakly here so the tab never holds its host strongly.
     */
    TabItem(Context context, String originURL, int textZoom
            , OnTabItemInteractionListener onTabItemInteractionListener) {
        mContext = context;
        mUrl = originURL;
        mTextZoom = textZoom;
        mTabItemInteractionListener = new WeakReference<>(onTabItemInteractionListener);
        mTabViewModel = new TabViewModel(mContext);
    }

    public void setCanCopy(boolean canCopy) {
        isCanCopy = canCopy;
    }

    /**
     * Inflates the layout, wires the overlays, creates the back view, then chooses a load path.
     * The views exist before the listener check, so getTabContentView returns a layout even when
     * the host is gone, but in that case no page is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void loadView() {
        mContentView = View.inflate(mContext, R.layout.tab_item_content, null);
        mAdapterLoading = mContentView.findViewById(R.id.fl_adapter_loading);
        mPageLoadFailed = mContentView.findViewById(R.id.rl_web_view_load_failure_refresh);
        mLoadingMsg = mContentView.findViewById(R.id.waiting_tv);
        mLoadingImage = mContentView.findViewById(R.id.iv_loading);
        // Setting even a null listener makes the loading overlay clickable, so it takes touches
        // while it is shown instead of passing them to the page.
        mAdapterLoading.setOnClickListener(null);
        mPageLoadFailed.setOnClickListener(this);
        // Both overlays start hidden. showLoading and onLoadFailed are what reveal them.
        mAdapterLoading.setVisibility(View.INVISIBLE);
        mPageLoadFailed.setVisibility(View.INVISIBLE);
        mWebViewPlaceHolder = mContentView.findViewById(R.id.fl_web_view_place_holder);
        mPageLoadErrorMsgContainer = mContentView.findViewById(R.id.rv_page_load_error_container);
        mPageLoadErrorMsgContainer.setVisibility(View.INVISIBLE);
        tvErrorMsg = mContentView.findViewById(R.id.tv_error_msg);
        tvReloadPage = mContentView.findViewById(R.id.tv_reload_tab_item);
        tvCloseCurrentPage = mContentView.findViewById(R.id.tv_close_tab_item);
        tvOpenPCPage = mContentView.findViewById(R.id.tv_open_pc_page);
        tvReloadPage.setOnClickListener(this);
        tvCloseCurrentPage.setOnClickListener(this);
        tvOpenPCPage.setOnClickListener(this);
        // The back view is created on every load path. The face view is created only on the
        // two-view adapter path.
        mWebView = new EnterWebView(mContext);
        mWebView.setCanCopy(isCanCopy);
        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null)
            return;

        // The host's gesture detector goes on the back view first. loadAdapter moves it to the
        // face view in two-view mode.
        mWebView.setGestureDetector(mTabItemInteractionListener.get().getGestureDetector());

        // Downloads started in the page are passed to the host along with this tab.
        TabDownloadListener tabDownloadListener = new TabDownloadListener(mContext, new TabDownloadListener.XWalkDownloadListenerCallback() {
            @Override
            public void yspDownload(String url, XDownloadModel yspDownloadModel) {
                mTabItemInteractionListener.get().yspDownload(TabItem.this, url, yspDownloadModel);
            }
        });
        mWebView.setYspDownloadListener(tabDownloadListener);

        ArrayList<RequestHeaderSSOModel> requestHeaderSSOModels = mTabItemInteractionListener.get().getRequestHeaderSSOModels();

        // keyed by host with dots replaced by dashes
        if (requestHeaderSSOModels != null && requestHeaderSSOModels.size() > 0) {
            // Example: host a.b.c with one header X set to 1 becomes {"a-b-c":{"X":"1"}}. A model
            // that throws JSONException is skipped and the others are still added.
            JSONObject header = new JSONObject();
            for (RequestHeaderSSOModel requestHeaderSSOModel : requestHeaderSSOModels) {
                try {
                    HashMap<String, String> addHeaders = requestHeaderSSOModel.getAddHeaders();
                    JSONObject headerValue = new JSONObject();

                    for (Map.Entry<String, String> entry : addHeaders.entrySet()) {
                        headerValue.put(entry.getKey(), entry.getValue());
                    }
                    header.put(requestHeaderSSOModel.getHost().replaceAll("\\.", "-"), headerValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The whole map is handed over once per loadView, before any URL is loaded below.
            GURLUtils.setHeader(header.toString());
        }

        XWalkSettings webSettings = mWebView.getSettings();
        webSettings.setTextZoom(mTextZoom);
        // Wide viewport together with overview mode lays pages out at their full width, zoomed out
        // to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);

        // The injector uses this tab as its listener. It is added before any load path runs, so
        // every path has it.
        mWebView.addJavascriptInterface(new JavascriptInject(mWebView, this));

        // A _ysp_forcepc=1 flag takes priority and loads in PC mode with the host token. Otherwise
        // URLs starting with YSP_PROTOCOL load directly without matching, and every other URL goes
        // through the asynchronous adapter match.
        if (mUrl.contains("_ysp_forcepc=1")) {
            loadNoMatch(getLoadUrl(mUrl));
        } else {
            if (mUrl.startsWith(YSP_PROTOCOL)) loadWithMatch();
            else loadCustomerAdapter();
        }
    }

    @Override
    public void onClick(View view) {
        // A tap on the failure overlay reloads through refresh. The error panel buttons retry the
        // match, close the tab, or reopen the URL in PC mode, and each one hides the panel first.
        int id = view.getId();
        if (id == R.id.rl_web_view_load_failure_refresh) {
            mPageLoadFailed.setVisibility(View.INVISIBLE);
            isPageLoadFailed = false;
            refresh();
        } else if (id == R.id.tv_reload_tab_item) {
            mPageLoadErrorMsgContainer.setVisibility(View.INVISIBLE);
            // A retry runs the whole match and download again, not a plain reload of the view.
            loadCustomerAdapter();
        } else if (id == R.id.tv_close_tab_item) {
            mPageLoadErrorMsgContainer.setVisibility(View.INVISIBLE);
            closeWindow();
        } else if (id == R.id.tv_open_pc_page) {
            mPageLoadErrorMsgContainer.setVisibility(View.INVISIBLE);
            loadNoMatch(getLoadUrl(mUrl));
        }
    }

    /**
     * First stage of adapter loading. It asks TabViewModel for a matching adapter on io and
     * continues on the main thread. The scope sent is the current adapter's scope, or empty before
     * one is set, together with the parent scope. A match error counts as no adapter and falls
     * back to loadWithMatch.
     */
    private void loadCustomerAdapter() {

        showLoading("正在配置应用，请稍候");

        mDisposables.add(mTabViewModel.match(mUrl
                , mAdapterTarget == null ? "" : mAdapterTarget.xCloudManifest.scope
                , mParentWebViewScope)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AdapterTarget>() {
                    @Override
                    public void accept(AdapterTarget adapterTarget) throws Exception {
                        downloadRuntimeAdapterPkg(adapterTarget);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        loadWithMatch();
                    }
                }));

    }


    /**
     * Second stage: fetches the package for the matched target. mAdapterTarget is stored only on
     * success, and loadAdapter reads it right after. On failure the error panel is shown and no
     * page is loaded.
     */
    private void downloadRuntimeAdapterPkg(AdapterTarget adapterTarget) {
        mDisposables.add(mTabViewModel.packageOption(adapterTarget)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AdapterTarget>() {
                    @Override
                    public void accept(AdapterTarget adapterTarget) throws Exception {
                        hideLoading();
                        mAdapterTarget = adapterTarget;
                        loadAdapter();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        // A message whose normalised lowercase form contains timedout or timeout
                        // is replaced with the fixed timeout text. Other messages, including empty
                        // ones, are shown as they are.
                        String networkMsg = ExceptionUtils.generateError(throwable);
                        if (!TextUtils.isEmpty(networkMsg)) {
                            String replaceMsg = CommonUtils.replaceBlank(networkMsg).toLowerCase();
                            if (replaceMsg.contains("timedout") || replaceMsg.contains("timeout"))
                                networkMsg = "请求超时...";
                        }
                        showPageLoadErrorInfo(networkMsg);
                    }
                }));
    }

    /**
     * Hides the loading overlay itself, so callers may skip hideLoading.
     */
    private void showPageLoadErrorInfo(String networkMsg) {
        hideLoading();
        tvErrorMsg.setText(networkMsg);
        mPageLoadErrorMsgContainer.setVisibility(View.VISIBLE);
        //如果地址属于ysp协议则不显示PC打开
        tvOpenPCPage.setVisibility(mUrl.startsWith(YSP_PROTOCOL) ? View.GONE : View.VISIBLE);
    }

    /**
     * PC-mode load. No adapter target is given to the bridge and the PC-mode clients are
     * installed. Cookies are set and the proxy broadcast is sent before the URL loads, and the
     * back view is added to the placeholder last.
     */
    private void loadNoMatch(String pcUrl) {
        // Debug mode falls back to false when the host is gone.
        boolean isDebugMode = mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null ? false : mTabItemInteractionListener.get().isDebugMode();
        mJavascriptInterfaceModel = new JavascriptInterfaceModel(pcUrl, mWebView, null, isDebugMode, this);
        // Exposes the bridge to page script as yspUser. release removes it by that same name.
        mWebView.addJavascriptInterface(mJavascriptInterfaceModel, "yspUser");
        initXWalkViewJavascriptInterface(mWebView);

        mPcModeEnterWebViewClient = new PCModeEnterWebViewClient(mWebView, this);
        mWebView.setWebViewClient(mPcModeEnterWebViewClient);
        mPCModeWebChromeClient = new EnterWebChromeClient(mWebView, this);
        mWebView.setWebChromeClient(mPCModeWebChromeClient);
        attachCookie();
        sendProxyReceiver();
        mWebView.loadUrl(pcUrl);
        mWebViewPlaceHolder.addView(mWebView);
    }

    /**
     * Loads an adapter app through the runtime engine and needs mAdapterTarget from
     * downloadRuntimeAdapterPkg. The engine URL is built from the original URL's scheme, host and
     * port plus the manifest runtime version. The real target page travels in the query
     * parameters.
     */
    @SuppressLint("AddJavascriptInterface")
    private void loadAdapter() {

        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null) return;

        String targetURL = getLoadUrl(mUrl);

        mTabItemInteractionListener.get().getGlobalRTVersion();

        boolean isDebugMode = mTabItemInteractionListener.get().isDebugMode();

        // This bridge gets the adapter target, unlike the PC and direct paths, which pass null.
        mJavascriptInterfaceModel = new JavascriptInterfaceModel(targetURL, mWebView, mAdapterTarget, isDebugMode, this);
        mWebView.addJavascriptInterface(mJavascriptInterfaceModel, "yspUser");

        initXWalkViewJavascriptInterface(mWebView);

        mAdapterEnterWebViewClient = new AdapterEnterWebViewClient(mWebView, mUrl, mAdapterTarget, this);


        mWebView.setWebViewClient(mAdapterEnterWebViewClient);

        mAdapterWebChromeClient = new EnterWebChromeClient(mWebView, this);

        mWebView.setWebChromeClient(mAdapterWebChromeClient);
        Uri uri = Uri.parse(mUrl);
        if (uri != null) {

            // A user agent set in the manifest takes priority. Otherwise the fixed desktop-style
            // string ending with the app version from getAppVersion is used.
            String manifestUserAgent = "";
            if (mAdapterTarget.xCloudManifest.options != null
                    && !TextUtils.isEmpty(mAdapterTarget.xCloudManifest.options.userAgent))
                manifestUserAgent = mAdapterTarget.xCloudManifest.options.userAgent;

            String defaultUserAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/45.0.2454.101 Chrome/45.0.2454.101 Safari/537.36 Enterplorer-android/" + getAppVersion();

            YspLogUtils.d("manifest UA:" + manifestUserAgent + "     default UA:" + defaultUserAgent);

            if (TextUtils.isEmpty(manifestUserAgent)) manifestUserAgent = defaultUserAgent;

            mWebView.setUserAgentString(manifestUserAgent);

            // Accept-Language is set only when the manifest gives one. Otherwise the view keeps
            // its default.
            String acceptLanguage = "";

            if (mAdapterTarget.xCloudManifest.options != null
                    && !TextUtils.isEmpty(mAdapterTarget.xCloudManifest.options.acceptLanguage))
                acceptLanguage = mAdapterTarget.xCloudManifest.options.acceptLanguage;

            if (!TextUtils.isEmpty(acceptLanguage)) mWebView.setAcceptLanguages(acceptLanguage);

            boolean isSupport2WebView = isSupport2WebView(mAdapterTarget);

            String scheme = uri.getScheme();

            String host = uri.getHost();

            int port = uri.getPort();

            String queryParams = "?ua=Enterplorer-" + getAppVersion()
                    + ",Android-" + Build.VERSION.RELEASE
                    + "&isDebug=" + (isDebugMode ? "1" : "0")
                    + "&is2WebView=" + (isSupport2WebView ? "1" : "0")
                    + "&modelURL=xcloud2json/" + mAdapterTarget.mAdapterURL.replace("adapter://", "")
                    + "&targetURL=" + Uri.encode(CommonUtils.removeParams(targetURL, new String[]{"_ysp_appid", "_ysp_appname"}))
                    + "&hasAutoLogin=" + mJavascriptInterfaceModel.isEnableAutoLogin(mUrl);

            // A caret version keeps only its major part: ^2.3.1 becomes 2.+, while 2.3.1 is used
            // unchanged. isSupport2WebView applies the same rule to find the local engine folder.
            String runtimVersion = mAdapterTarget.xCloudManifest.runtimVersion;

            String versionName = runtimVersion;
            if (!TextUtils.isEmpty(runtimVersion) && runtimVersion.startsWith("^"))
                versionName = runtimVersion.replace("^", "").split("\\.")[0] + ".+";

            String runtimeEngineBaseUrl = scheme
                    + "://"
                    + host
                    + (port == -1 ? "" : ":" + port)
                    + File.separator
                    + "engine"
                    + File.separator
                    + versionName;


            // Two-view mode: the back view runs runtimeEngineWithApp.html off screen and the face
            // view shows app.html. Only the face view is added to the placeholder.
            if (isSupport2WebView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Remote debugging of WebView content follows the app's debuggable manifest
                    // flag.
                    WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                }
                mJavascriptInterfaceModel.setSupport2WebView(true);
                mBackWebViewOriginUrl = runtimeEngineBaseUrl
                        + File.separator
                        + "runtimeEngineWithApp.html"
                        + queryParams;
                attachCookie();
                mWebView.loadUrl(mBackWebViewOriginUrl);
                mFaceView = new FaceWebView(mContext);
                mFaceView.setCanCopy(isCanCopy);
                // The gesture detector moves to the face view, because the back view is not placed
                // on screen in this mode.
                mWebView.setGestureDetector(null);
                mFaceView.setGestureDetector(mTabItemInteractionListener.get().getGestureDetector());
                //UA统一设置为xwalkview的ua
                mFaceView.getSettings().setUserAgentString(mWebView.getUserAgentString());
                mFaceView.getSettings().setTextZoom(mTextZoom);
                // Both views share one bridge instance, so state set on it, such as the reload
                // model, is common to both pages.
                mJavascriptInterfaceModel.setFaceWebView(mFaceView);
                //faceview给业务
                mFaceView.addJavascriptInterface(mJavascriptInterfaceModel, "yspUser");
                // The host's JS objects go on the face view here; the back view already got them
                // above.
                initWebViewJavascriptInterface(mFaceView);
                mFaceView.setWebViewClient(new FaceWebViewClient(mAdapterTarget));
                mFaceView.setFaceWebChromeClient(new FaceWebChromeClient(this));
                mFaceWebViewOriginUrl = runtimeEngineBaseUrl
                        + File.separator
                        + "app.html"
                        + queryParams;
                mFaceView.loadUrl(mFaceWebViewOriginUrl);
                mWebViewPlaceHolder.addView(mFaceView);
            } else {
                mBackWebViewOriginUrl = runtimeEngineBaseUrl
                        + File.separator
                        + "app.html"
                        + queryParams;
                attachCookie();
                sendProxyReceiver();
                mWebView.loadUrl(mBackWebViewOriginUrl);
                mWebViewPlaceHolder.addView(mWebView);
            }

        } else {
            sendProxyReceiver();
            mWebView.loadUrl(targetURL);
            mWebViewPlaceHolder.addView(mWebView);
        }
    }

    /**
     * Returns true only when all four conditions hold: API level 21 or higher; the local engine
     * folder for this version has a package.json whose mode is 2webview; the manifest runtimeEnv
     * is empty or anything other than 1webview; and the host allows two views. A missing file, bad
     * JSON or empty version leaves is2WebView false.
     */
    private boolean isSupport2WebView(AdapterTarget adapterTarget) {
        String runtimeVersion = adapterTarget.xCloudManifest.runtimVersion;
        boolean is2WebView = false;

        if (!TextUtils.isEmpty(runtimeVersion)) {

            String version = runtimeVersion;

            if (runtimeVersion.startsWith("^"))
                version = runtimeVersion.replace("^", "").split("\\.")[0] + ".+";


            // The local engine path is the files dir, then engine, then the same folder name used
            // in the URL, for example engine/2.+ for ^2.3.1.
            File runtimeEngineDirectory = new File(mContext.getFilesDir().getPath() + File.separator + "engine" + File.separator + version);

            File packageJsonFile = new File(runtimeEngineDirectory, "package.json");

            if (packageJsonFile.exists()) {
                String configStr = FileUtils.readFile(packageJsonFile.getAbsolutePath());
                try {
                    JSONObject jsonObject = new JSONObject(configStr);
                    String mode = jsonObject.optString("mode", "");
                    if (!TextUtils.isEmpty(mode) && "2webview".equals(mode)) {
                        is2WebView = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean isSupportRuntimeEnv = TextUtils.isEmpty(adapterTarget.xCloudManifest.runtimeEnv)
                || !adapterTarget.xCloudManifest.runtimeEnv.equals("1webview");

        // The host is read without a null check. This is only called from loadAdapter, which has
        // already checked that the host is present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && is2WebView
                && isSupportRuntimeEnv
                && mTabItemInteractionListener.get().isOpen2WebView();

    }

    /**
     * Returns the real version name only when the package name starts with the expected prefix.
     * Any other package reports the fixed 4.0.0, which then appears in the user agent and the
     * engine query.
     */
    @Override
    public String getAppVersion() {

        String packageName = mContext.getPackageName();

        if (!TextUtils.isEmpty(packageName) && packageName.startsWith("com.dravevo.enterplorer"))
            return SystemUtils.getVersionName(mContext);

        return "4.0.0";
    }


    /**
     * Direct load with no adapter target. It is used for URLs starting with YSP_PROTOCOL and as
     * the fallback when no adapter matches. Adapter-app URLs lose _ysp_appid and _ysp_appname and
     * get no token. Other URLs, including universal web app ones, get the host token from
     * getLoadUrl.
     */
    private void loadWithMatch() {
        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null) return;

        boolean isDebugMode = mTabItemInteractionListener.get().isDebugMode();

        mJavascriptInterfaceModel = new JavascriptInterfaceModel(mUrl, mWebView, null, isDebugMode, this);

        mWebView.addJavascriptInterface(mJavascriptInterfaceModel, "yspUser");

        initXWalkViewJavascriptInterface(mWebView);

        mAdapterEnterWebViewClient = new AdapterEnterWebViewClient(mWebView, mUrl, null, this);
        mWebView.setWebViewClient(mAdapterEnterWebViewClient);

        mAdapterWebChromeClient = new EnterWebChromeClient(mWebView, this);

        mWebView.setWebChromeClient(mAdapterWebChromeClient);

        String targetURL = mUrl;

        if (isAdapterApp(targetURL))
            targetURL = CommonUtils.removeParams(targetURL, new String[]{"_ysp_appid", "_ysp_appname"});

        attachCookie();
        sendProxyReceiver();
        // isAdapterApp is checked again on the stripped URL. Removing params leaves the prefix
        // unchanged, so the choice matches the first check.
        mWebView.loadUrl(isAdapterApp(targetURL)
                ? targetURL
                : getLoadUrl(targetURL));
        mWebViewPlaceHolder.addView(mWebView);
    }

    /**
     * Broadcasts a proxy-change action with no extras. Every load path sends it before loading
     * except the two-view adapter path.
     */
    private void sendProxyReceiver() {
        Intent intent = new Intent("com.dravevo.PROXY_CHANGED");
        mContext.sendBroadcast(intent);
    }

    /**
     * Adds each host-supplied JS object to the back view under its own name. The host must return
     * a non-null list, because the list is iterated directly.
     */
    private void initXWalkViewJavascriptInterface(EnterWebView webView) {
        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null)
            return;

        List<XCloudJsModel> xCloudJsModels = mTabItemInteractionListener.get().getXCloudJsModels();
        for (XCloudJsModel xCloudJsModel : xCloudJsModels) {
            webView.addJavascriptInterface(xCloudJsModel.getObject(), xCloudJsModel.getObjName());
        }
    }


    /**
     * Appends the host's token for this URL's host as an extra query part. Example: token t=1 on a
     * URL that already has a query gives a trailing &t=1, and on one without a query gives ?t=1.
     * An empty token or a missing host returns the URL unchanged. The token is appended as is,
     * without encoding.
     */
    private String getLoadUrl(String targetURL) {

        Uri uri = Uri.parse(targetURL);

        if (uri != null) {

            String host = uri.getHost();

            if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null)
                return targetURL;

            String token = mTabItemInteractionListener.get().getUrlToken(host);
            if (!TextUtils.isEmpty(token)) {
                Set<String> paramsName = uri.getQueryParameterNames();
                if (paramsName != null && paramsName.size() > 0)
                    targetURL = targetURL + "&" + token;
                else
                    targetURL = targetURL + "?" + token;
            }
        }

        return targetURL;
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    private void initWebViewJavascriptInterface(WebView faceView) {
        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null)
            return;

        List<XCloudJsModel> jsModels = mTabItemInteractionListener.get().getXCloudJsModels();
        for (XCloudJsModel xCloudJsModel : jsModels) {
            faceView.addJavascriptInterface(xCloudJsModel.getObject(), xCloudJsModel.getObjName());
        }

    }

    /**
     * True for YSP_PROTOCOL URLs except those under UNIVERSAL_WEB_APP.
     */
    private boolean isAdapterApp(String url) {
        return url.startsWith(YSP_PROTOCOL) && !url.startsWith(UNIVERSAL_WEB_APP);
    }

    /**
     * Writes each host cookie that has both a URL and a value through the XWalk cookie manager.
     * Entries missing either one are skipped, and a null list sets nothing.
     */
    private void attachCookie() {

        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null) return;

        ArrayList<CookieModel> cookieModels = mTabItemInteractionListener.get().getCookieModels();
        if (cookieModels != null) {

            XWalkCookieManager cookieManager = new XWalkCookieManager();
            cookieManager.setAcceptCookie(true);
            for (CookieModel cookieModel : cookieModels) {
                String url = cookieModel.getUrl();
                String value = cookieModel.getCookieStr();
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(value))
                    cookieManager.setCookie(url, value);
            }

        }
    }

    /**
     * Must be called before loadView to affect the first match. Later matches in openWindow and
     * matchOverrideUrl also read it.
     */
    void setParentWebViewScope(String parentWebViewScope) {
        mParentWebViewScope = parentWebViewScope;
    }

    /**
     * Goes back in the back view's history. When there is nothing to go back to, the host is asked
     * to handle back for the whole tab.
     */
    void loadWebViewOriginBack() {
        if (!mWebView.backHistory()
                && (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null))
            mTabItemInteractionListener.get().tabItemBack(TabItem.this);
    }

    View getTabContentView() {
        return mContentView;
    }

    boolean isAdapter() {
        return mAdapterTarget != null;
    }

    /**
     * Asks the runtime page to handle back, and getJSBackCallback judges the answer. The face view
     * is asked when it exists, otherwise the back view.
     */
    void loadYspJsBack() {
        if (mFaceView != null) {
            mFaceView.loadJsBack(getJSBackCallback());
        } else {
            mWebView.loadJsBack(getJSBackCallback());
        }
    }

    @Override
    public void onBack() {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().tabItemBack(TabItem.this);
    }

    /**
     * The host gets the first chance to show its own loading UI. Only when it declines or is gone
     * does the tab show its overlay and start the frame animation. It needs loadView to have run
     * and the loading image to hold an AnimationDrawable.
     */
    @Override
    public void showLoading(String msg) {
        if (mTabItemInteractionListener.get() == null
                || !mTabItemInteractionListener.get().showAdapterLoading(msg)) {
            AnimationDrawable animationDrawable = (AnimationDrawable) mLoadingImage.getDrawable();
            mAdapterLoading.setVisibility(View.VISIBLE);
            mLoadingMsg.setText(msg);
            if (!animationDrawable.isRunning())
                animationDrawable.start();
        }
    }


    /**
     * Mirror of showLoading: the tab hides its overlay and stops the animation only when the host
     * declines or is gone.
     */
    @Override
    public void hideLoading() {
        if (mTabItemInteractionListener.get() == null
                || !mTabItemInteractionListener.get().hideAdapterLoading()) {
            AnimationDrawable animationDrawable = (AnimationDrawable) mLoadingImage.getDrawable();
            mAdapterLoading.setVisibility(View.INVISIBLE);
            if (animationDrawable.isRunning())
                animationDrawable.stop();
        }
    }


    /**
     * Adapter apps first ask the runtime page to refresh itself. Plain pages get a normal reload
     * of the back view.
     */
    void refresh() {
        if (mAdapterTarget != null) {
            adapterRefresh();
        } else {
            originBackWebViewRefresh();
        }
    }

    /**
     * Forward navigation only applies to tabs without an adapter, and only in the back view's
     * history.
     */
    void forward() {
        if (mAdapterTarget != null) //前进
            return;
        if (mWebView == null)
            return;
        mWebView.forwardHistory();
    }

    /**
     * Network changes go only to adapter runtime pages, through the face view when present and
     * otherwise the back view. Plain pages are not told.
     */
    void netChange(boolean isConnect, boolean isWifi) {
        if (mAdapterTarget != null) {
            if (isConnect) {

                if (mFaceView != null) mFaceView.loadJsNetConnected(isWifi);
                else mWebView.loadJsNetConnected(isWifi);
            } else {
                if (mFaceView != null) mFaceView.loadJsNetDisConnected();
                else mWebView.loadJsNetDisConnected();
            }
        }
    }

    /**
     * True once an adapter is set, or when the URL uses the app protocol even if no adapter
     * matched.
     */
    boolean isYspWebApp() {
        return mAdapterTarget != null
                || mUrl.startsWith("enterplorer://");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void chooseSystemFile(Intent intent, int requestCode) {
        Object receiveValue = null;
        switch (requestCode) {
            case TabFragment.FILE_CHOOSER_RESULT_CODE:
                mWebView.getWebChromeClient().getValueCallback().onReceiveValue(intent != null ? intent.getData() : null);
                break;
            case TabFragment.FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE:
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // Example: two picked files with an empty data string give a two-element
                    // array.
                    if (clipData != null) {
                        Uri[] uris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            uris[i] = item.getUri();
                        }
                        receiveValue = uris;
                    }
                    if (!TextUtils.isEmpty(dataString))
                        receiveValue = new Uri[]{Uri.parse(dataString)};
                }

                ((ValueCallback) mFaceView.getFaceWebChromeClient().getFilePathCallback())
                        .onReceiveValue(receiveValue);

                break;
        }

    }

    /**
     * Captures whatever is on top, checked in this order: failure overlay, error panel, face view
     * in two-view mode, then the back view's texture. Returns the path of a JPEG in the cache dir,
     * or an empty string on failure.
     */
    String getSnapshot() {
        String snapFile = "";

        if (mPageLoadFailed.getVisibility() == View.VISIBLE)
            snapFile = captureView(mPageLoadFailed);
        else if (mPageLoadErrorMsgContainer.getVisibility() == View.VISIBLE)
            snapFile = captureView(mPageLoadErrorMsgContainer);
        else if (mAdapterTarget != null && mFaceView != null)
            snapFile = captureView(mFaceView);
        else
            snapFile = captureXWalkView(mWebView);
        return snapFile;
    }

    /**
     * Uses the view's drawing cache. The file is named after the current time in milliseconds and
     * written at JPEG quality 5 out of 100, so the snapshot is small and coarse.
     */
    private String captureView(View view) {

        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            try {
                String path = mContext.getCacheDir()
                        + File.separator
                        + System.currentTimeMillis()
                        + ".jpg";
                FileOutputStream fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 5, fos);
                fos.close();
                bitmap.recycle();
                view.destroyDrawingCache();
                return path;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * The XWalk view draws into a TextureView, so its pixels are read from that child instead of a
     * drawing cache. If there is no texture or no bitmap, the result is an empty path.
     */
    private String captureXWalkView(XWalkView view) {
        TextureView textureView = ViewUtils.findXWalkTextureView(view);
        if (textureView == null)
            return "";

        Bitmap bitmap = textureView.getBitmap();
        if (bitmap == null) return "";

        try {
            String path = mContext.getCacheDir()
                    + File.separator
                    + System.currentTimeMillis()
                    + ".jpg";
            FileOutputStream fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 5, fos);
            fos.close();
            bitmap.recycle();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    EnterWebView getEnterWebView() {
        return mWebView;
    }

    String getOriginURL() {
        return mUrl;
    }

    boolean isPageLoadFailed() {
        return isPageLoadFailed;
    }


    /**
     * Two-view tabs ask the face page first, and single-view adapter tabs ask the back page.
     */
    private void adapterRefresh() {
        if (mAdapterTarget != null && mFaceView != null) {
            faceWebViewRefresh();
        } else {
            xWalkWebViewRefresh();
        }
    }

    /**
     * 如果jsBackRefresh存在交互，不存在应用调用xwalreferesh
     */
    private void xWalkWebViewRefresh() {

        // The page answers with a string. Only exactly true means it handled the refresh; anything
        // else, including empty or null, triggers a native reload of the back view.
        mWebView.loadJsRefresh(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (TextUtils.isEmpty(s) || !"true".equals(s))
                    originBackWebViewRefresh();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void faceWebViewRefresh() {

        if (mAdapterTarget == null || mFaceView == null) return;

        mFaceView.loadJsRefresh(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (TextUtils.isEmpty(s) || !"true".equals(s))
                    commandRefresh(YSP_REFRESH_MODEL_ALL);
            }
        });

    }


    /**
     * Tells the bridge which model is reloading before any reload starts, then reloads back, face
     * or both. An unknown model only updates the bridge.
     */
    private void commandRefresh(String model) {

        mJavascriptInterfaceModel.setReload(model);

        if (YSP_REFRESH_MODEL_ALL.equals(model)) {
            originBackWebViewRefresh();
            originFaceWebViewRefresh();
        } else if (YSP_REFRESH_MODEL_BACK.equals(model)) {
            originBackWebViewRefresh();
        } else if (YSP_REFRESH_MODEL_FACE.equals(model)) {
            originFaceWebViewRefresh();
        }

    }


    private void originBackWebViewRefresh() {
        mWebView.reload(XWalkView.RELOAD_NORMAL);
    }

    /**
     * Does nothing unless the tab is in two-view adapter mode.
     */
    private void originFaceWebViewRefresh() {
        if (mAdapterTarget != null && mFaceView != null)
            mFaceView.reload();
    }

    /**
     * Decides whether the tab goes back after a JS back request. onBack is called only when the
     * manifest runtime version is strictly newer than BUILT_IN_RUNTIME_VERSION and the page did
     * not answer true. Otherwise nothing happens, even when the page ignored the request.
     */
    private ValueCallback<String> getJSBackCallback() {
        return new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                boolean hasOverwritten = false;
                if (mAdapterTarget != null && !TextUtils.isEmpty(mAdapterTarget.xCloudManifest.runtimVersion)) {
                    String runtimeStr = mAdapterTarget.xCloudManifest.runtimVersion;
                    if (runtimeStr.startsWith("^")) runtimeStr = runtimeStr.replace("^", "");

                    // Any suffix after a dash is dropped, so 2.2.0-beta becomes 2.2.0.
                    int index = runtimeStr.indexOf("-");
                    if (index != -1)
                        runtimeStr = runtimeStr.substring(0, index);
                    String[] runtimeArray = runtimeStr.split("\\.");
                    String[] builtInArray = BUILT_IN_RUNTIME_VERSION.split("\\.");

                    // Compares major, minor and patch in turn, and the first part that differs
                    // decides. Against 2.1.9: 2.2.0 gives 2 equal to 2, then 2 greater than 1, so
                    // the result is true. 2.1.9 matches all three parts and stays false. 2.1 has
                    // two parts and is not compared at all.
                    int len = 3;
                    if (runtimeArray.length == builtInArray.length) {

                        while (len != 0) {
                            int runtimePart = Integer.parseInt(runtimeArray[3 - len]);
                            int builtInPart = Integer.parseInt(builtInArray[3 - len]);
                            if (runtimePart == builtInPart) {
                                len--;
                            } else {
                                hasOverwritten = runtimePart > builtInPart;
                                break;
                            }
                        }
                    }
                }

                if (hasOverwritten)
                    if (TextUtils.isEmpty(value) || !"true".equals(value))
                        onBack();
            }
        };
    }

    @Override
    public void onLoadAdapter() {

        if (mAdapterTarget == null || TextUtils.isEmpty(mAdapterTarget.mAdapterURL))
            return;
        String encodeURL = Uri.encode(mUrl);
        boolean isAutoLogin = mJavascriptInterfaceModel.isEnableAutoLogin(mUrl);
        if (mFaceView != null)
            mFaceView.loadAdapter(mAdapterTarget.mAdapterURL, encodeURL, isAutoLogin);
        else mWebView.loadAdapter(mAdapterTarget.mAdapterURL, encodeURL, isAutoLogin);

    }

    @Override
    public void onRefresh(String model) {
        commandRefresh(model);
    }

    /**
     * Plain pages return the view's current URL, so navigation inside the page is reflected.
     * Adapter and protocol tabs report the original URL.
     */
    String getWebViewURL() {
        if (mWebView != null && mAdapterTarget == null && !mUrl.startsWith("enterplorer://"))
            return mWebView.getUrl();
        return mUrl;
    }

    @Override
    public void closeWindow() {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onCloseWindow(this);
    }

    @Override
    public void openWindow(final String url) {
        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null)
            return;

        boolean isForcePC = url.contains("_ysp_forcepc=1");
        boolean isFilePreview = url.contains("_ysp_filepreview=1");
        if (!isForcePC && !isFilePreview) {
            mDisposables.add(
                    mTabViewModel.match(url, mAdapterTarget != null ? mAdapterTarget.xCloudManifest.scope : "", mParentWebViewScope)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<AdapterTarget>() {
                                           @Override
                                           public void accept(AdapterTarget adapterTarget) throws Exception {
                                               mTabItemInteractionListener.get().openNewWebViewLoadUrl(url);
                                           }
                                       }
                                    , new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            boolean isAccept = mTabItemInteractionListener.get()
                                                    .shouldHandleNoMatcherUrlFromOpenWindow(url);
                                            if (!isAccept)
                                                mTabItemInteractionListener.get().openNewWebViewLoadUrl(url);
                                        }
                                    })
            );
        } else {

            // Posted so the host call runs on the main thread, matching the thread the match
            // branch delivers on.
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    mTabItemInteractionListener.get().openNewWebViewLoadUrl(url);
                }
            });


        }
    }

    @Override
    public void updateProgress(int progress) {
        if (mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null)
            return;

        mTabItemInteractionListener.get().updateProgress(this, progress);
    }

    @Override
    public boolean matchOverrideUrl(String url) {

        final boolean[] matched = new boolean[]{false};

        mDisposables.add(
                mTabViewModel.match(url, mAdapterTarget != null ? mAdapterTarget.xCloudManifest.scope : "", mParentWebViewScope)
                        .subscribe(new Consumer<AdapterTarget>() {
                                       @Override
                                       public void accept(AdapterTarget adapterTarget) throws Exception {
                                           matched[0] = true;
                                       }
                                   }
                                , new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        matched[0] = false;
                                    }
                                })
        );

        if (matched[0] && mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().openNewWebViewLoadUrl(url);

        return matched[0];
    }

    @Override
    public void onLoadFailed() {
        hideLoading();
        isPageLoadFailed = true;
        mPageLoadFailed.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWebViewUrlChanged(String url) {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onWebViewUrlChanged(url, this);
    }

    @Override
    public boolean onReceivedEnterHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        return mTabItemInteractionListener == null
                || mTabItemInteractionListener.get() == null
                || mTabItemInteractionListener.get().onEnterHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void openFileChooser(String acceptType) {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onOpenFileChooser(acceptType);
    }

    @Override
    public long getLastSSOTimeStamp() {
        return mTabItemInteractionListener == null
                || mTabItemInteractionListener.get() == null
                ? 0
                : mTabItemInteractionListener.get().optLastSSOTime();
    }

    @Override
    public void updateSSOTimeStamp(long timeStamp) {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().updateLastSSOTime(timeStamp);
    }

    @Override
    public void yspOpenDocFile(String data) {

        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onOpenDocumentFile(data);
    }

    @Override
    public void nativeEvent(NativeEventModel nativeEventModel) {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().postNativeEvent(nativeEventModel);
    }


    @Override
    public AutoLoginModel getAutoLoginConfig(String url) {
        return mTabItemInteractionListener == null || mTabItemInteractionListener.get() == null
                ? null
                : mTabItemInteractionListener.get().getAutoLoginConfig(url);
    }


    @Override
    public boolean shouldLoadUrlSelf(XWalkView view, String url) {
        return mTabItemInteractionListener != null
                && mTabItemInteractionListener.get() != null
                && mTabItemInteractionListener.get().shouldWebLoadUrlSelf(view, url);
    }

    @Override
    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
        if (mTabItemInteractionListener != null
                && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onReceivedResponseHeaders(view, request, response);
    }

    @Override
    public void onCollectAdapterLog(String log) {
        if (mTabItemInteractionListener != null && mTabItemInteractionListener.get() != null)
            mTabItemInteractionListener.get().onCollectAdapterLog(log);
    }

    @Override
    public String getMenu() {
        String menu = mTabItemInteractionListener.get().getMenu();


        if (TextUtils.isEmpty(menu)) {
            String host = CommonUtils.getHost(mUrl);
            if (!TextUtils.isEmpty(host)) {
                String fileName = mContext.getFilesDir() + File.separator
                        + "web" + File.separator
                        + "xcloud2json" + File.separator
                        + host + File.separator
                        + "config.json";
                String configStr = FileUtils.readFile(fileName);

                try {
                    JSONObject jsonObject = new JSONObject(configStr);
                    JSONArray menuArray = jsonObject.optJSONArray("menu");
                    if (menuArray != null)
                        menu = menuArray.toString();
                    else menu = "";
                } catch (JSONException e) {
                    e.printStackTrace();
                    menu = "";
                }
            }
        }

        return menu;
    }

    @Override
    public boolean onShowFileChooser(String acceptType) {
        return mTabItemInteractionListener.get().onShowFileChooser(acceptType);
    }

    /**
     * Loads the URL into every view that exists, so in two-view mode both the back and face pages
     * receive it.
     */
    void loadJsApi(String url) {
        if (mFaceView != null) mFaceView.loadUrl(url);
        if (mWebView != null) mWebView.loadUrl(url);
    }

    /**
     * Calls the page's native event handler with the target placed as is inside single quotes, in
     * both views when both exist.
     */
    void loadWebViewAction(String target) {
        String url = "javascript:window._yspNativeEventHandler('" + target + "')";
        if (mFaceView != null) mFaceView.loadUrl(url);
        if (mWebView != null) mWebView.loadUrl(url);
    }

    /**
     * Opens the bridge's PC URL in a new view with _ysp_forcepc=1 added, which sends the new tab's
     * loadView down the PC path. Example: a URL with a query gets &_ysp_forcepc=1, and one without
     * gets ?_ysp_forcepc=1. Nothing happens when no PC URL is known.
     */
    void loadPCUrl() {

        String pcUrl = mJavascriptInterfaceModel == null
                ? ""
                : mJavascriptInterfaceModel.getPcUrl();
        if (!TextUtils.isEmpty(pcUrl)) {
            Uri uri = Uri.parse(pcUrl);

            if (uri != null) {
                if (!pcUrl.contains("_ysp_forcepc=1")) {
                    Set<String> paramsName = uri.getQueryParameterNames();
                    if (paramsName != null && paramsName.size() > 0)
                        pcUrl = pcUrl + "&_ysp_forcepc=1";
                    else
                        pcUrl = pcUrl + "?_ysp_forcepc=1";
                }
            }
            mTabItemInteractionListener.get().openNewWebViewLoadUrl(pcUrl);
        }
    }

    void clearHistory() {
        // Clears the back view's navigation history and the face view's history if it exists.
        mWebView.getNavigationHistory().clear();
        if (mFaceView != null)
            mFaceView.clearHistory();
    }

    /**
     * Cancels pending subscriptions first, so no match or package callback touches the views after
     * teardown. It then detaches the chrome client listeners, removes the bridge and stops both
     * views. The back view is destroyed a second later on the main thread, the face view right
     * away, and the bridge last.
     */
    void release() {
        mDisposables.clear();

        if (mAdapterWebChromeClient != null) {
            mAdapterWebChromeClient.removeWebChromeClientInteractionListener();
            mAdapterWebChromeClient = null;
        }

        if (mPCModeWebChromeClient != null) {
            mPCModeWebChromeClient.removeWebChromeClientInteractionListener();
            mPCModeWebChromeClient = null;
        }

        if (mWebView != null) {
            mWebView.removeJavascriptInterface("yspUser");
            mWebView.stopLoading();
            AndroidSchedulers.mainThread().createWorker().schedule(new Runnable() {
                @Override
                public void run() {
                    mWebView.onDestroy();
                }
            }, 1000, TimeUnit.MILLISECONDS);
        }

        if (mFaceView != null) {
            mFaceView.removeJavascriptInterface("yspUser");
            mFaceView.stopLoading();
            mFaceView.destroy();
        }

        if (mJavascriptInterfaceModel != null)
            mJavascriptInterfaceModel.destroy();
    }

    void setDefaultFontSize(int fontSize) {
        // Stored so a face view created later in loadAdapter uses the same zoom.
        mTextZoom = fontSize;
        if (mWebView != null)
            mWebView.getSettings().setTextZoom(fontSize);
        if (mFaceView != null)
            mFaceView.getSettings().setTextZoom(fontSize);
    }

    @Override
    public void getPicture(String params, JsCallback callback) {
        if (mTabItemInteractionListener != null)
            mTabItemInteractionListener.get().getPicture(params, callback);
    }

    @Override
    public void locationBegin(JsCallback callback) {
        if (mTabItemInteractionListener != null)
            mTabItemInteractionListener.get().locationBegin(callback);
    }

    @Override
    public void scanQRCode(String type, JsCallback callback) {
        if (mTabItemInteractionListener != null)
            mTabItemInteractionListener.get().scanQRCode(callback);
    }

    /**
     * Host-side contract. The tab asks it for configuration such as cookies, headers, tokens, JS
     * objects, and the debug and two-view flags, and reports navigation, loading, auth, file and
     * device requests to it.
     */
    interface OnTabItemInteractionListener {
        void onCloseWindow(TabItem tabItem);

        void openNewWebViewLoadUrl(String url);

        void updateProgress(TabItem tabItem, int progress);

        boolean shouldWebLoadUrlSelf(XWalkView view, String url);

        boolean onEnterHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm);

        void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request);

        void onOpenFileChooser(String acceptType);

        long optLastSSOTime();

        void updateLastSSOTime(long time);

        void onOpenDocumentFile(String callbackParams);

        void postNativeEvent(NativeEventModel nativeEventModel);

        void onWebViewUrlChanged(String url, TabItem tabItem);

        void onCollectAdapterLog(String log);

        void tabItemBack(TabItem tabItem);

        /**
         * True means the host showed its own loading UI, so the tab does not show its overlay.
         */
        boolean showAdapterLoading(String msg);

        /**
         * True means the host hid its own loading UI, so the tab leaves its overlay alone.
         */
        boolean hideAdapterLoading();

        /**
         * True means the host handles a URL that matched no adapter; false makes the tab open it
         * in a new view.
         */
        boolean shouldHandleNoMatcherUrlFromOpenWindow(String url);

        AutoLoginModel getAutoLoginConfig(String url);

        boolean onShowFileChooser(String acceptType);

        void getPicture(String params, JsCallback callback);

        void locationBegin(JsCallback callback);

        GestureDetector getGestureDetector();

        void scanQRCode(JsCallback callback);

        boolean isOpen2WebView();

        /**
         * Returns text that getLoadUrl appends to the URL's query for this host. Empty means
         * nothing is added.
         */
        String getUrlToken(String host);

        String getGlobalRTVersion();

        void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response);

        List<XCloudJsModel> getXCloudJsModels();

        void yspDownload(TabItem tabItem, String url, XDownloadModel model);

        boolean isDebugMode();

        /**
         * Each model's headers are grouped under its host in the JSON handed to GURLUtils by
         * loadView.
         */
        ArrayList<RequestHeaderSSOModel> getRequestHeaderSSOModels();

        String getMenu();

        ArrayList<CookieModel> getCookieModels();
    }

}
