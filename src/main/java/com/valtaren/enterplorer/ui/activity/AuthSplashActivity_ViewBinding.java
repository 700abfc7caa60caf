/*
 * Binds AuthSplashActivity's views and clicks the way ButterKnife.bind does. The constructor looks
 * up each required view under the given root, assigns the activity's fields and attaches click
 * listeners that call startVerify and onClick. unbind reverses this by nulling the fields and
 * removing both listeners, and it may run only once per binding.
 */
package com.valtaren.enterplorer.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.ui.view.UserHeaderView;

public class AuthSplashActivity_ViewBinding implements Unbinder {
    private AuthSplashActivity target;

    private View btnVerifyView;
    private View switchLoginView;

    @UiThread
    public AuthSplashActivity_ViewBinding(AuthSplashActivity target) {
        // Uses the window's decor view as the root, so any id in the activity's layout can be
        // found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AuthSplashActivity_ViewBinding(final AuthSplashActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent, and the quoted text names the field and
        // method in that error.
        view = Utils.findRequiredView(source, R.id.btn_verify, "field 'mVerifyButton' and method 'startVerify'");
        target.mVerifyButton = Utils.castView(view, R.id.btn_verify, "field 'mVerifyButton'", AppCompatButton.class);
        // Kept only so unbind can remove the listener later.
        btnVerifyView = view;
        // The debouncing listener ignores further clicks until the current one has been handled,
        // so a double tap calls startVerify once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.startVerify();
            }
        });
        target.mRootView = Utils.findRequiredViewAsType(source, R.id.rl_root_view, "field 'mRootView'", ViewGroup.class);
        target.mUserHeaderView = Utils.findRequiredViewAsType(source, R.id.user_header_view, "field 'mUserHeaderView'", UserHeaderView.class);
        // This view gets a click handler but no field, so only the view reference is stored.
        view = Utils.findRequiredView(source, R.id.actv_switch_login_btn, "method 'onClick'");
        switchLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AuthSplashActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVerifyButton = null;
        target.mRootView = null;
        target.mUserHeaderView = null;

        btnVerifyView.setOnClickListener(null);
        btnVerifyView = null;
        switchLoginView.setOnClickListener(null);
        switchLoginView = null;
    }
}
