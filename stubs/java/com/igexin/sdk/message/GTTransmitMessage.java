// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry these machines reach serves.
package com.igexin.sdk.message;

/**
 * Stand-in for Getui's com.igexin.sdk.message.GTTransmitMessage: one pushed message, its payload
 * as the bytes that were pushed.
 */
public class GTTransmitMessage {
    private final byte[] mPayload;

    public GTTransmitMessage(byte[] payload) {
        mPayload = payload;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
