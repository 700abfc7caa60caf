package com.dravevo.core.model;

import android.os.Parcel;

/**
 * Online preview of documents through a WPS conversion server; the files it covers are tried
 * after those of the FilePreviewConfig.
 */
public class WPSPreviewConfig extends FilePreviewConfig {

    protected WPSPreviewConfig(Parcel in) {
        super(in);
    }

    public static final Creator<WPSPreviewConfig> CREATOR = new Creator<WPSPreviewConfig>() {
        @Override
        public WPSPreviewConfig createFromParcel(Parcel in) {
            return new WPSPreviewConfig(in);
        }

        @Override
        public WPSPreviewConfig[] newArray(int size) {
            return new WPSPreviewConfig[size];
        }
    };
}
