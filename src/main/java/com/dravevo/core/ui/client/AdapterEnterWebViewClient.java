/*
 * Serves web content for an EnterWebView from local files and bundled assets in place of network
 * requests, and logs resource timing and runs a periodic heartbeat. When an AdapterTarget is
 * given, its manifest drives the runtime version folder, regex redirects and mime-type filtering.
 * Without one, only the bridge scheme, the init-script substitutions and the URL override hooks
 * apply. shouldInterceptLoadRequest tries its sources in a fixed order and returns null to let the
 * engine fetch normally. onReceivedResponseHeaders records Content-Length per URL so that
 * onReceivedResponse can log it, and loads of runtimeEngineWithApp.html drive a heartbeat counter
 * shared by all instances.
 */
package com.dravevo.core.ui.client;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import com.dravevo.core.manager.XCloudSDKManager;
import com.dravevo.core.model.AdapterTarget;
import com.dravevo.core.model.DataProfile;
import com.dravevo.core.model.HeartBeat;
import com.dravevo.core.model.InterceptModel;
import com.dravevo.core.model.OverrideRegexModel;
import com.dravevo.core.net.SDKNet;
import com.dravevo.core.ui.view.EnterWebView;
import com.dravevo.core.utils.FileUtils;
import com.dravevo.core.utils.MimeTypeUtils;
import com.dravevo.core.utils.YspLogUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromiun.net.GURLUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Publisher;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public final class AdapterEnterWebViewClient extends EnterWebViewClient {
    /**
     * Shared by every instance: it is decremented on each runtimeEngineWithApp.html response and
     * reset to the server's valid count after a verified heartbeat. It starts at 0, so the first
     * such page load drops it to -1 and already sends a heartbeat.
     */
    private static int mValidCount;
    private AdapterTarget mAdapterTarget;
    private String mHomeURL = "";
    /**
     * Content-Length header per request URL, written in onReceivedResponseHeaders and removed when
     * onReceivedResponse logs that URL.
     */
    private Map<String, String> resLengthMap = new HashMap<>();
    /**
     * Lock held while heartBeatCheck decrements and tests the counter.
     */
    private final Object object = new Object();

    private AdapterEnterWebViewClient(EnterWebView view, OnEnterWebViewClientInteractionListener listener) {
        super(view, listener);
    }

    /**
     * 自适配的客户端
     *
     * @param view
     * @param adapterTarget
     * @param listener
     */
    public AdapterEnterWebViewClient(EnterWebView view, String homeURL, AdapterTarget adapterTarget, OnEnterWebViewClientInteractionListener listener) {
        this(view, listener);
        this.mHomeURL = homeURL;
        // A null target turns off every adapter branch: interception then handles only the
        // enterplorer scheme and the init scripts, and onLoadFinished runs the auto-login script.
        this.mAdapterTarget = adapterTarget;
    }


    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        // Without a listener, no hook can claim the URL and it goes straight to the scheme check
        // below.
        if (mEnterWebViewClientInteractionListener != null) {
            // The listener gets first refusal; returning true means it handled the URL and the
            // view loads nothing.
            if (mEnterWebViewClientInteractionListener.shouldLoadUrlSelf(view, url)) {
                return true;
            }
            mEnterWebViewClientInteractionListener.onWebViewUrlChanged(url);
            Uri uri = Uri.parse(url);
            if (uri == null) {
                view.loadUrl(url);
                return true;
            }
            final boolean isNotAdapter = mAdapterTarget == null;
            // Override matching applies only in non-adapter mode.
            if (isNotAdapter && mEnterWebViewClientInteractionListener.matchOverrideUrl(url)) {
                return true;
            }
        }
        // Bridge URLs go to the base class, which decodes them and hands them to the EnterWebView
        // bridge.
        if (url.startsWith("enterbridge://")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // Every other URL is loaded in this same view, and true reports the navigation as handled.
        view.loadUrl(url);
        return true;
    }

    /**
     * Tries local sources in order and returns the first one that opens; any miss falls through to
     * the next, and null at the end lets the engine fetch from the network. The mime type is
     * derived from the encoded path so that each substituted stream gets a matching content type.
     */
    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        String requestUrl = request.getUrl().toString();
        Uri uri = Uri.parse(requestUrl);
        if (uri == null) {
            return null;
        }
        String encodedPath = uri.getEncodedPath();
        // A request with no path is never intercepted.
        if (TextUtils.isEmpty(encodedPath)) {
            return null;
        }
        String mimeType = MimeTypeUtils.getMimeType(view.getContext(), encodedPath);


        if (requestUrl.startsWith("enterplorer://")) {
            String url = uri.getHost() + encodedPath;
            String base = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "xcloud2json";
            String local = base + File.separator + url;
            try {
                return super.createXWalkWebResourceResponse(mimeType, ENCODING, new FileInputStream(fileInside(base, local)));
            } catch (FileNotFoundException e) {
            }
        }
        // 注入逻辑
        if (mAdapterTarget != null) {
            // 拦截注入 init.js文件
            if (encodedPath.endsWith("ysp_init.js")) {
                // The versioned copy wins over the bundled asset below; e.g. runtime version
                // ^2.3.1 reads files/engine/2.+/_init.js, and any failure falls back to the asset.
                try {
                    // 加载指定版本的启动文件
                    String runtimeVersion = getRuntimeVersion();
                    String filePath = view.getContext().getFilesDir().getPath() + File.separator + runtimeVersion + File.separator + "_init.js";
                    return super.createXWalkWebResourceResponse(mimeType, ENCODING, new FileInputStream(filePath));
                } catch (Exception e) {
                }
            }
        }
        // Also reached in adapter mode when the versioned file could not be opened.
        if (encodedPath.endsWith("ysp_init.js")) {
            try {
                // 加载_init.js内容
                String content = FileUtils.readAssertResource(view.getContext(), "_init.js");
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content.getBytes());
                return super.createXWalkWebResourceResponse(mimeType, ENCODING, byteArrayInputStream);
            } catch (Exception e) {
            }
        }

        // 拦截head端init.js文件
        if (encodedPath.endsWith("ysp_head_init.js")) {
            try {
                // The head init script is replaced by the bundled empty asset, so the page's own
                // copy does not run.
                return super.createXWalkWebResourceResponse(mimeType, ENCODING, view.getContext().getAssets().open("empty"));
            } catch (Exception e) {
            }
        }

        // 拦截body端init.js文件
        if (encodedPath.endsWith("ysp_body_init.js")) {
            try {
                // The body init script is served from the bundled body_init.js asset.
                return super.createXWalkWebResourceResponse(mimeType, ENCODING, view.getContext().getAssets().open("body_init.js"));
            } catch (Exception e) {
            }
        }

        // 自适配逻辑
        if (mAdapterTarget != null) {


            // 重定向
            String redirectFileName = getOverrideTargetUrl(requestUrl);
            // An empty result means no manifest regex matched the URL.
            if (!TextUtils.isEmpty(redirectFileName)) {
                String base = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "xcloud2json";
                // The redirect target is scope/targetURL under files/web/xcloud2json and must
                // resolve inside that folder.
                String local = base + File.separator + redirectFileName;
                try {
                    return super.createXWalkWebResourceResponse(mimeType, ENCODING, new FileInputStream(fileInside(base, local)));
                } catch (Exception e) {
                    // ignore 本地文件不存在重定向后静默降级处理
                }
            }


            // 判断是否是加载 engine/version/xcloud2json/** 静态文件
            String runtimeVersion = getRuntimeVersion();
            // Matches paths such as /engine/2.+/xcloud2json/..., built from the literal folder
            // name returned by getRuntimeVersion. Everything after the first xcloud2json/ is
            // looked up under files/web/xcloud2json; e.g. /engine/2.+/xcloud2json/css/a.css reads
            // files/web/xcloud2json/css/a.css.
            if (encodedPath.startsWith(File.separator + runtimeVersion + File.separator + "xcloud2json")) {
                try {
                    String base = view.getContext().getFilesDir().getPath() + File.separator + "web" + File.separator + "xcloud2json";
                    String local = base + File.separator + encodedPath.substring(encodedPath.indexOf("xcloud2json/") + "xcloud2json/".length());
                    return super.createXWalkWebResourceResponse(mimeType, ENCODING, new FileInputStream(fileInside(base, local)));
                } catch (Exception e) {
                    // ignore 本地文件不存在重定向后静默降级处理
                }
            }
            // 判断是否是加载版本文件夹下的动态文件
            if (encodedPath.startsWith(File.separator + runtimeVersion)) {
                try {
                    String local = view.getContext().getFilesDir().getPath() + encodedPath;
                    String base = view.getContext().getFilesDir().getPath() + File.separator + runtimeVersion;
                    return super.createXWalkWebResourceResponse(mimeType, ENCODING, new FileInputStream(fileInside(base, local)));
                } catch (Exception e) {
                    // ignore 本地文件不存在重定向后静默降级处理
                }
            }
            // 拦截过滤res资源
            if (!TextUtils.isEmpty(mimeType)) {
                // Matching resources are answered with the empty asset instead of being
                // downloaded; if that asset cannot be opened, null lets the real request proceed.
                if (shouldFilterResource(requestUrl, mimeType)) {
                    try {
                        return super.createXWalkWebResourceResponse(mimeType, ENCODING, view.getContext().getAssets().open("empty"));
                    } catch (Exception e) {
                        return null;
                    }
                }
            }

        }
        return null;
    }


    /**
     * 返回位于 baseDir 目录内的文件，否则抛出 FileNotFoundException
     *
     * @param baseDir
     * @param path
     * @return
     */
    private static File fileInside(String baseDir, String path) throws FileNotFoundException {
        try {
            // Both paths are canonicalized so '..' segments and symbolic links are resolved before
            // comparing; e.g. base/../other resolves outside base and is rejected.
            String base = new File(baseDir).getCanonicalPath();
            File target = new File(path).getCanonicalFile();
            // The separator suffix stops a sibling such as xcloud2json-old from passing as inside
            // xcloud2json, and it also rejects the base directory itself.
            if (target.getPath().startsWith(base + File.separator)) {
                return target;
            }
        } catch (IOException e) {
            // fall through
        }
        // Canonicalization errors and outside paths are both reported as FileNotFoundException,
        // which every caller treats as a missing file.
        throw new FileNotFoundException(path);
    }

    /**
     * 重定向文件获取
     *
     * @param url
     * @return
     */
    private String getOverrideTargetUrl(String url) {
        // Requires a non-null mAdapterTarget; callers only reach this in adapter mode.
        List<OverrideRegexModel> overrideRegexModels = mAdapterTarget.xCloudManifest.overrideRegexModels;
        if (overrideRegexModels != null && overrideRegexModels.size() > 0) {
            for (OverrideRegexModel overrideRegexModel : overrideRegexModels) {
                List<String> matcherList = overrideRegexModel.matcherList;
                if (matcherList != null) {

                    for (String str : matcherList) {
                        // 判断url是否匹配注册正则
                        try {
                            // Each pattern must match the whole URL. The first match across all
                            // models wins and returns scope/targetURL, e.g. shop/index.html for
                            // scope shop and targetURL index.html.
                            if (url.matches(str)) {
                                return mAdapterTarget.xCloudManifest.scope + File.separator + overrideRegexModel.targetURL;
                            }
                        } catch (Exception e) {
                            // An invalid pattern is printed and skipped so the remaining patterns
                            // are still tried.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 判断文件是否过滤的这种类型
     *
     * @param url
     * @param mimeType
     * @return
     */
    private boolean shouldFilterResource(String url, String mimeType) {
        if (mAdapterTarget.xCloudManifest.options != null && mAdapterTarget.xCloudManifest.options.interceptModel != null) {
            InterceptModel interceptModel = mAdapterTarget.xCloudManifest.options.interceptModel;
            List<String> ignoreResMatcherList = interceptModel.ignoreResMatcherList;
            if (ignoreResMatcherList != null) {
                // The ignore list is checked first, so a URL matching any ignore pattern is never
                // filtered, even if its mime type is listed.
                for (String ignore : ignoreResMatcherList) {
                    try {
                        if (url.matches(ignore)) {
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (interceptModel.types != null) {
                for (String type : interceptModel.types) {
                    // This is a substring test on the mime type, e.g. type image filters both
                    // image/png and image/jpeg.
                    if (mimeType.contains(type)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * 获取注册的版本号
     *
     * @return
     */
    private String getRuntimeVersion() {
        // Requires a non-null mAdapterTarget.
        String runtimeVersion = mAdapterTarget.xCloudManifest.runtimVersion;
        if (!TextUtils.isEmpty(runtimeVersion)) {
            // A caret range keeps only the major number: ^2.3.1 becomes 2.+, giving engine/2.+. A
            // plain version such as 2.3.1 is used unchanged, and a null or empty one gives just
            // engine/.
            if (runtimeVersion.startsWith("^")) {
                String digit = runtimeVersion.replace("^", "").split("\\.")[0];
                runtimeVersion = digit + ".+";
            }
        } else {
            runtimeVersion = "";
        }
        return "engine" + File.separator + runtimeVersion;
    }

    @Override
    public void onLoadStarted(XWalkView view, String url) {
        super.onLoadStarted(view, url);
        if (mAdapterTarget != null) {
            // URLs containing the runtime version folder are logged as local resources and all
            // others as network ones; onReceivedResponse applies the same test to close the
            // matching entry.
            if (url.contains(getRuntimeVersion())) {
                startLocalResLog(url);
            } else {
                startNetResLog(url);
            }
        }
    }

    /**
     * 监听所有资源的加载
     *
     * @param view
     * @param request
     * @param response
     */
    @Override
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
        super.onReceivedResponseHeaders(view, request, response);
        if (mEnterWebViewClientInteractionListener != null) {
            mEnterWebViewClientInteractionListener.onReceivedResponseHeaders(view, request, response);
        }
        if (mAdapterTarget != null) {
            Map<String, String> responseHeaders = response.getResponseHeaders();
            // Only lengths present in the headers are recorded; without the header,
            // onReceivedResponse logs 0.
            if (responseHeaders.containsKey("Content-Length")) {
                resLengthMap.put(request.getUrl().toString(), responseHeaders.get("Content-Length"));
            }
        }
    }

    @Override
    public void onReceivedResponse(XWalkView view, String url) {
        super.onReceivedResponse(view, url);
        // Runs in both modes, so every response for the runtime engine page counts the heartbeat
        // counter down.
        if (url.contains("runtimeEngineWithApp.html")) {
            YspLogUtils.d("heart beat : check");
            heartBeatCheck();
        }
        if (mAdapterTarget != null) {

            // A URL with no recorded headers logs length 0. The entry is removed once used, so a
            // repeated load starts fresh.
            String length = "0";
            if (resLengthMap.containsKey(url)) {
                length = resLengthMap.get(url);
                resLengthMap.remove(url);
            }
            if (url.contains(getRuntimeVersion())) {
                endLocalResLog(url, length);
            } else {
                endNetResLog(url, length);
            }
        }
    }


    /**
     * 心跳检测
     */
    @SuppressLint("CheckResult")
    private void heartBeatCheck() {
        synchronized (object) {
            mValidCount--;
            // A check is sent only once the counter reaches 3 or lower. For example, after the
            // server grants 10, six more engine page loads bring it to 4 and the seventh triggers
            // the next heartbeat.
            if (mValidCount <= 3) {
                YspLogUtils.d("heart beat : start");
                final DataProfile dataProfile = XCloudSDKManager.getInstance().getEntityProfile().dataProfile;
                // The sum is computed over the decrypted company ID, while the request below sends
                // the plain company ID.
                String sdk = dataProfile.company.decryption.companyID;
                long timestamp = System.currentTimeMillis();
                String deviceToken = dataProfile.deviceToken;
                String deviceId = dataProfile.uuid;
                String sdkSumStr = getHeartBeatSdkSum(sdk, timestamp, deviceToken, deviceId);

                String sdkStr = dataProfile.company.companyID;
                SDKNet.instance().heartBeat(sdkStr, timestamp, deviceToken, deviceId, sdkSumStr)
                        .flatMap(new Function<HeartBeat, Publisher<Integer>>() {
                            @Override
                            public Publisher<Integer> apply(HeartBeat heartBeat) throws Exception {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("token", dataProfile.deviceToken);
                                jsonObject.put("count", heartBeat.validCount);
                                jsonObject.put("timestamp", heartBeat.timestamp);
                                jsonObject.put("sdk_sum", heartBeat.sdkSum);
                                jsonObject.put("deviceId", dataProfile.uuid);
                                String checkSum = GURLUtils.checkSum(jsonObject.toString());
                                if (!TextUtils.isEmpty(checkSum) && "check success".equalsIgnoreCase(checkSum)) {
                                    return Flowable.just(heartBeat.validCount);
                                }
                                return Flowable.error(new RuntimeException("心跳检测异常"));
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                mValidCount = integer;
                                YspLogUtils.d("heart beat success：" + integer);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A failed heartbeat only logs, so the counter stays at 3 or below
                                // and the next engine page load retries.
                                YspLogUtils.d("heart beat failed：" + throwable.toString());
                            }
                        });
            }
        }
    }

    private String getHeartBeatSdkSum(String sdk, long timestamp, String deviceToken, String deviceId) {
        // The four fields are summed as one JSON string by GURLUtils.getSDKSum; a JSONException
        // only leaves the remaining fields out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdk", sdk);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("token", deviceToken);
            jsonObject.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return GURLUtils.getSDKSum(jsonObject.toString());
    }

    /**
     * 加载本地资源开始
     *
     * @param url
     */
    private void startLocalResLog(String url) {
        if (mAdapterTarget != null) {
            // Each log entry carries the manifest scope and the raw runtime version, not the
            // resolved folder name.
            YspLogUtils.localResStart(url, mAdapterTarget.xCloudManifest.scope, mAdapterTarget.xCloudManifest.runtimVersion);
        }
    }

    /**
     * 加载本地资源结束
     *
     * @param url
     * @param length
     */
    private void endLocalResLog(String url, String length) {
        if (mAdapterTarget != null) {
            YspLogUtils.localResEnd(url, mAdapterTarget.xCloudManifest.scope, mAdapterTarget.xCloudManifest.runtimVersion, length);
        }
    }

    /**
     * 加载网路资源开始
     *
     * @param url
     */
    private void startNetResLog(String url) {
        if (mAdapterTarget != null) {
            YspLogUtils.netResStart(url, mAdapterTarget.xCloudManifest.scope, mAdapterTarget.xCloudManifest.runtimVersion);
        }
    }

    /**
     * 加载网路资源结束
     *
     * @param url
     * @param length
     */
    private void endNetResLog(String url, String length) {
        if (mAdapterTarget != null) {
            YspLogUtils.netResEnd(url, mAdapterTarget.xCloudManifest.scope, mAdapterTarget.xCloudManifest.runtimVersion, length);
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        // Only in non-adapter mode, and only when the view has a URL, the page's autoYSPlogin
        // function is called before the base class dispatches startup bridge messages.
        if (!TextUtils.isEmpty(view.getUrl()) && mAdapterTarget == null) {
            view.loadUrl("javascript: autoYSPlogin();");
        }
        super.onLoadFinished(view, url);
    }
}
