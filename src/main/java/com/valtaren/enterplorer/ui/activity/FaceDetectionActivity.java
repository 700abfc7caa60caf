/*
 * Finds one face in the front camera's preview and acts on it according to the type in the
 * launching intent. The camera is opened in onResume and released in onPause. Its preview starts
 * once both the camera and the display surface exist, whichever comes last. Each preview frame,
 * while no other is pending, is turned upright and reduced to a normalised grey template on a
 * computation thread. onFace then handles that template on the main thread: it stores it per user
 * ID, or compares it with the stored one and, on a match, removes it or loads the user's profile.
 */
package com.valtaren.enterplorer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.FloatAuthActivity;
import com.valtaren.enterplorer.common.constant.Keys;
import com.valtaren.enterplorer.entity.UserProfile;
import com.valtaren.enterplorer.tools.ToastTool;
import com.github.chenglei1986.statusbar.StatusBarColorManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

/**
 * 人脸识别: looks for the user's face in the front camera's preview frames. Type 1 enrols the face,
 * type 2 removes the enrolled face once it is recognised, type 3 logs in with it. The face is found
 * by android.media.FaceDetector; its eye-aligned grey image is the template that is enrolled, and
 * a face is recognised when its template correlates with the enrolled one.
 */
public class FaceDetectionActivity extends FloatAuthActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Set to true in the result of an enrol or clear run that succeeds, together with RESULT_OK.
     */
    public static final String EXTRA_SETTING_FACE_DETECTION_RESULT = "setting.face.detection.result";
    private static final String EXTRA_USER_ID = "extra.user.id";
    private static final String EXTRA_TYPE = "extra.face.detection.type";

    /**
     * Values of EXTRA_TYPE. Any other value, including the default 0 when the extra is absent,
     * takes the profile-loading branch of onFace.
     */
    private static final int TYPE_ENROL = 1;
    private static final int TYPE_CLEAR = 2;

    /**
     * Enrolled templates, one per user ID.
     */
    private static final String SP_FACE_TEMPLATES = "face_detection_templates";
    /**
     * Side of the square template in samples, so a template holds 32 * 32 = 1024 floats.
     */
    private static final int TEMPLATE_SIZE = 32;
    /**
     * Both templates have zero mean and unit length, so their dot product is their correlation,
     * between -1 and 1. A face matches at 0.8 or more.
     */
    private static final double MATCH_CORRELATION = 0.8;
    /**
     * Eyes closer than this part of the frame width: the face is too far for a usable template.
     */
    private static final float MIN_EYES_DISTANCE = 1 / 8f;

    private AppCompatTextView mHintView;
    private SurfaceHolder mSurfaceHolder;
    private boolean mSurfaceReady;
    private Camera mCamera;
    /**
     * Mounting angle of the chosen sensor in degrees, used by faceTemplate to turn each frame
     * upright.
     */
    private int mCameraOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mType;
    private String mUserID;
    /**
     * A frame is being checked: later frames are skipped until it is done.
     */
    private boolean mChecking;
    /**
     * Set once an outcome is reached. From then on, new frames are ignored and results of frames
     * still being checked are dropped.
     */
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detection);
        new StatusBarColorManager(this)
                .setStatusBarColor(getResources().getColor(R.color.White), false, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolBar(toolbar);
        mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        mUserID = getIntent().getStringExtra(EXTRA_USER_ID);
        toolbar.setTitle(mType == TYPE_ENROL ? R.string.face_detection_enrol : R.string.face_detection_verify);
        mHintView = findViewById(R.id.actv_face_hint);
        mHintView.setText(R.string.face_detection_hint);
        SurfaceView surfaceView = findViewById(R.id.sv_face_preview);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stays 0 when no front camera exists.
        int cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            // Read again for the chosen ID: after a loop that found no front camera, info
            // describes the last camera, not camera 0.
            Camera.getCameraInfo(cameraId, info);
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            ToastTool.show(this, getString(R.string.face_detection_camera_failed));
            finish();
            return;
        }
        // Kept for faceTemplate. For display, a front sensor at 270 degrees gets (360 - 270) % 360
        // = 90.
        mCameraOrientation = info.orientation;
        // The frames come in the sensor's orientation; the screen is portrait.
        mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();
        // The size nearest to 640x480 keeps a face large enough and the detection quick.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Compares pixel counts. 640x480 scores 0 and wins. With only 800x600 (off by 172800)
            // and 352x288 (off by 205824), 800x600 is taken. The strict < keeps the default size
            // on a tie.
            if (Math.abs(size.width * size.height - 640 * 480)
                    < Math.abs(previewSize.width * previewSize.height - 640 * 480)) {
                previewSize = size;
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        mCamera.setParameters(parameters);
        // Stored because the callback receives only the bytes, and faceTemplate needs the frame's
        // size to read them.
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated; whichever runs second actually starts
        // the preview.
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            ToastTool.show(this, getString(R.string.face_detection_camera_failed));
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared first, so no frame reaches onPreviewFrame for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null makes startPreview and surfaceDestroyed skip the camera until onResume opens it
            // again.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open until onPause. A recreated surface restarts the preview through
        // surfaceCreated.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * An NV21 preview frame; it is checked off the main thread, one frame at a time.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Drops frames while one is pending or after the outcome, so at most one frame is in work
        // at a time.
        if (mChecking || mDone) {
            return;
        }
        mChecking = true;
        // Copied into locals so the background work uses the values as they are for this frame.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        final int orientation = mCameraOrientation;
        // Both handlers run on the main thread and clear mChecking, so the next frame is taken
        // only after this one is handled. An error just resets the hint, and scanning goes on.
        mDisposable.add(Flowable.fromCallable(() -> faceTemplate(data, width, height, orientation))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(template -> {
                    mChecking = false;
                    onFace(template);
                }, e -> {
                    mChecking = false;
                    mHintView.setText(R.string.face_detection_hint);
                }));
    }

    private void onFace(float[] template) {
        // A frame's result can still arrive after another result has ended the run.
        if (mDone) {
            return;
        }
        // Empty means no usable face in this frame; the next frame is tried.
        if (template.length == 0) {
            mHintView.setText(R.string.face_detection_hint);
            return;
        }
        SharedPreferences templates = getSharedPreferences(SP_FACE_TEMPLATES, MODE_PRIVATE);
        if (mType == TYPE_ENROL) {
            // Replaces any earlier template of this user.
            templates.edit().putString(mUserID, join(template)).apply();
            setLock(true);
            finishResult();
            return;
        }
        String enrolled = templates.getString(mUserID, null);
        // With nothing to compare against, the run ends without setResult, so the caller sees
        // RESULT_CANCELED.
        if (enrolled == null) {
            ToastTool.show(this, getString(R.string.face_detection_not_enrolled));
            mDone = true;
            finish();
            return;
        }
        // A weak match only changes the hint; mDone stays false, so later frames are tried again.
        if (correlation(template, parse(enrolled)) < MATCH_CORRELATION) {
            mHintView.setText(R.string.face_detection_not_match);
            return;
        }
        if (mType == TYPE_CLEAR) {
            templates.edit().remove(mUserID).apply();
            setLock(false);
            finishResult();
        } else {
            // The login branch: the profile passed through setUserProfile is handed to
            // loadUserProfile.
            mDone = true;
            UserProfile profile = getIntent().getParcelableExtra(EXTRA_USER_PROFILE);
            loadUserProfile(profile);
        }
    }

    /**
     * Flag in the default preferences: true after an enrolment, false after a removal.
     */
    private void setLock(boolean set) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Keys.SP_FACE_DETECTION_LOCK_SET, set).apply();
    }

    private void finishResult() {
        // Set before finishing so results of frames still in work are ignored.
        mDone = true;
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SETTING_FACE_DETECTION_RESULT, true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The template of the one face in the frame, or an empty one when no face is close enough.
     * The frame's luminance is turned upright first, since FaceDetector finds upright faces only.
     */
    private static float[] faceTemplate(byte[] nv21, int width, int height, int orientation) {
        // Reads only the first width * height bytes, the NV21 luminance plane. A turn of 90 or 270
        // degrees swaps the sides, so a 640x480 frame becomes 480 wide and 640 high.
        boolean turned = orientation == 90 || orientation == 270;
        int w = turned ? height : width;
        int h = turned ? width : height;
        int[] grey = new int[w * h];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx;
                int ty;
                // Moves each source pixel (x, y) to its upright place (tx, ty). With orientation
                // 90 and a 640x480 frame, (0, 0) goes to (479, 0) and (639, 479) goes to (0, 639).
                switch (orientation) {
                    case 90:
                        tx = height - 1 - y;
                        ty = x;
                        break;
                    case 180:
                        tx = width - 1 - x;
                        ty = height - 1 - y;
                        break;
                    case 270:
                        tx = y;
                        ty = width - 1 - x;
                        break;
                    default:
                        tx = x;
                        ty = y;
                        break;
                }
                // The mask turns the signed byte into 0 to 255.
                grey[ty * w + tx] = nv21[y * width + x] & 0xff;
            }
        }
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++) {
            // The grey value goes into red, green and blue, with full alpha.
            colors[i] = 0xff000000 | grey[i] << 16 | grey[i] << 8 | grey[i];
        }
        // FaceDetector works only on RGB_565 bitmaps.
        Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.RGB_565);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        // The detector is sized to the upright image and asked for at most one face. faces[0] is
        // read only when found is not 0.
        int found = new FaceDetector(w, h, 1).findFaces(bitmap, faces);
        // Only grey is used from here on, so the bitmap is freed at once.
        bitmap.recycle();
        // In a 480-wide image the eyes must be at least 480 / 8 = 60 pixels apart.
        if (found == 0 || faces[0].confidence() < FaceDetector.Face.CONFIDENCE_THRESHOLD
                || faces[0].eyesDistance() < w * MIN_EYES_DISTANCE) {
            return new float[0];
        }
        // getMidPoint gives the point between the eyes.
        PointF mid = new PointF();
        faces[0].getMidPoint(mid);
        float eyes = faces[0].eyesDistance();
        // A square from above the brows to below the mouth, scaled to TEMPLATE_SIZE, with zero
        // mean and unit length so that the brightness of the scene does not count.
        float side = 2.4f * eyes;
        // With eyes 60 apart, the side is 144, and the square reaches 72 pixels to each side of
        // the midpoint, from 48 above it to 96 below.
        float left = mid.x - side / 2;
        float top = mid.y - 0.8f * eyes;
        float[] template = new float[TEMPLATE_SIZE * TEMPLATE_SIZE];
        double sum = 0;
        for (int ty = 0; ty < TEMPLATE_SIZE; ty++) {
            for (int tx = 0; tx < TEMPLATE_SIZE; tx++) {
                // Each cell takes the pixel at its centre, here one every 4.5 pixels. Positions
                // are clamped into the image where the square runs past an edge.
                int x = Math.min(w - 1, Math.max(0, (int) (left + (tx + 0.5f) * side / TEMPLATE_SIZE)));
                int y = Math.min(h - 1, Math.max(0, (int) (top + (ty + 0.5f) * side / TEMPLATE_SIZE)));
                template[ty * TEMPLATE_SIZE + tx] = grey[y * w + x];
                sum += grey[y * w + x];
            }
        }
        // After the mean is taken off and the result divided by its length, the template sums to 0
        // and has length 1.
        float mean = (float) (sum / template.length);
        double norm = 0;
        for (int i = 0; i < template.length; i++) {
            template[i] -= mean;
            norm += template[i] * template[i];
        }
        // A uniform patch has no contrast to compare, so it counts as no face.
        if (norm == 0) {
            return new float[0];
        }
        for (int i = 0; i < template.length; i++) {
            template[i] /= Math.sqrt(norm);
        }
        return template;
    }

    /**
     * Dot product over the shorter length. For two templates from faceTemplate this is their
     * correlation: 1 for identical images.
     */
    private static double correlation(float[] a, float[] b) {
        double dot = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            dot += a[i] * b[i];
        }
        return dot;
    }

    /**
     * Comma-separated Float.toString values, the form stored per user and read back by parse.
     */
    private static String join(float[] template) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < template.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(template[i]);
        }
        return text.toString();
    }

    /**
     * Inverse of join: each comma-separated part goes through Float.parseFloat.
     */
    private static float[] parse(String text) {
        String[] parts = text.split(",");
        float[] template = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            template[i] = Float.parseFloat(parts[i]);
        }
        return template;
    }

    /**
     * setUserProfile is needed for type 3 (login), whose success loads that profile.
     */
    public static final class FaceDetectionIntentBuilder extends BaseIntentBuilder {

        public FaceDetectionIntentBuilder(Context context) {
            super(context);
        }

        public FaceDetectionIntentBuilder setUserID(String userID) {
            getIntent().putExtra(EXTRA_USER_ID, userID);
            return this;
        }

        /**
         * The same key onFace reads the profile from in a login run.
         */
        public FaceDetectionIntentBuilder setUserProfile(UserProfile userProfile) {
            getIntent().putExtra(EXTRA_USER_PROFILE, userProfile);
            return this;
        }

        /**
         * 1 enrols, 2 clears, and any other value loads the profile on a match.
         */
        public FaceDetectionIntentBuilder serType(int type) {
            getIntent().putExtra(EXTRA_TYPE, type);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return FaceDetectionActivity.class;
        }
    }
}
