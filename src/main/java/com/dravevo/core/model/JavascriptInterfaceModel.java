/*
 * Exposes methods to page JavaScript, annotated for both XWalkView and the platform WebView, and
 * forwards most of them to a weakly held host listener. Calls that change UI are posted to a
 * Handler bound to the constructing thread. Queries that must return a value run on the calling
 * thread and answer directly, such as the menu, XPath and credential getters. Auto-login lookups
 * use the URL stripped of _ysp_appid and _ysp_appname, check that the URL belongs to the page
 * being shown, and use a ten-minute window since the last SSO timestamp. Messages between the main
 * view and a second face view are queued per target until pageReadyForWebView reports that view
 * ready, and setReload and destroy drop those queues.
 */
package com.dravevo.core.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.ui.view.FaceWebView;
import com.dravevo.core.utils.CommonUtils;
import com.dravevo.core.utils.YspLogUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class JavascriptInterfaceModel {

    private XWalkView mWebView;
    /**
     * Last URL that page script reported through setTargetURL, returned unchanged by getPcUrl; it
     * starts as an empty string.
     */
    private String mPcUrl = "";
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; every
     * posted Runnable below runs there, and destroy removes any that have not run yet.
     */
    private Handler mHandler;
    private AdapterTarget mAdapterTarget;
    /**
     * Held weakly so the bridge does not keep the listener alive; each use checks get() for null,
     * and once the listener is collected every call becomes a no-op or returns its default.
     */
    private WeakReference<OnJavascriptInterfaceModelInteractionListener> mJavascriptInterfaceModelInteractionListener;
    private boolean mIsDebug;
    /**
     * Adapter target URL with _ysp_appid and _ysp_appname removed; getModel sends it encoded and
     * also uses it for the auto-login check.
     */
    private String mUrl;
    /**
     * Log levels that saveLog lets through, taken from the SDK manager's company profile at
     * construction.
     */
    private List<String> mLogs;

    /******************* start of 2 connector  ********************/
    private boolean isSupport2WebView;

    /**
     * Target for role "0" messages, set through setFaceWebView; it must be set before any message
     * for the face view is loaded or flushed.
     */
    private WebView mFaceView;

    /**
     * Set when pageReadyForWebView gets a role other than "0"; while false, sendMessage queues
     * role "0" messages in backMessage instead of loading them into mFaceView.
     */
    private boolean isFaceReady;
    /**
     * Set when pageReadyForWebView gets role "0"; while false, messages for every other role wait
     * in faceMessage.
     */
    private boolean isBackReady;

    /**
     * Queue of javascript: URLs bound for the main view mWebView, flushed in insertion order when
     * role "0" reports ready.
     */
    private Vector<String> faceMessage;
    /**
     * Queue of javascript: URLs bound for mFaceView, flushed in insertion order when a role other
     * than "0" reports ready.
     */
    private Vector<String> backMessage;
    /******************* end of 2 connector  ********************/

    public JavascriptInterfaceModel(String adapterUrl, XWalkView view, AdapterTarget target, boolean isDebug,
            OnJavascriptInterfaceModelInteractionListener listener) {
        // The queues start empty and both ready flags start false; two-view mode stays off until
        // setSupport2WebView is called.
        isSupport2WebView = false;
        mUrl = "";
        isFaceReady = false;
        isBackReady = false;
        faceMessage = new Vector<>();
        backMessage = new Vector<>();
        mPcUrl = "";
        mHandler = new Handler();
        mIsDebug = false;
        mUrl = adapterUrl;
        // Strips the same two parameters that the auto-login lookups strip, so the stored URL
        // matches their keys.
        mUrl = CommonUtils.removeParams(mUrl, new String[] {"_ysp_appid", "_ysp_appname"});
        mWebView = view;
        mIsDebug = isDebug;
        mAdapterTarget = target;
        mJavascriptInterfaceModelInteractionListener = new WeakReference<>(listener);
        // Requires the SDK manager's entity profile, with its company log settings, to be loaded
        // before this object is constructed.
        mLogs = XCloudSDKManager.getInstance().getEntityProfile().dataProfile.company.logInfos;
    }

    /**
     * Javascript调了此方法，关闭窗体
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void closeWindow() {
        // Bridge calls can arrive off the Handler's thread, so the listener call is posted there;
        // closeWindow returns before the listener runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().closeWindow();
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setTargetURL(String url) {
        // Stored as given, with no posting; the host reads it back through getPcUrl.
        mPcUrl = url;
    }

    /**
     * Javascript调了此方法，返回到上一窗口
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void back() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().onBack();
                }
            }
        });
    }


    /**
     * 弃用
     */
    @Deprecated
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void loadFinished() {
        // Posts onLoadAdapter to the listener in the same way as the other UI calls.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().onLoadAdapter();
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getMenu() {
        // Not posted, because the string must be returned synchronously; it runs on the calling
        // bridge thread and gives an empty string when the listener is gone.
        if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            return mJavascriptInterfaceModelInteractionListener.get().getMenu();
        }
        return "";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUserElementXPath(String URL) {
        // The lookup key drops the same two parameters as mUrl, so a page URL carrying
        // _ysp_appname or _ysp_appid still finds its config.
        String url = CommonUtils.removeParams(URL, new String[] {"_ysp_appname", "_ysp_appid"});
        if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            AutoLoginModel autoLoginModel = mJavascriptInterfaceModelInteractionListener.get().getAutoLoginConfig(url);
            if (autoLoginModel != null) {
                String xpath = autoLoginModel.getUserNameXPath();
                if (!TextUtils.isEmpty(xpath)) {
                    return xpath;
                }
            }
        }
        // Returns the four-letter text "null", not a Java null, when there is no listener, no
        // config or an empty XPath, so page script has to compare against that text.
        return "null";
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPassElementXPath(String URL) {
        // Same lookup as getUserElementXPath, returning the password field's XPath or the text
        // "null".
        String url = CommonUtils.removeParams(URL, new String[] {"_ysp_appname", "_ysp_appid"});
        if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            AutoLoginModel autoLoginModel = mJavascriptInterfaceModelInteractionListener.get().getAutoLoginConfig(url);
            if (autoLoginModel != null) {
                String xpath = autoLoginModel.getPasswordXPath();
                if (!TextUtils.isEmpty(xpath)) {
                    return xpath;
                }
            }
        }
        return "null";
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getSubmitElementXPath(String URL) {
        // Same lookup again, returning the submit button's XPath or the text "null".
        String url = CommonUtils.removeParams(URL, new String[] {"_ysp_appname", "_ysp_appid"});
        if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            AutoLoginModel autoLoginModel = mJavascriptInterfaceModelInteractionListener.get().getAutoLoginConfig(url);
            if (autoLoginModel != null) {
                String xpath = autoLoginModel.getSubmitBtnXPath();
                if (!TextUtils.isEmpty(xpath)) {
                    return xpath;
                }
            }
        }
        return "null";
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getCertElementXPath(String URL) {
        // Answers "null" for every URL passed.
        return "null";
    }

    /**
     * 获取自动登录時的用户名
     *
     * @return 用户名
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUsername(String URL) {
        String url = CommonUtils.removeParams(URL, new String[] {"_ysp_appname", "_ysp_appid"});
        // A username is only given when the URL shares its scheme and authority with the page
        // currently shown in mWebView.
        if (isPageSite(url) && (mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            // Milliseconds since the listener's last SSO timestamp; 10 * 60 * 1000 is 600000 ms.
            // Example: a stamp 300000 ms old gives 300000 < 600000, so an empty username is
            // returned.
            long lastLoginInterval = System.currentTimeMillis() - mJavascriptInterfaceModelInteractionListener.get().getLastSSOTimeStamp();
            if (lastLoginInterval < 10 * 60 * 1000) {
                return "";
            }
            AutoLoginModel autoLoginModel = mJavascriptInterfaceModelInteractionListener.get().getAutoLoginConfig(url);
            if (autoLoginModel != null) {
                String username = autoLoginModel.getUserName();
                if (!TextUtils.isEmpty(username)) {
                    return username;
                }
            }
        }
        return "";
    }

    /**
     * 获取自动登录時的密码
     *
     * @return 密码
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getPassword(String URL) {
        String url = CommonUtils.removeParams(URL, new String[] {"_ysp_appname", "_ysp_appid"});
        // Unlike getUsername, this has no ten-minute check; instead, returning a non-empty
        // password refreshes the SSO timestamp, so getUsername and isEnableAutoLogin report
        // nothing for the next ten minutes.
        if (isPageSite(url) && (mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            AutoLoginModel autoLoginModel = mJavascriptInterfaceModelInteractionListener.get().getAutoLoginConfig(url);
            if (autoLoginModel != null) {
                String pass = autoLoginModel.getPassword();
                if (!TextUtils.isEmpty(pass)) {
                    mJavascriptInterfaceModelInteractionListener.get().updateSSOTimeStamp(System.currentTimeMillis());
                    return pass;
                }
            }
        }
        return "";
    }

    /**
     * Whether url has the scheme, host and port of the page the view shows, so that a page gets
     * only its own site's account. The view is asked on the main thread.
     */
    private boolean isPageSite(String url) {
        // getUrl is wrapped in a FutureTask so the value can be produced on the main thread and
        // handed back to this thread.
        FutureTask<String> pageUrl = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return mWebView.getUrl();
            }
        });
        // On the main thread the task runs inline, because posting it there and then blocking in
        // get() would wait forever on that thread's own queue.
        if (Looper.myLooper() == Looper.getMainLooper()) pageUrl.run();
        else new Handler(Looper.getMainLooper()).post(pageUrl);
        try {
            // get() blocks until the posted task has run on the main thread.
            Uri page = Uri.parse(pageUrl.get());
            Uri target = Uri.parse(url);
            return page.getScheme() != null && page.getScheme().equalsIgnoreCase(target.getScheme())
                    && page.getEncodedAuthority() != null && page.getEncodedAuthority().equalsIgnoreCase(target.getEncodedAuthority());
        } catch (Exception e) {
            // Any exception while waiting for or parsing the URLs counts as a different site, so
            // no credentials are returned.
            return false;
        }
    }

    /**
     * JS日志记录
     *
     * @param message 记录內容
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void saveLog(String message) {
        try {
            // message must be a JSON object, and level defaults to "info" when absent; for
            // example, {"msg":"x"} is logged only if mLogs contains "info".
            JSONObject jsonObject = new JSONObject(message);
            String level = jsonObject.optString("level", "info");
            if (mLogs.contains(level)) {
                // Logs the whole original JSON text, not only one field.
                YspLogUtils.adapterLog(message);
            }
        } catch (JSONException e) {
            // Text that is not a JSON object is dropped silently.
            return;
        }

    }

    /**
     * 显示loading界面
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showLoading(final String msg) {
        // Posted like the other UI calls; msg is final so the Runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().showLoading(msg);
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void showLoading() {
        // The no-argument form delegates to the posting version with a built-in default message.
        showLoading("加载中，请稍候...");
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void hideLoading() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().hideLoading();
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getEnterplorerVersions() {
        if ((mJavascriptInterfaceModelInteractionListener != null) &&
                (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            // Called directly on the bridge thread; an empty string comes back when the listener
            // is gone.
            return mJavascriptInterfaceModelInteractionListener.get().getAppVersion();
        }
        return "";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openWindow(String url) {
        // Unlike closeWindow and back, this calls the listener directly on the bridge thread
        // without posting.
        if ((mJavascriptInterfaceModelInteractionListener != null) &&
                (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            mJavascriptInterfaceModelInteractionListener.get().openWindow(url);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean isDebug() {
        // Fixed at construction from the isDebug argument.
        return mIsDebug;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getAdapterInfo() {
        // Serializes the manifest with Gson only when an adapter URL is present; a target without
        // one gives an empty string even if it has a manifest.
        if ((mAdapterTarget != null) && (!TextUtils.isEmpty(mAdapterTarget.mAdapterURL))) {
            return new Gson().toJson(mAdapterTarget.xCloudManifest, XCloudManifest.class);
        }
        return "";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void openDocument(final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().yspOpenDocFile(data);
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getModel() {
        if (mAdapterTarget != null) {
            String url = mAdapterTarget.mAdapterURL;
            if (!TextUtils.isEmpty(url)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("modelURL", "xcloud2json/" + url.replace("adapter://", ""));
                    // Percent-encoded with Uri.encode, so the page has to decode it to get the
                    // plain URL back.
                    jsonObject.put("targetURL", Uri.encode(mUrl));
                    // Uses the same ten-minute SSO window and config lookup as isEnableAutoLogin
                    // describes.
                    jsonObject.put("hasAutoLogin", isEnableAutoLogin(mUrl));
                } catch (JSONException e) {

                }
                // A JSONException skips the remaining puts, so the returned object may hold only
                // the keys added before it.
                return jsonObject.toString();
            }
        }
        return "";
    }

    /**
     * True when a non-empty URL has an auto-login config and at least 600000 ms have passed since
     * the last SSO timestamp; this is the same window that getUsername applies.
     */
    public boolean isEnableAutoLogin(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
            String targetURL = CommonUtils.removeParams(url, new String[] {"_ysp_appid", "_ysp_appname"});
            long lastLoginInterval = System.currentTimeMillis() - mJavascriptInterfaceModelInteractionListener.get().getLastSSOTimeStamp();
            AutoLoginModel autoLoginModel = mJavascriptInterfaceModelInteractionListener.get().getAutoLoginConfig(targetURL);
            // Example: with a last timestamp of 0 the interval equals the current time, far above
            // 600000, so only whether a config exists decides the result.
            return lastLoginInterval >= 10 * 60 * 1000 && autoLoginModel != null;
        }
        return false;
    }

    /**
     * Host callbacks that this bridge drives; most UI actions reach them through mHandler, while
     * getMenu, getAppVersion, openWindow, getAutoLoginConfig, getLastSSOTimeStamp and
     * updateSSOTimeStamp are called on the bridge's calling thread.
     */
    public interface OnJavascriptInterfaceModelInteractionListener {
        void onBack();

        void openWindow(String url);

        void closeWindow();

        String getMenu();

        void showLoading(String msg);

        void hideLoading();

        void onCollectAdapterLog(String logInfo);

        void yspOpenDocFile(String data);

        void onLoadAdapter();

        String getAppVersion();

        void nativeEvent(NativeEventModel nativeEventModel);

        void onRefresh(String data);

        AutoLoginModel getAutoLoginConfig(String URL);

        long getLastSSOTimeStamp();

        void updateSSOTimeStamp(long timeStamp);
    }

    public void destroy() {
        if (mHandler != null) {
            // Removing callbacks with a null token drops every posted listener call and every
            // queued flush that has not run yet.
            mHandler.removeCallbacksAndMessages(null);
        }
        /******************* start of 2 connector  ********************/
        if (faceMessage != null) {
            // Queued messages are discarded, not delivered.
            faceMessage.clear();
        }
        if (backMessage != null) {
            backMessage.clear();
        }
        /******************* end of 2 connector  ********************/
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void postMessageToNative(String roleId, String value) {

    }

    /******************* start of 2 connector  ********************/

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean use2WebView() {
        // Reports the flag set by setSupport2WebView, which is false until the host enables it.
        return isSupport2WebView;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void postMessage(String roleId, String value) {
        // Delegates to sendMessage, so both names route messages the same way.
        sendMessage(roleId, value);
    }

    /**
     * 角色 "0" 的消息发往 face 视图，其余发往主视图；对端未就绪时先缓存
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void sendMessage(final String roleId, final String value) {
        // The readiness checks and queueing run in posted Runnables, in the order the calls were
        // posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Example: sendMessage("0", "hi") before the face view is ready stores javascript:
                // yspUser.onMessage(%220%22, %22hi%22) in backMessage; a later pageReadyForWebView
                // with a role other than "0" loads it into mFaceView.
                if (roleId.equals("0")) {
                    if (!isFaceReady) {
                        backMessage.add(generateJSOnMessageFunStr(roleId, value));
                        return;
                    }
                    mFaceView.loadUrl(generateJSOnMessageFunStr(roleId, value));
                    return;
                }
                // Any role other than "0" targets the main view and waits in faceMessage until
                // role "0" reports ready.
                if (!isBackReady) {
                    faceMessage.add(generateJSOnMessageFunStr(roleId, value));
                    return;
                }
                mWebView.loadUrl(generateJSOnMessageFunStr(roleId, value));
            }
        });
    }

    /**
     * Only the type "all" resets; any other value, including null, changes nothing. After a reset
     * both views must report ready again, and messages queued before it are lost.
     */
    public void setReload(String type) {
        if ("all".equals(type)) {
            isFaceReady = false;
            isBackReady = false;
            faceMessage.clear();
            backMessage.clear();
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void pageReadyForWebView(final String roleId) {
        // Role "0" marks the main view ready and flushes faceMessage into mWebView; any other role
        // marks mFaceView ready and flushes backMessage, each in insertion order.
        if (roleId.equals("0")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    isBackReady = true;
                    for (String msg : faceMessage) {
                        mWebView.loadUrl(msg);
                    }
                    faceMessage.clear();
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    isFaceReady = true;
                    for (String msg : backMessage) {
                        mFaceView.loadUrl(msg);
                    }
                    backMessage.clear();
                }
            });
        }
    }


    private String generateJSOnMessageFunStr(String roleId, String value) {
        // JSONObject.quote adds quotes and JSON escapes, then Uri.encode percent-encodes the
        // result, so each argument appears as an encoded JSON string in the javascript: URL.
        // Example: role 1 and value a b give yspUser.onMessage(%221%22, %22a%20b%22).
        return "javascript: yspUser.onMessage(" + Uri.encode(JSONObject.quote(roleId)) + ", " + Uri.encode(JSONObject.quote(value)) + ")";
    }

    /******************* end of 2 connector  ********************/

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void refresh(final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    // Posted like the other UI calls, passing data unchanged to onRefresh.
                    mJavascriptInterfaceModelInteractionListener.get().onRefresh(data);
                }
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getUserInfo() {
        // Reads a stored user-info string from a private shared-preferences file through the
        // view's Context on the calling thread, giving an empty string when it is unset.
        return mWebView.getContext().getSharedPreferences("ysp_rongCloud",
                Context.MODE_PRIVATE).getString("user_info_for_webview", "");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String collectAdapterLog(final String log) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((mJavascriptInterfaceModelInteractionListener != null) && (mJavascriptInterfaceModelInteractionListener.get() != null)) {
                    mJavascriptInterfaceModelInteractionListener.get().onCollectAdapterLog(log);
                }
            }
        });
        // Returns "success" as soon as the call is posted, before the listener has received the
        // log.
        return "success";
    }

    public String getPcUrl() {
        return mPcUrl;
    }

    /******************* start of 2 connector  ********************/
    public void setFaceWebView(FaceWebView faceWebView) {
        // Not posted, so it should be set before any message for the face view is loaded or
        // flushed.
        mFaceView = faceWebView;
    }

    public void setSupport2WebView(boolean isSupport2WebView) {
        // Only changes what use2WebView reports; sendMessage routes messages without reading this
        // flag.
        this.isSupport2WebView = isSupport2WebView;
    }
    /******************* end of 2 connector  ********************/
}
