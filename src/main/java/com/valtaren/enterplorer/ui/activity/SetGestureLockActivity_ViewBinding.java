/*
 * Binds SetGestureLockActivity's toolbar and reset fields and wires the reset view to
 * resetGesturePassword through a listener that ignores rapid repeat clicks. The reset view is kept
 * here so unbind can detach that listener. unbind also clears both activity fields and throws if
 * called a second time.
 */
package com.valtaren.enterplorer.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;

public class SetGestureLockActivity_ViewBinding implements Unbinder {
    private SetGestureLockActivity target;

    private View resetGestureView;

    @UiThread
    public SetGestureLockActivity_ViewBinding(SetGestureLockActivity target) {
        // Uses the window's decor view as the search root, so setContentView must already have
        // run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SetGestureLockActivity_ViewBinding(final SetGestureLockActivity target, View source) {
        this.target = target;

        View view;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // One lookup gives both the field and the click target; the cast fails with an error
        // naming the field if the view is not an AppCompatTextView.
        view = Utils.findRequiredView(source, R.id.actv_reset_gesture, "field 'mResetButton' and method 'resetGesturePassword'");
        target.mResetButton = Utils.castView(view, R.id.actv_reset_gesture, "field 'mResetButton'", AppCompatTextView.class);
        resetGestureView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.resetGesturePassword();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SetGestureLockActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mResetButton = null;

        resetGestureView.setOnClickListener(null);
        resetGestureView = null;
    }
}
