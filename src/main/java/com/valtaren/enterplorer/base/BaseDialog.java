package com.valtaren.enterplorer.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.tools.ViewTool;

import java.lang.ref.WeakReference;

/**
 * Dialog base with no title bar, a transparent background and a centered window.
 */
public class BaseDialog extends Dialog {
    protected WeakReference<Context> mContext;
    protected WindowManager.LayoutParams mLayoutParams;

    public BaseDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // 1 is Window.FEATURE_NO_TITLE; it must be requested before any content is set.
        requestWindowFeature(1);
        // Held weakly so the dialog does not keep an Activity alive.
        this.mContext = new WeakReference<>(context);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.transparent_bg);
        this.mLayoutParams = window.getAttributes();
        this.mLayoutParams.alpha = 1.0f;
        // 17 is Gravity.CENTER.
        this.mLayoutParams.gravity = 17;
    }

    public void setCommonSizeDialog() {
        WeakReference<Context> weakReference = this.mContext;
        if (weakReference == null || weakReference.get() == null) {
            return;
        }
        float width = ViewTool.getWindowWidth(this.mContext.get());
        float height = ViewTool.getWindowHeight(this.mContext.get());
        // Uses the shorter side, so a 1080x1920 screen gives 864 px in either orientation.
        if (width > height) {
            width = height;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // -2 is WRAP_CONTENT.
        lp.height = -2;
        lp.width = (int) (0.8d * width);
        getWindow().setAttributes(lp);
    }

    public void setFullScreen() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // -1 is MATCH_PARENT; mLayoutParams is the window's own attributes object.
        this.mLayoutParams.width = -1;
        this.mLayoutParams.height = -1;
        getWindow().setAttributes(this.mLayoutParams);
    }

    public void setFullScreenWidth() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = -1;
        lp.height = -2;
        getWindow().setAttributes(lp);
    }

    public void setBottom() {
        // 80 is Gravity.BOTTOM; this only changes mLayoutParams and does not call setAttributes.
        this.mLayoutParams.gravity = 80;
    }
}
