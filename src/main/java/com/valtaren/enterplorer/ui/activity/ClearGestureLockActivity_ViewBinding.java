/*
 * Binds the single header view of ClearGestureLockActivity under a root view, by default the
 * window's decor view. unbind clears the field and may run only once.
 */
package com.valtaren.enterplorer.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.ui.view.UserHeaderView;

public class ClearGestureLockActivity_ViewBinding implements Unbinder {
    private ClearGestureLockActivity target;

    @UiThread
    public ClearGestureLockActivity_ViewBinding(ClearGestureLockActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ClearGestureLockActivity_ViewBinding(ClearGestureLockActivity target, View source) {
        this.target = target;

        // Throws if the layout has no user_header_view or that view is not a UserHeaderView.
        target.mUserHeaderView = Utils.findRequiredViewAsType(source, R.id.user_header_view, "field 'mUserHeaderView'", UserHeaderView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ClearGestureLockActivity target = this.target;
        // A repeated unbind throws instead of clearing the field again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mUserHeaderView = null;
    }
}
