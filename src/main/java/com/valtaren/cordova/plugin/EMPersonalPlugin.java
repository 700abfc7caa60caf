/*
 * Exposes profile actions to the web page as a Cordova plugin: reading the logged-in user, a safe
 * exit that clears user data, a password change and an avatar change. The logged-in profile is
 * read from the "user.profile" extra of the host activity's intent. That extra is cleared on exit
 * and rewritten whenever the avatar view model emits a new profile. A changeAvatar call returns at
 * once after showing an image chooser. The reply comes later from onActivityResult, which uses the
 * stored mCallbackContext once the chosen or captured image has been cropped and uploaded. The two
 * view models are built lazily from the profile and dropped again by safeExit.
 */
package com.valtaren.cordova.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.valtaren.enterplorer.common.DataAwareManager;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.AppExitTool;
import com.valtaren.enterplorer.tools.PhotoTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.dialog.ChooseImageDialog;
import com.valtaren.enterplorer.ui.dialog.LoadingDialog;
import com.valtaren.enterplorer.viewmodel.MainViewModel;
import com.valtaren.enterplorer.viewmodel.ModifyPasswordViewModel;
import com.valtaren.enterplorer.viewmodel.UserAvatarViewModel;
import com.edu.xijing.R;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action names that the JavaScript side passes to execute.
 */
public class EMPersonalPlugin extends EMPlugin {
    private static final String GET_PERSONAL_INFO = "getPersonalInfo";
    private static final String SAFE_EXIT = "safeExit";
    private static final String CHANGE_AVATAR = "changeAvatar";


    private static final String CHANGE_PASSWORD = "changePassword";

    private ModifyPasswordViewModel mModifyPasswordViewModel;
    private UserAvatarViewModel mUserAvatarViewModel;
    private LoadingDialog mLoadingDialog;

    /**
     * Kept from the changeAvatar call, because its answer is only sent after the image result
     * comes back in onActivityResult. A later changeAvatar call replaces it.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        // One result object is built per call and tagged with the action name, so every success or
        // error reply tells the page which method it answers. Later put calls add to this same
        // object.
        final JSONObject result = new JSONObject().put(KEY_METHOD_NAME, action);
        switch (action) {
            case GET_PERSONAL_INFO:
                // A missing extra means no user is logged in. That case still goes to success, not
                // error, with only a showMessage text added.
                UserProfile data = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                if (data != null) {
                    // Gson writes the user object to a JSON string, which is then parsed into a
                    // JSONObject so that it nests as an object, not a string.
                    result.put("data", new JSONObject(new Gson().toJson(data.user)));
                    callbackContext.success(result);
                } else {
                    callbackContext.success(result.put(KEY_SHOW_MESSAGE, "用户未登录"));
                }
                return true;
            case SAFE_EXIT:
                // AppExitTool.clearUserData runs first. The bus event, the logout upload, the
                // alias unbinding and the intent reset all happen only after it succeeds. A
                // failure replies with an error that includes the throwable's message.
                mDisposable.add(AppExitTool.clearUserData(mApplication).subscribe(done -> {
                    RxBus.getDefault().post(new Event.SafeExit());
                    UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                    if (userProfile != null) {
                        DataAwareManager.getInstance().uploadLogoutEvent(userProfile);
                        // Unbinding the alias through MainViewModel is scheduled on the Android
                        // main thread instead of being run inline.
                        mDisposable.add(AndroidSchedulers.mainThread().createWorker().schedule(() ->
                                new MainViewModel(mApplication, userProfile).unBindAlias()));
                    }
                    // Replacing the intent with an empty one removes the profile extra, so later
                    // getPersonalInfo or changePassword calls take their not-logged-in paths.
                    cordova.getActivity().setIntent(new Intent());
                    callbackContext.success(result.put(KEY_MESSAGE, "安全退出成功"));
                }, throwable -> callbackContext.error(result.put(KEY_SHOW_MESSAGE, "安全退出失败:" + throwable.getMessage()))));
                return true;
            case CHANGE_PASSWORD:
                // The view model is built once and reused. The profile is checked only when it is
                // built, and the model keeps that profile until safeExit sets the field back to
                // null.
                if (mModifyPasswordViewModel == null) {
                    UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                    if (userProfile == null) {
                        result.put(KEY_MESSAGE, "用户未登录");
                        callbackContext.error(result);
                        return true;
                    }
                    mModifyPasswordViewModel = new ModifyPasswordViewModel(mApplication, userProfile);
                }
                // The parameters come from the first argument as an object. optString yields an
                // empty string for a missing key, so absent passwords reach modifyPassword as
                // empty strings.
                JSONObject jsonParams = args.optJSONObject(0);
                String oldPassword = jsonParams.optString("oldPassword");
                String currentPassword = jsonParams.optString("currentPassword");
                mDisposable.add(mModifyPasswordViewModel.modifyPassword(oldPassword, currentPassword)
                        .subscribe(() -> callbackContext.success(result.put(KEY_MESSAGE, "密码修改成功")),
                                throwable -> callbackContext.error(result.put(KEY_SHOW_MESSAGE, throwable.getMessage()))));
                return true;
            case CHANGE_AVATAR:
                mCallbackContext = callbackContext;
                // Dialogs have to be shown on the UI thread, so the chooser is scheduled on the
                // main thread. The dialog receives the plugin itself along with the activity.
                mDisposable.add(AndroidSchedulers.mainThread().createWorker().schedule(() ->
                        new ChooseImageDialog(
                                this,
                                cordova.getActivity(),
                                ChooseImageDialog.LayoutType.TITLE
                        ).show()
                ));

                return true;
        }
        // Any other action goes to the base CordovaPlugin.execute, which reports it as not
        // handled.
        return super.execute(action, args, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, such as a cancelled camera or picker, is ignored, and the
        // stored callback gets no reply.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case PhotoTool.GET_IMAGE_BY_CAMERA:
                    // The camera result carries no URI, so the crop uses the URI held in
                    // PhotoTool.imageUriFromCamera.
                    PhotoTool.cropImage(
                            this,
                            cordova.getActivity(),
                            PhotoTool.imageUriFromCamera
                    );
                    break;
                // photo picked from the gallery
                case PhotoTool.GET_IMAGE_FROM_PHONE:
                    PhotoTool.cropImage(
                            this,
                            cordova.getActivity(),
                            data.getData()
                    );
                    break;
                // cropped image ready for upload
                case PhotoTool.CROP_IMAGE:
                    // The cropped file path is resolved from PhotoTool.cropImageUri. An empty path
                    // skips the upload entirely.
                    String photoPath = PhotoTool.getImageAbsolutePath(cordova.getContext(), PhotoTool.cropImageUri);
                    if (!TextUtils.isEmpty(photoPath)) {
                        // The view model and its two subscriptions are created only on the first
                        // upload. After that, later uploads reuse them, so the dialog and profile
                        // observers are not added twice.
                        if (mUserAvatarViewModel == null) {
                            UserProfile userProfile = cordova.getActivity().getIntent().getParcelableExtra("user.profile");
                            if (userProfile == null) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put(KEY_METHOD_NAME, CHANGE_AVATAR);
                                    result.put(KEY_SHOW_MESSAGE, "用户未登录");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mCallbackContext.error(result);
                                return;
                            } else {
                                mUserAvatarViewModel = new UserAvatarViewModel(mApplication, userProfile);
                                // Each profile the view model emits is written back into the
                                // activity intent through updateUI, so getPersonalInfo returns the
                                // new avatar.
                                mDisposable.add(mUserAvatarViewModel.getUserProfileProcessor()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(this::updateUI));
                                mDisposable.add(mUserAvatarViewModel.getLoadingProcessor().observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(isLoading -> {
                                            // The loading dialog is built once and made
                                            // non-cancelable, so the user cannot dismiss it by
                                            // touch or back press while an upload runs.
                                            if (mLoadingDialog == null) {
                                                mLoadingDialog = new LoadingDialog(cordova.getContext());
                                                mLoadingDialog.setMessage(R.string.uploading_avatar);
                                                mLoadingDialog.setCanceledOnTouchOutside(false);
                                                mLoadingDialog.setCancelable(false);
                                            }

                                            // The isShowing checks keep repeated true or false
                                            // emissions from calling show or dismiss twice.
                                            if (isLoading) {
                                                if (!mLoadingDialog.isShowing()) {
                                                    mLoadingDialog.show();
                                                }
                                            } else {
                                                if (mLoadingDialog.isShowing()) {
                                                    mLoadingDialog.dismiss();
                                                }
                                            }
                                        }));
                            }
                        }


                        // The upload is subscribed on the computation scheduler and observed on
                        // the main thread. On success the callback receives the new avatar URL. A
                        // failure only shows a toast, and the page's callback gets no error.
                        mDisposable.add(mUserAvatarViewModel.changeUserAvatar(photoPath)
                                .subscribeOn(Schedulers.computation())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(userAvatar -> {
                                    if (mCallbackContext != null) {
                                        mCallbackContext.success(new JSONObject().put(KEY_METHOD_NAME, CHANGE_AVATAR).put("url", userAvatar.avatarUrl));
                                    }
                                }, throwable ->
                                        ToastTool.show(
                                                cordova.getContext(),
                                                String.format(
                                                        cordova.getContext().getResources().getString(R.string.modify_failed_msg),
                                                        throwable.getMessage()
                                                )
                                        )
                                ));
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Gives outside code access to the plugin's protected CordovaInterface.
     */
    public CordovaInterface getCordova() {
        return cordova;
    }


    /**
     * Besides the base clearing of subscriptions, both view models are dropped. The next password
     * or avatar call then builds new ones from whatever profile the intent holds at that time.
     */
    @Override
    public void safeExit() {
        super.safeExit();
        mModifyPasswordViewModel = null;
        mUserAvatarViewModel = null;
    }

    /**
     * Stores the emitted profile as the intent's "user.profile" extra, so every later read of that
     * extra sees it.
     */
    private void updateUI(UserProfile userProfile) {
        cordova.getActivity().getIntent().putExtra("user.profile", userProfile);
    }
}
