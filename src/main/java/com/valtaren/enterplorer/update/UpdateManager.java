/*
 * Downloads an update APK into a folder on external storage, checks its MD5, and asks for the
 * unknown-sources install permission when the app lacks it. updateApk builds the chain: a
 * containment check on the target path, isNeedDownLoad to reuse an existing file with a matching
 * MD5, downLoadApkFile to fetch and write the file under a progress notification, an MD5 check
 * after the download, and finally a permission check. That last step emits true when permission is
 * held; otherwise it stores the file in pendingInstallApk, opens the settings screen through the
 * Cordova plugin, and emits false. When onActivityResult is called with that screen's result, it
 * opens the pending file.
 */
package com.valtaren.enterplorer.update;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.constant.Dir;
import com.valtaren.enterplorer.data.Net;
import com.valtaren.enterplorer.entity.Update;
import com.valtaren.enterplorer.tools.FileTool;
import com.valtaren.enterplorer.tools.IntentTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.dravevo.core.utils.FileUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.cordova.CordovaPlugin;

public class UpdateManager {
    private static final String CHANNEL_ID = "com.valtaren.cn.UPDATE";
    /**
     * Tags the settings launch so onActivityResult can recognise its result.
     */
    private static final int REQUEST_CODE_APP_INSTALL = 11111;
    private Application mApplication;
    /**
     * Written by updateApk only when permission is missing and read by onActivityResult; it is
     * never cleared, so a later successful result opens the last file stored.
     */
    private File pendingInstallApk;
    private int mNotificationID;
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat mNotificationManager;

    public UpdateManager(Context context, String tips) {
        mApplication = (Application) context.getApplicationContext();
        mNotificationManager = NotificationManagerCompat.from(context.getApplicationContext());
        String id = String.valueOf(System.currentTimeMillis());
        // Uses the last six digits of the current millisecond clock, so the ID is between 0 and
        // 999999; a value ending in 004211 gives 4211.
        mNotificationID = Integer.parseInt(id.substring(id.length() - 6));

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "正在升级";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // On API 26 and above, notifications only show on a registered channel, and this ID
            // must match the one passed to the builder below.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(tips);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getApplicationContext().getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // setOnlyAlertOnce keeps re-posting the same ID from sounding again, and the same builder
        // is reused for every download made by this instance.
        mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(tips)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText("开始下载");
    }

    /**
     *
     * @param updateApkFile update file
     * @param md5Check check MD5
     * @return true: need download,false download already
     */
    private Flowable<Boolean> isNeedDownLoad(File updateApkFile, String md5Check) {
        // Wrapping the work in flatMap delays hashing the file until subscription. A missing file,
        // an empty hash, or a null expected value all lead to a download. This match is
        // case-sensitive, while the check after downloading ignores case.
        return Flowable.just(1)
                .flatMap(value -> {
                    if (updateApkFile.exists()) {
                        String md5 = FileTool.getFileMD5(updateApkFile);
                        if (!TextUtils.isEmpty(md5) && md5.equals(md5Check)) {
                            return Flowable.just(false);
                        }
                    }
                    return Flowable.just(true);
                });
    }

    public Flowable<Boolean> updateApk(final Update updateInfo, CordovaPlugin plugin) {
        WeakReference<CordovaPlugin> pluginWeakReference = new WeakReference<>(plugin);
        // The file name comes from the update info, so it can contain path parts that are only
        // resolved by the check below.
        File apkDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + Dir.REDCORE_APK_PATH);
        File updateApkFile = new File(apkDir, updateInfo.fileName);
        return Flowable.just(updateInfo)
                .flatMap(value -> {
                    // isInsideDir may throw IOException; RxJava's flatMap function allows that, so
                    // it reaches the subscriber as an error.
                    if (!isInsideDir(apkDir, updateApkFile)) {
                        return Flowable.error(new Throwable(mApplication.getString(R.string.download_failed)));
                    }
                    return this.isNeedDownLoad(updateApkFile, updateInfo.apkMd5);
                })
                .flatMap(value -> {
                    if (value) {
                        return downLoadApkFile(updateApkFile, updateInfo.downloadURL)
                                .flatMap(file -> {
                                    // An empty expected MD5 skips verification; a mismatch deletes
                                    // the file so the next run downloads it again.
                                    if (!TextUtils.isEmpty(updateInfo.apkMd5)) {
                                        String md5 = FileTool.getFileMD5(file);
                                        if (!updateInfo.apkMd5.equalsIgnoreCase(md5)) {
                                            file.delete();
                                            return Flowable.error(new Throwable(mApplication.getString(R.string.download_failed)));
                                        }
                                    }
                                    return Flowable.just(file);
                                });
                    } else {
                        return Flowable.just(updateApkFile);
                    }
                })
                .flatMap(file -> {
                    if (IntentTool.isHasInstallPermission(mApplication)) {
                        return Flowable.just(true);
                    } else {
                        pendingInstallApk = file;
                        // The plugin is held weakly; if it has been collected, no settings screen
                        // opens, but false is still emitted and the file is still stored.
                        if (pluginWeakReference != null && pluginWeakReference.get() != null) {
                            startInstallPermissionSettingActivity(pluginWeakReference.get());
                        }
                        return Flowable.just(false);
                    }
                });
    }

    /**
     * Compares canonical paths so "..", "." and symbolic links are resolved first; adding a
     * trailing separator stops "/x/apkold/a.apk" from passing for the base "/x/apk".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private Flowable<File> downLoadApkFile(File updateApkFile, String downLoadUrl) {
        // The subscribeOn nearest the source decides where the chain starts, so the notification
        // and the start toast run on the main thread; observeOn then moves the download and the
        // file write to the io scheduler. The doOnError at the end removes the notification on any
        // failure.
        return Flowable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(value -> {
                    mNotificationManager.notify(mNotificationID, mBuilder.build());
                    ToastTool.show(mApplication, "开始下载:" + updateApkFile.getName());
                    return Flowable.just(1);
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMap(value -> Net.downloadFile(downLoadUrl))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    // Any status other than 200, including other 2xx codes, is treated as a failed
                    // download.
                    if (response.code() != 200) {
                        return Flowable.error(new Throwable(mApplication.getString(R.string.download_failed)));
                    }
                    // The body is streamed to disk; a false return from writeToFile becomes the
                    // same failure error.
                    if (FileUtils.writeToFile(updateApkFile.getParentFile().getPath(), updateApkFile.getName(), response.body().byteStream())) {
                        return Flowable.just(updateApkFile);
                    }
                    return Flowable.error(new Throwable(mApplication.getString(R.string.download_failed)));
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(file -> {
                    ToastTool.show(mApplication, "下载完成:" + updateApkFile.getName());
                    // On success, the progress notification is removed after the completion toast.
                    mNotificationManager.cancel(mNotificationID);
                    return Flowable.just(file);
                })
                .doOnError(throwable -> mNotificationManager.cancel(mNotificationID));
    }

    /**
     * 请求安装未知应用来源的权限
     */
    private void startInstallPermissionSettingActivity(CordovaPlugin plugin) {
        // A "package:" URI opens the unknown-apps install setting for this app alone rather than
        // the full list.
        Uri packageURI = Uri.parse("package:" + plugin.cordova.getContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        plugin.cordova.startActivityForResult(plugin,intent, REQUEST_CODE_APP_INSTALL);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, whatever its request code, shows the no-permission
        // toast; a RESULT_OK for another request code does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_APP_INSTALL:
                    if (pendingInstallApk != null) {
                        IntentTool.openFile(mApplication, pendingInstallApk.getPath());
                    }
                    break;
                default:
                    break;
            }
        } else {
            ToastTool.show(mApplication, mApplication.getString(R.string.no_install_permission));
        }
    }
}
