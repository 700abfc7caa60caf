/*
 * Undimmed dialog that shows a single message line; show and dismiss check the current state
 * first, so repeated calls are harmless.
 */
package com.valtaren.enterplorer.ui.dialog;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseDialog;

/**
 * Description: 加载进度对话框
 */
public class LoadingDialog extends BaseDialog {

    /**
     * 提示内容
     */
    private AppCompatTextView mMessageView;

    /**
     * 构造方法
     *
     * @param context Context
     */
    public LoadingDialog(Context context) {
        super(context);

        initView(context);
    }

    /**
     * 初始化View
     *
     * @param context Context
     */
    private void initView(Context context) {
        // A dim amount of zero leaves the screen behind the loading dialog undarkened.
        getWindow().setDimAmount(0f);

        View rootView = View.inflate(context, R.layout.dialog_loading, null);
        mMessageView = rootView.findViewById(R.id.actv_loading_message);

        setContentView(rootView);
    }

    /**
     * 设置message
     *
     * @param message String
     */
    public void setMessage(String message) {
        mMessageView.setText(message);
    }

    /**
     * 设置消息内容
     *
     * @param resId int
     */
    public void setMessage(int resId) {
        // Returns without changing the text if the context held by the base class has been
        // cleared.
        if (mContext == null || mContext.get() == null) {
            return;
        }
        setMessage(mContext.get().getResources().getString(resId));
    }

    @Override
    public void show() {
        // Skips show() when the dialog is already visible, and dismiss() below skips when it is
        // hidden, so callers may call either more than once.
        if (!isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

}
