/*
 * Holds the preview settings and carries them across Android parcels; it has no public
 * constructor, so instances come from Builder or from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same order (flag as a byte, server, type, then docTypes), or the
 * unparcelled fields shift.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Online preview of documents: files whose extension is one of docTypes are converted by the
 * document conversion server instead of being downloaded. With externalPreview the converted
 * page's URL goes to the host instead of a new window.
 */
public class FilePreviewConfig implements Parcelable {

    private boolean externalPreview;
    private String docConvertServer;
    /**
     * FilePreview sends this as the convertType form field, written as decimal text.
     */
    private int type;
    /**
     * Stays null when setDocTypes is never called or is given null; writeStringList and
     * createStringArrayList carry that null through a parcel.
     */
    private ArrayList<String> docTypes;

    protected FilePreviewConfig() {
    }

    protected FilePreviewConfig(Parcel in) {
        // Any non-zero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        externalPreview = in.readByte() != 0;
        docConvertServer = in.readString();
        type = in.readInt();
        docTypes = in.createStringArrayList();
    }

    public boolean isExternalPreview() {
        return externalPreview;
    }

    public String getDocConvertServer() {
        return docConvertServer;
    }

    public int getType() {
        return type;
    }

    public ArrayList<String> getDocTypes() {
        return docTypes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (externalPreview ? 1 : 0));
        dest.writeString(docConvertServer);
        dest.writeInt(type);
        dest.writeStringList(docTypes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FilePreviewConfig> CREATOR = new Creator<FilePreviewConfig>() {
        @Override
        public FilePreviewConfig createFromParcel(Parcel in) {
            return new FilePreviewConfig(in);
        }

        @Override
        public FilePreviewConfig[] newArray(int size) {
            return new FilePreviewConfig[size];
        }
    };

    public static class Builder {
        /**
         * Each Builder holds one config object, and build hands out that object itself rather than
         * a copy.
         */
        private final FilePreviewConfig config = new FilePreviewConfig();

        public Builder setExternalPreview(boolean externalPreview) {
            config.externalPreview = externalPreview;
            return this;
        }

        public Builder setDocConvertServer(String docConvertServer) {
            config.docConvertServer = docConvertServer;
            return this;
        }

        public Builder setType(int type) {
            config.type = type;
            return this;
        }

        public Builder setDocTypes(List<String> docTypes) {
            // Copies the list so later changes to the caller's list do not reach the config; null
            // stays null.
            config.docTypes = docTypes == null ? null : new ArrayList<>(docTypes);
            return this;
        }

        public FilePreviewConfig build() {
            return config;
        }
    }
}
