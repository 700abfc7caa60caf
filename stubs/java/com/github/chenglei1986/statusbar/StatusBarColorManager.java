// Stand-in for the StatusBarColorManager library (com.github.chenglei1986.statusbar), which no registry these machines reach serves.
package com.github.chenglei1986.statusbar;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Stand-in for com.github.chenglei1986.statusbar.StatusBarColorManager: sets the colour of an
 * activity's status bar and whether its icons are drawn dark (light mode), on the window.
 */
public class StatusBarColorManager {
    private final Window mWindow;

    public StatusBarColorManager(Activity activity) {
        mWindow = activity.getWindow();
    }

    /**
     * Sets the bar to color and the light mode to lightStatusBar; animated fades from the current
     * colour instead of switching at once.
     */
    public void setStatusBarColor(int color, boolean lightStatusBar, boolean animated) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (animated) {
            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), mWindow.getStatusBarColor(), color);
            animator.addUpdateListener(a -> mWindow.setStatusBarColor((Integer) a.getAnimatedValue()));
            animator.start();
        } else {
            mWindow.setStatusBarColor(color);
        }
        setLightStatusBar(lightStatusBar);
    }

    /**
     * Light mode draws the bar's icons dark, for a light bar colour (Android 6 and later).
     */
    @SuppressWarnings("deprecation")
    public void setLightStatusBar(boolean lightStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = mWindow.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        lightStatusBar ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = mWindow.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (lightStatusBar) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
