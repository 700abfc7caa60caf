/*
 * Bitmap helpers. One writes a bitmap to a JPEG file, and one draws a proportionally scaled copy
 * onto a new bitmap. A third builds a round drawable for users without a picture: shortName
 * reduces the name to at most two characters, and ShortNameDrawable paints a filled circle in the
 * app's primary colour with that text centred in white.
 */
package com.valtaren.enterplorer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.valtaren.enterplorer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers.
 */
public class BitmapTool {

    /**
     * Writes the bitmap as a JPEG file at full quality, making the folders it needs.
     *
     * @return whether the file was written
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        File dir = file.getParentFile();
        // A failed mkdirs is not checked here. Opening the stream then throws, and the catch
        // returns false.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Try-with-resources closes the stream even when compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A copy of the bitmap scaled to fit within maxWidth x maxHeight, keeping its proportions; one
     * that already fits keeps its size. The result is always a new bitmap, so the caller may
     * recycle the source.
     */
    public static Bitmap resizeBitmap(int maxWidth, int maxHeight, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The scale is the tighter of the two ratios, capped at 1 so nothing is enlarged. For
        // example, 4000x3000 into 1024x1024 gives min(0.256, 0.341) = 0.256, which makes 1024x768.
        // A 200x100 source keeps 200x100.
        float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        // The floor of 1 keeps very thin images valid. For 5000x1 into 100x100 the scale is 0.02,
        // so the height rounds to 0 and becomes 1.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A null source rectangle draws the whole source, stretched to the target rectangle. The
        // filter flag smooths the scaling.
        canvas.drawBitmap(source, null, new Rect(0, 0, newWidth, newHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * A round avatar that shows the short form of a name, for users without a picture: the last
     * two characters of a Chinese name, the initials (at most two) of any other.
     */
    public static Drawable generateShortNameDrawable(Context context, String name) {
        // 48 density-independent pixels in real pixels, for example 144 at density 3. It is only
        // the intrinsic size, and draw follows the bounds it is given.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        return new ShortNameDrawable(shortName(name), ContextCompat.getColor(context, R.color.colorPrimary), size);
    }

    static String shortName(String name) {
        if (name == null) return "";
        name = name.trim();
        if (TextUtils.isEmpty(name)) return "";
        // Only the first code point decides. A Han name longer than two chars keeps its last two,
        // counted in chars, and one of one or two chars stays whole.
        if (Character.UnicodeScript.of(name.codePointAt(0)) == Character.UnicodeScript.HAN) {
            return name.length() <= 2 ? name : name.substring(name.length() - 2);
        }
        StringBuilder initials = new StringBuilder();
        // Splits on runs of whitespace and takes the upper-cased first code point of each part
        // until two are collected, so "alpha beta gamma" gives "AB". A single word gives one
        // letter.
        for (String part : name.split("\\s+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
            }
        }
        return initials.toString();
    }

    private static final class ShortNameDrawable extends Drawable {
        private final String mText;
        private final int mSize;
        private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ShortNameDrawable(String text, int color, int size) {
            mText = text;
            mSize = size;
            mCirclePaint.setColor(color);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // Uses the smaller side, so the circle fits inside bounds that are not square.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
            // Two characters get 70% of the radius and one gets 90%, so both fill the circle
            // similarly. An empty name draws only the circle.
            mTextPaint.setTextSize(radius * (mText.length() > 1 ? 0.7f : 0.9f));
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their mean from the centre
            // puts the middle of the glyph box on the circle's centre.
            float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mCirclePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            mCirclePaint.setColorFilter(colorFilter);
            mTextPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent, because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
