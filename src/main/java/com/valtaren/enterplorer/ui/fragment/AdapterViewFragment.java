/*
 * Hosts one adapted-application tab. After an SDK auth request succeeds, it builds a TabFragment
 * from the tab's config (package id or URL, copy permission, document preview server), puts it in
 * the view container, and wires location and QR-scan bridges into it. Calls that arrive before the
 * tab fragment exists either wait for it (JavaScript interface registration) or start a new auth
 * request (URL loading). It also keeps load progress and passes it to the CoreAction while in the
 * foreground, logs how long the tab stays active, and looks up stored site credentials to build an
 * auto-login model.
 */
package com.valtaren.enterplorer.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseFragment;
import com.valtaren.enterplorer.browser.CoreObject;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.common.CoreAction;
import com.valtaren.enterplorer.common.LocationManager;
import com.valtaren.enterplorer.common.Tab;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.entity.CoreTabCfg;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.SWAData_;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.tools.MLog;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.activity.CoreQrCodeActivity;
import com.valtaren.enterplorer.ui.view.Album;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.dravevo.core.common.Callback;
import com.dravevo.core.common.QRCodeDecoderListener;
import com.dravevo.core.common.bridge.inter.JsCallback;
import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.ui.TabFragment;
import com.dravevo.core.utils.YspLogUtils;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder.StringOrder;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class AdapterViewFragment extends BaseFragment implements TabFragment.OnFragmentInteractionListener, Callback, Tab {

    /**
     * Held weakly so this fragment does not keep the owning CoreAction reachable; null until
     * setCoreAction, and every use checks both the reference and its target.
     */
    private WeakReference<CoreAction> mCoreAction;
    /**
     * Set by loadAppUrl when no context exists; onResume clears it and then retries the auth
     * request once.
     */
    private boolean shouldResumeReload = false;
    CoreTabCfg mCoreTabCfg;
    private Album mAlbum;
    private GestureDetector mGestureDetector;
    private TabFragment mTabFragment;
    /**
     * Last progress value seen; activate replays it to the CoreAction, and isLoadFinish treats 100
     * or more as loaded.
     */
    private int mProgress;
    /**
     * Toggled only by activate and deactivate; gates progress forwarding and the lifecycle-driven
     * timing.
     */
    private boolean isForeground = false;
    /**
     * Start in milliseconds of the current active period; 0 means no period is open.
     */
    private long mLastTime;
    /**
     * ObjectBox box of saved per-site login data, opened in onCreate and queried by
     * getAutoLoginModel.
     */
    private Box<SWAData> mSwaDataBox;

    /**
     * The config must be set before initAlbum, because initAlbum reads the application's title and
     * icon from it.
     */
    public static AdapterViewFragment newInstance(CoreTabCfg coreTabCfg) {

        AdapterViewFragment fragment = new AdapterViewFragment();
        fragment.setCoreTabCfg(coreTabCfg);
        fragment.initAlbum();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation from saved state, coreDestroy releases whatever album and tab fragment
        // this instance holds and skips any that are null.
        if (savedInstanceState != null) {
            coreDestroy();
        }
        mSwaDataBox = RStorage.getInstance().getBoxStore().boxFor(SWAData.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the request so a later resume does not repeat it; this
        // fragment is passed as the Callback, whose success() builds the tab.
        if (shouldResumeReload) {
            shouldResumeReload = false;
            XCloudSDKManager.getInstance().authRequest(mContext.get(), this, mCoreTabCfg.adapterIDs);
        }
    }

    @Override
    public void success() {
        // The tab fragment is built while holding this object's monitor, and notifyAll wakes any
        // addJavascriptInterface worker waiting for mTabFragment to become non-null.
        synchronized (this) {
            configTabFragment();
            notifyAll();
        }
        mTabFragment.setGestureDetector(mGestureDetector);
        // The tab fragment replaces the contents of the view container under its class name as
        // tag; commitAllowingStateLoss lets the commit go ahead even if the callback arrives after
        // state was saved.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_view_item, mTabFragment, mTabFragment.getClass().getName()).commitAllowingStateLoss();
        if (mContext != null && mContext.get() != null) {
            YspLogUtils.uploadLog(mContext.get().getApplicationContext(), mCoreTabCfg.userProfile.user.userName);
        }
    }

    /**
     * A non-empty application id takes priority, and the url is used only when the id is empty.
     */
    private void configTabFragment() {
        TabFragment.Builder builder = new TabFragment.Builder();
        if (!TextUtils.isEmpty(mCoreTabCfg.application.id)) {
            builder.setAdapterPackageID(mCoreTabCfg.application.id);
        } else {
            builder.setUrl(mCoreTabCfg.application.url);
        }
        // The copy flag is set only when both the strategy config and its copyApp entry exist;
        // otherwise the builder is left as it is.
        if (ConfigManager.getInstance().getStrategyConfig() != null && ConfigManager.getInstance().getStrategyConfig().copyApp != null) {
            builder.setIsCanCopy(ConfigManager.getInstance().getStrategyConfig().copyApp.status);
        }

        CompanyConfig companyConfig = ConfigManager.getInstance().getCompanyConfig();
        // Document preview is configured only when it is enabled, has settings and a non-empty
        // server url. A null format list becomes empty, so formats ["doc","pdf"] become docTypes
        // ["doc","pdf"] and null becomes [].
        if (companyConfig != null && companyConfig.docOnlinePreview != null && companyConfig.docOnlinePreview.enable && companyConfig.docOnlinePreview.docSetting != null) {
            CompanyConfig.DocOnlinePreview.DocSetting docSetting = companyConfig.docOnlinePreview.docSetting;
            String url = docSetting.url;
            if (!TextUtils.isEmpty(url)) {
                List<String> formats = docSetting.formats;
                if (formats == null) {
                    formats = new ArrayList<>();
                }
                ArrayList<String> docTypes = new ArrayList<String>(formats);
                FilePreviewConfig filePreview = new FilePreviewConfig.Builder()
                        .setExternalPreview(false)
                        .setDocConvertServer(url)
                        .setType(0)
                        .setDocTypes(docTypes)
                        .build();
                builder.setFilePreview(filePreview);
            }
        }
        mTabFragment = builder.build();
        // The enterbridge's locationBegin and scanQRCode are answered as the page bridges answer theirs.
        mTabFragment.setPageLocationListener(jsCallback -> LocationManager.getInstance()
                .getRecentLocation(getActivity().getApplication()).subscribe(jsCallback::onCallback, Throwable::printStackTrace));
        // One listener serves both entry points: page scripts call scan(name) through the
        // interface registered below, and the bridge calls scanQRCode(jsCallback). Both paths end
        // in the private scan.
        QRCodeDecoderListener scanner = new QRCodeDecoderListener() {
            // It carries both annotations so the method is exposed through either JavaScript
            // bridge annotation type.
            @JavascriptInterface
            @org.xwalk.core.JavascriptInterface
            public void scan(String methodCallback) {
                scan(methodCallback, null);
            }

            @Override
            public void scanQRCode(JsCallback jsCallback) {
                scan(null, jsCallback);
            }

            private void scan(String methodCallback, JsCallback jsCallback) {
                // The permission request is scheduled on the main-thread worker. A denied
                // permission does nothing, and only an error from the request shows the toast
                // asking for camera access.
                AndroidSchedulers.mainThread().createWorker().schedule(() -> new RxPermissions(getActivity())
                        .requestEach(Manifest.permission.CAMERA)
                        .subscribe(permission -> {
                            if (permission.granted) {
                                // The JS callback name (or the enterbridge callback) is kept only
                                // once the camera is granted; onActivityResult hands the scan result
                                // to it under the same request code, QR_CODE_REQUEST_CODE.
                                callback = methodCallback;
                                qrCallback = jsCallback;
                                Intent intent = new CoreQrCodeActivity.CoreQrCodeIntentBuilder(getActivity(), mCoreTabCfg.userProfile).getIntent();
                                startActivityForResult(intent, CoreObject.QR_CODE_REQUEST_CODE);
                            }
                        }, throwable -> {
                            ToastTool.show(getActivity(), "请开启相机权限");
                        }));
            }
        };
        // Page scripts reach scan(name) under the name "valtaren".
        mTabFragment.addJavascriptInterface(scanner, "valtaren");
        mTabFragment.setQrCodeDecoderListener(scanner);
    }

    /**
     * Name of the page's JS function for the latest scan; it is set together with qrCallback, so
     * only one of the two is non-null for a given scan.
     */
    String callback;
    JsCallback qrCallback;

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // The wait runs on an io thread so the caller is not blocked. wait() releases the monitor
        // so success() can take it, and registration then happens on the main thread once
        // mTabFragment exists.
        Flowable.just(1).flatMap(integer -> {
            // block on the io thread until success() has built the tab fragment
            synchronized (AdapterViewFragment.this) {
                while (mTabFragment == null) {
                    AdapterViewFragment.this.wait();
                }
            }
            return Flowable.just(1);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
            mTabFragment.addJavascriptInterface(object, name);
        });
    }

    @Override
    public void webViewUrlChanged(String url) {

    }

    @Override
    public Context context() {
        // This is null while the fragment is not attached to a host.
        return getContext();
    }

    @Override
    public void error(String message) {
        // The error is shown as a toast only while the context reference and its target are still
        // present.
        if (mContext != null && mContext.get() != null) {
            ToastTool.show(mContext.get().getApplicationContext(), message);
        }
    }

    @Override
    public void coreDestroy() {
        // Each resource is released only if it exists, so this is harmless before success() has
        // run.
        if (mAlbum != null) {
            mAlbum.destroy();
        }
        if (mTabFragment != null) {
            mTabFragment.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent, such as a scan that returns no data, is ignored.
        if (data == null) {
            return;
        }
        if (requestCode == CoreObject.QR_CODE_REQUEST_CODE) {
            String result = data.getStringExtra("scan.result");
            // The bridge callback is preferred. Otherwise a javascript: URL calls the stored
            // function name: with callback "onScan" and result a'b it loads
            // javascript:onScan('a\'b'). An empty result does nothing.
            if (!TextUtils.isEmpty(result) && qrCallback != null) {
                qrCallback.onCallback(result);
            } else if (!TextUtils.isEmpty(result)) {
                // escape the scanned text so it stays inside the JS string literal
                String escaped = result.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                StringBuilder builder = new StringBuilder();
                builder.append("javascript:");
                builder.append(callback);
                builder.append("('");
                builder.append(escaped);
                builder.append("')");
                mTabFragment.loadJSApi(builder.toString());
            }
        }
    }

    @Override
    public void backPreWebView(boolean hasPreView) {
    }

    @Override
    public void stopCoreLoading() {
    }

    @Override
    public void backTop() {
        // Reports to the CoreAction that this tab cannot go back any further.
        if (mCoreAction != null && mCoreAction.get() != null) {
            mCoreAction.get().canNotBack();
        }
    }


    @Override
    public void kingGridFile(String path) {

    }

    @Override
    public void tabProgressChanged(int progress) {
        update(progress);
    }

    @Override
    public AutoLoginModel getAutoLoginModel(String url) {
        String pageUrl = "";
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String protocol = uri.getScheme();
            String host = uri.getAuthority();
            String path = uri.getPath();
            pageUrl = protocol + "://" + host + path;
        }
        if (!TextUtils.isEmpty(pageUrl)) {
            // ObjectBox findFirst returns null on no match and the first stored entry when more
            // than one stored url starts with this prefix.
            SWAData swaData = mSwaDataBox.query().startsWith(SWAData_.url, pageUrl, StringOrder.CASE_INSENSITIVE).build().findFirst();
            // Only entries of type 1 produce a model. The stored password is decrypted with this
            // device's id as the key before the XPaths and credentials are handed back.
            if (swaData != null && swaData.type == 1) {
                String password = EncTool.decrypt(DeviceTool.getDevicesID(mContext.get().getApplicationContext()), swaData.password);
                return new AutoLoginModel(swaData.userNameXPath, swaData.passwordXPath, swaData.loginButtonXPath, swaData.userName, password);
            }
        }
        // Null tells the caller there is no stored login for this page.
        return null;
    }

    @Override
    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {

    }

    /**
     * Returns false without handling the auth request.
     */
    @Override
    public boolean onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        return false;
    }

    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        Map<String, String> responseHeaders = response.getResponseHeaders();
        // The header is read and tested, but the result is not used.
        String getway = responseHeaders.get("getway");
        TextUtils.isEmpty(getway);
    }

    @Override
    public boolean shouldInterceptWebViewShouldOverrideUrlLoadingMethod(XWalkView view, String url) {
        return false;
    }

    @Override
    public boolean showAdapterLoading(String url) {
        return false;
    }

    @Override
    public boolean hideAdapterLoading() {
        return false;
    }

    @Override
    public void filePreviewConvertResult(String fileUrl) {

    }

    @Override
    public void onCollectAdapterLog(String log) {

    }

    @Override
    public boolean shouldHandleNoMatcherUrlFromOpenWindow(String url) {
        return false;
    }

    @Override
    public void refresh() {
        // Navigation calls do nothing until success() has built the tab fragment.
        if (mTabFragment != null) {
            mTabFragment.refresh();
        }
    }

    @Override
    public void goBack() {
        if (mTabFragment != null) {
            mTabFragment.onTabBack();
        }
    }

    @Override
    public void goForward() {
        if (mTabFragment != null) {
            mTabFragment.forward();
        }
    }

    @Override
    public void capture() {
        if (mTabFragment != null) {
            // The tab's snapshot file path from getTabAvatarName(true) is decoded into the album
            // cover; BitmapFactory.decodeFile gives null if the file cannot be decoded.
            String capturePath = mTabFragment.getTabAvatarName(true);
            mAlbum.setAlbumCover(BitmapFactory.decodeFile(capturePath));
        }
    }

    @Override
    public void loadAppUrl(String url) {
        // With no tab yet, the url is not kept. An auth request is sent now if a context reference
        // exists, or it is deferred to onResume through shouldResumeReload. Once the tab exists,
        // the url goes to loadJSApi.
        if (mTabFragment == null) {
            if (mContext != null) {
                XCloudSDKManager.getInstance().authRequest(mContext.get(), this, mCoreTabCfg.adapterIDs);
            } else {
                shouldResumeReload = true;
            }
        } else {
            mTabFragment.loadJSApi(url);
        }
    }

    @Override
    public void setCoreAction(CoreAction coreAction) {
        mCoreAction = new WeakReference<>(coreAction);
    }

    @Override
    public void activate() {
        // The address bar shows the application title, or a fixed Chinese default label when the
        // title is empty. The stored progress is replayed so the bar reflects this tab, and a
        // timing period starts.
        isForeground = true;
        String title = mCoreTabCfg.application.title;
        if (mCoreAction != null && mCoreAction.get() != null) {
            if (TextUtils.isEmpty(title)) {
                title = "适配应用";
            }
            mCoreAction.get().setAddressBarUrl(title);
        }
        update(mProgress);
        pageActive();
    }

    @Override
    public void deactivate() {
        isForeground = false;
        pageDisActive();
    }


    private void pageActive() {
        mLastTime = System.currentTimeMillis();
    }

    private void pageDisActive() {
        // Resetting to 0 makes repeated closes log only once: lifeCycleOnPause followed by
        // deactivate records a single period.
        if (mLastTime != 0) {
            long accessTime = System.currentTimeMillis() - mLastTime;
            saveUrlAccessTime(accessTime);
            mLastTime = 0;
        }
    }

    private void saveUrlAccessTime(long time) {
        String title = (mCoreTabCfg != null && mCoreTabCfg.application != null)
                ? mCoreTabCfg.application.title : "";
        // Milliseconds are logged as seconds, so a time of 2500 prints as 2.5.
        MLog.s("适配应用->" + title + "->的浏览时间为" + (float) time / 1000 + "秒");
    }

    @Override
    public void lifeCycleOnResume() {
        // Only the foreground tab resumes and pauses its timing with the host lifecycle.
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

    @Override
    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    @Override
    public Album getAlbum() {
        return mAlbum;
    }

    @Override
    public String getTabUrl() {
        // The application title is returned here, not a URL.
        return mCoreTabCfg == null ? "" : mCoreTabCfg.application.title;
    }

    @Override
    public boolean isLoadFinish() {
        return this.mProgress >= 100;
    }

    private void update(int progress) {
        mProgress = progress;
        // The value is always stored, but the CoreAction is updated only for the foreground tab,
        // so background progress appears when the tab is next activated.
        if (isForeground && mCoreAction != null && mCoreAction.get() != null) {
            mCoreAction.get().updateProgress(mProgress);
        }
    }

    public void setCoreTabCfg(CoreTabCfg coreTabCfg) {
        mCoreTabCfg = coreTabCfg;
    }

    public void initAlbum() {
        // This reads the title and icon, so setCoreTabCfg must have been called with a config that
        // has an application.
        mAlbum = new Album(mCoreTabCfg.application.title, mCoreTabCfg.application.icon);
    }
}
