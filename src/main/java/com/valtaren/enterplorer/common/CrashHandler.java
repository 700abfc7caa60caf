package com.valtaren.enterplorer.common;

import android.content.Context;
import android.os.Environment;

import com.valtaren.enterplorer.common.constant.Dir;
import com.valtaren.enterplorer.tools.DeviceTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to a file under the crash folder of external storage
 * ({@link Dir#REDCORE_CRASH_LOGO_PATH}), then hands it on to the handler that was there before,
 * which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return Holder.instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Installed once: a second init must not make this handler its own predecessor.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            saveCrashInfo(thread, throwable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * One file per crash, named by its time, e.g. crash-2024-01-01-12-00-00-000.log: the app and
     * device, the thread, then the stack trace.
     */
    File saveCrashInfo(Thread thread, Throwable throwable) throws Exception {
        Date now = new Date();
        File dir = new File(Environment.getExternalStorageDirectory(), Dir.REDCORE_CRASH_LOGO_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        String name = "crash-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(now) + ".log";
        File file = new File(dir, name);
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
            writer.println("app: " + mContext.getPackageName() + " " + DeviceTool.getVersionName(mContext));
            writer.println("system: Android " + DeviceTool.getSystemVersion());
            writer.println("model: " + DeviceTool.getDevicesName());
            writer.println("thread: " + thread.getName());
            writer.println();
            throwable.printStackTrace(writer);
        }
        return file;
    }

    private static final class Holder {
        private static final CrashHandler instance = new CrashHandler();
    }
}
