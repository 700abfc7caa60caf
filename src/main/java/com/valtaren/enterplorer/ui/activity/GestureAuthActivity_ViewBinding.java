/*
 * Binds GestureAuthActivity's header view field and wires its switch-login view to onClick, then
 * clears both on unbind. The switch-login view has no field in the activity. It is only kept here
 * so unbind can detach its click listener.
 */
package com.valtaren.enterplorer.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.ui.view.UserHeaderView;

public class GestureAuthActivity_ViewBinding implements Unbinder {
    private GestureAuthActivity target;

    private View switchLoginView;

    @UiThread
    public GestureAuthActivity_ViewBinding(GestureAuthActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GestureAuthActivity_ViewBinding(final GestureAuthActivity target, View source) {
        this.target = target;

        View view;
        target.mUserHeaderView = Utils.findRequiredViewAsType(source, R.id.user_header_view, "field 'mUserHeaderView'", UserHeaderView.class);
        // The lookup throws if the layout has no view with this id, and the message names the
        // handler that needed it.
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
        GestureAuthActivity target = this.target;
        // Unbinding twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mUserHeaderView = null;

        switchLoginView.setOnClickListener(null);
        switchLoginView = null;
    }
}
