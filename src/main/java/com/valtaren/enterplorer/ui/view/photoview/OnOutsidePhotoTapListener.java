package com.valtaren.enterplorer.ui.view.photoview;

import android.widget.ImageView;

@SuppressWarnings("unused")
public interface OnOutsidePhotoTapListener {
    /**
     * A callback to receive when the user taps on the outside photo matrix area. If you wish to receive tap
     * events on the ImageView itself, then use the
     * {@link OnPhotoTapListener}.
     *
     * @param imageView - ImageView the user has tapped on.
     */
    void onOutsidePhotoTap(ImageView imageView);
}
