/*
 * Serializable value object describing one download request, filled by one of three constructors
 * and read through getters, with method defaulting to GET and formData to an empty string.
 */
package com.dravevo.core.model;

import java.io.Serializable;

public class XDownloadModel implements Serializable {

    private String url;
    private String contentDisposition;
    private String cookie;
    private String method = "GET";
    private String formData = "";
    private long contentLength;
    private String fileName;
    private String userAgent;

    /**
     * Header-based form: takes content disposition, length and user agent, and keeps method GET
     * and formData empty.
     */
    public XDownloadModel(String url, String contentDisposition, String cookie, long contentLength, String fileName, String userAgent) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.cookie = cookie;
        this.contentLength = contentLength;
        this.fileName = fileName;
        this.userAgent = userAgent;
    }

    /**
     * Request form: sets method and form data, while contentDisposition and userAgent stay null
     * and contentLength stays 0.
     */
    public XDownloadModel(String url, String method, String cookie, String fileName, String formData) {
        this.url = url;
        this.method = method;
        this.cookie = cookie;
        this.fileName = fileName;
        this.formData = formData;
    }

    /**
     * Minimal form: only url and fileName are set, leaving the other strings null except method
     * GET and an empty formData, and the length 0.
     */
    public XDownloadModel(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getCookie() {
        return cookie;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getMethod() {
        return method;
    }

    public String getFormData() {
        return formData;
    }

    @Override
    public String toString() {
        // Joins all eight fields with newlines in a fixed order, printing null fields as null.
        // Example: new XDownloadModel(u, f) yields u, null, null, 0, f, null, GET and an empty
        // last line.
        return url + '\n' + contentDisposition + '\n' + cookie + '\n' + contentLength + '\n' + fileName + '\n' + userAgent + '\n' + method + '\n' + formData;
    }
}
