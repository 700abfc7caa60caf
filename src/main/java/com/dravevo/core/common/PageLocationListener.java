package com.dravevo.core.common;

import com.dravevo.core.common.bridge.inter.JsCallback;

/**
 * Set by the host on TabFragment to answer a page's location request; the location goes back to
 * the page through the callback.
 */
public interface PageLocationListener {
    void locationBegin(JsCallback jsCallback);
}
