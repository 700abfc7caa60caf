/*
 * Turns a Retrofit response body into a value of type T. The raw text first goes through
 * getDecryptResponse, then is checked for an error status, and only its "data" member is handed to
 * the Gson type adapter. getDecryptResponse finds a decryption method and its key and iv by
 * reflection once, then keeps them in static fields shared by every converter instance. If
 * decryption throws, the text comes back unchanged, so plain JSON bodies still parse.
 */
package com.dravevo.redcore.lib.net.converter;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.dravevo.core.net.ApiException;
import com.dravevo.redcore.lib.net.ResponseStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

public final class CoreResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    /**
     * Volatile and written after key and iv, so a thread that reads it as non-null also sees both
     * strings set.
     */
    private static volatile Method decrypt_aes_128_cbc;
    private static String key;
    private static String iv;

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    CoreResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    /**
     * Returns the decrypted text, or the input unchanged when the lookup or the call throws. It
     * returns null if the invoked method returns null, a case convert handles.
     */
    public static String getDecryptResponse(String response) {
        try {
            // The reflective lookup runs only while the cached method is null, so the class,
            // method and fields are looked up once and reused. The method is cached last, once
            // the key and iv are read.
            if (decrypt_aes_128_cbc == null) {
                Class clazz = Class.forName("com.valtaren.enterplorer.tools.EncTool");
                Method method = clazz.getDeclaredMethod("decrypt_aes_128_cbc",
                        String.class,
                        String.class,
                        String.class);
                method.setAccessible(true);

                Field _key = clazz.getDeclaredField("key");
                _key.setAccessible(true);
                key = (String) _key.get(null);

                Field _iv = clazz.getDeclaredField("iv");
                _iv.setAccessible(true);
                iv = (String) _iv.get(null);
                decrypt_aes_128_cbc = method;
            }
            // The arguments go in as key, ciphertext, iv, matching the three String parameters the
            // method was looked up with.
            response = (String) decrypt_aes_128_cbc.invoke(null, key, response, iv);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public T convert(@NonNull ResponseBody value) throws IOException {
        try {
            String responseString = value.string();
            String decryptMsg = getDecryptResponse(responseString);
            // A null decryption result falls back to the raw body text.
            String msg = decryptMsg != null ? decryptMsg : responseString;
            Log.d("_ysp_response_string", msg);
            ResponseStatus status = gson.fromJson(msg, ResponseStatus.class);
            // An empty body gives no status; it counts as one without errCode.
            if (status == null) status = new ResponseStatus();
            // The exception message joins the error code and the server message with a colon, and
            // uses a fixed fallback text when the message is empty.
            if (status.isError()) {
                throw new ApiException(status.errorCode, status.errorCode
                        + ":" +
                        (TextUtils.isEmpty(status.message) ? "未知接口异常" : status.message));
            }
            // parse from data
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(msg);
            } catch (JSONException e) {
                // Text that is not a JSON object ends here as an unchecked RuntimeException, not
                // as an IOException.
                throw new RuntimeException("接口数据结构不正确");
            }
            // Only "data" reaches the adapter. An object or array is passed on as is, a missing
            // key becomes "{}", and a scalar is wrapped. For example, {"data":5} gives
            // {"value":5}, so T must have a "value" field for such responses.
            Object dataObj = jsonObject.opt("data");
            String dataStr = "{}";
            if (dataObj != null) {
                if (dataObj instanceof JSONObject || dataObj instanceof JSONArray) {
                    dataStr = dataObj.toString();
                } else {
                    JSONObject newJsonObject = new JSONObject();
                    try {
                        newJsonObject.put("value", dataObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dataStr = newJsonObject.toString();
                }
            }
            MediaType contentType = value.contentType();
            // When no charset is declared, charset(UTF_8) returns UTF-8.
            Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
            // The data string is re-encoded with the response charset and decoded with the same
            // charset, so the two steps match.
            InputStream inputStream = new ByteArrayInputStream(dataStr.getBytes(charset));
            InputStreamReader reader = new InputStreamReader(inputStream, charset == null ? StandardCharsets.UTF_8 : charset);
            JsonReader jsonReader = gson.newJsonReader(reader);
            return adapter.read(jsonReader);
        } finally {
            // Closing in finally releases the body on both success and every exception path,
            // including ApiException.
            value.close();
        }
    }
}
