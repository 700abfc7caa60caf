package com.valtaren.enterplorer.tools;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import org.apache.cordova.CordovaPlugin;

import java.io.File;
import java.util.List;

/**
 * Taking, picking and cropping pictures. The results come back with the request codes below to
 * the plugin given (through Cordova) or else to the activity or fragment.
 */
public class PhotoTool {

    /**
     * A photo was taken with the camera; it is at {@link #imageUriFromCamera}.
     */
    public static final int GET_IMAGE_BY_CAMERA = 5001;
    /**
     * A picture was picked from the gallery; it is the result's data.
     */
    public static final int GET_IMAGE_FROM_PHONE = 5002;
    /**
     * A picture was cropped; it is at {@link #cropImageUri}.
     */
    public static final int CROP_IMAGE = 5003;

    /**
     * Where the camera writes the last photo asked for.
     */
    public static Uri imageUriFromCamera;
    /**
     * Where the cropper writes the last crop asked for.
     */
    public static Uri cropImageUri;

    /**
     * Size of a cropped picture (a square avatar).
     */
    private static final int CROP_SIZE = 300;

    public static void openCameraImage(CordovaPlugin plugin, Activity activity) {
        Intent intent = cameraIntent(activity);
        start(plugin, activity, intent, GET_IMAGE_BY_CAMERA);
    }

    public static void openCameraImage(Fragment fragment) {
        Intent intent = cameraIntent(fragment.getActivity());
        fragment.startActivityForResult(intent, GET_IMAGE_BY_CAMERA);
    }

    public static void openLocalImage(CordovaPlugin plugin, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(plugin, activity, intent, GET_IMAGE_FROM_PHONE);
    }

    /**
     * Asks the system cropper for a square cut of the picture at uri.
     */
    public static void cropImage(CordovaPlugin plugin, Activity activity, Uri uri) {
        cropImageUri = fileUri(activity, "crop_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        // The output goes in the clip data too, so that the write grant reaches it.
        intent.setClipData(ClipData.newRawUri("output", cropImageUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(plugin, activity, intent, CROP_IMAGE);
    }

    /**
     * The file path behind a picture's URI: a file URI, one of this app's FileProvider, a
     * document of the media or external-storage provider, or a media content URI. Null when it
     * cannot be found.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (IntentTool.FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            return providerPath(context, uri);
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return dataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
            }
            return null;
        }
        if ("content".equalsIgnoreCase(scheme)) {
            return dataColumn(context, uri);
        }
        return null;
    }

    private static Intent cameraIntent(Context context) {
        imageUriFromCamera = fileUri(context, "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
        intent.setClipData(ClipData.newRawUri("output", imageUriFromCamera));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * A FileProvider URI for a new file in the app's cache folder ("cache" in file_paths).
     */
    private static Uri fileUri(Context context, String name) {
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return FileProvider.getUriForFile(context, IntentTool.FILE_PROVIDER_AUTHORITY, new File(dir, name));
    }

    /**
     * Maps a URI of this app's FileProvider back to its file: the first segment is a root named
     * in res/xml/file_paths.xml, the rest the path below it.
     */
    private static String providerPath(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) return null;
        File root;
        switch (segments.get(0)) {
            case "external":
                root = Environment.getExternalStorageDirectory();
                break;
            case "files":
                root = context.getFilesDir();
                break;
            case "cache":
                root = context.getCacheDir();
                break;
            default:
                return null;
        }
        String relative = TextUtils.join(File.separator, segments.subList(1, segments.size()));
        return new File(root, relative).getPath();
    }

    private static String dataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void start(CordovaPlugin plugin, Activity activity, Intent intent, int requestCode) {
        if (plugin != null) {
            plugin.cordova.startActivityForResult(plugin, intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
