/*
 * Binds QrCodeAuthorizedActivity's toolbar and message fields and routes clicks on the enable and
 * cancel views to its click method. Each click view is kept in its own field so unbind can detach
 * its listener. unbind also clears the activity's fields and may run only once.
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

public class QrCodeAuthorizedActivity_ViewBinding implements Unbinder {
    private QrCodeAuthorizedActivity target;

    private View enableAuthView;

    private View cancelAuthView;

    @UiThread
    public QrCodeAuthorizedActivity_ViewBinding(QrCodeAuthorizedActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public QrCodeAuthorizedActivity_ViewBinding(final QrCodeAuthorizedActivity target, View source) {
        this.target = target;

        View view;
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mMessageView = Utils.findRequiredViewAsType(source, R.id.fl_content_msg, "field 'mMessageView'", AppCompatTextView.class);
        // Both views share one handler and pass the clicked view, so click tells them apart by id;
        // each listener ignores rapid repeat clicks.
        view = Utils.findRequiredView(source, R.id.btn_enable_auth, "method 'click'");
        enableAuthView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.actv_cancel_auth, "method 'click'");
        cancelAuthView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        QrCodeAuthorizedActivity target = this.target;
        // Throws on a second unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mMessageView = null;

        enableAuthView.setOnClickListener(null);
        enableAuthView = null;
        cancelAuthView.setOnClickListener(null);
        cancelAuthView = null;
    }
}
