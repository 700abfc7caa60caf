/*
 * Base dialog with no title and a transparent window background, centered at full opacity, with
 * helpers that resize its window. setCommonSizeDialog makes it 80% of the shorter screen side,
 * with its height wrapping the content. setFullScreen and setFullScreenWidth clear the decor
 * padding and stretch the window. These helpers work on the window's own attributes object and
 * push it back with setAttributes.
 */
package com.valtaren.enterplorer.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.tools.ViewTool;

import java.lang.ref.WeakReference;

public class BaseDialog extends Dialog {
    /**
     * Held weakly so the dialog does not keep the context alive; setCommonSizeDialog returns
     * without change once it has been cleared.
     */
    protected WeakReference<Context> mContext;
    protected WindowManager.LayoutParams mLayoutParams;

    public BaseDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // It must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = new WeakReference<>(context);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.transparent_bg);
        // Kept for later use by setFullScreen and setBottom, so changes made here and there land
        // on the same attributes.
        this.mLayoutParams = window.getAttributes();
        this.mLayoutParams.alpha = 1.0f;
        this.mLayoutParams.gravity = Gravity.CENTER;
    }

    public void setCommonSizeDialog() {
        if (this.mContext == null || this.mContext.get() == null) {
            return;
        }
        float width = ViewTool.getWindowWidth(this.mContext.get());
        float height = ViewTool.getWindowHeight(this.mContext.get());
        // Uses the shorter side so the dialog fits in either orientation: for a 1080x1920 or a
        // 1920x1080 window the width is 1080, then 0.8 of it gives 864 pixels.
        if (width > height) {
            width = height;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The cast drops the fraction, so odd sizes round down.
        lp.width = (int) (0.8d * width);
        getWindow().setAttributes(lp);
    }

    public void setFullScreen() {
        // Without clearing the decor padding, MATCH_PARENT would still leave a margin around the
        // content.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // mLayoutParams is the window's own attributes object.
        this.mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(this.mLayoutParams);
    }

    public void setFullScreenWidth() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    public void setBottom() {
        // This only changes mLayoutParams and does not call setAttributes.
        this.mLayoutParams.gravity = Gravity.BOTTOM;
    }
}
