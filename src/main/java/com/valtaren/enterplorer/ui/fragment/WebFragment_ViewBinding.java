/*
 * Binds WebFragment's views for ButterKnife. The constructor looks up each required view by id in
 * the inflated source and assigns the fragment's fields. It also attaches click listeners on the
 * more and back icons that call the fragment's click method. unbind reverses this by clearing the
 * fields and those listeners, and it can succeed only once.
 */
package com.valtaren.enterplorer.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valtaren.enterplorer.R;

public class WebFragment_ViewBinding implements Unbinder {
    private WebFragment target;

    /**
     * Kept, like backView, so unbind can remove the listener set on it.
     */
    private View moreFunView;

    private View backView;

    @UiThread
    public WebFragment_ViewBinding(final WebFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws with the given description naming the field when the id is
        // missing or has the wrong type.
        target.mWebContainerView = Utils.findRequiredViewAsType(source, R.id.web_container_view, "field 'mWebContainerView'", FrameLayout.class);
        target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mToolbarTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.aciv_more_fun, "field 'mMoreFunView' and method 'click'");
        target.mMoreFunView = Utils.castView(view, R.id.aciv_more_fun, "field 'mMoreFunView'", AppCompatImageView.class);
        moreFunView = view;
        // The debouncing listener drops repeat clicks that arrive in quick succession, so a double
        // tap calls click once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.aciv_back, "field 'mBackView' and method 'click'");
        target.mBackView = Utils.castView(view, R.id.aciv_back, "field 'mBackView'", AppCompatImageView.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb_browser, "field 'mProgressBar'", ProgressBar.class);
        target.mToolbarContainerView = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mToolbarContainerView'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WebFragment target = this.target;
        // A second call throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mWebContainerView = null;
        target.mToolbarTitle = null;
        target.mMoreFunView = null;
        target.mBackView = null;
        target.mProgressBar = null;
        target.mToolbarContainerView = null;

        // The click listeners are removed after the fields are cleared, so the views no longer
        // hold the fragment through them.
        moreFunView.setOnClickListener(null);
        moreFunView = null;
        backView.setOnClickListener(null);
        backView = null;
    }
}
