package com.valtaren.enterplorer.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.valtaren.enterplorer.common.RxBus;
import com.valtaren.enterplorer.entity.Event;
import com.valtaren.enterplorer.entity.PushCommand;

import java.nio.charset.StandardCharsets;

/**
 * Receives the pushed commands (a PushCommand as JSON) and posts each as Event.ExecuteCommand,
 * which EMPushEventPlugin handles. A payload that is no command with a type is dropped.
 */
public class GetuiIntentService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        if (payload == null) {
            return;
        }
        PushCommand pushCommand;
        try {
            pushCommand = new Gson().fromJson(new String(payload, StandardCharsets.UTF_8), PushCommand.class);
        } catch (JsonSyntaxException e) {
            return;
        }
        if (pushCommand == null || pushCommand.type == null) {
            return;
        }
        RxBus.getDefault().post(new Event.ExecuteCommand(pushCommand));
    }
}
