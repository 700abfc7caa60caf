/*
 * Fixed-size dialog with an icon, a message and one button, whose content and action can be set
 * directly or through Builder. The constructor inflates the layout and keeps the three views, and
 * the setters write into those views. Builder collects the icon, texts, listener and cancel flags,
 * and build() creates the dialog and applies them all at once, leaving show() to the caller.
 */
package com.valtaren.enterplorer.ui.dialog;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseDialog;

/**
 * Description: 提示对话框
 */
public class PromptDialog extends BaseDialog {

    /**
     * 标题Icon
     */
    private AppCompatImageView mIconView;

    /**
     * 提示内容
     */
    private AppCompatTextView mContentTextView;

    /**
     * 确认或取消按钮
     */
    private AppCompatTextView mConfirmButton;

    /**
     * 构造方法
     *
     * @param context Context
     */
    public PromptDialog(Context context) {
        super(context);

        initView(context);
    }

    /**
     * 初始化View
     *
     * @param context Context
     */
    private void initView(Context context) {
        // The single button is the view with id actv_cancel; it serves as confirm or cancel
        // depending on the text and listener it is given.
        View rootView = View.inflate(context, R.layout.dialog_fingerprint_recongize, null);
        mIconView = rootView.findViewById(R.id.aciv_status_icon);
        mContentTextView = rootView.findViewById(R.id.actv_message);
        mConfirmButton = rootView.findViewById(R.id.actv_cancel);

        setContentView(rootView);

        setCommonSizeDialog();
    }

    /**
     * Sets a plain click listener on the one button; it replaces any listener from
     * setButtonListener, and the reverse, since both target the same view.
     */
    public void setOnCancelListener(View.OnClickListener clickListener) {
        mConfirmButton.setOnClickListener(clickListener);
    }

    /**
     * 设置提示内容
     *
     * @param resId int
     */
    public void setContent(int resId) {
        // Returns without changing the text if the base class's context reference has been
        // cleared.
        if (mContext == null || mContext.get() == null) {
            return;
        }
        setContent(mContext.get().getResources().getString(resId));
    }

    public void setContent(String content) {
        mContentTextView.setText(content);
    }

    public void setIcon(int resId) {
        mIconView.setImageResource(resId);
    }

    public void setButtonText(String text) {
        mConfirmButton.setText(text);
    }

    /**
     * 设置确认或取消按钮回调
     *
     * @param buttonListener ButtonListener
     */
    public void setButtonListener(ButtonListener buttonListener) {
        // Wraps the listener so it also receives this dialog, which lets the callback dismiss it
        // without holding its own reference.
        mConfirmButton.setOnClickListener(view -> buttonListener.click(PromptDialog.this, view));
    }

    /**
     * 按钮点击回调接口
     */
    public interface ButtonListener {
        /**
         * 按钮点击回调
         *
         * @param dialog Dialog
         * @param view View
         */
        void click(PromptDialog dialog, View view);
    }

    /**
     * PromptDialog Builder
     */
    public static final class Builder {
        /**
         * Unless the setters below change them, the dialog built is neither cancelable nor closed
         * by touches outside it.
         */
        private Context mContext;
        private int mIcoResource;
        private String mContentText = "";
        private String mButtonText = "";
        private ButtonListener mButtonListener;
        private boolean mCancelable = false;
        private boolean mCanceledOnTouchOutside = false;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * 设置图标资源
         *
         * @param res int
         * @return Builder
         */
        public Builder setIconResource(int res) {
            mIcoResource = res;
            return this;
        }

        /**
         * 设置需要显示的内容
         *
         * @param content String
         * @return Builder
         */
        public Builder setContentText(String content) {
            mContentText = content;
            return this;
        }

        /**
         * 设置需要显示的内容
         *
         * @param content int
         * @return Builder
         */
        public Builder setContentText(int content) {
            // Resolves the string right away with the builder's context, so the resource id must
            // be valid when this is called.
            mContentText = mContext.getResources().getString(content);
            return this;
        }

        /**
         * 设置按钮提示
         *
         * @param buttonText String
         * @return Builder
         */
        public Builder setButtonText(String buttonText) {
            mButtonText = buttonText;
            return this;
        }

        /**
         * 设置按钮提示
         *
         * @param buttonText 文字资源
         * @return Builder
         */
        public Builder setButtonText(int buttonText) {
            mButtonText = mContext.getResources().getString(buttonText);
            return this;
        }

        /**
         * 设置按钮点击事件
         *
         * @param buttonListener ButtonListener
         * @return Builder
         */
        public Builder setButtonListener(ButtonListener buttonListener) {
            mButtonListener = buttonListener;
            return this;
        }

        /**
         * 设置是否可以物理取消
         *
         * @param cancelable boolean
         * @return Builder
         */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * 设置当点击dialog外的区域时是否取消支持
         *
         * @param canceledOnTouchOutside 是否支持
         * @return Builder
         */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * 生成PromptDialog实例
         *
         * @return PromptDialog PromptDialog
         */
        public PromptDialog build() {
            // Creates a new dialog on each call, so one Builder can produce several dialogs with
            // the same settings.
            PromptDialog dialog = new PromptDialog(mContext);
            dialog.setIcon(mIcoResource);
            dialog.setContent(mContentText);
            dialog.setButtonText(mButtonText);
            // Without a listener, the builder gives the button no click handler.
            if (mButtonListener != null) {
                dialog.setButtonListener(mButtonListener);
            }
            // Both flags default to false, so unless the caller enables them the dialog closes
            // only through its button's listener or from code.
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);

            return dialog;
        }
    }
}
