package com.valtaren.enterplorer.tools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Picture conversions.
 */
public class PictureTool {

    /**
     * The bitmap as JPEG bytes at full quality.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
