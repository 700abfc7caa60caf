package com.valtaren.enterplorer.ui.view.photoview;

@SuppressWarnings("unused")
public interface OnScaleChangedListener {
    /**
     * Callback for when the scale changes
     *
     * @param scaleFactor the scale factor (less than 1 for zoom out, greater than 1 for zoom in)
     * @param focusX the focal point on the X -axis
     * @param focusY  the focal point on the Y -axis
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
