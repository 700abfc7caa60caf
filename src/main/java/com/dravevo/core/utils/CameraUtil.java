/*
 * Starts a camera or album intent from a fragment and later turns its result into a scaled Bitmap
 * for one waiting listener. obtainPicture stores the context, config, listener and, for the
 * camera, the output file in the shared singleton. onActivityResult reads them back, so it must
 * follow obtainPicture on the same instance. A second request before the result replaces the first
 * listener and config. The fragment must pass its onActivityResult calls here.
 */
package com.dravevo.core.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.dravevo.core.model.JSCameraConfigModel;
import com.valtaren.enterplorer.tools.IntentTool;

import java.io.File;
import java.io.InputStream;

/**
 * Gets a page a picture, from the camera or the album, scaled to fit the size it asked for. The
 * result arrives through the fragment's onActivityResult, which hands it here.
 */
public class CameraUtil {

    /**
     * These request codes mark this class's results; onActivityResult ignores any other code.
     */
    private static final int REQUEST_CAMERA = 5175;
    private static final int REQUEST_ALBUM = 5176;

    private static final CameraUtil INSTANCE = new CameraUtil();

    private Context mContext;
    private JSCameraConfigModel mConfig;
    private OnObtainPictureLisenter mListener;
    private File mPhotoFile;

    public static CameraUtil getInstance() {
        return INSTANCE;
    }

    public interface OnObtainPictureLisenter {
        void obtainPicture(Bitmap bt);
    }

    public void obtainPicture(Fragment fragment, JSCameraConfigModel config, OnObtainPictureLisenter listener) {
        // Only the application context is stored, so the singleton keeps no reference to the
        // activity.
        mContext = fragment.getActivity().getApplicationContext();
        mConfig = config;
        mListener = listener;
        Intent intent;
        int requestCode;
        if (config.getSourceType() == JSCameraConfigModel.ImageSourceType.ALBUM) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            requestCode = REQUEST_ALBUM;
        } else {
            File dir = new File(mContext.getCacheDir(), "images");
            dir.mkdirs();
            // The camera writes the photo to this cache file; the timestamp in the name gives each
            // capture a new file.
            mPhotoFile = new File(dir, "page_" + System.currentTimeMillis() + ".jpg");
            Uri output = FileProvider.getUriForFile(mContext, IntentTool.FILE_PROVIDER_AUTHORITY, mPhotoFile);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The clip data with the grant flags passes read and write permission on the output
            // URI to the camera app.
            intent.setClipData(ClipData.newRawUri("output", output));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (config.isCameraDirection()) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }
            requestCode = REQUEST_CAMERA;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Takes the results of the requests made by obtainPicture and ignores all others. A cancelled
     * or unreadable picture reaches the listener as null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) || mListener == null) {
            return;
        }
        OnObtainPictureLisenter listener = mListener;
        // The listener is cleared before any work, so each request answers at most once and a
        // repeated result is dropped.
        mListener = null;
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == REQUEST_CAMERA) {
                    // The camera's result intent is not used; the picture is read from the file
                    // chosen in obtainPicture.
                    bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                    if (bitmap != null && mConfig.isSaveToPhotoAlbum()) {
                        MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, mPhotoFile.getName(), null);
                    }
                } else if (data != null && data.getData() != null) {
                    try (InputStream in = mContext.getContentResolver().openInputStream(data.getData())) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an unreadable URI, leaves bitmap null, and the listener
                // receives null.
                e.printStackTrace();
            }
        }
        listener.obtainPicture(bitmap == null ? null : scale(bitmap));
    }

    /**
     * Scales down, keeping the aspect ratio, to fit targetWidth x targetHeight.
     */
    private Bitmap scale(Bitmap bitmap) {
        // The smaller of the two target-to-actual ratios makes both sides fit; for example,
        // 4000x3000 into 800x800 gives min(0.2, 0.267)=0.2, so the result is 800x600.
        float ratio = Math.min((float) mConfig.getTargetWidth() / bitmap.getWidth(),
                (float) mConfig.getTargetHeight() / bitmap.getHeight());
        // A picture that already fits (ratio 1 or more) is not enlarged, and a zero or negative
        // target size returns the original unchanged.
        if (ratio >= 1 || ratio <= 0) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        if (scaled != bitmap) {
            // The original is freed only when a new bitmap was made; createScaledBitmap can return
            // the same object, which must not be recycled.
            bitmap.recycle();
        }
        return scaled;
    }
}
