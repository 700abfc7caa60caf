/*
 * Pairs a result string with one of the two Type values; the constructor stores both unchecked, so
 * either may be null.
 */
package com.valtaren.enterplorer.entity;

public class QrResult {

    public enum Type{

        REDCORE_AUTH,//企业破壳授权

        NORMAL_APP;

    }

    public Type type;
    public String result;

    public QrResult(Type type, String result) {
        this.type = type;
        this.result = result;
    }
}
