/*
 * Hosts one browser tab as a FrameLayout and picks its content from the config's app type: either
 * an inline CoreWebView or an AdapterViewFragment placed into this layout. Either kind is held as
 * a Tab, and the public methods pass navigation, lifecycle and capture calls straight to it. The
 * tab reports back through the CoreAction callbacks, and these are forwarded to a weakly held
 * CoreTabAction with the app type attached. A JsBridge injected into the tab lets page script ask
 * for location, the camera, user info and GPS state, and answers go back as javascript: URLs
 * loaded into the tab. Camera images return this way through onActivityResult. destroy disposes
 * pending Rx subscriptions and tears the tab down.
 */
package com.valtaren.enterplorer.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.browser.CoreObject;
import com.valtaren.enterplorer.common.CoreAction;
import com.valtaren.enterplorer.common.LocationManager;
import com.valtaren.enterplorer.common.Tab;
import com.valtaren.enterplorer.data.encrypt.CoreAes;
import com.valtaren.enterplorer.entity.CoreTabCfg;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.WebApp;
import com.valtaren.enterplorer.tools.BitmapTool;
import com.valtaren.enterplorer.tools.GpsTool;
import com.valtaren.enterplorer.tools.PhotoTool;
import com.valtaren.enterplorer.tools.PictureTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.fragment.AdapterViewFragment;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CoreTab extends FrameLayout implements CoreAction {

    private RxPermissions rxPermissions;
    // 数据载体
    public CoreTabCfg mCoreTabCfg;
    // 内容载体
    private Tab mTab;
    /**
     * Held weakly so the tab does not keep its host alive; every forwarding callback checks both
     * the reference and its target for null.
     */
    private WeakReference<CoreTabAction> mCoreTabAction;
    private boolean mIsShowToolBar = true;
    private FragmentManager mFragmentManager;
    /**
     * Shared with each JsBridge through a weak reference so bridge subscriptions end with this
     * tab; disposed and cleared in destroy.
     */
    CompositeDisposable mDisposable = new CompositeDisposable();

    public CoreTab(@NonNull Context context,
                   CoreTabCfg coreTabCfg,
                   CoreTabAction action,
                   FragmentManager fm) {
        super(context);
        // The fragment transaction in privateInit uses this same id as its container, so the
        // adapter fragment's view lands inside this layout.
        this.setId(R.id.adapter_view);

        mCoreTabCfg = coreTabCfg;
        mCoreTabAction = new WeakReference<>(action);
        mFragmentManager = fm;
        // The cast means the constructor accepts only an Activity context.
        rxPermissions = new RxPermissions((Activity) context);

        privateInit(context);
    }

    private void privateInit(Context context) {

        switch (mCoreTabCfg.application.appType) {
            // CoreWebView
            case WebApp.TYPE_NORMAL:
                mTab = new CoreWebView(context, mCoreTabCfg);
                addView((CoreWebView) mTab);
                break;
            // CoreView
            case WebApp.TYPE_ADAPTER:
                // commit is asynchronous, so the fragment's view is attached later, but the Tab
                // object can take callbacks and the bridge straight away.
                mTab = AdapterViewFragment.newInstance(mCoreTabCfg);
                // 添加绘制适配层, 等待渲染控件
                mFragmentManager.beginTransaction().add(R.id.adapter_view,
                        (AdapterViewFragment) mTab,
                        AdapterViewFragment.class.getName()).commit();
                break;
            default:
                break;
        }

        // 设置回调
        mTab.setCoreAction(this);

        // Java注入
        addJavaInterface(mTab, context);
    }

    private void addJavaInterface(Tab tab, Context context) {
        // The bridge gets the action object itself and wraps it in its own weak reference; the
        // Application context is passed so the bridge never holds the Activity directly.
        tab.addJavascriptInterface(new JsBridge(mDisposable, rxPermissions, tab, mCoreTabAction.get(), (Application) context.getApplicationContext()),
                "yspCheckIn");

    }

    /**
     * Static and weakly referencing the tab, action and disposable, so page script that keeps the
     * bridge alive does not pin the tab.
     */
    private static class JsBridge {

        private WeakReference<Tab> mTab;
        private WeakReference<CoreTabAction> mCoreTabAction;
        private RxPermissions rxPermissions;
        private WeakReference<CompositeDisposable> mDisposable;
        private Application application;
        private Context mContext;


        public JsBridge(CompositeDisposable disposable, RxPermissions rxPermissions, Tab tab, CoreTabAction action, Application application) {
            mTab = new WeakReference<>(tab);
            mCoreTabAction = new WeakReference<>(action);
            this.rxPermissions = rxPermissions;
            // Falls back to building RxPermissions from the tab's own context, which must then
            // also be an Activity.
            if (this.rxPermissions == null) {
                this.rxPermissions = new RxPermissions((Activity) tab.context());
            }
            mDisposable = new WeakReference<>(disposable);
            this.application = application;
        }

        /**
         * 获取定位信息
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void locationBegin() {
            // Returns silently once the tab or the subscription container has been collected.
            if (mDisposable.get() == null || mTab.get() == null) {
                return;
            }
            // The location is fetched on the io scheduler and delivered on the main thread before
            // the page is touched; errors are only printed.
            mDisposable.get().add(
                    LocationManager.getInstance().getRecentLocation(application)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    (address) -> {
                                        // 获取位置信息
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("address", address);
                                        jsonObject.put("uuid", mCoreTabAction.get().getCurrentUser().userID);
                                        // The JSONObject's text becomes a JS object literal, e.g.
                                        // javascript:setLocation({"address":"…","uuid":"…"}).
                                        mTab.get().loadAppUrl("javascript:setLocation(" + jsonObject + ")");
                                    },
                                    Throwable::printStackTrace
                            )
            );
        }

        /**
         * 打开相机
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openCamera() {

            if (mDisposable.get() == null || mTab.get() == null || rxPermissions == null || mCoreTabAction.get() == null) {
                return;
            }

            // On grant the host launches with a null intent and GET_IMAGE_BY_CAMERA, and the
            // picture comes back through onActivityResult; on denial a toast asks the user to
            // allow camera permission.
            mDisposable.get().add(
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(
                                    granted -> {
                                        if (granted) {
                                            mCoreTabAction.get().launchActivityForResult(null, PhotoTool.GET_IMAGE_BY_CAMERA);
                                        } else {
                                            ToastTool.show(application, "请允许相机权限才能使用相机");
                                        }
                                    }
                            )
            );
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getUserInfo() throws JSONException {
            // Reads "userName" and "name" from the "ip" preferences, defaulting to empty strings,
            // and returns them as {"loginName":…,"name":…}.
            JSONObject jsonObject = new JSONObject();
            mContext = application.getApplicationContext();
            String userName = mContext.getSharedPreferences("ip", Context.MODE_PRIVATE).getString("userName", "");
            String name = mContext.getSharedPreferences("ip", Context.MODE_PRIVATE).getString("name", "");

            jsonObject.put("loginName", userName);
            jsonObject.put("name", name);
            return jsonObject.toString();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String checkInServerAddress() {
            // Gives script an empty string rather than failing when the tab is gone.
            if (mTab == null || mTab.get() == null) {
                return "";
            }
            return mTab.get().getTabUrl();
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean isGpsOpen() {
            // Reports GpsTool's answer for the application context straight to script.
            if (!GpsTool.isOPen(application)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Implemented by the host that owns the tabs; appType lets it tell the two content kinds
     * apart.
     */
    public interface CoreTabAction {


        void canNotBack();

        void canNotForward();

        void setAddressBarUrl(String url, int appType);

        void updateProgressBar(int progress, int appType);

        void onReceivedTitle(String title);

        void launchActivity(Intent intent);

        void launchActivityForResult(Intent intent, int requestCode);

        User getCurrentUser();
    }

    /**
     * These delegating methods dereference mTab with no check, so they need privateInit to have
     * produced a tab.
     */
    public void activate() {
        mTab.activate();
    }

    public void deactivate() {
        mTab.deactivate();
    }

    public void loadUrl(String url) {
        mTab.loadAppUrl(url);
    }

    public void reload() {
        mTab.refresh();
    }

    public void goBack() {
        mTab.goBack();
    }

    public void goForward() {
        mTab.goForward();
    }

    public void capture() {
        mTab.capture();
    }

    public boolean isLoadFinish() {
        return mTab.isLoadFinish();
    }

    public void stopLoading() {
        mTab.stopCoreLoading();
    }

    public Album getAlbum() {
        return mTab.getAlbum();
    }

    /**
     * After this the forwarding callbacks return early because mCoreTabAction is null. A bridge
     * call that still reaches the disposed CompositeDisposable has its new subscription disposed
     * at once.
     */
    public void destroy() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        mCoreTabAction = null;
        rxPermissions = null;
        if (mTab != null) {
            mTab.coreDestroy();
        }
    }

    public void lifeCycleOnResume() {
        mTab.lifeCycleOnResume();
    }

    public void lifeCycleOnPause() {
        mTab.lifeCycleOnPause();
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mTab.setGestureDetector(gestureDetector);
    }


    @Override
    public void canNotBack() {
        // mCoreTabAction is null after destroy, and get() is null once the host has been
        // collected.
        if (mCoreTabAction == null || mCoreTabAction.get() == null) {
            return;
        }
        mCoreTabAction.get().canNotBack();
    }

    @Override
    public void canNotForward() {
        if (mCoreTabAction == null || mCoreTabAction.get() == null) {
            return;
        }
        mCoreTabAction.get().canNotForward();
    }

    @Override
    public void setAddressBarUrl(String url) {
        if (mCoreTabAction == null || mCoreTabAction.get() == null) {
            return;
        }
        // Tags the URL with the app type so the host can treat web and adapter tabs differently.
        mCoreTabAction.get().setAddressBarUrl(url, mCoreTabCfg.application.appType);
    }

    @Override
    public void updateProgress(int newProgress) {
        if (mCoreTabAction == null || mCoreTabAction.get() == null) {
            return;
        }
        mCoreTabAction.get().updateProgressBar(newProgress, mCoreTabCfg.application.appType);
    }

    @Override
    public void onReceivedTitle(String title) {
        if (mCoreTabAction == null || mCoreTabAction.get() == null) {
            return;
        }
        mCoreTabAction.get().onReceivedTitle(title);
    }

    /**
     * Only stored here; whoever reads it decides what toolbar visibility means.
     */
    public boolean isIsShowToolBar() {
        return mIsShowToolBar;
    }

    public void setIsShowToolBar(boolean isShow) {
        mIsShowToolBar = isShow;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only a successful camera capture; a cancelled one falls through the remaining
        // branches, which test other request codes.
        if (requestCode == PhotoTool.GET_IMAGE_BY_CAMERA && resultCode == Activity.RESULT_OK) {
            // 从相机的缓存中获取到图片的路径
            String imagePath = PhotoTool.getImageAbsolutePath(mTab.context(), PhotoTool.imageUriFromCamera);

            // 转换为bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decodes the full image; decodeFile returns null for a missing or undecodable file,
            // which ends the handling here.
            Bitmap tempBitmap = BitmapFactory.decodeFile(imagePath);

            // 非法的图片格式
            if (tempBitmap == null) {
                return;
            }

            // 对bitmap进行压缩
            Bitmap bitmap = BitmapTool.resizeBitmap(640, 640, tempBitmap);
            // 释放tempBitmap
            tempBitmap.recycle();

            // 对bitmap进行加密，从而变成string,从而交给javascript
            String bitmapString = "";
            try {
                // If conversion throws, bitmapString stays empty and the check below sends nothing
                // to the page.
                bitmapString = CoreAes.encodeBase64(PictureTool.bitmap2Bytes(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(bitmapString)) {
                // The Base64 text is passed as a single-quoted JS string argument to the page's
                // setImageData.
                mTab.loadAppUrl("javascript:setImageData('" + bitmapString + "')");
            }
        } else if (requestCode == 260) {
            if (mTab instanceof CoreWebView) {
                ((CoreWebView) mTab).onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == CoreObject.QR_CODE_REQUEST_CODE) {
            // The scanner can return without an intent, and then there is nothing to deliver.
            if (data == null) {
                return;
            }
            String result = data.getStringExtra("scan.result");
            if (!TextUtils.isEmpty(result)) {
                // The cast expects a web tab here. The callback name comes from the web view's
                // mCoreObject, and JSONObject.quote escapes the result, so ab"c arrives as
                // "ab\"c".
                CoreWebView webView = (CoreWebView) mTab;
                // 扫码结果作为JS字符串字面量传入
                webView.loadUrl("javascript:" + webView.mCoreObject.mCallBack + "(" + JSONObject.quote(result) + ")");
            }
        }
    }
}
