/*
 * Lets the user draw and confirm a new gesture pattern through a create fragment placed in the
 * layout. When the fragment calls success, the activity reports true under
 * EXTRA_GESTURE_SET_RESULT and records in preferences that a gesture lock is set. Closing any
 * other way goes through the overridden finish, which reports false. Both paths set RESULT_OK, so
 * the caller must read the extra to tell them apart. The reset text clears the fragment's current
 * input.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.ToolbarActivity;
import com.valtaren.enterplorer.base.UserProfileIntentBuilder;
import com.valtaren.enterplorer.entity.UserProfile;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.dravevo.redcore.lock.pattern.CreateGestureLockFragment;

public class SetGestureLockActivity extends ToolbarActivity implements CreateGestureLockFragment.OnInteractionListener {

    public static final String EXTRA_GESTURE_SET_RESULT = "gesture.set.result";

    @BindView(R.id.toolbar)
    protected Toolbar mToolbar;

    @BindView(R.id.actv_reset_gesture)
    protected AppCompatTextView mResetButton;

    private CreateGestureLockFragment mCreateGestureLockFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_gesture_lock);
        ButterKnife.bind(this);
        new StatusBarColorManager(this).setStatusBarColor(getResources().getColor(R.color.White), false, false);
        initToolBar(mToolbar);
        mToolbar.setTitle(R.string.set_gesture_lock_password);
        mCreateGestureLockFragment = new CreateGestureLockFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fl_set_gesture_lock, mCreateGestureLockFragment, mCreateGestureLockFragment.getClass().getName())
            .commit();
    }

    @OnClick(R.id.actv_reset_gesture)
    protected void resetGesturePassword() {
        // The field is set in onCreate, so the null check only matters for a click that arrives
        // before that.
        if (mCreateGestureLockFragment != null) {
            mCreateGestureLockFragment.reset();
        }
    }

    /**
     * 手势密码设置成功
     */
    @Override
    public void success() {
        //将设置结果返回到上一个页面
        Intent intent = new Intent();
        intent.putExtra(EXTRA_GESTURE_SET_RESULT, true);
        setResult(RESULT_OK, intent);
        //记录用户已经设置过手势锁密码
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("SP_GESTURE_LOCK_SET", true)
            .apply();
        // Calls the superclass finish directly, because this class's own finish would overwrite
        // the true result with false.
        super.finish();
    }

    /**
     * 手势密码设置失败
     */
    @Override
    public void finish() {
        //将设置结果返回到上一个页面
        Intent intent = new Intent();
        // Default back handling finishes the activity and lands here, so leaving without setting a
        // pattern reports false.
        intent.putExtra(EXTRA_GESTURE_SET_RESULT, false);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * The constructor is public and hands the profile to UserProfileIntentBuilder.
     */
    public static final class SetGestureLockIntentBuilder extends UserProfileIntentBuilder {

        public SetGestureLockIntentBuilder(Context context, UserProfile userProfile) {
            super(context, userProfile);
        }

        @Override
        protected Class<?> getTargetClazz() {
            return SetGestureLockActivity.class;
        }
    }
}
