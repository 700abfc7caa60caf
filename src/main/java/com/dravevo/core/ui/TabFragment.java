/*
 * Hosts a stack of in-app web view tabs inside one fragment, configured entirely from an argument
 * Bundle that Builder fills and onCreate reads into fields. onCreateView pushes a root TabItem for
 * the start URL, and openNewWebViewLoadUrl pushes further tabs on top; back and close calls pop
 * the top tab and reveal the one below. Each TabItem is given this fragment as its listener, so
 * the overridden callbacks answer tab requests from the stored configuration or pass them to the
 * OnFragmentInteractionListener held by weak reference. Downloads either open a converted preview
 * through an RxJava Flowable or start a plain download, and a connectivity receiver tells the top
 * tab about network changes.
 */
package com.dravevo.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.dravevo.core.R;
import com.dravevo.core.common.PageLocationListener;
import com.dravevo.core.common.QRCodeDecoderListener;
import com.dravevo.core.common.bridge.inter.JsCallback;
import com.dravevo.core.download.EnterDownloadListener;
import com.dravevo.core.download.YspDownload;
import com.dravevo.core.download.preview.FilePreview;
import com.dravevo.core.download.preview.KingGridDocPreview;
import com.dravevo.core.manager.TabManager;
import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.model.AutoLoginModel;
import com.dravevo.core.model.CookieModel;
import com.dravevo.core.model.DataProfile;
import com.dravevo.core.model.EntityProfile;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.HttpAuthModel;
import com.dravevo.core.model.JSCameraConfigModel;
import com.dravevo.core.model.NativeEventModel;
import com.dravevo.core.model.RequestHeaderSSOModel;
import com.dravevo.core.model.UrlTokenSSOModel;
import com.dravevo.core.model.WPSPreviewConfig;
import com.dravevo.core.model.WaterMarkConfig;
import com.dravevo.core.model.XCloudJsModel;
import com.dravevo.core.model.XCloudManifest;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.ui.dialog.DocPreviewDialog;
import com.dravevo.core.ui.view.WaterMarkView;
import com.dravevo.core.utils.CameraUtil;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.NetUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.chromiun.net.ProxyChangeListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class TabFragment extends Fragment implements TabItem.OnTabItemInteractionListener {

    /**
     * When mStartUrl begins with this scheme, each new tab opened by openNewWebViewLoadUrl gets
     * the start URL's host as its parent scope.
     */
    private final static String YSP_PROTOCOL = "enterplorer://";

    /**
     * Bundle keys that Builder writes and onCreate reads. changeWebDefaultFontSize, updateMenu and
     * notifyHttpAuthDataChanged also write some of them back at runtime, so a later onCreate reads
     * the updated values. If both the application id and the start URL are set, the id wins.
     */
    private static final String ARGS_ADAPTER_APPLICATION_ID = "com.enterplorer.adapter.application.id";
    private static final String ARGS_ADAPTER_APPLICATION_START_URL = "com.enterplorer.adapter.application.start.url";
    private static final String ARGS_ADAPTER_APPLICATION_ISCAN_COPY = "args.adapter.application.iscan.copy";
    private static final String ARGS_APP_MENU = "com.enterplorer.app.menu";
    private static final String ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW = "com.enterplorer.default.support.2.web.view";
    private static final String ARGS_DEVELOP_APP_MODEL = "com.enterplorer.develop.app.model";
    private static final String ARGS_DEBUG_MODEL = "com.enterplorer.debug.model";
    private static final String ARGS_GLOBAL_RT = "com.enterplorer.global.rt";
    private static final String ARGS_COOKIE_ARRAY_LIST = "com.enterplorer.cookie.array.list";
    private static final String ARGS_ALWAYS_AUTO_LOGIN = "com.enterplorer.aleays.auto.login";
    private static final String ARGS_WATER_MARK_CONFIG = "com.enterplorer.water.mark.config";
    private static final String ARGS_FILE_PREVIEW_CONFIG = "com.enterplorer.file.preview.config";
    private static final String ARGS_WPS_FILE_PREVIEW = "com.enterplorer.adapter.application.wps.file.preview";
    private static final String ARGS_WEB_VIEW_TEXT_ZOOM = "com.enterplorer.web.view.text.zoom";
    private static final String ARGS_HTTP_AUTHORIZATIONS = "com.enterplorer.web.view.http.authorizations";
    private static final String ARGS_URL_TOKEN_MODE_SSOS = "com.enterplorer.url.token.ssos";
    private static final String ARGS_REQUEST_HEADERS_MODE_SSOS = "com.enterplorer.request.headers.ssos";

    /**
     * Both codes reach openFileChooser through onActivityResult, and the code is handed to the top
     * tab together with the result intent.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 5173;
    public static final int FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE = 5174;

    /**
     * Set once in onCreate, either resolved from the adapter application id or taken from the
     * start URL argument, then used for the root tab and for the parent scope test.
     */
    private String mStartUrl = "";
    private String mMenu = "";
    private boolean isDefault2WebView;
    private boolean isDebugMode;
    private String mGlobalRTVersion = "";
    private  ArrayList<CookieModel> mCookieModels;
    /**
     * Applied to every TabItem at construction and changed for existing tabs by
     * changeWebDefaultFontSize.
     */
    private int mTextZoom = 100;
    private ArrayList<HttpAuthModel> mHttpAuthModels;
    private ArrayList<UrlTokenSSOModel> mUrlTokenSSOModels;
    private ArrayList<RequestHeaderSSOModel> mRequestHeaderSSOModels;

    /**
     * Weak reference to the hosting activity, set in onCreate and set to null by release.
     */
    protected WeakReference<Context> mContext;
    /**
     * Filled from the activity in onAttach, or from the parent fragment in onCreate when the
     * activity does not implement the interface. Every use checks both the reference and its
     * referent for null.
     */
    private WeakReference<OnFragmentInteractionListener> mTabFragmentInteractionListener;
    private PageLocationListener pageLocationListener;
    private QRCodeDecoderListener qrCodeDecoderListener;
    private EnterDownloadListener enterDownloadListener;

    /**
     * Grows through addJavascriptInterface and is returned, as the same list, to tabs by
     * getXCloudJsModels; nothing here removes entries.
     */
    private List<XCloudJsModel> xCloudJsModels = new ArrayList<>();

    private View mRootView;
    private FrameLayout mWebViewContainer;
    /**
     * Cached result of getTabAvatarName, refreshed only on a renewal request while a top tab
     * exists.
     */
    private String mViewSnapshot = "";
    /**
     * True from construction until onViewCreated, and set to true again by onDestroyView.
     */
    private boolean isViewDestroy = true;

    /**
     * Tab stack: the last element is the visible top tab, and the first is the root tab made in
     * onCreateView. It holds weak references and becomes null after release.
     */
    private LinkedList<WeakReference<TabItem>> mTabItems = new LinkedList<>();

    /**
     * Stored by updateLastSSOTime; optLastSSOTime reports it only when isAlwaysAutoLogin is false.
     */
    private long mLastSSOLoginTimeStamp = 0;
    private boolean isAlwaysAutoLogin;
    /**
     * Reset to true in each onCreate. The first connected event only clears it, later connected
     * events reach the top tab, and disconnected events reach the tab whatever the flag holds.
     */
    private boolean netStateFlag = true;

    private FilePreviewConfig mFilePreviewConfig;
    private WPSPreviewConfig mWpsPreviewConfig;

    private GestureDetector mGestureDetector;

    private WaterMarkConfig mWaterMarkConfig;
    private WaterMarkView mWaterMarkView;

    /**
     * Holds only the most recent preview subscription; it is disposed by onDestroy, release or the
     * dialog's cancel button.
     */
    private Disposable mDocPreviewDisposable;
    private Context appContext;
    private boolean isCanCopy = false; //能否复制文本

    RxPermissions rxPermissions;

    /**
     * Only the current top tab hears about network changes, as netChange(connected, isWifi).
     */
    private BroadcastReceiver mNetChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if (!TextUtils.isEmpty(action)
                    && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // With no tab on the stack the event is dropped, and netStateFlag stays unchanged.
                final TabItem item = getTopTabItem();
                if (item == null)
                    return;

                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // Connected means both isConnected and isAvailable hold; a missing or
                    // half-ready network is reported as (false, false).
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                        if (netStateFlag) {
                            netStateFlag = false;
                            // 该sdk首次加载时，已经检测过网络，但是这个时候URL是可以加载，所以就不去加载了
                        } else {
                            // Any connected type other than WiFi, such as mobile data, is reported
                            // with isWifi set to false.
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                //WiFi 网络连接
                                item.netChange(true, true);
                            } else {
                                //MOBILE 移动数据的网络连接
                                item.netChange(true, false);
                            }
                        }
                    } else {
                        item.netChange(false, false);
                    }

                }

            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity takes precedence as listener; onCreate falls back to the parent fragment
        // only while the reference is still null.
        if (context instanceof OnFragmentInteractionListener)
            mTabFragmentInteractionListener = new WeakReference<>((OnFragmentInteractionListener) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept weakly for tab construction and for receiver registration; the
        // application context is kept strongly for toasts and the network check.
        mContext = new WeakReference<Context>(getActivity());
        appContext = getActivity().getApplicationContext();
        netStateFlag = true;
        // Arguments are mandatory, so a fragment made without Builder.build or setArguments fails
        // here with a RuntimeException.
        if (getArguments() == null)
            throw new RuntimeException("请传入配置信息");
        // A non-empty adapter id replaces the start URL argument entirely. If the id cannot be
        // resolved, mStartUrl becomes "" rather than falling back to the URL argument.
        if (!TextUtils.isEmpty(getArguments().getString(ARGS_ADAPTER_APPLICATION_ID))) {
            String adapterPkgId = getArguments().getString(ARGS_ADAPTER_APPLICATION_ID);
            mStartUrl = findStartUrlByAdapterPkgID(adapterPkgId);
        } else
            mStartUrl = getArguments().getString(ARGS_ADAPTER_APPLICATION_START_URL);
        mMenu = getArguments().getString(ARGS_APP_MENU);
        // Defaults for unset keys: two web views true, debug false, text zoom 100, always
        // auto-login false. isCanCopy uses getBoolean's own default of false.
        isDefault2WebView = getArguments().getBoolean(ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW, true);
        isDebugMode = getArguments().getBoolean(ARGS_DEBUG_MODEL, false);
        mGlobalRTVersion = getArguments().getString(ARGS_GLOBAL_RT);
        mCookieModels = getArguments().getParcelableArrayList(ARGS_COOKIE_ARRAY_LIST);
        mWaterMarkConfig = getArguments().getParcelable(ARGS_WATER_MARK_CONFIG);
        isAlwaysAutoLogin = getArguments().getBoolean(ARGS_ALWAYS_AUTO_LOGIN, false);
        mFilePreviewConfig = getArguments().getParcelable(ARGS_FILE_PREVIEW_CONFIG);
        mWpsPreviewConfig = getArguments().getParcelable(ARGS_WPS_FILE_PREVIEW);
        mTextZoom = getArguments().getInt(ARGS_WEB_VIEW_TEXT_ZOOM, 100);
        mHttpAuthModels = getArguments().getParcelableArrayList(ARGS_HTTP_AUTHORIZATIONS);
        mUrlTokenSSOModels = getArguments().getParcelableArrayList(ARGS_URL_TOKEN_MODE_SSOS);
        mRequestHeaderSSOModels = getArguments().getParcelableArrayList(ARGS_REQUEST_HEADERS_MODE_SSOS);
        isCanCopy = getArguments().getBoolean(ARGS_ADAPTER_APPLICATION_ISCAN_COPY);

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && mTabFragmentInteractionListener == null
                && parentFragment instanceof OnFragmentInteractionListener)
            mTabFragmentInteractionListener = new WeakReference<>((OnFragmentInteractionListener) parentFragment);

        // The receiver is registered on the activity context here and unregistered in onDestroy,
        // so each successful onCreate registers it once.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (mContext.get() != null)
            mContext.get().registerReceiver(mNetChangeReceiver, filter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated only once and returned again on later calls, so the tab stack
        // and its views survive a view destroy and recreate cycle.
        if (mRootView != null)
            return mRootView;
        mRootView = inflater.inflate(R.layout.fragment_tab, container, false);
        mWaterMarkView = mRootView.findViewById(R.id.water_mark_view);
        initWaterMarkView();
        mWebViewContainer = mRootView.findViewById(R.id.fl_web_view_container);
        // The root tab gets its copy flag before loadView, is pushed onto the stack, and only then
        // has its content view added to the container.
        TabItem item = new TabItem(mContext.get(), mStartUrl, mTextZoom, this);
        item.setCanCopy(isCanCopy);
        mTabItems.add(new WeakReference<>(item));
        item.loadView();
        mWebViewContainer.addView(item.getTabContentView());
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Together with onDestroyView, this keeps the flag returned by isViewDestroy() in step
        // with the view lifecycle.
        isViewDestroy = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewDestroy = true;
    }

    private void initWaterMarkView() {
        // The watermark is visible only when a WaterMarkConfig argument was supplied; otherwise it
        // is GONE and takes no space.
        if (mWaterMarkConfig != null) {
            mWaterMarkView.setVisibility(View.VISIBLE);
            mWaterMarkView.updateWaterMarkConfig(mWaterMarkConfig);
        } else {
            mWaterMarkView.setVisibility(View.GONE);
        }
    }

    /**
     * 在这里处理了自定义拍照返回和文件选择返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CameraUtil sees every result before the switch, whatever its request code; the switch
        // only adds routing for the two file chooser codes.
        CameraUtil.getInstance().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE:
            case FILE_CHOOSER_RESULT_CODE:
                openFileChooser(data, requestCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels any running preview conversion, so its result no longer reaches the
        // dialog or opens a tab.
        if (mDocPreviewDisposable != null)
            mDocPreviewDisposable.dispose();
        if (mContext.get() != null)
            mContext.get().unregisterReceiver(mNetChangeReceiver);
    }

    /**
     * Resolves in two steps: find the first application whose appId equals the id and take its
     * scope, then return the startURL of the first manifest with that scope. For example, app "a"
     * with scope "s" and a manifest with scope "s" and startURL "u" gives "u". It returns "" when
     * there is no application list, when the id is not found, or when no manifest matches.
     */
    private String findStartUrlByAdapterPkgID(String adapterPkgID) {
        EntityProfile entityProfile = XCloudSDKManager.getInstance().getEntityProfile();
        DataProfile.DataJSApps.IncrementalVersions incrementalVersions = entityProfile.dataProfile.dataJSApps.incrementalVersions;
        if (incrementalVersions != null && incrementalVersions.applications != null) {
            // 先找到Scope
            String scope = null;
            boolean found = false;
            for (DataProfile.DataJSApps.IncrementalVersions.Application item : incrementalVersions.applications) {
                if (item.appId.equals(adapterPkgID)) {
                    scope = item.scope;
                    found = true;
                    break;
                }
            }
            // An unmatched id stops here, so the manifests are never searched with a null scope.
            if (!found)
                return "";
            // Scope找到Start URL

            List<XCloudManifest> xCloudManifests = entityProfile.xCloudManifests;
            if (xCloudManifests != null) {
                for (XCloudManifest xCloudManifest : xCloudManifests) {
                    if (xCloudManifest.scope.equals(scope))
                        return xCloudManifest.startURL;
                }
            }
        }
        return "";
    }

    public boolean isViewDestroy() {
        return isViewDestroy;
    }

    /**
     * With no top tab the chooser result is dropped.
     */
    public void openFileChooser(Intent intent, int requestCode) {
        TabItem item = getTopTabItem();
        if (item != null)
            item.chooseSystemFile(intent, requestCode);
    }

    public void refresh() {
        // Network availability is checked with the application context; offline, only a toast is
        // shown and no tab is touched.
        if (!NetUtils.isNetworkAvailable(appContext)) {
            Toast.makeText(appContext, getString(R.string.net_unavailable), Toast.LENGTH_SHORT)
                    .show();
        } else {
            TabItem item = getTopTabItem();
            if (item != null)
                item.refresh();
        }
    }

    public void forward() {
        TabItem item = getTopTabItem();
        if (item != null)
            item.forward();
    }

    /**
     * A top tab with a web view navigates back inside itself, an adapter app through loadYspJsBack
     * and otherwise through the web view's own history. A tab without a web view is closed. With
     * no tab at all, the listener's backTop is called.
     */
    public void onTabBack() {
        TabItem item = getTopTabItem();
        if (item != null) {
            if (item.getEnterWebView() != null) {
                if (item.isAdapter())
                    item.loadYspJsBack();
                else {
                    item.loadWebViewOriginBack();
                }
            } else {
                onCloseWindow(item);
            }
        } else if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            mTabFragmentInteractionListener.get().backTop();
        }
    }

    /**
     * Applies to every tab on the stack and skips references whose tab has been collected.
     */
    public void clearHistory() {
        for (WeakReference<TabItem> reference : mTabItems) {
            if (reference != null && reference.get() != null) {
                reference.get().clearHistory();
            }
        }
    }

    /**
     * Returns the previously cached snapshot (initially "") unless a renewal is requested and a
     * top tab exists to supply a new one.
     */
    public String getTabAvatarName(boolean isRenewal) {
        if (isRenewal) {
            TabItem item = getTopTabItem();
            if (item != null)
                mViewSnapshot = item.getSnapshot();
        }
        return mViewSnapshot;
    }

    /**
     * Removes the given tab's view, drops the first stack entry whose referent is that exact tab,
     * and releases it. The new top, which openNewWebViewLoadUrl had made INVISIBLE, is shown
     * again, and the listener hears backPreWebView only when such a top exists. The given tab does
     * not have to be the top one.
     */
    private void showPreviousTabItem(TabItem item, boolean isOpenWindow) {
        mWebViewContainer.removeView(item.getTabContentView());
        // 列表中保存的是弱引用，需按引用的对象移除
        Iterator<WeakReference<TabItem>> iterator = mTabItems.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == item) {
                iterator.remove();
                break;
            }
        }
        item.release();
        TabItem tabItem = getTopTabItem();
        if (tabItem != null) {
            tabItem.getTabContentView().setVisibility(View.VISIBLE);
            if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
                mTabFragmentInteractionListener.get().backPreWebView(isOpenWindow);
            }
        }
    }

    @Override
    public void tabItemBack(TabItem tabItem) {
        // An empty stack ignores the call. A single tab is never popped; the listener gets backTop
        // instead and the root tab stays.
        if (mTabItems.size() == 0) {
            return;
        }
        if (mTabItems.size() == 1) {
            if (this.mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
                mTabFragmentInteractionListener.get().backTop();
            }
        } else {
            showPreviousTabItem(tabItem, false);
        }
    }

    @Override
    public List<XCloudJsModel> getXCloudJsModels() {
        // Returns the live list, so interfaces added later are visible to any tab that reads it
        // again.
        return xCloudJsModels;
    }

    @Override
    public void onCloseWindow(TabItem tabItem) {
        // Closing the last tab removes this fragment. executePendingTransactions applies the
        // removal at once, before TabManager drops it and the listener is told backTop. Otherwise
        // only the tab is popped, with isOpenWindow true.
        if (mTabItems.size() <= 1) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().remove(this).commit();
            fm.executePendingTransactions();
            TabManager.getInstance().removeView(this);
            if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
                mTabFragmentInteractionListener.get().backTop();
            }
        } else {
            showPreviousTabItem(tabItem, true);
        }
    }

    @Override
    public long optLastSSOTime() {
        // With always-auto-login enabled this reports 0 whatever timestamp was stored.
        if (isAlwaysAutoLogin)
            return 0;
        return mLastSSOLoginTimeStamp;
    }

    @Override
    public void updateLastSSOTime(long timeStamp) {
        mLastSSOLoginTimeStamp = timeStamp;
    }

    @Override
    public void updateProgress(TabItem tabItem, int progress) {
        // Progress is forwarded only for the current top tab; a report from any other tab is sent
        // as 0.
        TabItem item = getTopTabItem();
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            if (tabItem != null && item == tabItem)
                mTabFragmentInteractionListener.get().tabProgressChanged(progress);
            else
                mTabFragmentInteractionListener.get().tabProgressChanged(0);
        }
    }

    @Override
    public void onOpenFileChooser(String acceptType) {
        // Only the part of acceptType before the first '.' is tested. "image/jpg" gives
        // "image/jpg", which contains "jpg", so an image picker opens. ".png" splits into "" and
        // "png", the first part is "", so a generic any-type content chooser opens. Empty input
        // also uses the generic chooser.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        if (!TextUtils.isEmpty(acceptType)) {
            String[] split = acceptType.split("\\.");
            String s = split[0];
            if (s.contains("jpg") || s.contains("png") || s.contains("jpeg")) {
                intent.setType("image/*");
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("*/*");
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("*/*");
        }

        // The result returns through onActivityResult under FILE_CHOOSER_RESULT_CODE.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser)),
                FILE_CHOOSER_RESULT_CODE);

    }

    @Override
    public boolean onShowFileChooser(String acceptType) {
        // Same type selection as onOpenFileChooser, but the result arrives under
        // FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE, and the method always reports the request as
        // handled.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        if (!TextUtils.isEmpty(acceptType)) {
            String[] split = acceptType.split("\\.");
            String s = split[0];
            if (s.contains("jpg") || s.contains("png") || s.contains("jpeg")) {
                intent.setType("image/*");
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("*/*");
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("*/*");
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser)),
                FACE_WEB_VIEW_FILE_CHOOSER_RESULT_CODE);
        return true;
    }

    @Override
    public boolean shouldHandleNoMatcherUrlFromOpenWindow(String url) {
        // Returns false when no listener is reachable.
        return mTabFragmentInteractionListener != null
                && mTabFragmentInteractionListener.get() != null
                && mTabFragmentInteractionListener.get().shouldHandleNoMatcherUrlFromOpenWindow(url);
    }

    @Override
    public AutoLoginModel getAutoLoginConfig(String url) {
        // Returns null when no listener is reachable.
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            return mTabFragmentInteractionListener.get().getAutoLoginModel(url);
        }
        return null;
    }

    @Override
    public String getUrlToken(String host) {
        // Returns the params of the first model whose non-empty host equals the given host
        // exactly. It returns "" when no list was supplied or nothing matches.
        if (mUrlTokenSSOModels != null) {
            for (UrlTokenSSOModel urlTokenSSOModel : mUrlTokenSSOModels) {
                String hosts = urlTokenSSOModel.getHost();
                if (!TextUtils.isEmpty(hosts) && hosts.equals(host)) {
                    return urlTokenSSOModel.getParams();
                }
            }
        }
        return "";
    }

    @Override
    public ArrayList<RequestHeaderSSOModel> getRequestHeaderSSOModels() {
        // Returns the argument list itself, which is null if Builder never set it.
        return mRequestHeaderSSOModels;
    }

    @Override
    public void yspDownload(TabItem tabItem, String url, XDownloadModel model) {
        // When the download URL equals the tab's origin URL, that tab is removed before the
        // download starts. Without a file preview config it is closed through onCloseWindow, which
        // can remove the whole fragment if it is the last tab; with a config it is popped through
        // showPreviousTabItem.
        if (url.equals(tabItem.getOriginURL())) {
            if (mFilePreviewConfig == null)
                onCloseWindow(tabItem);
            else {
                showPreviousTabItem(tabItem, false);
            }
        }
        // An injected download listener replaces the built-in preview or download path completely.
        if (enterDownloadListener != null) {
            enterDownloadListener.onDownload(url, model);
        } else
            currentPageDownload(model);
    }

    @Override
    public boolean showAdapterLoading(String className) {
        // Returns false when no listener is reachable; hideAdapterLoading behaves the same way.
        return mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null
                && mTabFragmentInteractionListener.get().showAdapterLoading(className);
    }

    @Override
    public boolean hideAdapterLoading() {
        return mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null
                && mTabFragmentInteractionListener.get().hideAdapterLoading();
    }

    @Override
    public void getPicture(String params, final JsCallback jsCallback) {
        // Empty params, or params that fail to parse as JSON, mean no picture is taken and the
        // callback is never called. Missing fields default to quality 100, source "camera"
        // (lower-cased before lookup), 500x500 target, saving to the album, and cameraDirection
        // false.
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject object = new JSONObject(params);
                JSCameraConfigModel configModel = new JSCameraConfigModel();
                configModel.setQuality(object.optInt("quality", 100));
                configModel.setSourceType(JSCameraConfigModel
                        .ImageSourceType.getType(object.optString("sourceType", "camera").toLowerCase()));
                configModel.setTargetWidth(object.optInt("targetWidth", 500));
                configModel.setTargetHeight(object.optInt("targetHeight", 500));
                configModel.setSaveToPhotoAlbum(object.optBoolean("saveToPhotoAlbum", true));
                configModel.setCameraDirection(object.optBoolean("cameraDirection", false));
                CameraUtil.getInstance().obtainPicture(this, configModel, new CameraUtil.OnObtainPictureLisenter() {
                    @Override
                    public void obtainPicture(Bitmap bt) {
                        // A null bitmap ends the request without calling the callback.
                        if (bt == null)
                            return;

                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // The bitmap is encoded as PNG at quality 100 and Base64 with DEFAULT
                        // flags, which wraps lines, so the callback string contains line breaks.
                        // The bitmap is recycled only after the callback returns.
                        bt.compress(Bitmap.CompressFormat.PNG, 100, output);
                        String result = new String(Base64.encode(output.toByteArray(), Base64.DEFAULT));
                        jsCallback.onCallback(result);
                        if (!bt.isRecycled())
                            bt.recycle();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void locationBegin(JsCallback jsCallback) {
        // Without a location listener the request is dropped and the callback is never called;
        // scanQRCode behaves the same way.
        if (pageLocationListener != null) {
            pageLocationListener.locationBegin(jsCallback);
        }
    }

    @Override
    public void scanQRCode(JsCallback jsCallback) {
        if (qrCodeDecoderListener != null) {
            qrCodeDecoderListener.scanQRCode(jsCallback);
        }
    }

    @Override
    public GestureDetector getGestureDetector() {
        // Null until setGestureDetector is called.
        return mGestureDetector;
    }

    @Override
    public void onReceivedClientCertRequest(XWalkView view, ClientCertRequest request) {
        // Client certificate requests, response headers and adapter log requests are only
        // forwarded; with no listener they are dropped.
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            mTabFragmentInteractionListener.get().onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            mTabFragmentInteractionListener.get().onReceivedResponseHeaders(view, request, response);
        }
    }

    @Override
    public void onCollectAdapterLog(String appId) {
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            mTabFragmentInteractionListener.get().onCollectAdapterLog(appId);
        }
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.mGestureDetector = gestureDetector;
    }


    /**
     * The proxy host and port come from ProxyChangeListener, or "" and 0 when none is configured.
     * Credentials are looked up by the URL's host. The file preview doc types are checked first,
     * then the WPS types, and plain download is the fallback.
     */
    private void currentPageDownload(XDownloadModel model) {
        int port = 0;
        String proxyHost = "";
        ProxyChangeListener.ProxyConfig proxyConfig = ProxyChangeListener.getProxyConfig();
        if (proxyConfig != null) {
            proxyHost = proxyConfig.mHost;
            port = proxyConfig.mPort;
        }
        HttpAuthModel authModel = findHttpAuthorization(model.getUrl());
        if (mFilePreviewConfig != null) {
            ArrayList<String> docTypes = mFilePreviewConfig.getDocTypes() == null ? new ArrayList<String>() : mFilePreviewConfig.getDocTypes();
            String fileName = model.getFileName();
            // The extension is the text after the last '.', so "report.docx" gives "docx". A name
            // without a dot gives lastIndexOf -1, so the whole name is compared, and a trailing
            // dot gives "", which is skipped. The match is exact and case-sensitive.
            String substring = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (!TextUtils.isEmpty(substring) && docTypes.contains(substring)) {
                subscribeFilePreview(new FilePreview(model, mFilePreviewConfig, proxyHost, port, authModel).start(appContext));
                return;
            }
        }
        // Reached only when the file preview config is missing or did not list the extension.
        if (mWpsPreviewConfig != null) {
            ArrayList<String> docTypes = mWpsPreviewConfig.getDocTypes() == null ? new ArrayList<String>() : mWpsPreviewConfig.getDocTypes();
            String fileName = model.getFileName();
            String substring = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (!TextUtils.isEmpty(substring) && docTypes.contains(substring)) {
                subscribeFilePreview(new FilePreview(model, mWpsPreviewConfig, proxyHost, port, authModel).start(appContext));
                return;
            }
        }
        YspDownload.startDownload(mContext.get(), model, proxyHost, port, authModel);
    }

    @Override
    public void openNewWebViewLoadUrl(String url) {
        // Offline, only a toast is shown and no tab is pushed.
        if (!NetUtils.isNetworkAvailable(appContext)) {
            Toast.makeText(appContext, getString(R.string.net_unavailable), Toast.LENGTH_SHORT)
                    .show();
        } else {
            TabItem previousTopTabItem = getTopTabItem();
            if (previousTopTabItem != null) {
                // The old top is made INVISIBLE, not removed, so showPreviousTabItem can show it
                // again without reloading.
                previousTopTabItem.getTabContentView().setVisibility(View.INVISIBLE);
            }
            TabItem item = new TabItem(mContext.get(), url, mTextZoom, this);
            if (mStartUrl.startsWith(YSP_PROTOCOL)) {
                item.setParentWebViewScope(CommonUtils.getHost(mStartUrl));
            }
            // The tab loads before it is pushed, and its view is added last so it sits above the
            // others in the FrameLayout.
            item.loadView();
            mTabItems.add(new WeakReference<>(item));
            mWebViewContainer.addView(item.getTabContentView());
        }
    }

    @Override
    public void onWebViewUrlChanged(String url, TabItem item) {
        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            // Only the URL is forwarded; which tab changed is not passed on.
            mTabFragmentInteractionListener.get().webViewUrlChanged(url);
        }
    }

    /**
     * 金格文档走金格预览，其余文档走下载
     */
    @Override
    public void onOpenDocumentFile(String callbackParams) {
        // A parse failure leaves json null and nothing happens. extInfo "JINGE" or "ZHONGJIAO"
        // takes the KingGrid route: an in-app preview when a file preview config exists, otherwise
        // the raw params go to the listener's kingGridFile, and with neither nothing happens. Any
        // other extInfo is downloaded.
        JSONObject json = null;
        try {
            json = new JSONObject(callbackParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json != null) {
            String extInfo = json.optString("extInfo");
            boolean isDefaultKingGrid = !TextUtils.isEmpty(extInfo) && ("JINGE".equals(extInfo) || "ZHONGJIAO".equals(extInfo));
            if (isDefaultKingGrid) {
                if (mFilePreviewConfig != null) {
                    kingGridDocPreview(json.optString("downloadUrl"), callbackParams);
                } else if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
                    mTabFragmentInteractionListener.get().kingGridFile(callbackParams);
                }
            } else
                openDocumentDownload(json);
        }
    }

    @Override
    public String getMenu() {
        return mMenu;
    }

    @Override
    public boolean isOpen2WebView() {
        return isDefault2WebView;
    }

    @Override
    public boolean isDebugMode() {
        return isDebugMode;
    }

    @Override
    public boolean onEnterHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        // For the first model whose host matches: on the first attempt the stored credentials are
        // sent and true is returned. A repeat attempt means they were already tried, so the search
        // stops and the request goes to the listener, whose answer is returned (false with no
        // listener).
        boolean flag = false;
        if (mHttpAuthModels != null) {
            for (HttpAuthModel m : mHttpAuthModels) {
                if (host.equals(m.getHost())) {
                    if (handler.isFirstAttempt()) {
                        handler.proceed(m.getUserName(), m.getPassword());
                        return true;
                    }
                    break;
                }
            }
        }

        if (mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
            flag = mTabFragmentInteractionListener.get().onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        return flag;
    }

    @Override
    public String getGlobalRTVersion() {
        return mGlobalRTVersion;
    }

    @Override
    public ArrayList<CookieModel> getCookieModels() {
        return mCookieModels;
    }

    @Override
    public boolean shouldWebLoadUrlSelf(XWalkView view, String url) {
        // Returns the listener's decision for the URL, or false when no listener is reachable.
        return mTabFragmentInteractionListener != null
                && mTabFragmentInteractionListener.get() != null
                && mTabFragmentInteractionListener.get().shouldInterceptWebViewShouldOverrideUrlLoadingMethod(view, url);
    }

    @Override
    public void postNativeEvent(NativeEventModel nativeEventModel) {
        // Native events go to the root tab at index 0, not to the top tab.
        if (mTabItems.get(0) != null) {
            TabItem item = mTabItems.get(0).get();
            if (item != null) {
                item.loadWebViewAction(nativeEventModel.getData());
            }
        }
    }

    public String getStartURL() {
        return mStartUrl;
    }

    public void release() {
        // Tabs are released before their views are removed from the container. After this the
        // stack is null, getTopTabItem returns null, and the listener and context references are
        // gone.
        if (mDocPreviewDisposable != null)
            mDocPreviewDisposable.dispose();
        if (mTabFragmentInteractionListener != null) {
            mTabFragmentInteractionListener.clear();
            mTabFragmentInteractionListener = null;
        }
        mContext = null;

        for (WeakReference<TabItem> reference : mTabItems) {
            if (reference != null && reference.get() != null) {
                reference.get().release();
            }
        }
        mTabItems.clear();
        mTabItems = null;

        if (mWebViewContainer != null)
            mWebViewContainer.removeAllViews();
        // The watermark's drawing surface is released directly through its SurfaceHolder.
        if (mWaterMarkView != null) {
            SurfaceHolder surfaceHolder = mWaterMarkView.getHolder();
            if (surfaceHolder != null) {
                Surface surface = surfaceHolder.getSurface();
                if (surface != null)
                    surface.release();
            }
        }
    }

    /**
     * Only the top tab is affected; with no tab the call does nothing.
     */
    public void openPCPage() {
        TabItem item = getTopTabItem();
        if (item != null)
            item.loadPCUrl();
    }

    /**
     * Returns "" when there is no top tab.
     */
    public String getURLFromAddrBar() {
        TabItem item = getTopTabItem();
        if (item != null)
            return item.getWebViewURL();
        return "";
    }

    public boolean isCurrentYspWebApp() {
        TabItem item = getTopTabItem();
        return item != null && item.isYspWebApp();
    }

    /**
     * True only for a top tab that is an adapter app, the same test as isTopWebViewAdapter.
     */
    public boolean isCurrentPageSupportOpenPC() {
        TabItem item = getTopTabItem();
        return item != null && item.isAdapter();
    }

    /**
     * Entries are appended without checking for duplicate names.
     */
    public void addJavascriptInterface(Object interfaceObj, String name) {
        xCloudJsModels.add(new XCloudJsModel(interfaceObj, name));
    }

    public TabItem getTopTabItem() {
        // Returns null once release has cleared the list, or while it holds no item.
        return mTabItems == null || mTabItems.peekLast() == null ? null : mTabItems.peekLast().get();
    }

    /**
     * top webview 是否为适配应用
     */
    public boolean isTopWebViewAdapter() {
        TabItem item = getTopTabItem();
        return item != null && item.isAdapter();
    }

    /**
     * Returns "" when there is no top tab or it has no web view.
     */
    public String getTopItemWebViewTitle() {
        TabItem item = getTopTabItem();
        if (item != null && item.getEnterWebView() != null) {
            return item.getEnterWebView().getTitle();
        }
        return "";
    }

    public String getTopItemOriginUrl() {
        TabItem item = getTopTabItem();
        if (item != null) {
            return item.getOriginURL();
        }
        return "";
    }


    /**
     * Runs only on the top tab; with no tab the script is dropped.
     */
    public void loadJSApi(String jsApi) {
        TabItem item = getTopTabItem();
        if (item != null)
            item.loadJsApi(jsApi);
    }


    /**
     * 通过sdk更改字体大小
     */
    public void changeWebDefaultFontSize(int textZoom) {
        // Writing the zoom into the arguments keeps it on re-creation. The field covers tabs
        // opened later, and the loop updates tabs already on the stack.
        Bundle args = getArguments();
        if (args != null) {
            args.putInt(ARGS_WEB_VIEW_TEXT_ZOOM, textZoom);
        }
        mTextZoom = textZoom;
        for (WeakReference<TabItem> reference : mTabItems) {
            if (reference != null && reference.get() != null) {
                reference.get().setDefaultFontSize(textZoom);
            }
        }
    }

    /**
     * 更新参数中的应用菜单
     */
    public void updateMenu(String menu) {
        // Only the arguments Bundle changes; mMenu keeps its old value, so getMenu returns the old
        // menu until onCreate reads the arguments again.
        Bundle args = getArguments();
        if (args != null) {
            args.putString(ARGS_APP_MENU, menu);
        }
    }

    public void notifyHttpAuthDataChanged(String host, String username, String password) {
        // All three values must be non-empty or the call is ignored.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
            return;

        HttpAuthModel existence = null;
        if (mHttpAuthModels != null) {
            for (HttpAuthModel m : mHttpAuthModels) {
                if (m.getHost().equals(host)) {
                    existence = m;
                    break;
                }
            }
        } else {
            mHttpAuthModels = new ArrayList<>();
        }

        // An existing entry for the host is replaced by a new one at the end of the list. For
        // example, [A(h1), B(h2)] updated for h1 becomes [B, A']. The list is then written back
        // into the arguments.
        if (existence != null)
            mHttpAuthModels.remove(existence);
        mHttpAuthModels.add(new HttpAuthModel(host, username, password));
        Bundle args = getArguments();
        if (args != null) {
            args.putParcelableArrayList(ARGS_HTTP_AUTHORIZATIONS, mHttpAuthModels);
        }
    }

    /**
     * Pops every tab above the root, from the top down, removing each view at once but releasing
     * each tab 200 ms later through a post on the container. The root is then made visible again
     * if it had been hidden, and it receives the command.
     */
    public void loadAdapterAction(String command) {
        int size = mTabItems.size();
        if (size > 1) {
            for (int i = size - 1; i > 0; i--) {
                TabItem item = mTabItems.get(i).get();
                mWebViewContainer.removeView(item.getTabContentView());
                mTabItems.remove(i);
                mWebViewContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        item.release();
                    }
                }, 200);
            }
        }
        if (mTabItems.size() == 1) {
            TabItem item = mTabItems.get(0).get();
            if (item != null) {
                View webView = item.getTabContentView();
                if (webView.getVisibility() == View.INVISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
                item.loadWebViewAction(command);
            }
        }
    }

    /**
     * 通过url的host查找对应的认证信息
     */
    private HttpAuthModel findHttpAuthorization(String url) {
        // Returns the first model whose host equals the URL's host, or null when there is no list,
        // the host is empty, or nothing matches.
        if (mHttpAuthModels != null) {
            String host = CommonUtils.getHost(url);
            if (!TextUtils.isEmpty(host)) {
                for (HttpAuthModel m : mHttpAuthModels) {
                    if (host.equals(m.getHost())) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private void kingGridDocPreview(String downloadUrl, String callbackParams) {
        int port = 0;
        String proxyHost = "";
        // Uses the same proxy lookup as currentPageDownload, with credentials matched to the
        // download URL's host.
        ProxyChangeListener.ProxyConfig proxyConfig = ProxyChangeListener.getProxyConfig();
        if (proxyConfig != null) {
            proxyHost = proxyConfig.mHost;
            port = proxyConfig.mPort;
        }
        subscribeFilePreview(new KingGridDocPreview(mContext.get(), mFilePreviewConfig, callbackParams, proxyHost, port, findHttpAuthorization(downloadUrl)).start());
    }

    private void openDocumentDownload(JSONObject downloadParams) {
        String downloadURL = downloadParams.optString("downloadUrl");
        // docName and docType are joined as-is, with a missing docName read as "". The extension
        // test in currentPageDownload then splits on the last '.', so "plan" + "pdf" gives
        // "planpdf", which has no dot and is compared whole.
        String fileName = downloadParams.optString("docName") + downloadParams.optString("docType", "");
        // The request method defaults to GET. The cookie comes from downloadHttpHeaders.cookie,
        // and the body is the JSON text of downloadHttpParams, or "" when either is absent.
        String downloadType = downloadParams.optString("downloadType", "GET");
        // cookie-----------
        JSONObject cookieJson = downloadParams.optJSONObject("downloadHttpHeaders");
        String cookie = cookieJson != null ? cookieJson.optString("cookie", "") : "";
        // cookie-----------
        JSONArray downloadRequestBody = downloadParams.optJSONArray("downloadHttpParams");
        String downloadContent = downloadRequestBody != null ? downloadRequestBody.toString() : "";
        XDownloadModel model = new XDownloadModel(
                downloadURL,
                downloadType,
                cookie,
                fileName,
                downloadContent
        );
        currentPageDownload(model);
    }

    /**
     * 用于接收转格式路径成功的结果，转换成功后，调用WebView，进行加载
     */
    private void subscribeFilePreview(Flowable<String> flowable) {
        // The dialog is shown before subscribing, and its cancel button both dismisses it and
        // disposes the conversion.
        final DocPreviewDialog dialog = new DocPreviewDialog(mContext.get());
        dialog.setOnCancelPreviewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mDocPreviewDisposable != null && !mDocPreviewDisposable.isDisposed())
                    mDocPreviewDisposable.dispose();
            }
        });
        dialog.show();
        // Conversion runs on the IO scheduler, and the result and error consumers run on the main
        // thread, where the dialog and the tab views are touched.
        mDocPreviewDisposable = flowable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())       // so they emit on main
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        if (!result.contains("_ysp_forcepc=1")) {
                            Uri uri = Uri.parse(result);
                            if (uri != null) {
                                Set<String> names = uri.getQueryParameterNames();
                                if (names != null && names.size() > 0) {
                                    result = result + "&_ysp_forcepc=1";
                                } else
                                    result = result + "?_ysp_forcepc=1";
                            }
                        }
                        dialog.dismiss();
                        // The converted URL goes to the listener only when the file preview config
                        // asks for external preview and a listener exists; otherwise it opens as a
                        // new tab on this stack.
                        if (mFilePreviewConfig != null && mFilePreviewConfig.isExternalPreview()
                                && mTabFragmentInteractionListener != null && mTabFragmentInteractionListener.get() != null) {
                            mTabFragmentInteractionListener.get().filePreviewConvertResult(result);
                        } else
                            openNewWebViewLoadUrl(result);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the dialog is dismissed and the throwable's message is shown
                        // as a toast.
                        dialog.dismiss();
                        Toast.makeText(appContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Without this listener, locationBegin drops its requests.
     */
    public void setPageLocationListener(PageLocationListener pageLocationListener) {
        this.pageLocationListener = pageLocationListener;
    }

    public void setQrCodeDecoderListener(QRCodeDecoderListener qrCodeDecoderListener) {
        this.qrCodeDecoderListener = qrCodeDecoderListener;
    }

    /**
     * Once set, yspDownload sends every download here instead of previewing or downloading in
     * place.
     */
    public void setEnterDownloadListener(EnterDownloadListener enterDownloadListener) {
        this.enterDownloadListener = enterDownloadListener;
    }

    /**
     * Activity 与 Fragment 的交互接口
     */
    public interface OnFragmentInteractionListener {

        /**
         * Receives the converted preview URL, with _ysp_forcepc=1 already appended, when external
         * preview is configured.
         */
        void filePreviewConvertResult(String result);

        /**
         * Receives the unparsed document JSON when a KingGrid document arrives and no file preview
         * config is set.
         */
        void kingGridFile(String result);

        /**
         * Gets the top tab's progress, or 0 when the report came from another tab.
         */
        void tabProgressChanged(int newProgress);

        /**
         * Called when back or close reaches the last tab, or when back is pressed with no tab at
         * all.
         */
        void backTop();

        /**
         * Called after a tab has been popped and the one below shown: true when it came from
         * onCloseWindow, false from back navigation or yspDownload.
         */
        void backPreWebView(boolean isOpenWindow);

        void webViewUrlChanged(String webUrl);

        boolean shouldHandleNoMatcherUrlFromOpenWindow(String url);

        AutoLoginModel getAutoLoginModel(String url);

        boolean showAdapterLoading(String className);

        boolean hideAdapterLoading();

        void onReceivedClientCertRequest(XWalkView view, ClientCertRequest clientCertRequest);

        void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response);

        /**
         * Its return value is passed straight back as the result of onEnterHttpAuthRequest.
         */
        boolean onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm);

        boolean shouldInterceptWebViewShouldOverrideUrlLoadingMethod(XWalkView view, String url);

        void onCollectAdapterLog(String appId);
    }

    // 构造器

    public static class Builder {
        /**
         * Collects the arguments that build attaches to the fragment; any key left unset falls
         * back to the defaults in onCreate.
         */
        protected Bundle bundle = new Bundle();  // 参数

        public Builder setAppMenu(String appMenu) {
            bundle.putString(ARGS_APP_MENU, appMenu);
            return this;
        }

        public Builder setDefault2WebView(boolean default2WebView) {
            bundle.putBoolean(ARGS_DEFAULT_SUPPORT_TWO_WEB_VIEW, default2WebView);
            return this;
        }

        public Builder setDebugMode(boolean isDebug) {
            bundle.putBoolean(ARGS_DEBUG_MODEL, isDebug);
            return this;
        }

        public Builder setGlobalRuntime(String rt) {
            bundle.putString(ARGS_GLOBAL_RT, rt);
            return this;
        }

        public Builder setCookies(ArrayList<CookieModel> cookies) {
            bundle.putParcelableArrayList(ARGS_COOKIE_ARRAY_LIST, cookies);
            return this;
        }

        public Builder setAlwaysAutoLogin(boolean isAlwaysAutoLogin) {
            bundle.putBoolean(ARGS_ALWAYS_AUTO_LOGIN, isAlwaysAutoLogin);
            return this;
        }

        public Builder setWaterMark(WaterMarkConfig waterMarkConfig) {
            bundle.putParcelable(ARGS_WATER_MARK_CONFIG, waterMarkConfig);
            return this;
        }

        public Builder setFilePreview(FilePreviewConfig model) {
            bundle.putParcelable(ARGS_FILE_PREVIEW_CONFIG, model);
            return this;
        }

        public Builder setWPSPreview(WPSPreviewConfig model) {
            bundle.putParcelable(ARGS_WPS_FILE_PREVIEW, model);
            return this;
        }

        /**
         * Unset, the zoom defaults to 100 in onCreate.
         */
        public Builder setTextZoom(int textZoom) {
            bundle.putInt(ARGS_WEB_VIEW_TEXT_ZOOM, textZoom);
            return this;
        }

        public Builder setHttpAuthorizations(ArrayList<HttpAuthModel> model) {
            bundle.putParcelableArrayList(ARGS_HTTP_AUTHORIZATIONS, model);
            return this;
        }

        public Builder setUrlTokenSSO(ArrayList<UrlTokenSSOModel> model) {
            bundle.putParcelableArrayList(ARGS_URL_TOKEN_MODE_SSOS, model);
            return this;
        }

        public Builder setRequestHeaderSSO(ArrayList<RequestHeaderSSOModel> model) {
            bundle.putParcelableArrayList(ARGS_REQUEST_HEADERS_MODE_SSOS, model);
            return this;
        }

        /**
         * When set to a non-empty id, this overrides setUrl in onCreate, and an unresolved id
         * leaves the start URL empty.
         */
        public Builder setAdapterPackageID(String appId) {
            bundle.putString(ARGS_ADAPTER_APPLICATION_ID, appId);
            return this;
        }

        public Builder setUrl(String url) {
            bundle.putString(ARGS_ADAPTER_APPLICATION_START_URL, url);
            return this;
        }

        public Builder setIsCanCopy(boolean isCanCopy) {
            bundle.putBoolean(ARGS_ADAPTER_APPLICATION_ISCAN_COPY, isCanCopy);
            return this;
        }

        /**
         * Each call makes a new fragment with this builder's Bundle as its arguments.
         */
        public TabFragment build() {
            TabFragment fragment = new TabFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

    }

}
