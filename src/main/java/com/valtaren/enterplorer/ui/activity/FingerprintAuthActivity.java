/*
 * Unlocks the app with the device fingerprint sensor for a returning user. On creation it checks
 * that the device supports fingerprint recognition and has a fingerprint enrolled. If so, it
 * starts listening, shows a prompt and loads the user's header info. Otherwise it clears the
 * fingerprint-lock preference and opens the web container page instead. The recognizer reports
 * back through success and error, and a match passes the profile from the launching intent to
 * loadUserProfile; onDestroy cancels the recognizer so its listener does not outlive the screen.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.MultiAuthActivity;
import com.valtaren.enterplorer.common.FingerprintRecognize;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.DeviceTool;
import com.valtaren.enterplorer.ui.view.UserHeaderView;
import com.valtaren.enterplorer.viewmodel.UserHeaderViewModel;
import com.github.chenglei1986.statusbar.StatusBarColorManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FingerprintAuthActivity extends MultiAuthActivity implements FingerprintRecognize.Callback {

    @BindView(R.id.actv_message)
    protected AppCompatTextView mMessageView;

    @BindView(R.id.actv_switch_login_btn)
    protected AppCompatTextView mSwitchLoginButton;

    @BindView(R.id.aciv_status_icon)
    protected AppCompatImageView mIconStatusView;

    //用户概览视图
    @BindView(R.id.user_header_view)
    protected UserHeaderView mUserHeaderView;

    /**
     * Created only on the supported path and left null when the activity falls back, which is why
     * onDestroy checks for null before cancelling.
     */
    private FingerprintRecognize mFingerprintRecognize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_auth);
        ButterKnife.bind(this);
        new StatusBarColorManager(this).setStatusBarColor(getResources().getColor(R.color.White), false, false);
        //检测设备是否支持指纹识别功能
        boolean supported = (DeviceTool.isSupportFingerprintRecognize(this) && DeviceTool.hasFingerprint(this));
        // Both checks must pass: a sensor with no enrolled fingerprint cannot authenticate, so it
        // is handled the same as having no sensor.
        if (supported) {
            mMessageView.setText(R.string.please_use_fingerprint_unlock);
            mFingerprintRecognize = new FingerprintRecognize(this);
            // Listening starts before the header data loads, so the user can authenticate while
            // the name and avatar are still being fetched.
            mFingerprintRecognize.recognize(this);
            bindView();
        } else {
            // The fingerprint-lock flag is written as false, then the web container is opened and
            // this activity finishes so it is not left on the back stack behind it.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("SP_FINGERPRINT_LOCK_SET", false)
                .apply();
            Intent intent = new EMCordovaActivity.EMCordovaActivityIntentBuilder(this)
                .setLaunchURL("file:///android_asset/www/index.html")
                .getIntent();
            startActivity(intent);
            finish();
        }
    }

    private void bindView() {
        UserHeaderViewModel viewModel = new UserHeaderViewModel(getApplication());
        // The query runs on the IO scheduler and the result is applied on the main thread, because
        // view setters must run there; the subscription is held in mDisposable from the base
        // class.
        mDisposable.add(viewModel.queryUserInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(user -> {
                mUserHeaderView.setUserName(user.userName);
                mUserHeaderView.setUserAccount(user.userPhoneNum);
                mUserHeaderView.loadUserAvatar(user.userAvatar);
            }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFingerprintRecognize != null) {
            mFingerprintRecognize.cancelFingerprintListener();
        }
    }

    @OnClick(R.id.actv_switch_login_btn)
    protected void onClick() {
        switchLoginMethod(getString(R.string.finger_print_switch_login));
    }

    @Override
    public void success() {
        // Resets the message colour, which error may have turned red after an earlier failed
        // attempt.
        mMessageView.setTextColor(getResources().getColor(R.color.tabTextColor));
        mIconStatusView.setImageResource(R.drawable.ic_fingerprint_selected);
        mMessageView.setText(R.string.fingerprint_check_success);
        // The profile comes from the EXTRA_USER_PROFILE extra that
        // FingerprintAuthIntentBuilder.setUserProfile writes; it is null if that setter was not
        // called.
        loadUserProfile(getIntent().getParcelableExtra("EXTRA_USER_PROFILE"));
    }

    @Override
    public void error(int code, String msg) {
        // Only these two codes are handled and other codes are ignored. ERROR_CODE_AUTH_FAILED only
        // shows the message and keeps listening. ERROR_CODE_AUTH_CANCELED also stops the listener,
        // so no further callbacks arrive.
        switch (code) {
            case FingerprintRecognize.ERROR_CODE_AUTH_FAILED:
                mMessageView.setTextColor(Color.RED);
                mMessageView.setText(msg);
                break;
            case FingerprintRecognize.ERROR_CODE_AUTH_CANCELED:
                mMessageView.setTextColor(Color.RED);
                mMessageView.setText(msg);
                mFingerprintRecognize.cancelFingerprintListener();
                break;
        }
    }

    /**
     * Builds the launch intent for this screen; the constructor is package-private, so only
     * classes in this package can create one.
     */
    public static final class FingerprintAuthIntentBuilder extends BaseIntentBuilder {

        FingerprintAuthIntentBuilder(Context context) {
            super(context);
        }

        public FingerprintAuthIntentBuilder setUserProfile(UserProfile userProfile) {
            getIntent().putExtra("EXTRA_USER_PROFILE", userProfile);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return FingerprintAuthActivity.class;
        }
    }
}
