package com.valtaren.enterplorer.tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Clipboard and soft-keyboard helpers.
 */
public class KeyBoardTool {

    /**
     * Puts the text on the clipboard.
     */
    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * The height of the navigation bar now shown at the bottom of the screen: the screen's full
     * height less the height left to apps; 0 when there is none.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }
}
