/*
 * Hosts a Cordova web view that loads a URL taken from the starting intent, or a bundled asset
 * page when none is given, and shows a loading dialog until hideLoading is called. Push services
 * are registered before Cordova's own setup runs. When the system recreates the activity with
 * saved state, it sends the user back to the splash screen and finishes instead of rebuilding the
 * page. The SDP key pair is written into saved state and read back into SDPManager on restore. A
 * nested builder puts together the starting intent with the URL, profile and auto-login extras.
 */
package com.valtaren.cordova;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.valtaren.sdp.SDPManager;

import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.service.GetuiIntentService;
import com.valtaren.enterplorer.service.GetuiPushService;
import com.valtaren.enterplorer.ui.activity.SplashActivity;
import com.valtaren.enterplorer.ui.dialog.LoadingDialog;
import com.igexin.sdk.PushManager;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;

public class EMCordovaActivity extends CordovaActivity {

    public static final String EXTRA_LAUNCH_URL = "launch.url";

    public static final String EXTRA_USER_PROFILE = "user.profile";

    public static final String EXTRA_SHOULD_AUTO_LOGIN = "EXTRA_SHOULD_AUTO_LOGIN";

    /**
     * Created and shown only in onCreate, so it stays null when the activity finishes early after
     * a recreation.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Bundle keys for the SDP key pair; onSaveInstanceState writes both or neither.
     */
    public static final String SAVE_PUBLIC_KEY = "EXTRA_SAVE_PUBLIC_KEY";
    public static final String SAVE_PRIVATE_KEY = "EXTRA_SAVE_PRIVATE_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // initialize Push SDK
        PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
        // Done before super.onCreate, so registration happens even on the recreation path that
        // finishes right away.
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GetuiIntentService.class);

        super.onCreate(savedInstanceState);
        // A non-null bundle means the system rebuilt the activity, so the dialog, launch URL and
        // web view setup below are all skipped.
        if (savedInstanceState != null) {
            // Recreated by the system: restart from the splash screen
            startActivity(new SplashActivity.SplashIntentBuilder(this).getIntent());
            this.finish();
            return;
        }

        // setNavigationBarColor exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.parseColor("#F0F0F0"));
        }

        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.show();


        String launchUrl = getIntent().getStringExtra(EXTRA_LAUNCH_URL);
        // A missing or empty extra, for example null, falls back to the bundled index page.
        if (!TextUtils.isEmpty(launchUrl)) {
            this.launchUrl = launchUrl;
        } else {
            this.launchUrl = "file:///android_asset/www/index.html";
        }

        // Makes the web view; loadLaunchUrl loads the launch URL into it.
        init();
        loadLaunchUrl();


    }

    protected void initWebview(WebView webView) {
        // No extra webview setup
    }


    /**
     * The null check keeps this from failing when it is called before onCreate creates the dialog,
     * or after an early finish.
     */
    public void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private void loadLaunchUrl() {
        // Loads only when the engine's view is a SystemWebView; with any other view nothing is
        // loaded here.
        if (appView.getView() instanceof SystemWebView) {
            loadUrl(launchUrl);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String SDPPublicKey = SDPManager.getInstance().getPublicKey();
        String SDPPrivateKey = SDPManager.getInstance().getPrivateKey();
        // Saved only as a pair, so an empty public or private key means neither key is stored.
        if (!TextUtils.isEmpty(SDPPublicKey) && !TextUtils.isEmpty(SDPPrivateKey)) {
            outState.putString(SAVE_PUBLIC_KEY, SDPPublicKey);
            outState.putString(SAVE_PRIVATE_KEY, SDPPrivateKey);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Missing keys default to empty and skip initKey, which takes the private key first and
        // then the public key.
        String SDPPublicKey = savedInstanceState.getString(SAVE_PUBLIC_KEY, "");
        String SDPPrivateKey = savedInstanceState.getString(SAVE_PRIVATE_KEY, "");
        if (!TextUtils.isEmpty(SDPPrivateKey) && !TextUtils.isEmpty(SDPPublicKey)) {
            SDPManager.getInstance().initKey(SDPPrivateKey, SDPPublicKey);
        }
    }


    @Override
    protected void onResume() {
        // Portrait is requested on every resume, before the superclass resumes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }


    /**
     * Builder class for building an {@link android.content.Intent} to start {@link EMCordovaActivity}.
     */
    public final static class EMCordovaActivityIntentBuilder extends BaseIntentBuilder {

        /**
         * Constructor
         *
         * @param context The context
         */
        public EMCordovaActivityIntentBuilder(Context context) {
            super(context);
        }

        /**
         * Each setter adds one extra to the same intent and returns this, so calls can be chained.
         */
        public EMCordovaActivityIntentBuilder setLaunchURL(String launchURL) {
            getIntent().putExtra(EXTRA_LAUNCH_URL, launchURL);
            return this;
        }

        public EMCordovaActivityIntentBuilder setUserProfile(UserProfile profile) {
            getIntent().putExtra(EXTRA_USER_PROFILE, profile);
            return this;
        }

        public EMCordovaActivityIntentBuilder setAutoLogin() {
            getIntent().putExtra(EXTRA_SHOULD_AUTO_LOGIN, true);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return EMCordovaActivity.class;
        }
    }
}
