/*
 * Holds one bridge message and converts it to and from JSON. toList reads the page's queued calls
 * into messages, and the handlers read their handler name, data and callbackId. response builds
 * the answer, and toJson turns it into the object sent back.
 */
package com.dravevo.core.common.bridge.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One message of the enterbridge:// bridge. A page's call carries handlerName, data and the
 * callbackId it waits on; the native answer carries that id as responseId with responseData.
 */
public class EnterBridgeMessage {

    /**
     * The same member names are used when reading a queue and when writing an answer, so one key
     * governs both directions.
     */
    private static final String CALLBACK_ID = "callbackId";
    private static final String RESPONSE_ID = "responseId";
    private static final String RESPONSE_DATA = "responseData";
    private static final String HANDLER_NAME = "handlerName";
    private static final String DATA = "data";

    private String callbackId;
    private String responseId;
    private String responseData;
    private String handlerName;
    private String data;

    /**
     * An answer carries only responseId and responseData. The other fields stay null and are left
     * out of its JSON.
     */
    public static EnterBridgeMessage response(String responseId, String responseData) {
        EnterBridgeMessage message = new EnterBridgeMessage();
        message.responseId = responseId;
        message.responseData = responseData;
        return message;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public String getData() {
        return data;
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            // putOpt skips null values, so a response serialises as just
            // {"responseId":…,"responseData":…}.
            object.putOpt(CALLBACK_ID, callbackId);
            object.putOpt(RESPONSE_ID, responseId);
            object.putOpt(RESPONSE_DATA, responseData);
            object.putOpt(HANDLER_NAME, handlerName);
            object.putOpt(DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * The messages of a page's queue, a JSON array of message objects; an unreadable queue gives
     * none.
     */
    public static List<EnterBridgeMessage> toList(String json) {
        List<EnterBridgeMessage> messages = new ArrayList<>();
        // A parse failure stops the loop but keeps the messages read before it. With an array
        // whose third element is not an object, the first two are returned.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                EnterBridgeMessage message = new EnterBridgeMessage();
                // Absent members become null, the same null a response leaves in its unused
                // fields.
                message.callbackId = object.optString(CALLBACK_ID, null);
                message.responseId = object.optString(RESPONSE_ID, null);
                message.responseData = object.optString(RESPONSE_DATA, null);
                message.handlerName = object.optString(HANDLER_NAME, null);
                message.data = object.optString(DATA, null);
                messages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messages;
    }
}
