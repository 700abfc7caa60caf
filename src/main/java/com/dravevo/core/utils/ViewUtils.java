package com.dravevo.core.utils;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.xwalk.core.XWalkView;

/**
 * View helpers of the web container.
 */
public class ViewUtils {

    /**
     * The TextureView the web engine draws the page into, searched depth-first below the view;
     * null when it draws without one.
     */
    public static TextureView findXWalkTextureView(XWalkView view) {
        return findTextureView(view);
    }

    private static TextureView findTextureView(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextureView found = findTextureView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
