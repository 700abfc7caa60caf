package com.dravevo.core.common.bridge.inter;

/**
 * Answers one call a page made through the enterbridge:// bridge.
 */
public interface JsCallback {
    void onCallback(String data);
}
