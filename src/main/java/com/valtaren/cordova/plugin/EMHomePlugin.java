/*
 * Bridges the home page's JavaScript to native code: it delivers the app-center lists, opens web
 * apps, starts QR scanning, stores login credentials and returns the last saved location. The
 * requestApplication callback is kept in mGetAppsCallbackContext and reused with keepCallback, so
 * onResume, pushEventToUpdateHomeData and each network load send fresh data or errors through that
 * one channel. The view model is built lazily from the activity intent's "user.profile" extra,
 * which profile updates and auto login keep rewriting. After the first successful load, later
 * requests resend the cached data instead of refetching, until safeExit clears that state.
 */
package com.valtaren.cordova.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.entity.WebApp;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.tools.MLog;
import com.valtaren.enterplorer.ui.activity.CoreQrCodeActivity;
import com.valtaren.enterplorer.ui.activity.WebActivity;
import com.valtaren.enterplorer.viewmodel.MainViewModel;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.dravevo.redcore.lib.net.RefreshTokenExpiredException;
import com.dravevo.redcore.lib.net.ServerKeyMissedExpiredException;
import com.dravevo.redcore.lib.tools.NetTool;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMHomePlugin extends EMPlugin {
    static final String PLUGIN_NAME = "EMHomePlugin";

    /**
     * Created by the first getApps call that finds a user profile; set back to null by safeExit.
     */
    private MainViewModel mViewModel;
    /**
     * Payload sent to the requestApplication callback: dataArray and marketDataArray when the
     * response had them, otherwise an empty object.
     */
    private JSONObject mHomeDataObj;
    /**
     * SWA entries from the last load, passed on to EMPasswordKeeperPlugin; null when the response
     * carried none.
     */
    private ArrayList<AppSWAInfo> mAppSWAInfos;
    /**
     * Once true, getApps resends the cached results instead of calling the network.
     */
    private boolean mIsFirstLoadSuccess = false;

    /**
     * Lets onActivityResult ignore results that were not started by the scan action.
     */
    private static final int QR_CODE_REQUEST_CODE = 85;

    /**
     * Callback from the latest requestApplication call. Every later home-data result or error is
     * sent through it, and refreshes on resume or push only run while it is set.
     */
    private CallbackContext mGetAppsCallbackContext;

    private static final String GET_APPLICATION = "requestApplication";
    private static final String OPEN_APP = "initApplication";
    private static final String QR_SCAN = "scanAction";
    private static final String STORE_AUTH = "storeAuth";
    private static final String GET_LOCATION = "initLocationInfo";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        MLog.s("cordova_plugin_callback" + callbackContext.toString() + "----" + callbackContext.getCallbackId());
        // Tags each reply with the action name; the QR lambdas fill this same object later.
        JSONObject result = new JSONObject();
        result.put("methodName", action);

        switch (action) {
            case GET_APPLICATION:
                // Stored before getApps runs, because getApps and everything it triggers answer
                // through the field, not through the parameter.
                mGetAppsCallbackContext = callbackContext;
                getApps();
                // Cordova calls execute off the UI thread, so the loading view is hidden via
                // runOnUiThread. It is hidden at once, not when the data arrives.
                cordova.getActivity().runOnUiThread(() -> {
                    Activity activity = cordova.getActivity();
                    if (activity instanceof EMCordovaActivity) {
                        ((EMCordovaActivity) activity).hideLoading();
                    }
                });
                return true;
            case QR_SCAN:
                // The permission request is scheduled on the main thread and answers JavaScript
                // later, while execute returns true right away.
                mDisposable.add(AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                    // requestEach emits one result per requested permission, here only CAMERA.
                    mDisposable.add(new RxPermissions(cordova.getActivity()).requestEach(Manifest.permission.CAMERA).subscribe(permission -> {
                        if (permission.granted) {
                            cordova.startActivityForResult(this, new CoreQrCodeActivity.CoreQrCodeIntentBuilder(cordova.getContext(), cordova.getActivity().getIntent().getParcelableExtra("user.profile")).getIntent(), QR_CODE_REQUEST_CODE);
                            // Success means the scanner was launched; the scanned text is handled
                            // in onActivityResult, not returned to this callback.
                            callbackContext.success();
                        } else {
                            result.put("showMessage", "请开启相机权限");
                            callbackContext.error(result);
                        }
                    }, throwable -> {
                        result.put("message", throwable.getMessage());
                        callbackContext.error(result);
                    }));
                }));
                return true;
            case STORE_AUTH:
                JSONObject authObj = args.optJSONObject(0);
                String username = authObj.optString("username");
                String password = authObj.optString("password");
                // Kept where EMLoginPlugin stores the login (the password sealed with the device id);
                // CoreTab's getUserInfo reads the user name.
                mApplication.getSharedPreferences("ip", Context.MODE_PRIVATE).edit().putString("userName", username)
                        .putString("password", EncTool.encrypt(DeviceTool.getDevicesID(mApplication), password)).commit();
                result.put("message", "存储用户信息成功");
                callbackContext.success(result);
                return true;
            case OPEN_APP:
                JSONObject appObj = args.optJSONObject(0);

                int appType = appObj.optInt("type");
                String appId = appObj.optString("id");
                String appAddress = appObj.optString("address");
                String appName = appObj.optString("name");
                String logoUrl = appObj.optString("logoUrl");
                WebApp webApp;
                // Every type other than TYPE_NORMAL, unknown values included, is opened as an
                // adapter app.
                if (appType == WebApp.TYPE_NORMAL) {
                    webApp = new WebApp(WebApp.TYPE_NORMAL, appId, appAddress, appName, logoUrl);
                } else {
                    webApp = new WebApp(WebApp.TYPE_ADAPTER, appId, appAddress, appName, logoUrl);
                }
                UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                // No view model or no home data loaded yet: no IDs, which WebActivity reads as empty.
                String[] adapterIDs = mViewModel == null ? null : mViewModel.getAdapterPackageIDs();
                // The ID array is copied into an ArrayList because that is the type setWebAppIDs
                // receives.
                ArrayList<String> packageIDs = adapterIDs == null ? null : new ArrayList<>(Arrays.asList(adapterIDs));
                cordova.getActivity().startActivity(new WebActivity.WebActivityIntentBuilder(cordova.getContext(), userProfile).setWebApp(webApp).setWebAppIDs(packageIDs).getIntent());
                result.put("message", "打开应用成功");
                callbackContext.success(result);
                return true;
            case GET_LOCATION:
                // The location is kept as a JSON string under SP_CLIENT_LOCATION in the default
                // preferences.
                String locationJson = PreferenceManager.getDefaultSharedPreferences(mApplication).getString("SP_CLIENT_LOCATION", "");
                // A missing or empty entry still returns true, so JavaScript gets an error
                // callback rather than an invalid-action failure.
                if (TextUtils.isEmpty(locationJson)) {
                    result.put("message", "获取定位和ip失败");
                    callbackContext.error(result);
                    return true;
                }
                // Malformed stored JSON throws JSONException here, which leaves execute without
                // any callback.
                JSONObject jsonObject = new JSONObject(locationJson);
                // optString gives an empty string for an absent field, so all five keys are always
                // present in the reply.
                result.put("ip", jsonObject.optString("ip"));
                result.put("latitude", jsonObject.optString("latitude"));
                result.put("longitude", jsonObject.optString("longitude"));
                result.put("city", jsonObject.optString("city"));
                result.put("location", jsonObject.optString("location"));
                callbackContext.success(result);
                return true;
            default:
                return super.execute(action, args, callbackContext);
        }
    }

    /**
     * Ensures a view model exists, then either fetches from the network or resends the cache. With
     * no profile it reports "not logged in" through the kept callback and leaves mViewModel null,
     * so the next call tries again.
     */
    private void getApps() throws JSONException {
        if (mViewModel == null) {
            UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
            if (userProfile == null) {
                showErrorMessage(mGetAppsCallbackContext, "用户未登录");
                return;
            }
            mViewModel = new MainViewModel(mApplication, userProfile);
            bindEvent();
        }

        if (!mIsFirstLoadSuccess) {
            loadHomeDataFromNet();
        } else {
            updateHomeAndPasswordKeeper();
        }
    }

    private void bindEvent() {
        // Profile updates from the view model are written back into the activity intent, so every
        // later read of "user.profile" sees the new profile.
        mDisposable.add(mViewModel.getUserProfileProcessor()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::resetUserProfile));

        // Auto login runs only when the intent asks for it and the network is up; safeExit turns
        // the flag off so a rebuilt view model skips it.
        boolean needAutoLogin = cordova.getActivity().getIntent().getBooleanExtra("EXTRA_SHOULD_AUTO_LOGIN", false);
        if (needAutoLogin && NetTool.isNetworkConnected(mApplication)) {
            mDisposable.add(mViewModel.shouldAutoLogin()
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::resetUserProfile,
                            this::handleInterfaceError));
        }
    }

    /**
     * Lets EMPushEventPlugin react to the auto-login failure when that plugin is registered, then
     * applies the token-expiry handling.
     */
    private void handleInterfaceError(Throwable throwable) {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("EMPushEventPlugin");
        if (plugin instanceof EMPushEventPlugin) {
            ((EMPushEventPlugin) plugin).handleAutoLoginException(throwable);
        }
        dealError(throwable);
    }

    private void resetUserProfile(UserProfile modelUserProfile) {
        cordova.getActivity().getIntent().putExtra("user.profile", modelUserProfile);
    }

    /**
     * Called from outside this class; it refetches only after JavaScript has requested apps, and
     * it bypasses the cache check in getApps.
     */
    void pushEventToUpdateHomeData() {
        if (mGetAppsCallbackContext != null) {
            loadHomeDataFromNet();
        }
    }

    private void loadHomeDataFromNet() {
        // The fetch runs on an IO thread, and the result is handled on the main thread.
        mDisposable.add(mViewModel.loadHomeData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(homeData -> {
                            // Set even when homeData is null, so an empty response still switches
                            // later calls over to the cache.
                            mIsFirstLoadSuccess = true;
                            if (homeData != null) {
                                if (homeData.appCenterData != null && homeData.appCenterData.content != null) {
                                    JSONObject result = new JSONObject();
                                    if (homeData.appCenterData.content.appGroups != null) {
                                        // Gson turns the group list into JSON text, and it is
                                        // parsed back so it nests as an array and not as a string.
                                        result.put("dataArray", new JSONArray(new Gson().toJson(homeData.appCenterData.content.appGroups)));
                                    }

                                    if (homeData.appCenterData.content.marketAppGroups != null) {
                                        result.put("marketDataArray", new JSONArray(new Gson().toJson(homeData.appCenterData.content.marketAppGroups)));
                                    }
                                    mHomeDataObj = result;
                                } else {
                                    mHomeDataObj = new JSONObject();
                                }

                                if (homeData.swaInfoData != null && homeData.swaInfoData.content != null) {
                                    mAppSWAInfos = homeData.swaInfoData.content;
                                } else {
                                    mAppSWAInfos = null;
                                }
                            } else {
                                mHomeDataObj = new JSONObject();
                                mAppSWAInfos = null;
                            }
                            // Both the empty and the filled case end here, so JavaScript and the
                            // password keeper always receive a value after a load.
                            updateHomeAndPasswordKeeper();
                        },
                        throwable -> {
                            // A failed load leaves mIsFirstLoadSuccess unchanged, so the next
                            // getApps tries the network again.
                            showErrorMessage(mGetAppsCallbackContext, throwable.getMessage());
                            dealError(throwable);
                        }));
    }

    /**
     * Only these two token exceptions post a RefreshTokenExpired event on the bus; all other
     * errors are ignored here.
     */
    private void dealError(Throwable throwable) {
        if (throwable instanceof RefreshTokenExpiredException
                || throwable instanceof ServerKeyMissedExpiredException) {
            RxBus.getDefault().post(new Event.RefreshTokenExpired(throwable.getMessage()));
        }
    }

    private void updateHomeAndPasswordKeeper() {
        // The callback keeps its id, so each update reaches the same JavaScript handler.
        setResult(mGetAppsCallbackContext, mHomeDataObj);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("EMPasswordKeeperPlugin");
        if (plugin instanceof EMPasswordKeeperPlugin) {
            ((EMPasswordKeeperPlugin) plugin).updateSWAList(mAppSWAInfos);
        }
    }

    private void setResult(CallbackContext callbackContext, JSONObject data) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
        // keepCallback leaves the JavaScript callback open so later loads can answer on the same
        // callback id.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void showErrorMessage(CallbackContext callbackContext, String message) throws JSONException {
        // Errors use the kept callback too, with the text under showMessage.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, new JSONObject().put("showMessage", message));
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null intent, such as from a cancelled scan, is ignored before the request code is
        // checked.
        if (intent == null) {
            return;
        }
        if (requestCode != QR_CODE_REQUEST_CODE) {
            return;
        }

        String scanResult = intent.getStringExtra("scan.result");
        // A non-empty scan result is opened as a normal web app, without the adapter IDs that
        // initApplication passes.
        if (!TextUtils.isEmpty(scanResult)) {
            WebApp webApp = new WebApp(WebApp.TYPE_NORMAL, scanResult);
            UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
            cordova.getActivity().startActivity(new WebActivity.WebActivityIntentBuilder(cordova.getContext(), userProfile).setWebApp(webApp).getIntent());
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        try {
            // Every resume once JavaScript has registered its callback re-runs getApps.
            // JSONException is only printed.
            if (mGetAppsCallbackContext != null) {
                getApps();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void safeExit() {
        // Resets the cache and the view model so the next getApps rebuilds them and refetches.
        // mGetAppsCallbackContext is kept, so a later resume still calls getApps.
        mIsFirstLoadSuccess = false;
        mHomeDataObj = null;
        if (mAppSWAInfos != null) {
            mAppSWAInfos.clear();
        }
        mAppSWAInfos = null;
        cordova.getActivity().getIntent().putExtra("EXTRA_SHOULD_AUTO_LOGIN", false);
        mViewModel = null;
        mIsFirstLoadSuccess = false;
        mHomeDataObj = null;
        mAppSWAInfos = null;
        super.safeExit();
    }
}
