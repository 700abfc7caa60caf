// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry these machines reach serves.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for Getui's com.igexin.sdk.GTIntentService: the service the app subclasses to receive
 * pushed messages, each handed to onReceiveMessageData on the service's worker thread.
 */
public abstract class GTIntentService extends IntentService {
    static final String EXTRA_MESSAGE_PAYLOAD = "com.igexin.sdk.message.payload";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_MESSAGE_PAYLOAD)) {
            onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra(EXTRA_MESSAGE_PAYLOAD)));
        }
    }

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);
}
