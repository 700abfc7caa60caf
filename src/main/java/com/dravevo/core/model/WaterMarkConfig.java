/*
 * Carries the watermark settings across a Parcel: the constructor reads the three fields,
 * writeToParcel writes them, and CREATOR rebuilds instances, so every instance is built from a
 * Parcel because the only constructor reads one.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The watermark drawn over a TabFragment's pages: its text, colour (ARGB) and text size in pixels.
 */
public class WaterMarkConfig implements Parcelable {

    private final String text;
    private final int textColor;
    private final float textSize;

    /**
     * Reads in the same order writeToParcel writes (string, int, float); changing one order
     * without the other misreads every field after the change.
     */
    protected WaterMarkConfig(Parcel in) {
        text = in.readString();
        textColor = in.readInt();
        textSize = in.readFloat();
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(textColor);
        dest.writeFloat(textSize);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<WaterMarkConfig> CREATOR = new Creator<WaterMarkConfig>() {
        @Override
        public WaterMarkConfig createFromParcel(Parcel in) {
            return new WaterMarkConfig(in);
        }

        @Override
        public WaterMarkConfig[] newArray(int size) {
            return new WaterMarkConfig[size];
        }
    };
}
