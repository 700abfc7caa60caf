package com.valtaren.enterplorer.tools;

import android.util.Log;

/**
 * App-wide debug log, written to logcat under the "_ysp_" tag.
 */
public class MLog {

    private static final String TAG = "_ysp_";

    public static void s(String log) {
        Log.d(TAG, String.valueOf(log));
    }
}
