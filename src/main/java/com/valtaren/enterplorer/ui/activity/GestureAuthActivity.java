/*
 * Unlocks the app with a gesture pattern for a returning user. onCreate places a pattern-check
 * fragment in the layout's container and loads the user's name, account and avatar into the
 * header. On a correct pattern the fragment calls success, which passes the profile from the
 * launching intent to loadUserProfile. After too many wrong tries it calls excessive. The
 * switch-login text lets the user pick another sign-in method.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.MultiAuthActivity;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.AppExitTool;
import com.valtaren.enterplorer.ui.view.UserHeaderView;
import com.valtaren.enterplorer.viewmodel.UserHeaderViewModel;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.dravevo.redcore.lock.pattern.CheckGestureLockFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class GestureAuthActivity extends MultiAuthActivity implements CheckGestureLockFragment.InteractionListener {

    //用户概览视图
    @BindView(R.id.user_header_view)
    protected UserHeaderView mUserHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_auth);
        ButterKnife.bind(this);
        new StatusBarColorManager(this).setStatusBarColor(getResources().getColor(R.color.White), false, false);
        CheckGestureLockFragment checkGestureLockFragment = new CheckGestureLockFragment();
        // The fragment is tagged with its class name so it can be found by tag later, and replace
        // keeps a single check fragment in the container.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fl_gesture_lock, checkGestureLockFragment, checkGestureLockFragment.getClass().getName())
            .commit();
        bindView();
    }

    private void bindView() {
        UserHeaderViewModel viewModel = new UserHeaderViewModel(getApplication());
        // Same flow as the fingerprint screen: fetch on the IO scheduler, update the header on the
        // main thread, and hold the subscription in mDisposable.
        mDisposable.add(viewModel.queryUserInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(user -> {
                mUserHeaderView.setUserName(user.userName);
                mUserHeaderView.setUserAccount(user.userPhoneNum);
                mUserHeaderView.loadUserAvatar(user.userAvatar);
            }));
    }

    @OnClick(R.id.actv_switch_login_btn)
    protected void onClick() {
        switchLoginMethod(getString(R.string.gesture_switch_login));
    }

    @Override
    public void success() {
        loadUserProfile(getIntent().getParcelableExtra("EXTRA_USER_PROFILE"));
    }

    @Override
    public void excessive() {
        AppExitTool.gestureErr2Much(this);
    }

    /**
     * The package-private constructor means only classes in this package can build the launch
     * intent; setUserProfile supplies the extra that success reads.
     */
    public static final class GestureLoginIntentBuilder extends BaseIntentBuilder {

        GestureLoginIntentBuilder(Context context) {
            super(context);
        }

        public GestureLoginIntentBuilder setUserProfile(UserProfile userProfile) {
            getIntent().putExtra("EXTRA_USER_PROFILE", userProfile);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return GestureAuthActivity.class;
        }
    }
}
