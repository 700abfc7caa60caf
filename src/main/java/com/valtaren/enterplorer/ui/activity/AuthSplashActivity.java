/*
 * Shows the start screen for a second verification step, either face detection or voice
 * verification, chosen by an int extra that AuthSplashIntentBuilder writes. onCreate loads the
 * current user in the background, fills the header view and keeps the user ID. It also closes the
 * screen whenever a FinishSplashAuth event arrives on the default RxBus. The verify button opens
 * the matching verification activity with that ID and the profile extra, and the face path first
 * asks for the camera permission. The switch-login button passes a type-specific text to
 * AppExitTool.
 */
package com.valtaren.enterplorer.ui.activity;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.FixActivity;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.AppExitTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.view.UserHeaderView;
import com.valtaren.enterplorer.viewmodel.UserHeaderViewModel;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 验证的启动页面.
 * <p>
 * 加载用户的信息,展示二次验证的启动界面.
 * <p>
 * 包括人脸识别和声音识别.
 */
public class AuthSplashActivity extends FixActivity {

    /**
     * Values 1 and 2 are what setVerifyType should carry; any other value, including 0 when no
     * extra is present, keeps the layout's button text and makes startVerify do nothing after its
     * user ID check.
     */
    public static final int VERIFY_TYPE_FACE_DETECTION = 1; //人脸识别

    public static final int VERIFY_TYPE_VOCAL_VERIFY = 2; //声音识别

    @BindView(R.id.btn_verify)
    protected AppCompatButton mVerifyButton;

    @BindView(R.id.rl_root_view)
    protected ViewGroup mRootView;
    @BindView(R.id.user_header_view)
    protected UserHeaderView mUserHeaderView;

    /**
     * Set only when queryUserInfo emits, so it stays null until the user has loaded.
     */
    private String mUserID;

    /**
     * Created in onCreate for this activity and used only by the face path of startVerify.
     */
    private RxPermissions mRxPermissions;


    /**
     * Both keys are shared with AuthSplashIntentBuilder, which writes the values that onCreate and
     * startVerify read.
     */
    private static final String EXTRA_USER_PROFILE = "EXTRA_USER_PROFILE";

    private static final String EXTRA_VERIFY_TYPE = "extra.verify.type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_splash);
        new StatusBarColorManager(this)
                .setStatusBarColor(getResources()
                        .getColor(R.color.White), false, false);
        // Binding must follow setContentView so the views exist; it also wires the two click
        // handlers.
        ButterKnife.bind(this);

        mRxPermissions = new RxPermissions(this);

        // 加载用户信息
        UserHeaderViewModel headerViewModel = new UserHeaderViewModel(getApplication());
        // The query runs on the io scheduler and its result is applied on the main thread because
        // it touches views; the subscription is kept in mDisposable inherited from FixActivity.
        mDisposable.add(headerViewModel.queryUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    mUserID = user.userID;
                    mUserHeaderView.setUserName(user.userName);
                    mUserHeaderView.setUserAccount(user.userPhoneNum);
                    mUserHeaderView.loadUserAvatar(user.userAvatar);
                }));
        // Lets another screen close this one by posting Event.FinishSplashAuth on the default bus.
        mDisposable.add(RxBus.getDefault()
                .toFlowable(Event.FinishSplashAuth.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> finish()));
        // Defaults to 0 when the extra is missing, which matches neither case below.
        mVerifyType = getIntent().getIntExtra(EXTRA_VERIFY_TYPE, 0);
        switch (mVerifyType) {
            case VERIFY_TYPE_FACE_DETECTION:
                mVerifyButton.setText(getString(R.string.face_detection_login));
                break;
            case VERIFY_TYPE_VOCAL_VERIFY:
                mVerifyButton.setText(R.string.vocal_verify_login);
                break;
        }
    }

    /**
     * The initializer runs at construction, before onCreate replaces the value with the intent
     * extra.
     */
    private int mVerifyType = 0;

    @OnClick(R.id.btn_verify)
    protected void startVerify() {
        // Guards against a click before the user query has delivered an ID, or after it delivered
        // an empty one.
        if (TextUtils.isEmpty(mUserID)) {
            ToastTool.show(this, getString(R.string.none_user_id));
            return;
        }
        // The profile is read fresh on each click and passed on as is, even when the extra was
        // never set.
        UserProfile profile = getIntent().getParcelableExtra(EXTRA_USER_PROFILE);
        switch (mVerifyType) {
            case VERIFY_TYPE_FACE_DETECTION:
                // requestEach emits one Permission per requested name, so with CAMERA alone the
                // lambda runs once per click.
                mDisposable.add(mRxPermissions.requestEach(Manifest.permission.CAMERA)
                        .subscribe(permission -> {
                            if (permission.granted) {
                                startActivity(new FaceDetectionActivity.FaceDetectionIntentBuilder(this)
                                        .setUserID(mUserID)
                                        .setUserProfile(profile)
                                        .serType(3)
                                        .getIntent());
                            } else if (!permission.shouldShowRequestPermissionRationale) {
                                // Shows the toast only when the permission is denied and the
                                // system will no longer show its dialog ("don't ask again"); an
                                // ordinary denial shows nothing.
                                ToastTool.show(this, getString(R.string.camera_permission_request));
                            }
                        }));
                break;
            case VERIFY_TYPE_VOCAL_VERIFY:
                // The voice path starts at once without any runtime permission request made here.
                startActivity(new VocalVerifyActivity.VocalVerifyIntentBuilder(this)
                        .setUserID(mUserID)
                        .setType(1)
                        .setUserProfile(profile)
                        .getIntent());
                break;
        }
    }


    @OnClick(R.id.actv_switch_login_btn)
    protected void onClick() {
        // Stays empty for an unknown verify type, and AppExitTool still receives it.
        String switchText = "";
        switch (mVerifyType) {
            case VERIFY_TYPE_FACE_DETECTION:
                switchText = getResources().getString(R.string.face_detection_switch_login);
                break;
            case VERIFY_TYPE_VOCAL_VERIFY:
                switchText = getResources().getString(R.string.vocal_verify_switch_login);
                break;
        }
        AppExitTool.switchLoginMethod(this, switchText);
    }

    /**
     * The constructor and setters are package-private, so only code in this package can build this
     * intent.
     */
    public static final class AuthSplashIntentBuilder extends BaseIntentBuilder {

        AuthSplashIntentBuilder(Context context) {
            super(context);
        }

        /**
         * The int should be VERIFY_TYPE_FACE_DETECTION or VERIFY_TYPE_VOCAL_VERIFY; onCreate
         * treats other values as described at the constants.
         */
        AuthSplashIntentBuilder setVerifyType(int type) {
            getIntent().putExtra(EXTRA_VERIFY_TYPE, type);
            return this;
        }

        AuthSplashIntentBuilder setUserProfile(UserProfile profile) {
            getIntent().putExtra(EXTRA_USER_PROFILE, profile);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return AuthSplashActivity.class;
        }
    }
}
