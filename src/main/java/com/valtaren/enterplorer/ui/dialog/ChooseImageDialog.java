/*
 * Bottom-anchored dialog that offers camera, local file or cancel for choosing an image. The
 * constructor inflates one of two layouts according to LayoutType and wires all three items to
 * onClick. Camera first requests the CAMERA permission through RxPermissions; the subscription is
 * kept in mDisposable and disposed when the dialog is dismissed. The camera and file paths both
 * call PhotoTool with the optional plugin and the activity, then cancel the dialog.
 */
package com.valtaren.enterplorer.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.valtaren.cordova.plugin.EMPersonalPlugin;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseDialog;
import com.valtaren.enterplorer.tools.PhotoTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

/**
 * 图片选择的Dialog
 */
public class ChooseImageDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Held weakly so an open dialog does not keep the activity alive; each use has to allow for it
     * having been cleared.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Null when the activity-only constructor is used; passed to PhotoTool as it is.
     */
    private EMPersonalPlugin mPlugin;
    private LayoutType mLayoutType = LayoutType.TITLE;
    /**
     * The pending permission request; disposing it on dismiss stops a late result from opening the
     * camera or showing a toast after the dialog is gone.
     */
    private Disposable mDisposable;

    /**
     * 构造方法
     *
     * @param activity
     */
    public ChooseImageDialog(Activity activity, LayoutType layoutType) {
        super(activity);
        mLayoutType = layoutType;
        initView(activity);
    }

    /**
     * 构造方法
     *  @param plugin 上传头像插件调用对象
     * @param activity 调用图片插件的Activity
     * @param layoutType 布局样式类型
     */
    public ChooseImageDialog(EMPersonalPlugin plugin, Activity activity, LayoutType layoutType) {
        super(activity);
        mPlugin = plugin;
        mLayoutType = layoutType;
        initView(activity);
    }

    /**
     * 初始化视图，设置监听回调事件
     */
    private void initView(Activity activity) {
        mActivity = new WeakReference<>(activity);
        View view = null;
        switch (mLayoutType) {
            case TITLE:
                view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_picker_pictrue, null);
                break;
            case NO_TITLE:
                view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_camero_show, null);
                break;
            default:
                break;
        }

        // Both layouts must contain tv_camera, tv_file and tv_cancel, because these ids are looked
        // up in whichever layout was inflated.
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_file).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        setContentView(view);


        mLayoutParams.gravity = Gravity.BOTTOM;

        setOnDismissListener(dialogInterface -> {
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            mDisposable = null;

        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_camera:
                if (mActivity == null || mActivity.get() == null) {
                    return;
                }
                RxPermissions rxPermissions = new RxPermissions(mActivity.get());
                // The callback runs after the user answers the permission prompt; on denial the
                // dialog closes first, then a toast says camera permission is required.
                mDisposable = rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
                    if (granted) {
                        openCamera();
                    } else {
                        dismiss();
                        if (mContext == null || mContext.get() == null) {
                            return;
                        }
                        ToastTool.show(mContext.get(), "请允许相机权限才能使用相机");
                    }
                });
                break;
            case R.id.tv_file:
                // Opens the local image picker straight away, without a permission request, then
                // closes the dialog.
                PhotoTool.openLocalImage(mPlugin, mActivity.get());
                cancel();
                break;
            case R.id.tv_cancel:
                cancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLayoutType = null;
    }

    /**
     * Checks the weak reference again because this runs from the permission callback, and the
     * activity may be gone by then.
     */
    private void openCamera() {

        if (mActivity == null || mActivity.get() == null) {
            return;
        }
        PhotoTool.openCameraImage(mPlugin, mActivity.get());
        cancel();
    }

    public enum LayoutType {
        TITLE,

        NO_TITLE
    }
}
