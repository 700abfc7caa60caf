/*
 * Feeds every touch event to a ScaleGestureDetector, whose steps go to the listener's onScale, and
 * follows one active pointer for drags. A drag starts once that pointer has moved at least the
 * touch slop from where it went down. From then on each move reports the distance since the last
 * one. On release, the velocity tracker decides whether a fling is reported. Pointer bookkeeping
 * is carried from one event to the next in mActivePointerId and mActivePointerIndex.
 */
package com.valtaren.enterplorer.ui.view.photoview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into drag, pinch and fling gestures for {@link PhotoView}: pinches come
 * from a ScaleGestureDetector, drags follow one active pointer (the next finger takes over when
 * it is lifted), and a drag released fast enough becomes a fling.
 */
class PhotoGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    private final OnGestureListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Distance in pixels a pointer must move before its moves count as a drag.
     */
    private final float mTouchSlop;
    /**
     * Fling threshold in pixels per second.
     */
    private final float mMinimumVelocity;

    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Index of the active pointer, recomputed at the end of every event and used while handling
     * the next one. It is -1 when that pointer is not in the event.
     */
    private int mActivePointerIndex = 0;

    PhotoGestureDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Non-finite or non-positive factors are dropped, so they never reach the
                // listener's matrix.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor) || scaleFactor <= 0) {
                    return false;
                }
                mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    boolean isDragging() {
        return mIsDragging;
    }

    boolean onTouchEvent(MotionEvent ev) {
        // Runs for every event, so a pinch is seen even while a drag is tracked.
        mScaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                // A new tracker for each gesture, recycled on up or cancel.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mLastTouchX = ev.getX();
                mLastTouchY = ev.getY();
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = activeX(ev);
                float y = activeY(ev);
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                if (!mIsDragging) {
                    // The last position is not moved until dragging starts, so the slop is
                    // measured from the down point. With a slop of 24, moves of 10 and then 20
                    // pixels give 30, so the first onDrag gets dx = 30.
                    mIsDragging = Math.hypot(dx, dy) >= mTouchSlop;
                }
                if (mIsDragging) {
                    mListener.onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                recycleTracker();
                break;
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                if (mIsDragging && mVelocityTracker != null) {
                    mLastTouchX = activeX(ev);
                    mLastTouchY = activeY(ev);
                    mVelocityTracker.addMovement(ev);
                    // Units of 1000 ms give pixels per second. Either axis at or above the minimum
                    // counts.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vX = mVelocityTracker.getXVelocity();
                    float vY = mVelocityTracker.getYVelocity();
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                        // Negated: the content moves against the finger's scroll position.
                        mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
                    }
                }
                recycleTracker();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == mActivePointerId) {
                    // With two pointers, the other one takes over from its current position, so
                    // the next move adds no jump.
                    int newIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newIndex);
                    mLastTouchX = ev.getX(newIndex);
                    mLastTouchY = ev.getY(newIndex);
                }
                break;
            }
            default:
                break;
        }
        // After the first of two fingers lifts, the new active pointer has index 1 in this event.
        // The next event holds only that finger at index 0, so activeX and activeY fall back to
        // index 0.
        mActivePointerIndex = ev.findPointerIndex(mActivePointerId != INVALID_POINTER_ID ? mActivePointerId : 0);
        return true;
    }

    private float activeX(MotionEvent ev) {
        return mActivePointerIndex >= 0 && mActivePointerIndex < ev.getPointerCount() ? ev.getX(mActivePointerIndex) : ev.getX();
    }

    private float activeY(MotionEvent ev) {
        return mActivePointerIndex >= 0 && mActivePointerIndex < ev.getPointerCount() ? ev.getY(mActivePointerIndex) : ev.getY();
    }

    /**
     * The tracker goes back to the pool and is nulled so it is not used again.
     */
    private void recycleTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
