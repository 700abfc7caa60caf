package com.valtaren.enterplorer.ui.view.photoview;

import android.view.MotionEvent;

/**
 * Interface definition for a callback to be invoked when photo performs a fling action above certain velocity threshold
 *
 */
public interface OnSingleFlingListener {
    /**
     * A callback to receive a callback when flinged in single touch mode
     *
     * @param e1 the first motion event
     * @param e2 the second motion event
     * @param velocityX speed in pixels per second along the x axis
     * @param velocityY speed in pixels per second along the y axis
     * @return true if the event is consumed, else false
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
