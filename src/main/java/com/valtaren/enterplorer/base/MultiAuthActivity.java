/*
 * Abstract base for login screens. It creates a LoginViewModel and turns its loading stream into a
 * modal loading dialog shown on true and dismissed on false. A loaded profile opens the Cordova
 * home page with auto-login and closes this screen. It turns off the inherited watermark and
 * passes login-method switches to AppExitTool.
 */
package com.valtaren.enterplorer.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.AppExitTool;
import com.valtaren.enterplorer.ui.dialog.LoadingDialog;
import com.valtaren.enterplorer.viewmodel.LoginViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class MultiAuthActivity extends FixActivity {
    /**
     * Hides FixActivity.EXTRA_USER_PROFILE, which has a different value, so the key read depends
     * on which class name is used.
     */
    public static final String EXTRA_USER_PROFILE = "EXTRA_USER_PROFILE";
    protected LoadingDialog mLoadingDialog;
    protected LoginViewModel mLoginViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mLoginViewModel = new LoginViewModel(getApplication());
        this.mDisposable.add(this.mLoginViewModel.getLoadingProcessor().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(loading -> {
            // Built on the first emission and kept for reuse; observeOn puts the showing and
            // dismissing on the main thread.
            if (this.mLoadingDialog == null) {
                this.mLoadingDialog = new LoadingDialog(this);
                // Not cancelable, so the user cannot close it by touch or back; only a false
                // emission removes it.
                this.mLoadingDialog.setCanceledOnTouchOutside(false);
                this.mLoadingDialog.setCancelable(false);
            }
            // Repeats are ignored: true while it is showing and false while it is hidden change
            // nothing.
            if (loading && !this.mLoadingDialog.isShowing()) {
                this.mLoadingDialog.show();
                return;
            }
            if (!loading && this.mLoadingDialog.isShowing()) {
                this.mLoadingDialog.dismiss();
            }
        }));
    }

    /**
     * Same launch as FloatAuthActivity, but no splash-finish event is posted.
     */
    protected void loadUserProfile(UserProfile profile) {
        startActivity(new EMCordovaActivity.EMCordovaActivityIntentBuilder(this).setLaunchURL("file:///android_asset/www/index.html#/homepage").setUserProfile(profile).setAutoLogin().getIntent());
        finish();
    }

    /**
     * Empty, so this screen draws no watermark, neither on creation nor on the update event.
     */
    @Override
    public void setWatermark() {
    }

    protected void switchLoginMethod(String loginMethod) {
        AppExitTool.switchLoginMethod(this, loginMethod);
    }
}
