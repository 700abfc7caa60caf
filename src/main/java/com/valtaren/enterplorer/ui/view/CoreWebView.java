/*
 * A single browser tab built on the platform WebView: it configures the view and its settings,
 * installs its own page, chrome and download clients, and exposes mCoreObject to page scripts. The
 * clients call back into methods such as updateProgress, updateTitle, updateUrl, loadFinish and
 * showFileChooser. Those methods always record state on the tab but forward it to mCoreAction only
 * while isForeground is true, which activate and deactivate switch. loadAppUrl notes the start
 * time and host of a load so loadFinish can report timing for pages on that host. setCoreAction
 * must be called before activate, goBack or goForward, since they use mCoreAction without a null
 * check.
 */
package com.valtaren.enterplorer.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.RedcoreApp;
import com.valtaren.enterplorer.browser.CoreObject;
import com.valtaren.enterplorer.browser.CoreWebChromeClient;
import com.valtaren.enterplorer.browser.CoreWebViewClient;
import com.valtaren.enterplorer.browser.CoreWebViewDownloadListener;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.common.CoreAction;
import com.valtaren.enterplorer.common.DataAwareManager;
import com.valtaren.enterplorer.common.GlideApp;
import com.valtaren.enterplorer.common.Tab;
import com.valtaren.enterplorer.entity.CoreTabCfg;
import com.valtaren.enterplorer.tools.BitmapTool;
import com.valtaren.enterplorer.tools.BrowserTool;
import com.valtaren.enterplorer.tools.IntentTool;
import com.valtaren.enterplorer.tools.KeyBoardTool;
import com.valtaren.enterplorer.tools.MLog;
import com.valtaren.enterplorer.tools.TextTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.tools.ViewTool;
import com.valtaren.enterplorer.ui.dialog.BottomItemChooseDialog;
import com.valtaren.enterplorer.ui.dialog.PicturePreviewDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 *###########################
 * @desc : Lib内核管理类
 *###########################
 */
@SuppressLint("ViewConstructor")
public class CoreWebView extends WebView implements View.OnLongClickListener, Tab {
    private CoreAction mCoreAction;
    private WeakReference<Context> mContext;
    private CoreWebViewClient mCoreWebViewClient;
    private CoreWebChromeClient mCoreWebChromeClient;
    private CoreWebViewDownloadListener mDownloadListener;
    public CoreObject mCoreObject;
    private GestureDetector mGestureDetector;
    private CoreTabCfg mCoreTabCfg;
    /**
     * Last progress reported through updateProgress; getProgress and isLoadFinish read this copy
     * rather than asking the WebView.
     */
    private int mProgress;
    private String mSourceUserAgent;
    private Album mAlbum;
    /**
     * Start time of the current load, set by loadAppUrl and restarted by shouldOverrideUrlLoading
     * for navigations that stay on mStartURLHost.
     */
    private long mStartLoadTime;
    /**
     * Host of the URL given to loadAppUrl; loadFinish reports only pages whose host equals it.
     */
    private String mStartURLHost;
    /**
     * True only between activate and deactivate, and gates every forward to mCoreAction.
     */
    private boolean isForeground = false;
    RxPermissions rxPermissions;
    private String mReferer;

    /**
     * The clients and mAlbum are built before initWebView because it installs the clients.
     * mSourceUserAgent keeps the user agent as it stands at construction, before the setup calls
     * run. Album takes its title and icon from the config's application, so coreTabCfg and its
     * application must be non-null.
     */
    public CoreWebView(Context context,CoreTabCfg coreTabCfg){
        super(context);
        mContext = new WeakReference<>(context);
        mCoreTabCfg = coreTabCfg;
        mSourceUserAgent = getSettings().getUserAgentString();
        mCoreWebViewClient = new CoreWebViewClient(this);
        mCoreWebChromeClient = new CoreWebChromeClient(this);
        mDownloadListener = new CoreWebViewDownloadListener(context,this);
        mAlbum = new Album(mCoreTabCfg.application.title,mCoreTabCfg.application.icon);
        initWebView();
        initWebSettings();
        init();
    }
    /**
     *------------------------
     * @desc : 初始化WebView
     *------------------------
     */
    private void initWebView() {
        setAlwaysDrawnWithCacheEnabled(true);
        setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        setBackground(null);
        getRootView().setBackground(null);
        // setBackgroundColor replaces the null background cleared just above, so pages without
        // their own background show white.
        setBackgroundColor(context().getResources().getColor(android.R.color.white));
        setAnimationCacheEnabled(true);
        setDrawingCacheEnabled(true);
        setWillNotCacheDrawing(false);
        /*** 可保存状态 */
        setSaveEnabled(true);
        /*** 设置焦点 */
        setFocusable(true);
        setFocusableInTouchMode(true);
        /*** 隐藏滚动条 */
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setScrollbarFadingEnabled(true);
        setWebViewClient(mCoreWebViewClient);
        setWebChromeClient(mCoreWebChromeClient);
        setDownloadListener(mDownloadListener);
        // Created here so page scripts can reach it as the global valtaren object; coreDestroy
        // calls its destroy.
        mCoreObject = new CoreObject(getContext(),mCoreTabCfg);
        //注册App做为js交互组件
        addJavascriptInterface(mCoreObject,"valtaren");

        // long click
        setOnLongClickListener(this);
        // debug
        WebView.setWebContentsDebuggingEnabled((context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, https pages may not load http subresources.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     *--------------------------------------
     * @desc : 初始化WebView的settings参数
     *--------------------------------------
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        WebSettings webSettings;
        webSettings = getSettings();
        webSettings.setLoadWithOverviewMode(true);
        /*** 启用javascript */
        webSettings.setJavaScriptEnabled(true);
        /*** 允许内容访问 */
        webSettings.setAllowContentAccess(true);
        /*** 允许访问文件 */
        webSettings.setAllowFileAccess(true);
        // File access stays on for the view, but scripts in file: pages may not read other files
        // or reach other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        /*** 启动数据库存储 */
        webSettings.setDatabaseEnabled(true);
        /*** 设置启用dom存储 */
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);
        // Wide viewport together with overview mode opens pages zoomed out to fit their layout
        // width; pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        /*** 启动webView加载图片 */
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        /*** 关闭表单数据与密码保存 */
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    }
    /**
     * 初始化
     */
    private void init() {
        // Needs both the strategy config and its copyApp entry; without them the plain listener
        // from initWebView stays. The lambda reads status again on every long press, so a later
        // change of status takes effect without rebuilding the view.
        if (ConfigManager.getInstance().getStrategyConfig() != null
                && ConfigManager.getInstance().getStrategyConfig().copyApp != null) {
            // 长按图片仍弹出菜单，其余按策略决定是否拦截长按（即能否复制文本）
            setOnLongClickListener(view -> onLongClick(view) || ConfigManager.getInstance().getStrategyConfig().copyApp.status);
        }
    }

    @Override
    public String getTabUrl() {
        return getUrl();
    }

    @Override
    public Album getAlbum() {
        return mAlbum;
    }


    /**
     * Always stores the value; mCoreAction hears of it only while this tab is in front, and
     * activate replays the stored value.
     */
    public void updateProgress(int newProgress) {
        mProgress = newProgress;
        if (isForeground) {
            mCoreAction.updateProgress(newProgress);
        }
    }
    /**
     * Reports only when the finished URL's host equals the host recorded by loadAppUrl, so pages
     * on other hosts are not sent. The result code is 0 for success and 1 for failure, and the
     * elapsed time runs from mStartLoadTime to now.
     */
    public void loadFinish(String url, boolean loadResult) {
        MLog.s("_ysp_loadFinish:" + url);
        String host = TextTool.getHost(url);
        if (!TextUtils.isEmpty(host) && host.equals(mStartURLHost)) {
            long now = System.currentTimeMillis();
            DataAwareManager.getInstance().uploadApp(url,mCoreTabCfg,mStartLoadTime,now,myLastPageUrl(),loadResult ? 0 : 1,"");
        }
    }
    /**
     * Returns the URL of the history entry just before the current one, or an empty string when
     * the history is empty or that entry is missing.
     */
    private String myLastPageUrl() {
        WebBackForwardList backForwardList = copyBackForwardList();
        if (backForwardList == null || backForwardList.getSize() == 0) {
            return "";
        }
        WebHistoryItem lastItem = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1);
        if (lastItem != null) {
            return lastItem.getUrl();
        }
        return "";
    }


    public void updateAlbumCover() {
        Bitmap bitmap = ViewTool.captureWebView(context());
        mAlbum.setAlbumCover(bitmap);
    }

    private void pageActive() {
    }

    private void pageDisActive() {
    }

    public void updateUrl(String url) {
        if (isForeground) {
            mCoreAction.setAddressBarUrl(url);
        }
    }

    /**
     * The album title is updated even for a background tab; only the foreground tab passes it on
     * to mCoreAction.
     */
    public void updateTitle(String title) {
        mAlbum.setTitle(title);
        if (isForeground) {
            mCoreAction.onReceivedTitle(title);
        }
    }
    public void updateIcon(String iconUrl) {
        mAlbum.setAlbumLogo(iconUrl);
    }

    /**
     * Always returns true, so the page's request counts as handled even when no chooser opens: in
     * a background tab, on API below 21, or when the context is not an Activity. The callback is
     * parked in BrowserTool.mFilePathCallback, and the picked result comes back through
     * onActivityResult with request code 260.
     */
    public boolean showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if(context() instanceof Activity){
            if(!isForeground){
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BrowserTool.mFilePathCallback = filePathCallback;
                try {
                    Intent openImage = new Intent(Intent.ACTION_PICK,null);
                    // Only the first accept type decides the intent, and only its part before the
                    // first dot is checked for jpg, png or jpeg. For example image/png gives an
                    // image picker, application/pdf gives ACTION_GET_CONTENT for any type, and no
                    // accept types leaves ACTION_PICK with no type set.
                    if(fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0){
                        String type = fileChooserParams.getAcceptTypes()[0].toLowerCase();
                        if(!TextUtils.isEmpty(type)){
                            String docType = type.split("\\.")[0];
                            if( docType.contains("jpg") ||
                                    (docType.contains("png")) ||
                                    (docType.contains("jpeg"))){
                                openImage.setType("image/*");
                            }else{
                                openImage = new Intent(Intent.ACTION_GET_CONTENT,null);
                                openImage.setType("*/*");
                            }
                        }else{
                            openImage = new Intent(Intent.ACTION_GET_CONTENT,null);
                            openImage.setType("*/*");
                        }
                    }

                    ((Activity)context()).startActivityForResult(openImage, 260);
                } catch (Exception ex) {
                    // The page's chooser is answered with nothing, so the page can open it again.
                    BrowserTool.onReceivedValues(Activity.RESULT_CANCELED, null);
                    ToastTool.show(context(), context().getString(R.string.open_file_chooser_failed));
                }
            }
            return true;
        }else{
            return true;
        }
    }

    /**
     * isForeground is set before the replays so updateUrl and updateProgress reach mCoreAction;
     * the URL falls back to an empty string when the view has none.
     */
    @Override
    public void activate() {
        onResume();
        requestFocus();
        isForeground = true;
        String url = getUrl();
        updateUrl(TextUtils.isEmpty(url) ? "" : url);
        updateProgress(getProgress());
        pageActive();
    }

    /**
     * isForeground is cleared first so callbacks that arrive while pausing are stored without
     * reaching mCoreAction.
     */
    @Override
    public void deactivate() {
        clearFocus();
        isForeground = false;
        onPause();
        pageDisActive();
    }

    /**
     * Teardown order: the script object and loading stop first, then history and child views are
     * cleared, the view leaves its parent and only then is destroyed. The view must not be used
     * afterwards.
     */
    @Override
    public void coreDestroy() {
        mCoreObject.destroy();
        stopLoading();
        setVisibility(View.GONE);
        clearHistory();
        removeAllViews();
        destroyDrawingCache();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
        mAlbum.destroy();
    }

    /**
     * Reads the cached progress, so this is true from the first report of 100 until a new load
     * reports less.
     */
    @Override
    public boolean isLoadFinish() {
        return getProgress() >= 100;
    }

    @Override
    public void stopCoreLoading() {
        stopLoading();
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    /**
     * Handles only image hits with a non-empty image URL and returns false otherwise, so the
     * WebView's default long-press behaviour still runs. For images it shows a bottom dialog to
     * save, preview or copy the URL, and returns true to consume the press.
     */
    @Override
    public boolean onLongClick(View view) {
        // 长按图片时弹出对话框，由用户选择保存、预览或复制地址
        HitTestResult result = getHitTestResult();
        if (result == null || result.getType() != HitTestResult.IMAGE_TYPE ||
                TextUtils.isEmpty(result.getExtra())) {
            return false;
        }
        String imgUrl = result.getExtra();
        final CoreWebView webView = this;
        final View dialogView = inflate(context(), R.layout.dialog_list_item, null);
        final Dialog dialog = new BottomItemChooseDialog(context(), dialogView);
        dialogView.findViewById(R.id.tv_save_img).setOnClickListener(v -> {
            dialog.dismiss();
            // Glide fetches the image as a bitmap; the result arrives later through the target
            // below, after the dialog is already gone.
            GlideApp.with(context())
                    .asBitmap()
                    .load(imgUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                            // Saved under the public Pictures folder with the current time in
                            // milliseconds as the file name, so saves made at different moments
                            // get different names.
                            String fileName = Environment.getExternalStorageDirectory() + File.separator +
                                    Environment.DIRECTORY_PICTURES + File.separator +
                                    System.currentTimeMillis() + ".jpg";
                            if (!BitmapTool.saveBitmap(fileName,bitmap)) {
                                ToastTool.show(context(),context().getString(R.string.save_failed));
                                return;
                            }
                            Uri uri = Uri.fromFile(new File(fileName));
                            // The media scan broadcast makes the new file visible to gallery apps.
                            context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
                            ToastTool.show(context(),"图片已保存："+fileName);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            ToastTool.show(context(),context().getString(R.string.save_failed));

                        }
                    });
        });
        dialogView.findViewById(R.id.tv_preview_img).setOnClickListener(v -> {
            dialog.dismiss();
            new PicturePreviewDialog(webView.context()).setImageUrl(imgUrl).show();
        });
        dialogView.findViewById(R.id.tv_copy_url).setOnClickListener(v -> {
            dialog.dismiss();
            KeyBoardTool.copy(webView.context(), imgUrl);
            ToastTool.show(webView.context(), webView.context().getString(R.string.img_url_copy_success));
        });
        dialog.show();
        return true;
    }


    /*
     * 文件选择结果回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes every result to BrowserTool regardless of requestCode; BrowserTool also holds the
        // callback stored by showFileChooser.
        BrowserTool.onReceivedValues(resultCode, intent);
    }

    @Override
    public void refresh() {
        reload();
    }

    @Override
    public void goBack() {
        // super is called explicitly because this class overrides goBack itself; when there is no
        // history, mCoreAction is told instead.
        if (super.canGoBack()) {
            super.goBack();
        } else {
            mCoreAction.canNotBack();
        }
    }

    @Override
    public void goForward() {
        if (super.canGoForward()) {
            // Same pattern as goBack: super avoids calling this override again, and mCoreAction is
            // told when there is nothing ahead.
            super.goForward();
        } else {
            mCoreAction.canNotForward();
        }
    }

    @Override
    public void capture() {
        updateAlbumCover();
    }

    @Override
    public void loadAppUrl(String url) {
        // A blank URL only shows a toast. Otherwise the URL is trimmed and passed through
        // BrowserTool.queryWrapper, and anything isWebProtocol rejects goes to another app as a
        // view intent and is not loaded here, leaving the timing fields unchanged.
        if (TextUtils.isEmpty(url)) {
            ToastTool.show(context(), R.string.toast_load_error);
            return;
        }
        url = BrowserTool.queryWrapper(context(),url.trim());
        if (!BrowserTool.isWebProtocol(url)) {
            IntentTool.intentActionView(context(), url);
            return;
        }
        // Timing and host are recorded before loadUrl so loadFinish can match the page and measure
        // from this moment.
        mStartLoadTime = System.currentTimeMillis();
        mStartURLHost = TextTool.getHost(url);
        updateUrl(url);
        loadUrl(url);
    }

    @Override
    public void setCoreAction(CoreAction coreAction) {
        mCoreAction = coreAction;
    }

    /**
     * Restarts the load clock when navigation stays on the host of the last loadAppUrl, so the
     * reported time covers only the latest same-host page.
     */
    public void shouldOverrideUrlLoading(String url){
        String host = TextTool.getHost(url);
        if (!TextUtils.isEmpty(host) && host.equals(mStartURLHost)) {
            mStartLoadTime = System.currentTimeMillis();
        }
    }
    public String getSourceUserAgent(){
        return mSourceUserAgent;
    }

    @Override
    public void lifeCycleOnResume() {
        if (isForeground) {
            pageActive();
        }
    }

    @Override
    public void lifeCycleOnPause() {
        if (isForeground) {
            pageDisActive();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first; if it consumes the event, the WebView's own handling
        // is skipped by the short-circuit or.
        if (mGestureDetector != null) {
            return mGestureDetector.onTouchEvent(event)
                    || super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }


    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }

    @Override
    public Context context() {
        // Returns the context given to the constructor while it is still alive, otherwise
        // RedcoreApp.mApplication.
        return mContext != null
                ? mContext.get() == null
                ? RedcoreApp.mApplication
                : mContext.get()
                : RedcoreApp.mApplication;
    }


    @Override
    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

}
