package com.valtaren.enterplorer.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valtaren.enterplorer.R;

import java.io.File;

/**
 * Starts other apps and system screens.
 */
public class IntentTool {

    /**
     * The FileProvider of the manifest, through which files are handed to other apps.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.dravevo.redcore.provider";

    /**
     * Hands a link the browser does not load itself (tel:, mailto:, an app's own scheme ...) to
     * the app that handles it; a toast when there is none.
     */
    public static void intentActionView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        start(context, intent);
    }

    /**
     * Opens a local file in the app for its type (an .apk in the package installer), through the
     * FileProvider so that the other app may read it.
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String mimeType = "apk".equals(extension)
                ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, TextUtils.isEmpty(mimeType) ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    /**
     * Whether this app may install packages (always so before Android 8).
     */
    public static boolean isHasInstallPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * Opens the system's security settings, where a screen lock and fingerprints are set up.
     */
    public static void startSetting(Context context) {
        start(context, new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastTool.show(context, R.string.tools_no_app_to_open);
        }
    }
}
