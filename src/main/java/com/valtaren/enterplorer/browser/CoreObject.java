/*
 * Bridges a page's JavaScript to the app through the @JavascriptInterface methods. They hand the
 * page saved login fields, the signed-in user's profile with tokens, and a camera QR scan. Answers
 * that carry accounts or tokens are gated by isPageSite, which compares against mPageUrl, so
 * CoreWebViewClient must set that field as each page starts. getCurrentUserInfo and scan lazily
 * create one shared CompositeDisposable. destroy clears it and drops it, so a later call builds a
 * new one.
 */
package com.valtaren.enterplorer.browser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.CoreTabCfg;
import com.valtaren.enterplorer.entity.IMUserInfo;
import com.valtaren.enterplorer.entity.SWAData;
import com.valtaren.enterplorer.entity.SWAData_;
import com.valtaren.enterplorer.entity.Token;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.BrowserTool;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.activity.CoreQrCodeActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder.StringOrder;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreObject {
    /**
     * Request code passed to startActivityForResult for the QR activity; the scan result comes
     * back to the host activity with this code.
     */
    public static final int QR_CODE_REQUEST_CODE = 0x111;
    private Context mContext;
    private CoreTabCfg mCoreTabCfg;
    /**
     * Time of the last successful getSWAConfig answer. It starts at 0, so the first call passes
     * the five-second check.
     */
    private long mLastAutoLoginTimeStamp;
    private Box<SWAData> mSwaBox;
    /**
     * Cached after the first network reply; until it is set, getCurrentUserInfo returns an empty
     * string.
     */
    private IMUserInfo mIMUserInfo;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Callback name the page passed to scan, kept so the QR result can be matched to it. It is
     * only set once the camera permission is granted.
     */
    public String mCallBack;
    /** The address of the page the web view shows, set by CoreWebViewClient as each page starts. */
    public volatile String mPageUrl;

    public CoreObject(Context context,CoreTabCfg coreTabCfg) {
        mContext = context;
        mSwaBox = RStorage.getInstance().getBoxStore().boxFor(SWAData.class);
        mCoreTabCfg = coreTabCfg;
    }
    @JavascriptInterface
    public String getSWAConfig(String urlStr) {
        if (System.currentTimeMillis() - mLastAutoLoginTimeStamp > 5 * 1000){
            String baseUrl = "";
            Uri uri = Uri.parse(urlStr);
            // Only the page's own site gets its account.
            if (uri != null && isPageSite(urlStr)) {
                baseUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
            }
            if (!TextUtils.isEmpty(baseUrl)) {
                try {
                    SWAData swaData = mSwaBox.query().startsWith(SWAData_.url, baseUrl, StringOrder.CASE_INSENSITIVE).build().findFirst();
                    if (swaData != null && swaData.type == 1) {
                        JSONObject result = new JSONObject();
                        result.put("userNameXPath", swaData.userNameXPath);
                        result.put("passwordXPath", swaData.passwordXPath);
                        result.put("loginButtonXPath", swaData.loginButtonXPath);
                        result.put("userName", swaData.userName);
                        result.put("password", EncTool.decrypt(DeviceTool.getDevicesID(mContext.getApplicationContext()), swaData.password));
                        // Stamped only after a full result is built, so misses never delay the
                        // next attempt.
                        mLastAutoLoginTimeStamp = System.currentTimeMillis();
                        return result.toString();
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        return null;
    }
    /**
     * The first call starts an asynchronous fetch of the IM user info. If no reply has arrived by
     * the check below, it shows a toast and returns "", so the page has to call again. Once
     * mIMUserInfo is set, it returns server, company, department and user fields as JSON. Returns
     * "" when there is no tab config or profile.
     */
    @JavascriptInterface
    public String getCurrentUserInfo() throws JSONException {
        if (mCoreTabCfg != null) {
            UserProfile userProfile = mCoreTabCfg.userProfile;
            if (userProfile != null) {
                if (mIMUserInfo == null) {
                    if (mCompositeDisposable == null) {
                        mCompositeDisposable = new CompositeDisposable();
                    }
                    // Errors are swallowed and leave mIMUserInfo null, so the next call fetches
                    // again.
                    mCompositeDisposable.add(Net.getIMUserInfo(userProfile.company.companyId, userProfile.user.userID)
                            .subscribe(new Consumer<IMUserInfo>() {
                                @Override
                                public void accept(IMUserInfo imUserInfo) {
                                    mIMUserInfo = imUserInfo;
                                }
                            }, e -> {
                            }));
                }
                if (mIMUserInfo != null) {
                    JSONObject jsonObject = new JSONObject();
                    // Falls back to an empty string when no server entity is loaded.
                    jsonObject.put("managerServer", Net.sServerEntity != null ? Net.sServerEntity.serverURL : "");
                    jsonObject.put("companyId", userProfile.company.companyId);
                    jsonObject.put("companyName", userProfile.company.companyName);
                    jsonObject.put("topId", mIMUserInfo.topID);
                    jsonObject.put("departmentId", userProfile.user.userDepartmentId);
                    jsonObject.put("departmentName", mIMUserInfo.departmentName);
                    jsonObject.put("userUuid", userProfile.user.userID);
                    jsonObject.put("userName", userProfile.user.userName);
                    Box<Token> box = RStorage.getInstance().getBoxStore().boxFor(Token.class);
                    Token token = box.query().build().findFirst();
                    // The tokens go only to a page of the tab's own app.
                    if (token != null && isPageSite(BrowserTool.queryWrapper(mContext, mCoreTabCfg.application.url.trim()))) {
                        jsonObject.put("accessToken", token.accessToken);
                        jsonObject.put("refreshToken", token.refreshToken);
                    }
                    return jsonObject.toString();
                } else {
                    // Posted to the main thread, because JavaScript interface methods are called
                    // on a background thread.
                    AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                        ToastTool.show(mContext, "用户TopID获取失败");
                    });
                }
            }
        }
        return "";
    }
    /**
     * Posts to the main thread and asks for the camera permission. When it is granted, the method
     * stores the callback name and opens the QR activity for a result. A denial does nothing, and
     * an error shows a toast. mContext must be an Activity for the casts.
     */
    @JavascriptInterface
    public void scan(String callBack) {
        if(mCompositeDisposable == null){
            mCompositeDisposable = new CompositeDisposable();
        }
        // The scheduled task's Disposable is added so that destroy can cancel a scan that has not
        // run yet.
        mCompositeDisposable.add(AndroidSchedulers.mainThread().createWorker().schedule(() -> {
            RxPermissions rxPermissions = new RxPermissions((Activity) mContext);
            rxPermissions.requestEach(Manifest.permission.CAMERA).subscribe(permission -> {
                if(permission.granted){
                    mCallBack = callBack;
                    Intent intent = new CoreQrCodeActivity.CoreQrCodeIntentBuilder(mContext,mCoreTabCfg.userProfile).getIntent();
                    ((Activity)mContext).startActivityForResult(intent,QR_CODE_REQUEST_CODE);
                }
            },e -> {
                ToastTool.show(mContext,"请开启相机权限");
            });
        }));
    }
    private boolean isPageSite(String url) {
        Uri page = Uri.parse(mPageUrl == null ? "" : mPageUrl), site = Uri.parse(url);
        return page.getAuthority() != null && TextUtils.equals(page.getScheme(), site.getScheme())
                && page.getAuthority().equalsIgnoreCase(site.getAuthority());
    }
    /**
     * Pending work is cleared and the field nulled, so the next call that needs it creates a fresh
     * container.
     */
    public void destroy(){
        if (mCompositeDisposable != null && !mCompositeDisposable.isDisposed()){
            mCompositeDisposable.clear();
        }
        mCompositeDisposable = null;
    }

}
