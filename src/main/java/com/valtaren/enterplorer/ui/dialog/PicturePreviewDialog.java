/*
 * Full-screen dialog that previews an image from a URL and lets the user save it. setImageUrl
 * loads the image with Glide into the PhotoView and, through a listener, keeps the decoded bitmap
 * in mPicBitmap. The save button writes that bitmap as a JPEG under the external Pictures folder
 * and asks the media scanner to index it. Tapping the image closes the dialog.
 */
package com.valtaren.enterplorer.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseDialog;
import com.valtaren.enterplorer.common.GlideApp;
import com.valtaren.enterplorer.tools.BitmapTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.view.photoview.PhotoView;

import java.io.File;

/**
 * Description: 图片预览Dialog
 */
public class PicturePreviewDialog extends BaseDialog {

    private PhotoView mPhotoView;
    /**
     * Set only when Glide delivers the bitmap; until then savePicture does nothing.
     */
    private Bitmap mPicBitmap;

    /**
     * 构造方法
     *
     * @param context Context
     */
    public PicturePreviewDialog(Context context) {
        super(context);

        initView(context);
    }

    /**
     * 初始化View
     *  @param context Context
     */
    private void initView(Context context) {
        setFullScreen();

        View rootView = View.inflate(context, R.layout.dialog_picture_preview, null);
        rootView.findViewById(R.id.aciv_save_pic).setOnClickListener(v -> savePicture());

        mPhotoView = rootView.findViewById(R.id.photo_view_preview);
        mPhotoView.setOnClickListener(v -> dismiss());

        setContentView(rootView);

        // setStatusBarColor exists only from Lollipop (API 21) on; older versions, or a cleared
        // context, skip the status bar tint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || mContext == null || mContext.get() == null) {
            return;
        }
        getWindow().setStatusBarColor(mContext.get().getResources().getColor(R.color.tabBackgroundColor));


    }

    private void savePicture() {
        if (mPicBitmap == null) {
            return;
        }

        // Named by the current time in milliseconds, e.g. <external
        // storage>/Pictures/1500000000000.jpg, so saves do not collide.
        String picPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + System.currentTimeMillis() + ".jpg";
        // On failure a toast is shown and no scan broadcast is sent.
        if (!BitmapTool.saveBitmap(picPath, mPicBitmap)) {
            ToastTool.show(getContext(), getContext().getString(R.string.save_failed));
            return;
        }

        //更新图库
        Uri data = Uri.fromFile(new File(picPath));
        if (mContext == null || mContext.get() == null) {
            return;
        }
        // The scan broadcast makes the new file show up in gallery apps.
        mContext.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                data));
        ToastTool.show(mContext.get(), "图片已保存：" + picPath);
    }

    public PicturePreviewDialog setImageUrl(String imageUrl) {

        GlideApp.with(getContext())
                .asBitmap()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        mPicBitmap = resource;
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // A failed load leaves mPicBitmap as it was, which is null on the first
                        // load, so saving stays a no-op.
                        return false;
                    }
                })
                .load(imageUrl)
                .into(mPhotoView);

        // Returns this so the call can be chained, for example with show().
        return this;
    }
}
