/*
 * A pulse indicator: while running it draws two translucent circles of one color, and postVolume
 * scales the whole view toward a size set by a volume value. Only one 60 ms scale animation runs
 * at a time, and values posted during it are dropped. Each animation starts from the scale the
 * previous one ended at. stop blocks further volume animations until start is called again.
 */
package com.valtaren.enterplorer.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveView extends View {
    private static final float MAX_SCALE_SIZE = 1.0f;
    private float mMaxRadius;
    private boolean mIsRunning = false;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mMaxRadiusSet;
    private float mStartScale = 1.0f;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPaint.setStyle(Paint.Style.FILL);
        mInnerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius is fixed from the first size only, e.g. a 200 by 120 view gives 60, and later
        // size changes keep it.
        if (!mMaxRadiusSet) {
            mMaxRadiusSet = true;
            mMaxRadius = Math.min(w, h) / 2.0f;
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        mInnerPaint.setColor(color);
    }

    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;
            // Clearing the flag here lets postVolume animate again after stop.
            isAnimationRunning = false;
            invalidate();
        }
    }

    public void stop() {
        mIsRunning = false;
        isAnimationRunning = true;
        invalidate();
    }

    /**
     * Also set true by stop, which blocks postVolume while the view is stopped.
     */
    private boolean isAnimationRunning = false;

    public void postVolume(int value) {
        if (!isAnimationRunning) {
            isAnimationRunning = true;
            // Volume is capped at 20 and maps linearly to a scale from 1 to 2: 10 gives 1.5, 30
            // gives 2.0 and 0 gives 1.0.
            value = Math.min(value, 20);
            final float endScale = value / 20f * MAX_SCALE_SIZE + 1;
            setPivotX(getWidth() / 2);
            setPivotY(getHeight() / 2);
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", mStartScale, endScale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", mStartScale, endScale);
            set.setDuration(60);
            set.setInterpolator(new LinearInterpolator());
            set.play(scaleX).with(scaleY);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The end scale becomes the next start, so successive pulses chain without
                    // jumping back.
                    mStartScale = endScale;
                    isAnimationRunning = false;
                }
            });
            set.start();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The outer circle is drawn at alpha 65 of 255 and the inner one at 125, with radius
        // divided by 1.4, e.g. 60 becomes about 42.9. Nothing is drawn when stopped, though the
        // view keeps its last scale.
        if (mIsRunning) {
            mPaint.setAlpha(65);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mMaxRadius, mPaint);
            mInnerPaint.setAlpha(125);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mMaxRadius / 1.4f, mInnerPaint);
        }
    }
}
