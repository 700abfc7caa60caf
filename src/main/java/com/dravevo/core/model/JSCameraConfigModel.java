package com.dravevo.core.model;

/**
 * A page's picture request: where the picture comes from, the quality asked for, the size it is
 * scaled to, whether a photo taken is also kept in the album, and whether the front camera is asked for.
 */
public class JSCameraConfigModel {

    public enum ImageSourceType {
        CAMERA,
        ALBUM;

        /**
         * "album" or "photolibrary" pick from the album; anything else takes a photo.
         */
        public static ImageSourceType getType(String type) {
            return "album".equals(type) || "photolibrary".equals(type) ? ALBUM : CAMERA;
        }
    }

    private int quality;
    private ImageSourceType sourceType;
    private int targetWidth;
    private int targetHeight;
    private boolean saveToPhotoAlbum;
    private boolean cameraDirection;

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public ImageSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(ImageSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public boolean isSaveToPhotoAlbum() {
        return saveToPhotoAlbum;
    }

    public void setSaveToPhotoAlbum(boolean saveToPhotoAlbum) {
        this.saveToPhotoAlbum = saveToPhotoAlbum;
    }

    public boolean isCameraDirection() {
        return cameraDirection;
    }

    public void setCameraDirection(boolean cameraDirection) {
        this.cameraDirection = cameraDirection;
    }
}
