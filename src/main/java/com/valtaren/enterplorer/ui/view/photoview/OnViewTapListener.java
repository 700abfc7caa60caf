package com.valtaren.enterplorer.ui.view.photoview;

import android.view.View;

@SuppressWarnings("unused")
public interface OnViewTapListener {
    /**
     * A callback to receive where the user taps on a ImageView. You will only
     * receive a callback if the user taps on the actual ImageView and not on the
     * 'whitespace' surrounding the ImageView.
     *
     * @param view
     *            - View the user tapped.
     * @param x
     *            - where the user tapped from the left of the View.
     * @param y
     *            - where the user tapped from the top of the View.
     *
     */
    void onViewTap(View view, float x, float y);
}
