/*
 * Serves a web page's security settings through four Cordova actions: listing the four login-lock
 * switches, turning one of them on or off, loading the user's devices and deleting devices. Switch
 * states are read from default SharedPreferences, and the plugin allows at most one lock to be on
 * at a time. Changing the gesture, face or vocal lock opens an activity, and the reply is sent
 * later from onActivityResult through the saved mCallbackContext. Fingerprint changes run in a
 * dialog, and the recognizer's success callback sends the reply. The two view models are created
 * lazily from the host activity's "user.profile" extra and are dropped in safeExit.
 */
package com.valtaren.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.valtaren.enterplorer.common.FingerprintRecognize;
import com.valtaren.enterplorer.entity.DeviceManage;
import com.valtaren.enterplorer.entity.Empty;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.tools.IntentTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.activity.ClearGestureLockActivity;
import com.valtaren.enterplorer.ui.activity.FaceDetectionGuideActivity;
import com.valtaren.enterplorer.ui.activity.SetGestureLockActivity;
import com.valtaren.enterplorer.ui.activity.VocalVerifyActivity;
import com.valtaren.enterplorer.ui.dialog.PromptDialog;
import com.valtaren.enterplorer.viewmodel.DeviceManageViewModel;
import com.valtaren.enterplorer.viewmodel.SettingViewModel;
import com.edu.xijing.R;
import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMSafetySettingPlugin extends EMPlugin {

    /**
     * Action names that execute switches on. Each reply echoes the action back under "methodName".
     */
    private static final String LOGIN_TYPE = "loginType";
    private static final String CHANGE_LOGIN_TYPE = "changeLoginType";
    // 手势密码
    private static final int TYPE_GESTURE = 1;
    // 指纹识别
    private static final int TYPE_FINGER_PRINT = 2;
    // 人脸识别
    private static final int TYPE_FACE = 3;
    // 声纹识别
    private static final int TYPE_VOCAL = 4;

    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell the six
     * set and clear screens apart.
     */
    private static final int REQUEST_CODE_SET_GESTURE = 10001;
    private static final int REQUEST_CODE_CLEAR_GESTURE = 10002;
    private static final int REQUEST_CODE_SET_FACE_DETECTION = 10003;
    private static final int REQUEST_CODE_CLEAR_FACE_DETECTION = 10004;
    private static final int REQUEST_CODE_SET_VOCAL_VERIFY = 10005;
    private static final int REQUEST_CODE_CLEAR_VOCAL_VERIFY = 10006;

    private static final String GET_DEVICE_LIST = "requestDeviceList";
    private static final String DELETE_DEVICE = "deleteDevice";
    /**
     * Each view model is built on the first action that needs it and is reused until safeExit
     * clears it.
     */
    private SettingViewModel mSettingViewModel;
    private DeviceManageViewModel mDeviceManageViewModel;
    private SharedPreferences mSharedPreferences;
    /**
     * Holds the changeLoginType callback that is still waiting, because its reply arrives later
     * from onActivityResult or the fingerprint callback. A newer changeLoginType call replaces it.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The preferences are fetched on the first call so that every action, and isOthersOpened,
        // can read the lock flags.
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication);
        }
        // One result object is shared by every reply in this call. For example, loginType answers
        // {"methodName":"loginType","data":[...]}.
        final JSONObject result = new JSONObject().put("methodName", action);
        switch (action) {
            case LOGIN_TYPE:
                // The list is always in the order gesture, fingerprint, face, vocal. The
                // fingerprint entry appears only on devices that DeviceTool reports as supporting
                // it, so the page gets three or four items.
                JSONArray dataArray = new JSONArray();
                dataArray.put(
                        buildItemObj(
                                mSharedPreferences.getBoolean("SP_GESTURE_LOCK_SET", false),
                                TYPE_GESTURE,
                                "手势密码"
                        ));
                if (DeviceTool.isSupportFingerprintRecognize(mApplication)) {
                    dataArray.put(
                            buildItemObj(
                                    mSharedPreferences.getBoolean("SP_FINGERPRINT_LOCK_SET", false),
                                    TYPE_FINGER_PRINT,
                                    "指纹识别"
                            ));
                }
                dataArray.put(
                        buildItemObj(
                                mSharedPreferences.getBoolean("SP_FACE_DETECTION_LOCK_SET", false),
                                TYPE_FACE,
                                "人脸识别"
                        ));
                dataArray.put(
                        buildItemObj(
                                mSharedPreferences.getBoolean("SP_VOCAL_VERIFY_LOCK_SET", false),
                                TYPE_VOCAL,
                                "声纹识别"
                        ));
                result.put("data", dataArray);
                callbackContext.success(result);
                return true;
            case CHANGE_LOGIN_TYPE:
                // The callback is saved before any check, so even a call that fails below replaces
                // the previously saved callback.
                mCallbackContext = callbackContext;
                // The view model is built only once. If the host intent carries no profile, the
                // call is rejected and the same check runs again on the next call.
                if (mSettingViewModel == null) {
                    UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                    if (userProfile == null) {
                        result.put("message", "用户未登录");
                        callbackContext.error(result);
                        return true;
                    }
                    mSettingViewModel = new SettingViewModel(cordova.getActivity().getApplication(), userProfile);
                }
                // The page sends {"switchType":n,"isOn":bool} as the first argument. A missing
                // switchType defaults to -1 and is rejected.
                JSONObject params = args.optJSONObject(0);
                int switchType = params.optInt("switchType", -1);
                if (switchType == -1) {
                    callbackContext.error(result.put("message", "未知多音字类型"));
                    return true;
                }
                // This runs before isOn is read. For example, if the face flag is true and the
                // page asks to turn the fingerprint lock on, the reply is an error and no screen
                // opens.
                if(isOthersOpened(switchType)) {
                    callbackContext.error(result.put("showMessage", "登录方式仅可开启一项，请先关闭其他选项"));
                    return true;
                }
                boolean isOn = params.optBoolean("isOn", false);
                // None of these branches replies right away. The reply comes later from
                // onActivityResult or the fingerprint success callback. Unknown switch types fall
                // through with no reply.
                switch (switchType) {
                    case TYPE_GESTURE:
                        setGestureLock(isOn);
                        break;
                    case TYPE_FINGER_PRINT:
                        // Building the dialog and starting the fingerprint listener are posted to
                        // the Android main thread. The returned Disposable is kept in mDisposable
                        // with the plugin's other subscriptions.
                        mDisposable.add(
                                AndroidSchedulers.mainThread()
                                        .createWorker()
                                        .schedule(() -> setFingerprintLock(isOn)));
                        break;
                    case TYPE_FACE:
                        setFaceDetectionLock(isOn);
                        break;
                    case TYPE_VOCAL:
                        setVocalVerifyLock(isOn);
                        break;
                    default:
                        break;
                }
                return true;
            case GET_DEVICE_LIST:
                if (mDeviceManageViewModel == null) {
                    UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                    if (userProfile == null) {
                        result.put("message", "用户未登录");
                        callbackContext.error(result);
                        return true;
                    }
                    mDeviceManageViewModel = new DeviceManageViewModel(
                            mApplication,
                            userProfile);
                }
                // Each device entry is reduced to its device field before it is sent to the page.
                mDisposable.add(
                        mDeviceManageViewModel.loadData()
                                .subscribe(
                                        deviceManageList -> {
                                            List<Object> deviceInfoList = new ArrayList<>();
                                            // A null list from loadData still produces an empty
                                            // "data" array.
                                            if (deviceManageList != null) {
                                                for (DeviceManage deviceManage : deviceManageList) {
                                                    deviceInfoList.add(deviceManage.device);
                                                }
                                            }
                                            // Gson turns the list into JSON text, which is then
                                            // parsed into a JSONArray so the field names match the
                                            // entity's Gson form.
                                            result.put("data", new JSONArray(new Gson().toJson(deviceInfoList)));
                                            callbackContext.success(result);
                                        },
                                        throwable -> callbackContext.error(result.put("showMessage", throwable.getMessage()))));
                return true;
            case DELETE_DEVICE:
                JSONArray array = args.optJSONObject(0).optJSONArray("deleteArray");
                // If "deleteArray" is missing, no reply is sent. An empty array makes
                // concatDelayError complete at once, so the success reply goes out immediately.
                if (array != null) {
                    List<Flowable<Empty>> deletes = new ArrayList<>();
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject device = array.optJSONObject(i);
                        String id = device.optString("id");
                        // mDeviceManageViewModel is only created by requestDeviceList, so that
                        // action has to run before deleteDevice. Each id gets its own request; the
                        // page gets one reply once all have ended, an error if any of them failed.
                        deletes.add(mDeviceManageViewModel.deleteDevice(id));
                    }
                    // concatDelayError subscribes to the delete requests one after another and
                    // holds back any error until all have finished. ignoreElements keeps only that
                    // final completion or error.
                    mDisposable.add(Flowable.concatDelayError(deletes).ignoreElements()
                            .subscribe(() -> callbackContext.success(result.put("data", "设备删除成功")),
                                    e -> callbackContext.error(result.put("showMessage", "设备删除失败"))));
                }
                return true;
            default:
                // Actions not handled here go to EMPlugin.
                return super.execute(action, args, callbackContext);
        }
    }

    /**
     * Returns true if any lock other than switchType is on, reading all four flags from
     * preferences. Unknown types return false, so they pass this check.
     */
    private boolean isOthersOpened(int switchType) {
        boolean isGestureLock = mSharedPreferences.getBoolean("SP_GESTURE_LOCK_SET", false);
        boolean isFingerprintLock = mSharedPreferences.getBoolean("SP_FINGERPRINT_LOCK_SET", false);
        boolean isFaceDetectionLock = mSharedPreferences.getBoolean("SP_FACE_DETECTION_LOCK_SET", false);
        boolean isVocalVerifyLock = mSharedPreferences.getBoolean("SP_VOCAL_VERIFY_LOCK_SET", false);
        switch (switchType) {
            case TYPE_GESTURE:
                return isFingerprintLock || isFaceDetectionLock || isVocalVerifyLock;
            case TYPE_FINGER_PRINT:
                return isGestureLock || isFaceDetectionLock || isVocalVerifyLock;
            case TYPE_FACE:
                return isGestureLock || isFingerprintLock || isVocalVerifyLock;
            case TYPE_VOCAL:
                return isGestureLock || isFingerprintLock || isFaceDetectionLock;
        }
        return false;
    }

    /**
     * Opens either the set screen or the clear screen for the gesture lock, using the saved user
     * profile. onActivityResult reports the outcome under REQUEST_CODE_SET_GESTURE or
     * REQUEST_CODE_CLEAR_GESTURE.
     */
    private void setGestureLock(final boolean isChecked) {
        if (isChecked) {
            SetGestureLockActivity.SetGestureLockIntentBuilder builder =
                    new SetGestureLockActivity.SetGestureLockIntentBuilder(cordova.getContext(),
                            mSettingViewModel.getUserProfile());
            cordova.startActivityForResult(this, builder.getIntent(), REQUEST_CODE_SET_GESTURE);
        } else {
            ClearGestureLockActivity.ClearGestureLockIntentBuilder builder =
                    new ClearGestureLockActivity.ClearGestureLockIntentBuilder(cordova.getContext(),
                            mSettingViewModel.getUserProfile());
            cordova.startActivityForResult(this, builder.getIntent(), REQUEST_CODE_CLEAR_GESTURE);
        }
    }

    /**
     * Shows a prompt dialog and listens for a fingerprint at the same time. The text shown depends
     * on whether the lock is being turned on or off. The dialog's only button closes it, which
     * also stops the listener.
     */
    private void setFingerprintLock(final boolean isChecked) {
        final PromptDialog promptDialog = new PromptDialog.Builder(cordova.getContext())
                .setButtonText(R.string.cancel)
                .setIconResource(R.drawable.ic_fingerprint_default)
                .setContentText(isChecked ?
                        cordova.getContext().getResources().getString(R.string.check_fingerprint_open) :
                        cordova.getContext().getResources().getString(R.string.check_fingerprint_close))
                .setButtonListener(
                        (dialog, view) -> dialog.dismiss())
                .build();
        promptDialog.show();
        FingerprintRecognize fingerprintRecognize = new FingerprintRecognize(cordova.getContext())
                .recognize(new FingerprintRecognize.Callback() {
                    @Override
                    public void success() {
                        // In this file, this is the only place a lock flag is written. The
                        // gesture, face and vocal flags are not set here.
                        mSharedPreferences.edit().putBoolean("SP_FINGERPRINT_LOCK_SET", isChecked).apply();
                        promptDialog.setContent(
                                isChecked ?
                                        cordova.getContext().getResources().getString(R.string.fingerprint_has_opened) :
                                        cordova.getContext().getResources().getString(R.string.fingerprint_has_closed)
                        );
                        promptDialog.setIcon(R.drawable.ic_fingerprint_selected);
                        // The dialog stays open for half a second so the new text and icon can be
                        // seen. The page is told right away and does not wait for the dialog to
                        // close.
                        new Handler().postDelayed(promptDialog::dismiss, 500);
                        try {
                            // The reply goes to the callback saved by the last changeLoginType
                            // call. It has the form
                            // {"methodName":"changeLoginType","changeLoginType":2}.
                            mCallbackContext.success(new JSONObject().put("methodName", CHANGE_LOGIN_TYPE).put(CHANGE_LOGIN_TYPE, TYPE_FINGER_PRINT));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(int errType, String content) {
                        switch (errType) {
                            // This code means fingerprints cannot be used yet. The dialog closes,
                            // the message is shown as a toast, and IntentTool opens the settings
                            // screen.
                            case FingerprintRecognize.ERROR_CODE_SHOULD_OPEN:
                                promptDialog.dismiss();
                                ToastTool.show(cordova.getContext(), content);
                                IntentTool.startSetting(cordova.getContext());
                                break;
                            // A failed match only changes the dialog text. The dialog and the
                            // listener stay active, and no reply is sent.
                            case FingerprintRecognize.ERROR_CODE_AUTH_FAILED:
                                promptDialog.setContent(content);
                                break;
                            // On cancel, the message is shown briefly and then the dialog closes.
                            // The page gets no reply.
                            case FingerprintRecognize.ERROR_CODE_AUTH_CANCELED:
                                promptDialog.setContent(content);
                                new Handler().postDelayed(promptDialog::dismiss, 500);
                                break;
                            default:
                                break;
                        }
                    }
                }); // 监听指纹识别
        // Every way the dialog can close, whether by button, the timed dismiss after success or
        // cancel, or the settings path, goes through this listener, so fingerprint listening ends
        // with the dialog.
        promptDialog.setOnDismissListener(
                (dialog -> fingerprintRecognize.cancelFingerprintListener())); // 弹窗关闭移除指纹监听
    }

    /**
     * Turning the lock on passes serType(1) to the face screen, and turning it off passes
     * serType(2). Both pass the user's ID.
     */
    private void setFaceDetectionLock(final boolean isChecked) {
        String userID = mSettingViewModel.getUserProfile().user.userID;
        if (isChecked) {
            FaceDetectionGuideActivity.FaceDetectionGuideIntentBuilder builder =
                    new FaceDetectionGuideActivity.FaceDetectionGuideIntentBuilder(cordova.getContext())
                            .setUserID(userID)
                            .serType(1);
            cordova.startActivityForResult(this, builder.getIntent(), REQUEST_CODE_SET_FACE_DETECTION);
        } else {
            FaceDetectionGuideActivity.FaceDetectionGuideIntentBuilder builder =
                    new FaceDetectionGuideActivity.FaceDetectionGuideIntentBuilder(cordova.getContext())
                            .setUserID(userID)
                            .serType(2);
            cordova.startActivityForResult(this, builder.getIntent(), REQUEST_CODE_CLEAR_FACE_DETECTION);
        }
    }

    /**
     * Turning the lock on passes setType(0) to the vocal screen, and turning it off passes
     * setType(2). Both pass the user's ID.
     */
    private void setVocalVerifyLock(boolean isChecked) {
        String userID = mSettingViewModel.getUserProfile().user.userID;
        if (isChecked) {
            VocalVerifyActivity.VocalVerifyIntentBuilder builder =
                    new VocalVerifyActivity.VocalVerifyIntentBuilder(cordova.getContext())
                            .setUserID(userID)
                            .setType(0);
            cordova.startActivityForResult(this, builder.getIntent(), REQUEST_CODE_SET_VOCAL_VERIFY);
        } else {
            VocalVerifyActivity.VocalVerifyIntentBuilder builder =
                    new VocalVerifyActivity.VocalVerifyIntentBuilder(cordova.getContext())
                            .setUserID(userID)
                            .setType(2);
            cordova.startActivityForResult(this, builder.getIntent(), REQUEST_CODE_CLEAR_VOCAL_VERIFY);
        }
    }

    /**
     * Sends the deferred changeLoginType reply only when the screen returns RESULT_OK with data
     * and its result extra is true. In every other case, including cancellation, nothing is sent
     * back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                JSONObject result = new JSONObject().put("methodName", CHANGE_LOGIN_TYPE);
                // Set and clear report the same type number, so the reply does not say which
                // direction the change went. The page has to track that itself.
                if (requestCode == REQUEST_CODE_SET_GESTURE) {
                    boolean setSucceed = data.getBooleanExtra("gesture.set.result", false);
                    if (setSucceed) {
                        mCallbackContext.success(result.put(CHANGE_LOGIN_TYPE, TYPE_GESTURE));
                    }
                } else if (requestCode == REQUEST_CODE_CLEAR_GESTURE) {
                    boolean clearSucceed = data.getBooleanExtra("clear.gesture", false);
                    if (clearSucceed) {
                        mCallbackContext.success(result.put(CHANGE_LOGIN_TYPE, TYPE_GESTURE));
                    }
                } else if (requestCode == REQUEST_CODE_SET_FACE_DETECTION) {
                    boolean setSucceed = data.getBooleanExtra("setting.face.detection.result", false);
                    if (setSucceed) {
                        mCallbackContext.success(result.put(CHANGE_LOGIN_TYPE, TYPE_FACE));
                    }
                } else if (requestCode == REQUEST_CODE_CLEAR_FACE_DETECTION) {
                    boolean clearSucceed = data.getBooleanExtra("setting.face.detection.result", false);
                    if (clearSucceed) {
                        mCallbackContext.success(result.put(CHANGE_LOGIN_TYPE, TYPE_FACE));
                    }
                } else if (requestCode == REQUEST_CODE_SET_VOCAL_VERIFY) {
                    boolean setSucceed = data.getBooleanExtra("extra.vocal.verify.set.result", false);
                    if (setSucceed) {
                        mCallbackContext.success(result.put(CHANGE_LOGIN_TYPE, TYPE_VOCAL));
                    }
                } else if (requestCode == REQUEST_CODE_CLEAR_VOCAL_VERIFY) {
                    boolean clearSucceed = data.getBooleanExtra("extra.vocal.verify.set.result", false);
                    if (clearSucceed) {
                        mCallbackContext.success(result.put(CHANGE_LOGIN_TYPE, TYPE_VOCAL));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one switch entry for loginType. For example, the gesture lock when it is off becomes
     * {"isSwitchOn":false,"switchType":1,"name":"手势密码"}.
     */
    private JSONObject buildItemObj(boolean isSwitchOn, int switchType, String name) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("isSwitchOn", isSwitchOn);
        item.put("switchType", switchType);
        item.put("name", name);
        return item;
    }

    /**
     * Clears the pending callback and both view models, so the next actions rebuild the view
     * models from the host intent. Then the base class runs its own cleanup.
     */
    @Override
    public void safeExit() {
        mCallbackContext = null;
        mSettingViewModel = null;
        mDeviceManageViewModel = null;
        super.safeExit();
    }
}
