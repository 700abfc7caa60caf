/*
 * Builds a Retrofit converter for each response type. The converter decrypts the body through
 * CoreResponseBodyConverter and checks the envelope's status through ResponseStatus. It then hands
 * only the data element to a Gson adapter for the requested type. One Gson instance serves both
 * the status check and the adapters.
 */
package com.dravevo.core.net.converter;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.dravevo.core.net.ApiException;
import com.dravevo.core.net.ResponseStatus;
import com.dravevo.redcore.lib.net.converter.CoreResponseBodyConverter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads the management server's replies to the SDK: the envelope {"errCode", "message", "data"},
 * encrypted as the app's own replies are (decrypted the same way, see
 * CoreResponseBodyConverter.getDecryptResponse). An errCode other than "0" fails the call with an
 * ApiException; otherwise only "data" is read into the call's type.
 */
public final class SDKConverterFactory extends Converter.Factory {

    private final Gson gson;

    private SDKConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static SDKConverterFactory create() {
        return new SDKConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The adapter is looked up once for each type, when Retrofit asks for a converter, and not
        // once for each response.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(@NonNull ResponseBody value) throws IOException {
                try {
                    String body = value.string();
                    String decrypted = CoreResponseBodyConverter.getDecryptResponse(body);
                    // When decryption returns null, the raw body is parsed as plain JSON instead.
                    String msg = decrypted != null ? decrypted : body;
                    ResponseStatus status = gson.fromJson(msg, ResponseStatus.class);
                    // A body that parses to nothing gives a null status and is treated as an error
                    // with an empty code. For example, errCode "12" with an empty message gives
                    // ApiException("12", "12:" followed by the fallback text).
                    if (status == null || status.isError()) {
                        String code = status == null ? "" : status.errorCode;
                        String message = status == null || TextUtils.isEmpty(status.message) ? "未知接口异常" : status.message;
                        throw new ApiException(code, code + ":" + message);
                    }
                    JsonObject envelope = JsonParser.parseString(msg).getAsJsonObject();
                    JsonElement data = envelope.get("data");
                    // A missing or JSON-null data element is replaced by an empty object, so the
                    // adapter gets an empty object rather than null.
                    return adapter.fromJsonTree(data == null || data.isJsonNull() ? new JsonObject() : data);
                } finally {
                    // Closes the body on every path, including the ApiException and parse
                    // failures.
                    value.close();
                }
            }
        };
    }
}
