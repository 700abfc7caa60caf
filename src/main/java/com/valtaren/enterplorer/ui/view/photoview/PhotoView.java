/*
 * Places the picture with the product of two matrices. The base matrix fits and centres it in the
 * padded area and is recomputed for every new picture or size. The second matrix holds the user's
 * zoom and pan, changed by gestures and by the zoom and fling animations. After every change,
 * checkMatrixBounds corrects the pan, and the product becomes the image matrix and is reported to
 * the listener. Touches go both to PhotoGestureDetector, for drags, pinches and flings, and to a
 * GestureDetector, for taps, double taps, long presses and one-finger flings.
 */
package com.valtaren.enterplorer.ui.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * An ImageView whose picture can be zoomed (pinch, double tap) and panned (drag, fling). The
 * picture starts fitted and centred; it is kept inside the view when smaller than it, and its
 * edges never leave the view's edges when larger. A single tap clicks the view, so
 * setOnClickListener works as on any view. The listeners of this package are told of taps,
 * drags, flings, scale and matrix changes.
 */
public class PhotoView extends AppCompatImageView {

    /**
     * The user's zoom relative to the fitted picture. A pinch may pass MIN and MAX for a moment
     * and springs back on release.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3.0f;
    /**
     * Length of each zoom animation in milliseconds.
     */
    private static final int ZOOM_DURATION = 200;

    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Reset by every update, so a new picture or size drops the user's zoom and pan.
     */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Reused by getDisplayRect; callers that keep it must copy it, as checkAndDisplayMatrix does.
     */
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    private PhotoGestureDetector mScaleDragDetector;
    private GestureDetector mGestureDetector;
    private FlingRunnable mCurrentFling;

    private OnMatrixChangedListener mMatrixChangeListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnOutsidePhotoTapListener mOutsidePhotoTapListener;
    private OnViewTapListener mViewTapListener;
    private OnScaleChangedListener mScaleChangeListener;
    private OnSingleFlingListener mSingleFlingListener;
    private OnViewDragListener mViewDragListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The picture's placement is all in the image matrix.
        setScaleType(ScaleType.MATRIX);
        // Created after the superclass constructor has run, so it is still null during that
        // constructor.
        mScaleDragDetector = new PhotoGestureDetector(context, new GestureHandler());
        mGestureDetector = new GestureDetector(context, new TapHandler());
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        mOutsidePhotoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        mScaleChangeListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        mSingleFlingListener = listener;
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        mViewDragListener = listener;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // These overrides can run from the superclass constructor before init, which update's null
        // check allows for.
        update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        update();
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        super.setImageURI(uri);
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the picture and drops zoom and pan.
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a picture, or before init, touches get plain ImageView handling.
        if (getDrawable() == null || mScaleDragDetector == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The picture is being handled, so the parent (a pager, a list) keeps out until
                // a drag reaches an edge.
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                // A touch stops any running fling.
                cancelFling();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A pinch past the limits springs back to them.
                float scale = getScale();
                RectF rect = getDisplayRect();
                if (rect != null && (scale < MIN_SCALE || scale > MAX_SCALE)) {
                    float target = scale < MIN_SCALE ? MIN_SCALE : MAX_SCALE;
                    post(new AnimatedZoomRunnable(scale, target, rect.centerX(), rect.centerY()));
                }
                break;
            }
            default:
                break;
        }
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDragDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * The user's zoom on top of the fitted picture, 1 when not zoomed.
     */
    private float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // Length of the first column, which for a scale-and-translate matrix is its x scale,
        // because MSKEW_Y stays 0.
        return (float) Math.hypot(mMatrixValues[Matrix.MSCALE_X], mMatrixValues[Matrix.MSKEW_Y]);
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // Base first and then the user's matrix, so drags and focus points act in view pixels.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * Where the picture is drawn now, in view coordinates; null without a picture.
     */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private int viewWidth() {
        // Padded width, the area the picture is fitted to and kept in.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Fits the new picture or size again and drops the user's zoom and pan.
     */
    private void update() {
        if (mScaleDragDetector == null) return;
        Drawable d = getDrawable();
        // Stays the identity when there is no picture or no size yet.
        mBaseMatrix.reset();
        if (d != null && viewWidth() > 0 && viewHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + viewWidth(), getPaddingTop() + viewHeight());
            // A 2000x1000 picture in a 1000x1000 area is scaled by 0.5 to 1000x500 and moved 250
            // down.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        mSuppMatrix.reset();
        cancelFling();
        checkAndDisplayMatrix();
    }

    private void applyScale(float factor, float focusX, float focusY) {
        if (mScaleChangeListener != null) {
            // The listener hears the requested factor; the bounds check may still move the picture
            // afterwards.
            mScaleChangeListener.onScaleChange(factor, focusX, focusY);
        }
        // Scaling around the focus keeps the point under the fingers fixed, before bounds are
        // checked.
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplayMatrix();
    }

    private void checkAndDisplayMatrix() {
        checkMatrixBounds();
        setImageMatrix(getDrawMatrix());
        RectF rect = getDisplayRect();
        if (mMatrixChangeListener != null && rect != null) {
            // A copy, because mDisplayRect is reused by later calls.
            mMatrixChangeListener.onMatrixChanged(new RectF(rect));
        }
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise pulls an
     * edge that came inside the view back to the view's edge.
     */
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) return;
        float deltaX = 0;
        float deltaY = 0;
        int width = viewWidth();
        int height = viewHeight();
        // In a 1000-high area, a 500-high picture with top 100 moves by 250 - 100 = 150. A taller
        // picture with top 50 moves by -50.
        if (rect.height() <= height) {
            deltaY = getPaddingTop() + (height - rect.height()) / 2 - rect.top;
        } else if (rect.top > getPaddingTop()) {
            deltaY = getPaddingTop() - rect.top;
        } else if (rect.bottom < getPaddingTop() + height) {
            deltaY = getPaddingTop() + height - rect.bottom;
        }
        if (rect.width() <= width) {
            deltaX = getPaddingLeft() + (width - rect.width()) / 2 - rect.left;
        } else if (rect.left > getPaddingLeft()) {
            deltaX = getPaddingLeft() - rect.left;
        } else if (rect.right < getPaddingLeft() + width) {
            deltaX = getPaddingLeft() + width - rect.right;
        }
        // Added to the user's matrix, so the correction becomes part of the pan.
        mSuppMatrix.postTranslate(deltaX, deltaY);
    }

    private void cancelFling() {
        if (mCurrentFling != null) {
            mCurrentFling.cancel();
            mCurrentFling = null;
        }
    }

    private class GestureHandler implements OnGestureListener {
        @Override
        public void onDrag(float dx, float dy) {
            // Moves during a pinch are left to onScale.
            if (mScaleDragDetector.isScaling()) return;
            if (mViewDragListener != null) {
                mViewDragListener.onDrag(dx, dy);
            }
            mSuppMatrix.postTranslate(dx, dy);
            checkAndDisplayMatrix();
            // Once the picture stands at the edge it is dragged towards, the parent may take
            // the gesture over (to page on, for example).
            RectF rect = getDisplayRect();
            ViewParent parent = getParent();
            if (parent != null && rect != null) {
                // Half a pixel of tolerance. A picture narrower than the view is centred and
                // counts as at both edges, so any horizontal drag of 1 pixel or more releases the
                // parent.
                boolean atLeft = rect.left >= getPaddingLeft() - 0.5f;
                boolean atRight = rect.right <= getPaddingLeft() + viewWidth() + 0.5f;
                if ((atLeft && dx >= 1f) || (atRight && dx <= -1f)) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            float scale = getScale();
            // A step is applied unless it pushes further past a limit: at 3 only shrinking passes,
            // at 1 only growing. One step can still cross a limit, as from 2.9 by 1.1.
            if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
                applyScale(scaleFactor, focusX, focusY);
            }
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            cancelFling();
            mCurrentFling = new FlingRunnable();
            // The detector has already negated the velocities, so they are scroll velocities.
            mCurrentFling.fling((int) velocityX, (int) velocityY);
            post(mCurrentFling);
        }
    }

    private class TapHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only after the double-tap timeout, so a double tap never
            // clicks.
            performClick();
            float x = e.getX();
            float y = e.getY();
            if (mViewTapListener != null) {
                mViewTapListener.onViewTap(PhotoView.this, x, y);
            }
            RectF rect = getDisplayRect();
            if (rect != null) {
                if (rect.contains(x, y)) {
                    if (mPhotoTapListener != null) {
                        // Fractions of the picture: a tap a quarter of the way across gives 0.25.
                        mPhotoTapListener.onPhotoTap(PhotoView.this,
                                (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
                    }
                } else if (mOutsidePhotoTapListener != null) {
                    // Reached only when a picture exists and the tap missed it.
                    mOutsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                }
            }
            return true;
        }

        /**
         * Steps the zoom: fitted, then middle, then largest, then back to fitted.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float scale = getScale();
            float target;
            // 1.2 goes to 1.75, 2.0 goes to 3, and 3.0 or above goes back to 1.
            if (scale < MID_SCALE) {
                target = MID_SCALE;
            } else if (scale < MAX_SCALE) {
                target = MAX_SCALE;
            } else {
                target = MIN_SCALE;
            }
            post(new AnimatedZoomRunnable(scale, target, e.getX(), e.getY()));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A one-finger fling over the unzoomed picture is offered to the listener.
            if (mSingleFlingListener != null && getScale() <= MIN_SCALE
                    && e1 != null && e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                // The listener's return value tells the gesture detector whether the fling was
                // handled.
                return mSingleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }
    }

    private class AnimatedZoomRunnable implements Runnable {
        private final float mFocusX;
        private final float mFocusY;
        private final long mStartTime;
        private final float mZoomStart;
        private final float mZoomEnd;

        AnimatedZoomRunnable(float currentZoom, float targetZoom, float focusX, float focusY) {
            mFocusX = focusX;
            mFocusY = focusY;
            mStartTime = System.currentTimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            // Fraction of the 200 ms that has passed, capped at 1.
            float t = Math.min(1f, (System.currentTimeMillis() - mStartTime) / (float) ZOOM_DURATION);
            t = mInterpolator.getInterpolation(t);
            // Absolute target scale. From 1 to 1.75, the halfway point interpolates to 0.5, giving
            // 1.375; with a current scale of 1.25, applyScale gets 1.1.
            float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            float current = getScale();
            // Keeps the ratio from dividing by 0.
            if (current > 0) {
                applyScale(scale / current, mFocusX, mFocusY);
            }
            if (t < 1f) {
                // The first run is posted with post and later ones with postOnAnimation. At t = 1
                // the scale lands on the target and the runs stop.
                postOnAnimation(this);
            }
        }
    }

    private class FlingRunnable implements Runnable {
        private final OverScroller mScroller = new OverScroller(getContext());
        private int mCurrentX;
        private int mCurrentY;

        void fling(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) return;
            int width = viewWidth();
            int height = viewHeight();
            // Scroll position is how far the padded left edge sits inside the picture. A picture
            // at left -300 with no padding starts at 300. A 2000-wide picture in a 1000-wide area
            // can scroll from 0 to 1000.
            int startX = Math.round(getPaddingLeft() - rect.left);
            int startY = Math.round(getPaddingTop() - rect.top);
            int minX, maxX, minY, maxY;
            if (width < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - width);
            } else {
                // An axis where the picture fits is pinned at its current position.
                minX = maxX = startX;
            }
            if (height < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - height);
            } else {
                minY = maxY = startY;
            }
            mCurrentX = startX;
            mCurrentY = startY;
            // The fling starts only if some axis can move. Otherwise the new scroller stays
            // finished and run does nothing.
            if (startX != maxX || startY != maxY || startX != minX || startY != minY) {
                mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        void cancel() {
            // A forced finish makes the next run return at once.
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (mScroller.isFinished()) return;
            if (mScroller.computeScrollOffset()) {
                int newX = mScroller.getCurrX();
                int newY = mScroller.getCurrY();
                // A growing scroll position moves the picture the other way, so it is shifted by
                // old minus new.
                mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                checkAndDisplayMatrix();
                mCurrentX = newX;
                mCurrentY = newY;
                // Runs again each frame until computeScrollOffset reports the end.
                postOnAnimation(this);
            }
        }
    }
}
