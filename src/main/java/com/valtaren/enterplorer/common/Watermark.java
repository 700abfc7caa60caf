/*
 * Single-method contract for types that apply a watermark.
 */
package com.valtaren.enterplorer.common;

public interface Watermark {
    void setWatermark();
}
