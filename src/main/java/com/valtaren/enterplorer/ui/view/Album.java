/*
 * Holds one tab's album data, namely a title, a logo link string and an optional cover bitmap, and
 * lets destroy release the bitmap.
 */
package com.valtaren.enterplorer.ui.view;

import android.graphics.Bitmap;

/**
 * 浏览器Tab专辑信息
 */
public class Album {

    private Bitmap albumCover;
    private String title = "";
    private String albumLogo;


    public Album(String title, String logoLink) {
        this.title = title;
        this.albumLogo = logoLink;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbumLogo() {
        return albumLogo;
    }

    public Bitmap getAlbumCover() {
        return albumCover;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbumLogo(String albumLogo) {
        this.albumLogo = albumLogo;
    }


    public void setAlbumCover(Bitmap cover) {
        albumCover = cover;
    }

    /**
     * Recycles the cover only when one is set and not already recycled, then drops the logo and
     * cover references; the title is kept, so getTitle still answers after destroy.
     */
    public void destroy() {
        if (albumCover != null && !albumCover.isRecycled()) {
            albumCover.recycle();
        }
        albumLogo = null;
        albumCover = null;
    }
}
