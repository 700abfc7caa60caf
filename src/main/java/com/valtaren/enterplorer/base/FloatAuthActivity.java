/*
 * Abstract base for auth screens built on ToolbarActivity. It creates a LoginViewModel after the
 * parent setup and ignores expired-token callbacks. Once a profile is loaded it posts a bus event
 * that ends the splash auth flow, opens the Cordova home page with that profile and auto-login,
 * and finishes itself.
 */
package com.valtaren.enterplorer.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.viewmodel.LoginViewModel;

public abstract class FloatAuthActivity extends ToolbarActivity {
    public static final String EXTRA_USER_PROFILE = "EXTRA_USER_PROFILE";
    protected LoginViewModel mLoginViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mLoginViewModel = new LoginViewModel(getApplication());
    }

    /**
     * Empty body, so an expired-token callback neither shows a message nor closes this screen.
     */
    @Override
    protected void refreshTokenExpired(String errorMessage) {
    }

    protected void loadUserProfile(UserProfile profile) {
        // Posted before the next activity starts and before this one finishes.
        RxBus.getDefault().post(new Event.FinishSplashAuth());
        // The launch URL points at the homepage route of the web app bundled in the app's assets.
        startActivity(new EMCordovaActivity.EMCordovaActivityIntentBuilder(this).setLaunchURL("file:///android_asset/www/index.html#/homepage").setUserProfile(profile).setAutoLogin().getIntent());
        finish();
    }
}
