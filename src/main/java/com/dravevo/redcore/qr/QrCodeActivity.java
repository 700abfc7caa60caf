package com.dravevo.redcore.qr;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dravevo.core.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans QR codes with the back camera. The preview fills the screen; preview frames are taken one
 * at a time and decoded with ZXing on a worker thread, the next frame being asked for only when the
 * last one held no QR code. The text of the first code found goes to onScanResult on the main
 * thread, and scanning then stops until handleCameraAndPreview is called again.
 */
public abstract class QrCodeActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        // Byte-mode text without an ECI header is read as UTF-8.
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final QRCodeReader mReader = new QRCodeReader();

    private ExecutorService mDecodeExecutor;

    private SurfaceView mPreviewView;

    private Camera mCamera;

    private boolean mHasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview is turned by 90 degrees below, which fits a portrait screen only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_qr_code);
        mPreviewView = findViewById(R.id.sv_qr_preview);
        mPreviewView.getHolder().addCallback(this);
        mDecodeExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a surface the camera is started by surfaceCreated.
        if (mHasSurface) {
            handleCameraAndPreview();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mDecodeExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        handleCameraAndPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        releaseCamera();
    }

    /**
     * Opens the back camera when it is not open, shows its preview and asks for a frame to decode,
     * so that scanning starts, or starts again after a result. A camera that cannot be opened ends
     * the screen.
     */
    protected void handleCameraAndPreview() {
        try {
            if (mCamera == null) {
                mCamera = Camera.open();
                if (mCamera == null) {
                    throw new IOException("no back camera");
                }
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null
                        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    mCamera.setParameters(parameters);
                }
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(mPreviewView.getHolder());
            }
            mCamera.startPreview();
            mCamera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            releaseCamera();
            Toast.makeText(this, R.string.qr_camera_open_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        mDecodeExecutor.execute(() -> {
            String text = decode(data, width, height);
            mMainHandler.post(() -> {
                // The camera is gone when the screen was paused while the frame was decoded.
                if (mCamera == null || isFinishing()) {
                    return;
                }
                if (text == null) {
                    mCamera.setOneShotPreviewCallback(this);
                } else {
                    onScanResult(text);
                }
            });
        });
    }

    /**
     * The text of the QR code in an NV21 preview frame (its luminance plane comes first), or null
     * when the frame holds none that can be read.
     */
    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Called on the main thread with the text of a scanned QR code.
     */
    public abstract void onScanResult(String result);
}
