package com.dravevo.core.utils;

import android.content.Context;

import com.dravevo.redcore.lib.tools.NetTool;

/**
 * Network state for the web container.
 */
public class NetUtils {

    public static boolean isNetworkAvailable(Context context) {
        return NetTool.isNetworkConnected(context);
    }
}
