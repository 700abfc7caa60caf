package com.valtaren.enterplorer.ui.view.photoview;

@SuppressWarnings("WeakerAccess")
interface OnGestureListener {
    void onDrag(float dx, float dy);
    /**
     * Event triggered by the user scaling. The method arguments are
     * predetermined to make easy passing to
     * {@link android.graphics.Matrix#postScale(float, float, float, float)}.
     *
     * @param scaleFactor Amount of scaling to be applied to the current
     *                    {@link android.graphics.Matrix}
     * @param focusX Focus point of the x axis
     * @param focusY Focus point of the y axis
     */
    void onScale(float scaleFactor, float focusX, float focusY);
    void onFling(float startX, float startY, float velocityX, float velocityY);
}
