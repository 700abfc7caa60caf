package com.dravevo.core.manager;

import android.content.Context;
import android.os.Build;

import com.dravevo.core.common.Callback;
import com.dravevo.core.model.DataProfile;
import com.dravevo.core.model.EntityProfile;
import com.dravevo.core.net.SDKNet;
import com.dravevo.core.utils.ExceptionUtils;
import com.dravevo.core.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's log: one JSON object a line in <files>/ysp_logs/sdk.log, sent to the management
 * server by sendLog. Entries are dropped while the SDK has no context (configKernel or
 * configServer not run yet).
 */
public class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    private static final String LOG_DIR = "ysp_logs";
    private static final String LOG_FILE = "sdk.log";
    /**
     * Entries taken out of the log for an upload; kept until the server has them.
     */
    private static final String SENDING_FILE = "sending.log";

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void saveDebugLog(String log) {
        JSONObject entry = entry("debug");
        put(entry, "message", log);
        append(entry);
    }

    /**
     * time is 0 for the start of an operation and 1 for its end.
     */
    public void saveNativeLog(String level, String methodName, JSONObject data, int time, String requestid, String interfaceID) {
        JSONObject entry = entry("native");
        put(entry, "level", level);
        put(entry, "methodName", methodName);
        put(entry, "data", data);
        put(entry, "time", time);
        put(entry, "requestId", requestid);
        put(entry, "interfaceId", interfaceID);
        append(entry);
    }

    /**
     * log is the entry a page's adapter wrote (JSON text).
     */
    public void saveAdapterLog(String log) {
        JSONObject entry = entry("adapter");
        put(entry, "log", log);
        append(entry);
    }

    /**
     * Sends the entries kept so far, as the user userName of this device and company, and removes
     * them once the server has them; after a failure they are sent again with the next call. The
     * callback (may be null) hears on the main thread.
     */
    public void sendLog(Context context, String userName, final Callback callback) {
        EntityProfile entityProfile = XCloudSDKManager.getInstance().getEntityProfile();
        if (entityProfile == null) {
            if (callback != null) callback.error("SDK未认证，无法上传日志");
            return;
        }
        final File sending;
        String content;
        synchronized (this) {
            File dir = new File(context.getFilesDir(), LOG_DIR);
            sending = new File(dir, SENDING_FILE);
            File log = new File(dir, LOG_FILE);
            content = FileUtils.readFile(sending.getPath()) + FileUtils.readFile(log.getPath());
            if (content.isEmpty()) {
                if (callback != null) callback.success();
                return;
            }
            try {
                writeFile(sending, content, false);
                log.delete();
            } catch (IOException e) {
                if (callback != null) callback.error(e.getMessage());
                return;
            }
        }
        DataProfile dataProfile = entityProfile.dataProfile;
        String fileName = dataProfile.uuid + "_" + System.currentTimeMillis() + ".log";
        SDKNet.instance().uploadLogs(userName, Build.MODEL, dataProfile.uuid, dataProfile.company.companyID, fileName,
                XCloudSDKManager.getInstance().getServerConfig().serverAddress, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    synchronized (LogManager.this) {
                        sending.delete();
                    }
                    if (callback != null) callback.success();
                }, throwable -> {
                    if (callback != null) callback.error(ExceptionUtils.generateError(throwable));
                });
    }

    public synchronized void deleteLog() {
        Context context = XCloudSDKManager.getInstance().getContext();
        if (context != null) {
            File dir = new File(context.getFilesDir(), LOG_DIR);
            new File(dir, LOG_FILE).delete();
            new File(dir, SENDING_FILE).delete();
        }
    }

    private static JSONObject entry(String type) {
        JSONObject entry = new JSONObject();
        put(entry, "type", type);
        put(entry, "timestamp", System.currentTimeMillis());
        return entry;
    }

    private static void put(JSONObject entry, String key, Object value) {
        try {
            entry.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void append(JSONObject entry) {
        Context context = XCloudSDKManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            writeFile(new File(new File(context.getFilesDir(), LOG_DIR), LOG_FILE), entry + "\n", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeFile(File file, String text, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }
}
