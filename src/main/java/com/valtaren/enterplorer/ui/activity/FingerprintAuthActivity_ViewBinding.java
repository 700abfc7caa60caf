/*
 * Connects FingerprintAuthActivity's annotated view fields and its click handler to the views in
 * its layout, and undoes that on unbind. The constructor looks up each required view under the
 * given root and casts it to the field's type. It also wires the switch-login view to onClick
 * through a listener that ignores rapid repeat clicks. unbind clears the fields and that listener
 * and can run only once.
 */
package com.valtaren.enterplorer.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.ui.view.UserHeaderView;

public class FingerprintAuthActivity_ViewBinding implements Unbinder {
    private FingerprintAuthActivity target;

    private View switchLoginView;

    @UiThread
    public FingerprintAuthActivity_ViewBinding(FingerprintAuthActivity target) {
        // With no root given, the search starts at the window's decor view, which holds the
        // content set by setContentView, so binding must come after that call.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public FingerprintAuthActivity_ViewBinding(final FingerprintAuthActivity target, View source) {
        this.target = target;

        View view;
        target.mIconStatusView = Utils.findRequiredViewAsType(source, R.id.aciv_status_icon, "field 'mIconStatusView'", AppCompatImageView.class);
        target.mMessageView = Utils.findRequiredViewAsType(source, R.id.actv_message, "field 'mMessageView'", AppCompatTextView.class);
        // A single lookup serves both the field and the click handler; the view is also kept here
        // so unbind can remove its listener.
        view = Utils.findRequiredView(source, R.id.actv_switch_login_btn, "field 'mSwitchLoginButton' and method 'onClick'");
        target.mSwitchLoginButton = Utils.castView(view, R.id.actv_switch_login_btn, "field 'mSwitchLoginButton'", AppCompatTextView.class);
        switchLoginView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
        target.mUserHeaderView = Utils.findRequiredViewAsType(source, R.id.user_header_view, "field 'mUserHeaderView'", UserHeaderView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FingerprintAuthActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIconStatusView = null;
        target.mMessageView = null;
        target.mSwitchLoginButton = null;
        target.mUserHeaderView = null;

        switchLoginView.setOnClickListener(null);
        switchLoginView = null;
    }
}
