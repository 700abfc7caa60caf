package com.dravevo.core.utils;

import android.content.Context;

import com.valtaren.enterplorer.tools.DeviceTool;

/**
 * Facts about the app the web container runs in.
 */
public class SystemUtils {

    public static String getVersionName(Context context) {
        return DeviceTool.getVersionName(context);
    }
}
