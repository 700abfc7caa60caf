/*
 * Holds one offered update in public fields, each set once by the constructor: the file's MD5,
 * where to download it, its version code and name, and its file name.
 */
package com.valtaren.enterplorer.entity;

/**
 * An APK update on offer, taken from the company config.
 */
public class Update {

    public String apkMd5;
    public String downloadURL;
    public int versionCode;
    public String versionName;
    public String fileName;

    public Update(String apkMd5, String downloadURL, int versionCode, String versionName, String fileName) {
        this.apkMd5 = apkMd5;
        this.downloadURL = downloadURL;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.fileName = fileName;
    }
}
