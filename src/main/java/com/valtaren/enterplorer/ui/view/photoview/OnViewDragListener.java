package com.valtaren.enterplorer.ui.view.photoview;

@SuppressWarnings("unused")
public interface OnViewDragListener {
    /**
     * Callback for when the Matrix displaying the Drawable's has been dragged.
     * This could be because the View's bounds have changed, or the user has dragged away.
     *
     * @param dx - The change of x coordinate of the touch point
     * @param dy - The change of y coordinate of the touch point
     */
    void onDrag(float dx, float dy);
}
