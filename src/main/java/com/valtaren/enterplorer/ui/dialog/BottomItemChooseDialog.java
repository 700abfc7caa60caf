/*
 * Shows a view supplied by the caller in a dialog pinned to the bottom of the screen at full
 * screen width, with no behavior of its own.
 */
package com.valtaren.enterplorer.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.valtaren.enterplorer.base.BaseDialog;

/**
 * Description: 底部选择对话框
 */
public class BottomItemChooseDialog extends BaseDialog {

    /**
     * 构造方法
     *
     * @param context Context context
     * @param view view
     */
    public BottomItemChooseDialog(Context context, View view) {
        super(context);

        setFullScreenWidth();
        mLayoutParams.gravity = Gravity.BOTTOM;
        setContentView(view);
    }
}
