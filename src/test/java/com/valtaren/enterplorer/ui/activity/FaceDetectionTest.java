/*
 * Drives face-lock enrolment and login end to end with drawn faces standing in for front-camera
 * preview frames. frame paints a face into the NV21 luminance plane with seeded noise, and
 * showFrame pushes it into the activity's camera preview callback. waitFor drains the main looper
 * until a condition holds or ten seconds pass. ShadowFaceFinder replaces FaceDetector's native
 * calls by locating two dark eye blobs. IO work runs on the trampoline scheduler, the store holds
 * one user, and tearDown undoes the RxJava hook and the registered camera.
 */
package com.valtaren.enterplorer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtaren.cordova.EMCordovaActivity;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.data.RStorage;
import com.valtaren.enterplorer.entity.User;
import com.valtaren.enterplorer.entity.UserProfile;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The face lock with drawn faces as the front camera's preview frames (Robolectric's Camera). The
 * AuthSplashActivity header reads the store (ObjectBox, x86-64 only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FaceDetectionTest.ShadowFaceFinder.class)
public class FaceDetectionTest {

    /**
     * Every drawn frame has this size. frame places the face centre at x = 320, the middle of this
     * width, and the eye line at y = 210.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    // Face outline radii, eye half distance, brow lift, mouth drop, mouth half width, nose half width.
    private static final int[] FACE_A = {110, 140, 40, 28, 75, 30, 8};
    /**
     * FACE_B keeps FACE_A's eye half distance of 40, so ShadowFaceFinder reports the same eye
     * spacing for both faces. It differs in a narrower, taller outline, a higher brow, a lower and
     * wider mouth, and a wider nose.
     */
    private static final int[] FACE_B = {95, 150, 40, 38, 100, 45, 14};

    @After
    public void tearDown() {
        // This removes the IO scheduler hook set during the test and the front camera registered
        // with ShadowCamera, so neither carries over to another test.
        RxJavaPlugins.reset();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void guideEnrolsTheFaceAndTheStartPathLogsInWithIt() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 as a front-facing camera before any face screen starts.
        ShadowCamera.addCameraInfo(0, front);

        // Settings: the guide starts the enrolment and hands its result back.
        Activity guide = Robolectric.buildActivity(FaceDetectionGuideActivity.class,
                new FaceDetectionGuideActivity.FaceDetectionGuideIntentBuilder(app).setUserID("u1").serType(1).getIntent())
                .setup().get();
        // The click records the start of FaceDetectionActivity without launching it. The recorded
        // intent is taken next and used to build the activity by hand.
        guide.findViewById(R.id.btn_start_face_detection).performClick();
        Intent enrolIntent = shadowOf(guide).getNextStartedActivity();
        Activity enrol = Robolectric.buildActivity(FaceDetectionActivity.class, enrolIntent).setup().get();
        // FACE_A is shown unshifted and with no extra light, as the face to enrol.
        showFrame(enrol, frame(FACE_A, 0, 0, 0));
        waitFor(enrol::isFinishing);
        // The enrolment's result code and intent are handed back to the guide, as the platform
        // would do in onActivityResult.
        shadowOf(guide).receiveResult(enrolIntent, shadowOf(enrol).getResultCode(), shadowOf(enrol).getResultIntent());
        assertTrue(guide.isFinishing());
        assertTrue(shadowOf(guide).getResultIntent().getBooleanExtra("setting.face.detection.result", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SP_FACE_DETECTION_LOCK_SET", false));

        // Start: another face is refused, the enrolled one (moved, in other light) logs in.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RStorage.getInstance().init(app);
        // The store is emptied and then holds one user, u1, matching the user id given to the
        // guide.
        RStorage.getInstance().getBoxStore().removeAllObjects();
        User user = new User();
        user.userID = "u1";
        RStorage.getInstance().getBoxStore().boxFor(User.class).put(user);
        Activity splash = Robolectric.buildActivity(AuthSplashActivity.class,
                new AuthSplashActivity.AuthSplashIntentBuilder(app).setVerifyType(1)
                        .setUserProfile(new UserProfile(user, null, null, null, null, null)).getIntent())
                .setup().get();
        // Lets work the splash posted to the main looper run before the verify button is pressed.
        idle();
        splash.findViewById(R.id.btn_verify).performClick();
        Activity login = Robolectric.buildActivity(FaceDetectionActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        TextView hint = login.findViewById(R.id.actv_face_hint);
        // FACE_B is moved 6 px left and 4 px down with unchanged light. The login screen must show
        // its mismatch hint.
        showFrame(login, frame(FACE_B, -6, 4, 0));
        waitFor(() -> "人脸不匹配，请重试".equals(hint.getText().toString()));
        // A refused face starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The enrolled FACE_A is moved 12 px right and 8 px down and brightened by 15. It must
        // still log in.
        showFrame(login, frame(FACE_A, 12, 8, 15));
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EMCordovaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", ((UserProfile) next.getParcelableExtra(EMCordovaActivity.EXTRA_USER_PROFILE)).user.userID);
        idle();
        // The splash finishes only after the login's outcome has been processed on the main
        // looper.
        assertTrue(splash.isFinishing());
    }

    private static void showFrame(Activity activity, byte[] nv21) {
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * An NV21 frame of a drawn face: skin oval, brows, dark eyes, nose and mouth on a grey ground.
     */
    private static byte[] frame(int[] face, int dx, int dy, int light) {
        // The seed depends only on the offset, so the same face at the same place always gets the
        // same noise. For example, an offset of (-6, 4) gives seed -182.
        Random random = new Random(dx * 31 + dy);
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        int cx = 320 + dx;
        int ey = 210 + dy;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double v = 110;
                double fx = (x - cx) / (double) face[0];
                // The skin oval is centred 40 px below the eye line. For FACE_A unshifted, it
                // spans x 210 to 430 and y 110 to 390.
                double fy = (y - ey - 40) / (double) face[1];
                if (fx * fx + fy * fy <= 1) {
                    v = 190;
                }
                // Each brow is a band 9 rows high, face[3] above the eye line and 18 px either
                // side of an eye's x. For FACE_A the left brow covers x 262 to 298.
                if (Math.abs(y - ey + face[3]) <= 4 && Math.abs(Math.abs(x - cx) - face[2]) <= 18) {
                    v = 100;
                }
                // Eyes are discs of radius 10 at cx plus or minus face[2] on the eye line, painted
                // at 30. That is far darker than the brows (100), mouth (80) or skin (190), which
                // is what ShadowFaceFinder's threshold of 60 picks out.
                if (Math.hypot(Math.abs(x - cx) - face[2], y - ey) <= 10) {
                    v = 30;
                }
                // The nose is a vertical band face[6] px either side of the centre, from 10 to 60
                // px below the eye line.
                if (Math.abs(x - cx) <= face[6] && y > ey + 10 && y < ey + 60) {
                    v = 150;
                }
                double mx = (x - cx) / (double) face[5];
                // The mouth is an ellipse face[4] px below the eye line, face[5] px half wide and
                // 8 px half high. Later layers overwrite earlier ones, so the order of the checks
                // sets what shows.
                double my = (y - ey - face[4]) / 8.0;
                if (mx * mx + my * my <= 1) {
                    v = 80;
                }
                // Light shifts the whole picture and Gaussian noise with spread 4 is added. The
                // value is clamped to 0 to 255 before the byte cast, so a value such as 190 is
                // stored as its unsigned bit pattern.
                v += light + random.nextGaussian() * 4;
                nv21[y * WIDTH + x] = (byte) Math.max(0, Math.min(255, (int) v));
            }
        }
        // Every chroma byte set to 128 carries no colour, so the frame is grey.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        return nv21;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten-second deadline makes a condition that never holds fail as "timed out" instead
        // of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        // Draining before the first check lets already-posted work settle a condition without
        // waiting.
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Stands in for the platform's native face finder (libFFTEm), which the host JVM lacks: as it
     * does, reports the eyes of an upright face, here the two topmost dark blobs of the picture.
     */
    @Implements(FaceDetector.class)
    public static class ShadowFaceFinder {
        /**
         * Eye midpoint x, eye midpoint y and eye distance from the last fft_detect call. They are
         * set only when that call returns 1, and fft_get_face reads them.
         */
        private float[] mEyes;

        /**
         * Marks pixels whose low byte is below 60 as dark and flood-fills 4-connected dark regions
         * breadth-first. Regions of 30 pixels or more are kept as centroids. The two topmost
         * centroids count as eyes if they are apart horizontally and level within a quarter of
         * that distance. The method returns the number of faces found, 0 or 1.
         */
        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            boolean[] dark = new boolean[w * h];
            for (int i = 0; i < pixels.length; i++) {
                // The low byte of an ARGB pixel is its blue channel, which in a grey picture
                // equals the other two.
                dark[i] = (pixels[i] & 0xff) < 60;
            }
            List<float[]> blobs = new ArrayList<>();
            // A queue of w * h entries is enough, because a pixel is cleared as it is enqueued and
            // so joins the queue at most once.
            int[] queue = new int[w * h];
            for (int start = 0; start < dark.length; start++) {
                if (!dark[start]) {
                    continue;
                }
                int head = 0;
                int tail = 0;
                queue[tail++] = start;
                dark[start] = false;
                long sumX = 0;
                long sumY = 0;
                while (head < tail) {
                    int i = queue[head++];
                    sumX += i % w;
                    sumY += i / w;
                    // Left and right neighbours become -1 at row edges so a region never wraps
                    // onto the adjacent row. Up and down neighbours outside the picture fail the
                    // bounds check below.
                    for (int n : new int[]{i % w > 0 ? i - 1 : -1, i % w < w - 1 ? i + 1 : -1, i - w, i + w}) {
                        if (n >= 0 && n < dark.length && dark[n]) {
                            dark[n] = false;
                            queue[tail++] = n;
                        }
                    }
                }
                // Regions under 30 pixels are dropped, so stray dark noise pixels do not count as
                // eyes.
                if (tail >= 30) {
                    blobs.add(new float[]{sumX / (float) tail, sumY / (float) tail});
                }
            }
            // Sorting by centroid y puts the topmost blobs first, so eyes drawn above the mouth
            // and nose are taken.
            blobs.sort((a, b) -> Float.compare(a[1], b[1]));
            if (blobs.size() < 2) {
                return 0;
            }
            float[] a = blobs.get(0);
            float[] b = blobs.get(1);
            float distance = Math.abs(a[0] - b[0]);
            // Two blobs straight above each other, or too tilted, are not eyes. With eyes 80 px
            // apart, their heights may differ by at most 20 px.
            if (distance == 0 || Math.abs(a[1] - b[1]) > distance / 4) {
                return 0;
            }
            // The midpoint and distance are in bitmap pixels.
            mEyes = new float[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, distance};
            return 1;
        }

        /**
         * Fills the platform Face through reflection with a fixed confidence of 0.5 and the stored
         * eye values; the index is not used. It must follow an fft_detect call that returned 1,
         * since only such a call sets mEyes.
         */
        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            ReflectionHelpers.setField(face, "mConfidence", 0.5f);
            ReflectionHelpers.setField(face, "mMidPointX", mEyes[0]);
            ReflectionHelpers.setField(face, "mMidPointY", mEyes[1]);
            ReflectionHelpers.setField(face, "mEyesDist", mEyes[2]);
        }
    }
}
