package com.dravevo.core.model;

/**
 * An event for the page: data is handed to the page's native event handler.
 */
public class NativeEventModel {
    private String data;

    public String getData() {
        return data;
    }
}
