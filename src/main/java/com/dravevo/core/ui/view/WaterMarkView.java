/*
 * Draws the watermark on its own translucent surface above the window. Each time the surface is
 * created or resized, or a new config arrives, draw clears the whole canvas. If the config has
 * text, draw then tiles it rotated by -30 degrees about the centre. The surface callbacks and
 * updateWaterMarkConfig share mConfig and the one Paint.
 */
package com.dravevo.core.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravevo.core.model.WaterMarkConfig;

/**
 * A transparent surface over the pages that repeats the watermark text, tilted, across its
 * whole area.
 */
public class WaterMarkView extends SurfaceView implements SurfaceHolder.Callback {

    private static final float ANGLE = -30f;

    private WaterMarkConfig mConfig;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Putting the surface on top keeps it above the pages; the translucent format lets them
        // show through the cleared areas.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    public void updateWaterMarkConfig(WaterMarkConfig config) {
        mConfig = config;
        // A call before the surface exists is skipped by draw's validity check, and surfaceCreated
        // later draws with the stored config.
        draw(getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        draw(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        draw(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void draw(SurfaceHolder holder) {
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        // Clearing first removes the previous watermark, so null config or empty text leaves the
        // surface blank.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (mConfig != null && !TextUtils.isEmpty(mConfig.getText())) {
            mPaint.setColor(mConfig.getTextColor());
            mPaint.setTextSize(mConfig.getTextSize());
            // The horizontal step is the text width plus three text sizes and the vertical step is
            // five text sizes; for example, 40 px text gives rows 200 px apart.
            float step = mPaint.measureText(mConfig.getText()) + mConfig.getTextSize() * 3;
            canvas.save();
            canvas.rotate(ANGLE, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
            // The grid runs from minus the longer side to twice it, so after rotation it still
            // covers every corner; for 1080x1920 the extent is 3840 and the loops run from -1920
            // up to 3840.
            int extent = Math.max(canvas.getWidth(), canvas.getHeight()) * 2;
            for (float y = -extent / 2f; y < extent; y += mConfig.getTextSize() * 5) {
                for (float x = -extent / 2f; x < extent; x += step) {
                    canvas.drawText(mConfig.getText(), x, y, mPaint);
                }
            }
            canvas.restore();
        }
        holder.unlockCanvasAndPost(canvas);
    }
}
