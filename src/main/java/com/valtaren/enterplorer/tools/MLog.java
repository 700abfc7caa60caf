package com.valtaren.enterplorer.tools;

import android.util.Log;

import com.dravevo.core.utils.YspLogUtils;

/**
 * App-wide debug log, written to logcat under the "_ysp_" tag and kept in the container SDK's log.
 */
public class MLog {

    private static final String TAG = "_ysp_";

    public static void s(String log) {
        Log.d(TAG, String.valueOf(log));
        YspLogUtils.d(String.valueOf(log));
    }
}
