/*
 * Shows a guide whose button asks for the camera permission. Once it is granted, the guide starts
 * FaceDetectionActivity with the user ID and type this activity was started with. A successful
 * result is passed back unchanged to this activity's caller, and the guide closes. Any other
 * result leaves the guide open for another try.
 */
package com.valtaren.enterplorer.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.base.BaseIntentBuilder;
import com.valtaren.enterplorer.base.ToolbarActivity;
import com.valtaren.enterplorer.tools.ToastTool;
import com.github.chenglei1986.statusbar.StatusBarColorManager;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * Tells the user how to face the camera, then starts FaceDetectionActivity with the same type
 * (1 enrols the face lock, 2 removes it) and hands its result back to the caller.
 */
public class FaceDetectionGuideActivity extends ToolbarActivity {

    /**
     * Written by FaceDetectionGuideIntentBuilder and read back in start, which passes both on to
     * FaceDetectionActivity.
     */
    private static final String EXTRA_USER_ID = "extra.user.id";
    private static final String EXTRA_TYPE = "extra.face.detection.type";
    private static final int REQUEST_CODE_FACE_DETECTION = 1;

    private RxPermissions mRxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detection_guide);
        new StatusBarColorManager(this)
                .setStatusBarColor(getResources().getColor(R.color.White), false, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolBar(toolbar);
        toolbar.setTitle(R.string.face_detection);
        mRxPermissions = new RxPermissions(this);
        findViewById(R.id.btn_start_face_detection).setOnClickListener(view -> start());
    }

    private void start() {
        // requestEach reports the camera permission's outcome, which decides between starting
        // detection and a toast.
        mDisposable.add(mRxPermissions.requestEach(Manifest.permission.CAMERA)
                .subscribe(permission -> {
                    if (permission.granted) {
                        startActivityForResult(new FaceDetectionActivity.FaceDetectionIntentBuilder(this)
                                        .setUserID(getIntent().getStringExtra(EXTRA_USER_ID))
                                        .serType(getIntent().getIntExtra(EXTRA_TYPE, 0))
                                        .getIntent(),
                                REQUEST_CODE_FACE_DETECTION);
                    } else if (!permission.shouldShowRequestPermissionRationale) {
                        // Denied with no rationale to show means the system prompt no longer
                        // appears, so only the toast explains why the camera is needed.
                        ToastTool.show(this, getString(R.string.camera_permission_request));
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, another result code or a null intent keeps the guide on screen.
        if (requestCode == REQUEST_CODE_FACE_DETECTION && resultCode == RESULT_OK && data != null) {
            // The data carries EXTRA_SETTING_FACE_DETECTION_RESULT on to this activity's caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public static final class FaceDetectionGuideIntentBuilder extends BaseIntentBuilder {

        public FaceDetectionGuideIntentBuilder(Context context) {
            super(context);
        }

        public FaceDetectionGuideIntentBuilder setUserID(String userID) {
            getIntent().putExtra(EXTRA_USER_ID, userID);
            return this;
        }

        public FaceDetectionGuideIntentBuilder serType(int type) {
            getIntent().putExtra(EXTRA_TYPE, type);
            return this;
        }

        @Override
        protected Class<?> getTargetClazz() {
            return FaceDetectionGuideActivity.class;
        }
    }
}
