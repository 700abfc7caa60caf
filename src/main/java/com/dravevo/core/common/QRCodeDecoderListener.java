package com.dravevo.core.common;

import com.dravevo.core.common.bridge.inter.JsCallback;

/**
 * Set by the host on TabFragment to scan a QR code for a page; the decoded text goes back to the
 * page through the callback.
 */
public interface QRCodeDecoderListener {
    void scanQRCode(JsCallback jsCallback);
}
