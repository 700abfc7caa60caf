/*
 * Lets the user remove the saved gesture lock after proving they know it. onCreate loads the user
 * into the header view and places a CheckGestureLockFragment in the gesture container. When the
 * fragment reports success, the stored gesture password and its preference flag are cleared and
 * the caller receives RESULT_OK with the extra set to true. Too many failures go to AppExitTool.
 * Every other way of closing goes through the overridden finish, so the caller still receives
 * RESULT_OK, but with false.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseActivity;
import com.valtaren.enterplorer.base.UserProfileIntentBuilder;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.AppExitTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.view.UserHeaderView;
import com.valtaren.enterplorer.viewmodel.UserHeaderViewModel;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.dravevo.redcore.lock.pattern.CheckGestureLockFragment;
import com.dravevo.redcore.lock.pattern.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ClearGestureLockActivity extends BaseActivity implements CheckGestureLockFragment.InteractionListener {

    /**
     * Both result paths always return RESULT_OK, so callers must read this boolean to tell success
     * from cancellation.
     */
    public static final String EXTRA_CLEAR_GESTURE_SUCCESS = "clear.gesture";

    @BindView(R.id.user_header_view)
    protected UserHeaderView mUserHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_gesture_lock);
        ButterKnife.bind(this);
        new StatusBarColorManager(this)
                .setStatusBarColor(getResources()
                        .getColor(R.color.White), false, false);
        UserHeaderViewModel headerViewModel = new UserHeaderViewModel(getApplication());
        mDisposable.add(headerViewModel.queryUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    mUserHeaderView.setUserName(user.userName);
                    mUserHeaderView.setUserAccount(user.userPhoneNum);
                    mUserHeaderView.loadUserAvatar(user.userAvatar);
                }));
        // The fragment's class name serves as its tag, and replace swaps out any fragment already
        // in the container.
        CheckGestureLockFragment fragment = new CheckGestureLockFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_gesture_lock, fragment, fragment.getClass().getName())
                .commit();
    }


    @Override
    public void success() {
        // Utils here is the gesture-lock helper from the redcore package, not ButterKnife's.
        Utils.clearGesturePassword(this);
        ToastTool.show(this, getString(R.string.gesture_clear));
        // The key string has to match wherever this flag is read, or the lock will still appear to
        // be set.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("SP_GESTURE_LOCK_SET", false).apply();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CLEAR_GESTURE_SUCCESS, true);
        setResult(RESULT_OK, intent);
        // Calls super.finish directly so the overridden finish below does not replace the true
        // result with false.
        super.finish();
    }

    @Override
    public void excessive() {
        AppExitTool.gestureErr2Much(this);
    }

    /**
     * Any ordinary close, such as a back press (which calls finish), reports that nothing was
     * cleared.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CLEAR_GESTURE_SUCCESS, false);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * The profile goes to UserProfileIntentBuilder, and this class only names the target activity.
     */
    public static final class ClearGestureLockIntentBuilder extends UserProfileIntentBuilder {

        public ClearGestureLockIntentBuilder(Context context, UserProfile profile) {
            super(context, profile);
        }

        @Override
        protected Class<?> getTargetClazz() {
            return ClearGestureLockActivity.class;
        }
    }
}
