/*
 * Handles the login-related actions that the web layer sends through Cordova: it stores and reads
 * the server address list, logs in by SMS or by username and password, requests and checks
 * verification codes, checks whether a device must be activated, activates it, and returns the app
 * version. execute picks a branch by action name and replies through the CallbackContext, and the
 * asynchronous branches add their Rx subscriptions to mDisposable. Credentials, the phone number
 * and the last activation code are kept in fields between calls, so later actions depend on
 * earlier ones. Every successful login ends in userLogin.
 */
package com.valtaren.cordova.plugin;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.valtaren.sdp.SDPManager;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.service.GetuiIntentService;
import com.valtaren.enterplorer.service.GetuiPushService;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.EncTool;
import com.valtaren.enterplorer.tools.TextTool;
import com.valtaren.enterplorer.viewmodel.AuthenticationViewModel;
import com.valtaren.enterplorer.viewmodel.LoginViewModel;
import com.valtaren.enterplorer.viewmodel.MainViewModel;
import com.edu.xijing.R;
import com.igexin.sdk.PushManager;
import com.dravevo.redcore.lib.tools.NetTool;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录插件
 *
 */

public class EMLoginPlugin extends EMPlugin {

    /**
     * Holds the code from the last deviceActive reply, whether or not activation succeeded. The
     * next login reads it and clears it, so a code is offered to at most one login attempt.
     */
    private String smsCode = "";

    /**
     * Both view models are created only when first needed, and safeExit sets them back to null.
     */
    private LoginViewModel mLoginViewModel;
    private AuthenticationViewModel mAuthenticationViewModel;

    private String mPhoneNumber;  // 手机号, 获取和校验验证码时使用
    /**
     * Login always overwrites this field and mPassword. sendSms and deviceActive read their own
     * arguments only while the field is still empty, so values from an earlier login take
     * precedence.
     */
    private String mUserName; // 用户名, 登录时需要
    private String mPassword; // 用户密码, 同用户名一样

    private static final String GET_SERVER = "getServerAddress";
    private static final String SET_SERVER = "setServerAddress";
    private static final String LOGIN = "login";
    private static final String GET_APP_VERSION = "getAppversion";
    private static final String GET_VERIFICATION_CODE = "getVerificationCode";
    private static final String SEND_VERIFICATION_CODE = "sendVerificationCode";
    private static final String IS_NEED_ACTIVE = "isNeedActive";
    private static final String SEND_SMS = "sendSms"; // 发送短信
    private static final String DEVICE_ACTIVE = "deviceActive"; // 设备激活

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The same object is filled and sent for each reply in the branch, so methodName always
        // reaches the JS side with it.
        final JSONObject result = new JSONObject();
        result.put("methodName", action);
        switch (action) {
        	// 设置服务器地址
            case SET_SERVER:
                JSONArray addressArray = new JSONArray();
                // Entries that are empty are skipped, and each remaining entry is passed through
                // TextTool.removeBlank before it is added.
                JSONArray urlArray = args.optJSONObject(0).optJSONArray("serverAddress");
                if (urlArray != null) {
                    for (int i = 0; i < urlArray.length(); i++) {
                        String urlStr = urlArray.optString(i);
                        if (!TextUtils.isEmpty(urlStr)) {
                            addressArray.put(TextTool.removeBlank(urlStr));
                        }
                    }
                }
                if (addressArray.length() > 0) {
                    // The first address alone sets Net.APP_TYPE. The whole list is saved as a JSON
                    // array string, which getServerAddress later parses back.
                    initAppType(addressArray.optString(0));
                    PreferenceManager.getDefaultSharedPreferences(mApplication).edit()
                            .putString("SP_SERVER_URL", addressArray.toString()).apply();
                    result.put("showMessage", "服务器地址设置成功");
                    callbackContext.success(result);
                    
                } else {
                    result.put("showMessage", "服务器地址无效");
                    callbackContext.error(result);
                }
                break;
                
            // 获取服务器地址
            case GET_SERVER:
                // When nothing has been stored yet, the default is a one-element JSON array
                // holding Net.DEFAULT_SERVER, so new JSONArray(url) parses in both cases.
                String url = PreferenceManager.getDefaultSharedPreferences(mApplication)
                        .getString("SP_SERVER_URL", new JSONArray().put(Net.DEFAULT_SERVER).toString());
                result.put("serverAddress", new JSONArray(url));
                // 默认地址
                result.put("placeholder", Net.DEFAULT_SERVER);
                callbackContext.success(result);
                break;
                
            // 登录
            case LOGIN:
                // Returning true tells Cordova that the action was handled, even though the only
                // reply is the network error.
                if (!NetTool.isNetworkConnected(mApplication)) {
                    result.put("showMessage", mApplication.getString(R.string.network_errror));
                    callbackContext.error(result);
                    return true;
                }
                // 保存用户登录信息
                String usernameStr = args.optJSONObject(0).optString("username");
                String passwordStr = args.optJSONObject(0).optString("password");
                // A type of 1 selects normalLogin. Any other value selects smsLogin, including a
                // missing key, because optInt then gives 0.
                int loginCtrlFlag = args.optJSONObject(0).optInt("type");

                String username = TextTool.removeBlank(usernameStr);
                String password = TextTool.removeBlank(passwordStr);
                // The check runs on the values after removeBlank, so emptiness is judged on the
                // cleaned input.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    result.put("showMessage", "用户名或密码不能为空");
                    callbackContext.error(result);
                    break;
                }
                if (mLoginViewModel == null)
                    mLoginViewModel = new LoginViewModel(mApplication);
                // 登录
                mUserName = username;
                mPassword = password;
                
                // Both values are written with commit before the request is sent, so they stay
                // saved even when the login fails. The password is encrypted with the device ID as
                // the key.
                mApplication.getSharedPreferences("ip", Context.MODE_PRIVATE).edit().putString("userName",username).commit();
                mApplication.getSharedPreferences("ip", Context.MODE_PRIVATE).edit().putString("password",EncTool.encrypt(DeviceTool.getDevicesID(mApplication), password)).commit();
                // The code is copied and then cleared before the branch is chosen, so it is spent
                // even on the SMS path or when the login fails.
                String storeSmsCode = smsCode;
                smsCode = "";
                if(loginCtrlFlag != 1){
                	smsLogin(callbackContext, result, username, password);
                }else {
					normalLogin(callbackContext, result, username, password, storeSmsCode);
				}  
                break;
            // 获取程序版本号
            case GET_APP_VERSION:
            	// Views may only be touched on the UI thread, so hiding the loading indicator is
            	// posted there. The version reply is sent without waiting for it.
            	cordova.getActivity().runOnUiThread(() -> {
                    Activity activity = cordova.getActivity();
                    if (activity instanceof EMCordovaActivity) {
                        ((EMCordovaActivity) activity).hideLoading();
                    }
                });
                result.put("appVersion", DeviceTool.getVersionName(mApplication));
                callbackContext.success(result);
                break;
            // 获取验证码
            case GET_VERIFICATION_CODE:
                // The number is kept in mPhoneNumber because sendVerificationCode checks its code
                // against it. On success the reply carries no payload.
                String phoneNumber = args.optJSONObject(0).optString("mobile");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (mAuthenticationViewModel == null) {
                        mAuthenticationViewModel = new AuthenticationViewModel(mApplication);
                    }
                    mPhoneNumber = phoneNumber;
                    mDisposable.add(mAuthenticationViewModel.getAuthCode(mPhoneNumber)
                            // 验证码发送成功
                            .subscribe(empty -> callbackContext.success(),
                                    // 验证码发送失败
                                    error -> callbackContext.error(result.put("showMessage", error.getMessage()))));
                } else {
                    callbackContext.error(result.put("showMessage", "手机号为空"));
                }
                break;
            // 发送验证码
            case SEND_VERIFICATION_CODE:
                // This branch needs an earlier getVerificationCode call, because that call creates
                // the view model and sets mPhoneNumber.
                if (mAuthenticationViewModel != null) {
                    String code = args.optJSONObject(0).optString("verificationCode");
                    if (!TextUtils.isEmpty(code)) {
                        // A rejected code is reported to JS in doOnError and then mapped to false.
                        // A correct code leads to a login with the stored username and password
                        // and an empty SMS code. A failed login is still sent as success, with
                        // loginFailed set to true.
                        mDisposable.add(mAuthenticationViewModel.authCode(mPhoneNumber, code)
                                .map(empty -> true)
                                // 验证码错误
                                .doOnError(error -> callbackContext.error(result.put("showMessage", error.getMessage())))
                                // 验证码正确则为 true, 否则为 false
                                .onErrorReturn(error -> false)
                                // 验证码正确
                                .flatMap(success -> {
                                    // Throwing here only ends the chain. The error reply was
                                    // already sent, and the subscriber skips AuthException so the
                                    // callback is not answered twice.
                                    if (!success)
                                        throw new AuthException("");
                                    return mLoginViewModel.login(mUserName, mPassword, "");
                                })
                                .subscribe(
                                        profile -> {
                                            userLogin(callbackContext, profile, result);
                                        },
                                        error -> {
                                            // AuthException 已经回调。
                                            if (!(error instanceof AuthException)) {
                                                // 登录失败
                                                callbackContext.success(result.put("loginFailed", true));
                                            }
                                        }
                                )
                        );
                    } else {
                        callbackContext.error(result.put("message", "验证码不能为空"));
                    }
                } else {
                    // 未获取过验证码
                    callbackContext.error(result.put("message", "未获取过验证码"));
                }
                break;
            // 判断设备是否需要激活
            case IS_NEED_ACTIVE:
            	// The boolean from isNeedRegist is returned to JS under the key isNeedActive.
            	if(mLoginViewModel == null)
                    mLoginViewModel = new LoginViewModel(mApplication);
            	String userName = args.optJSONObject(0).optString("username");
            	mDisposable.add(mLoginViewModel.isNeedRegist(userName)
                        .subscribe(
                        		isNeedActive -> callbackContext.success(result.put("isNeedActive", isNeedActive)),
                        		error -> callbackContext.error(result.put("message", error.getMessage()))
                        		
                        ));
            	break;
            // 发送短信
            case SEND_SMS:
            	 // Like login, this returns true straight after the network error so that Cordova
            	 // does not treat the action as unknown.
            	 if (!NetTool.isNetworkConnected(mApplication)) {
                     result.put("showMessage", mApplication.getString(R.string.network_errror));
                     callbackContext.error(result);
                     return true;
                 }
            	 if(mLoginViewModel == null)
            		 mLoginViewModel = new LoginViewModel(mApplication);
            	 
            	if(TextUtils.isEmpty(mUserName))
            		mUserName = args.optJSONObject(0).optString("username");
            		
            	if(TextUtils.isEmpty(mPassword))
            		mPassword = args.optJSONObject(0).optString("password");
            	
            	// A type of 2 clears mPassword, so registDevice is called with an empty password,
            	// and the field stays empty afterwards.
            	int type = args.optJSONObject(0).optInt("type");
            	if(type == 2){
            		mPassword = "";
            	}
            	mDisposable.add(mLoginViewModel.registDevice(mUserName,mPassword)
            			.subscribe(
            					isSendSMS -> callbackContext.success(result.put("sendSms", isSendSMS)),
            					error -> callbackContext.error(result.put("message", error.getMessage()))
            			));
            	
            	break;
            // 设备激活
            case DEVICE_ACTIVE:
            	if(mLoginViewModel == null)
           		 	mLoginViewModel = new LoginViewModel(mApplication);	
            	 
            	if(TextUtils.isEmpty(mUserName))
            		mUserName = args.optJSONObject(0).optString("username");
            		
            	if(TextUtils.isEmpty(mPassword))
            		mPassword = args.optJSONObject(0).optString("password");
            	
            	String sms = args.optJSONObject(0).optString("sms");
            	
            	// The activation is checked against the stored or given username together with the
            	// SMS code from the arguments.
            	mDisposable.add(mLoginViewModel.activeDevice(mUserName, sms)
            			.subscribe(
            					isSuccess -> {
            						// A failed activation resets the SDPManager key before the
            						// result is reported.
            						if(!isSuccess){
            							SDPManager.getInstance().resetKey();
            						}
            						// The code is stored even when activation fails. The next
            						// login then sends it through normalLogin when type is 1.
            						smsCode = sms;
            						callbackContext.success(result.put("isActive", isSuccess));
            					},
            					error -> callbackContext.error(result.put("message", error.getMessage()))
            			));
            	
            	break;
            default:
                // Unknown actions go to EMPlugin.execute, and its return value is passed back to
                // Cordova.
                return super.execute(action, args, callbackContext);
        }
        return true;
    }

    /**
     * Any error from smsLogin is sent as an error with the message under showMessage. A profile
     * goes on to userLogin.
     */
    private void smsLogin(CallbackContext callbackContext, JSONObject result, String username, String password) {
        mDisposable.add(mLoginViewModel.smsLogin(username, password)
                .subscribe(
                        profile -> {
                            userLogin(callbackContext, profile, result);
                        },
                        error -> {
                            // 登录失败
                            result.put("showMessage", error.getMessage());
                            callbackContext.error(result);
                        }
                )
        );
    }

    /**
     * Two outcomes are sent as success so that JS can move to device activation. A profile marked
     * isNewDevice returns the phone number and skips userLogin. A NewDeviceException returns
     * isNeedActive together with the stored username. All other errors are sent as errors.
     */
    private void normalLogin(CallbackContext callbackContext, JSONObject result, String username, String password, String smsCode) {
        mDisposable.add(mLoginViewModel.login(username, password, smsCode)
                .subscribe(
                        profile -> {
                            if (profile.isNewDevice) {
                                result.put("isNewDevice", true).put("mobile", profile.phoneNumber);
                                callbackContext.success(result);
                                return;
                            }
                            userLogin(callbackContext, profile, result);
                        },
                        error -> {
                            // 新设备需要激活
                            if (error instanceof LoginViewModel.NewDeviceException) {
                                result.put("isNeedActive",true);
                                result.put("username", mUserName);
                                callbackContext.success(result);
                            } else {
                                // 登录失败
                                result.put("showMessage", error.getMessage());
                                callbackContext.error(result);
                            }
                        }
                ));
    }

    /**
     * The profile is placed on the activity's intent under "user.profile", which
     * EMPasswordKeeperPlugin reads back before it sends its list. The reply is sent before push
     * setup starts.
     */
    private void userLogin(CallbackContext callbackContext, UserProfile profile, JSONObject result) throws JSONException {
        // 将用户信息放入 Intent
        cordova.getActivity().getIntent().putExtra("user.profile", profile);
        result.put("message","登录成功");
        callbackContext.success(result);
        // 初始化个推并进行 alias 绑定
        PushManager.getInstance().initialize(mApplication.getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(mApplication.getApplicationContext(), GetuiIntentService.class);
        MainViewModel mainViewModel = new MainViewModel(mApplication, profile);
        // 绑定 alias
        mainViewModel.bindAlias();
    }

    @Override
    public void safeExit() {
        // All per-user state is cleared before the base class is called, so a later login starts
        // again without stored credentials or codes.
        mLoginViewModel = null;
        mAuthenticationViewModel = null;
        mUserName = "";
        mPassword = "";
        mPhoneNumber = "";
        smsCode = "";
        super.safeExit();
    }
    
    /**
     * APP_TYPE becomes 2 only when the URL is non-empty and its lower-cased form contains the
     * fixed domain fragment. Every other input, including null, gives 1.
     */
    public static void initAppType(String url){
        if(!TextUtils.isEmpty(url) && url.toLowerCase().contains("deepcloudsdp.com")){
            Net.APP_TYPE = 2;
        }else {
            Net.APP_TYPE = 1;
        }
    }

    /**
     * Marks a verification failure whose error reply has already been sent. The
     * sendVerificationCode subscriber uses it to tell that failure apart from a failed login.
     */
    public static final class AuthException extends RuntimeException {

        AuthException(String message) {
            super(message);
        }
    }
}
