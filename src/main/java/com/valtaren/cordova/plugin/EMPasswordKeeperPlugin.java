/*
 * Gives the web layer a list of SWA application entries and the account and password stored for
 * each one. A list arrives through updateSWAList, and requestSwa keeps its callback open so that
 * each new list can be pushed through setSWAResult. getPassword looks an entry up by url and
 * savePassword looks one up by id, both in the latest list. Sending the list needs the user
 * profile that EMLoginPlugin puts on the activity intent.
 */
package com.valtaren.cordova.plugin;

import android.text.TextUtils;

import com.valtaren.enterplorer.entity.AppSWAAccount;
import com.valtaren.enterplorer.entity.AppSWAInfo;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.viewmodel.MainViewModel;
import com.valtaren.enterplorer.viewmodel.SWAPwdManageViewModel;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMPasswordKeeperPlugin extends EMPlugin {
    static final String PLUGIN_NAME = "EMPasswordKeeperPlugin";

    /**
     * Stays null until updateSWAList supplies a list. setSWAResult then replaces it with the
     * result of compareLocal.
     */
    private ArrayList<AppSWAInfo> mAppSWAInfoList;
    /**
     * Only the callback from the latest requestSwa call gets updates, because each new request
     * overwrites it.
     */
    private CallbackContext mGetSWACallback;

    private static final String GET_PASSWORD = "getPassword";
    private static final String SAVE_PASSWORD = "savePassword";
    private static final String GET_SWA = "requestSwa";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("methodName", action);
        switch (action) {
            // 获取swa应用列表
            case GET_SWA: {
                // When no list has arrived yet, nothing is sent now. The reply comes later, when
                // updateSWAList supplies a list.
                mGetSWACallback = callbackContext;
                // 保存回调并返回当前列表
                setSWAResult();
                return true;
            }

            // 获取应用账号密码 callbackContext : {"data": {"account": "当前账号", "password": "当前密码"}, "message": "提示信息"}
            case GET_PASSWORD: {
                String url = args.optJSONObject(0).optString("url");
                if (!TextUtils.isEmpty(url)) {
                    if (mAppSWAInfoList != null) {
                        AppSWAInfo matchedAppSWAInfo = null;
                        for (AppSWAInfo appSWAInfo : mAppSWAInfoList) {
                            // The url must match exactly through String.equals, and the first
                            // matching entry is used.
                            if (appSWAInfo.url.equals(url)) {
                                matchedAppSWAInfo = appSWAInfo;
                                break;
                            }
                        }
                        if (matchedAppSWAInfo != null) {
                            AppSWAAccount appSWAAccount = matchedAppSWAInfo.appSWAAccount;
                            // An entry without an account object is reported as having no
                            // credentials set, not as a missing entry.
                            if (appSWAAccount != null) {
                                JSONObject data = new JSONObject();
                                data.put("account", appSWAAccount.userName);  // 帐号
                                data.put("password", appSWAAccount.password);  // 密码
                                result.put("data", data);
                                callbackContext.success(result);
                            } else {
                                result.put("message", "未设置账号密码");
                                callbackContext.error(result);
                            }
                        } else {
                            result.put("message", "应用不存在");
                            callbackContext.error(result);
                        }
                    } else {
                        result.put("message", "没有密码管家列表");
                        callbackContext.error(result);
                    }
                } else {
                    result.put("message", "url不能为空");
                    callbackContext.error(result);
                }
                break;
            }
            // 保存应用账号密码
            case SAVE_PASSWORD: {
                // {"applicationId": "应用的id","account": "当前填入的账号", "password": "当前填入的密码"}
                JSONObject param = args.optJSONObject(0);
                final String applicationId = param.optString("applicationId");  // 应用id
                final String account = param.optString("account");
                final String password = param.optString("password");
                // The id must match exactly, and the first matching entry wins. With no list, the
                // lookup simply finds nothing.
                AppSWAInfo matchedAppSWAInfo = null;
                if (mAppSWAInfoList != null) {
                    for (AppSWAInfo appSWAInfo : mAppSWAInfoList) {
                        if (appSWAInfo.id.equals(applicationId)) {
                            matchedAppSWAInfo = appSWAInfo;
                            break;
                        }
                    }
                }
                if (matchedAppSWAInfo != null) {
                    // A new view model is built for each save and bound to the matched entry. A
                    // failed save and a missing entry send the same message to JS.
                    SWAPwdManageViewModel swaPwdManageViewModel = new SWAPwdManageViewModel(mApplication, matchedAppSWAInfo);
                    mDisposable.add(swaPwdManageViewModel.saveConfig(account, password)
                            .subscribe(
                                    appInfo -> {
                                        result.put("message", "配置成功");
                                        callbackContext.success(result);
                                    },
                                    error -> {
                                        result.put("message", "列表没有该应用");
                                        callbackContext.error(result);
                                    }
                            ));
                } else {
                    result.put("message", "列表没有该应用");
                    callbackContext.error(result);
                }
                break;
            }
            default:
                return super.execute(action, args, callbackContext);
        }
        return true;
    }

    /**
     * 设置密码管家返回的结果。
     */
    private void setSWAResult() throws JSONException {
        // Does nothing unless a list and an open callback are both present, so either one can
        // arrive first.
        if (mAppSWAInfoList != null && mGetSWACallback != null) {
            // 请求密码管家，需要比较列表中是否含有当前登录用户的密码
            UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
            if (userProfile != null) {
                MainViewModel mainViewModel = new MainViewModel(mApplication, userProfile);
                // The field is replaced with the compared list, so later lookups by url or id read
                // the compared entries.
                mAppSWAInfoList = mainViewModel.compareLocal(mAppSWAInfoList);
            } else {
                showErrorMessage(mGetSWACallback, "用户未登录");
                return;
            }

            // Gson turns the entries into JSON text, which is parsed into a JSONArray and wrapped
            // as {"data": [...]}. keepCallback lets one JS call receive later lists as well.
            JSONArray appSwaList = new JSONArray(new Gson().toJson(mAppSWAInfoList));
            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, new JSONObject().put("data", appSwaList));
            dataResult.setKeepCallback(true);
            // 返回 swa 应用列表数据
            mGetSWACallback.sendPluginResult(dataResult);
        }
    }

    /**
     * The callback is kept open on errors too, so a later list can still be sent to the same JS
     * call.
     */
    private void showErrorMessage(CallbackContext callbackContext, String message) throws JSONException {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, new JSONObject().put("showMessage", message));
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    // 更新 swa 应用列表并返回结果
    void updateSWAList(ArrayList<AppSWAInfo> livingSwaList) {
        // The check compares references, not contents. Passing the same instance again is ignored,
        // while a new instance is sent even if its entries are equal. JSON failures are only
        // logged.
        if (livingSwaList != null && livingSwaList != mAppSWAInfoList) {
            mAppSWAInfoList = livingSwaList;
            try {
                setSWAResult();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void safeExit() {
        super.safeExit();
        // clear empties the list instance that the field holds, which is the one last passed to
        // updateSWAList or returned by compareLocal.
        if (mAppSWAInfoList != null)
            mAppSWAInfoList.clear();
        mAppSWAInfoList = null;
    }
}
