package com.valtaren.enterplorer.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Short toasts that may be asked for from any thread; they are always shown on the main thread.
 */
public class ToastTool {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void show(Context context, String message) {
        if (context == null) return;
        // The application context outlives the caller, which may be finishing.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            MAIN_HANDLER.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
        }
    }

    public static void show(Context context, @StringRes int resId) {
        if (context == null) return;
        show(context, context.getString(resId));
    }
}
