/*
 * Runs CoreQrCodeActivity under Robolectric and feeds it one synthetic camera frame that holds a
 * QR code drawn here. The test announces the preview surface to the registered callbacks, then
 * builds an NV21 frame at the camera's preview size with the code's dark modules written into the
 * luminance plane. It pushes the frame through the camera's preview callback and polls the main
 * looper until the activity finishes. The activity must then return RESULT_OK with the code's text
 * in SCAN_RESULT.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.entity.UserProfile;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scanner against Robolectric's camera: a preview frame showing a QR code made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreQrCodeActivityTest {

    @Test
    public void anOrdinaryCodeInAPreviewFrameIsHandedBackToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A UserProfile with every field null is enough to build the launch intent.
        Intent intent = new CoreQrCodeActivity.CoreQrCodeIntentBuilder(app,
                new UserProfile(null, null, null, null, null, null)).getIntent();
        CoreQrCodeActivity activity = Robolectric.buildActivity(CoreQrCodeActivity.class, intent).setup().get();
        SurfaceView preview = activity.findViewById(R.id.sv_qr_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not announce a surface by itself. Calling surfaceCreated on each
        // registered callback stands in for that, and the activity's mCamera field is read right
        // after.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // An NV21 frame: white, with the code's dark modules in its luminance plane.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = "https://apps.example.com/报销?id=7";
        // The code takes three quarters of the shorter preview edge. For a 640x480 preview, side
        // is 480 * 3 / 4 = 360, left is (640 - 360) / 2 = 140 and top is (480 - 360) / 2 = 60,
        // which centres the code.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds width * height luminance bytes followed by half as many chroma bytes. A
        // 640x480 frame needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // The luminance plane is row-major, so pixel (left + x, top + y) sits at (top + y)
                // * width + left + x. Dark modules become 0 on the white 0xFF ground.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);

        // Decoding and the view model's answer run on other threads.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra(CoreQrCodeActivity.SCAN_RESULT));
    }
}
