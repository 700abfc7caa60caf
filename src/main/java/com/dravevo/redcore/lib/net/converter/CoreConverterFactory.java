/*
 * Plugs one Gson instance into Retrofit for both directions. For each reply type it hands that
 * type's TypeAdapter to CoreResponseBodyConverter. For each @Body type it returns a converter that
 * writes the value with the adapter into an in-memory buffer and sends it as a UTF-8 JSON body.
 * Instances come only from create(), with a default Gson, so requests and replies use the same
 * adapters.
 */
package com.dravevo.redcore.lib.net.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Replies go through CoreResponseBodyConverter (decrypt, errCode check, "data" only); @Body
 * values are written as JSON by the same Gson.
 */
public final class CoreConverterFactory extends Converter.Factory {

    /**
     * The charset here matches the UTF-8 writer used in the request converter below.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    private final Gson gson;

    private CoreConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static CoreConverterFactory create() {
        return new CoreConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The adapter is looked up when Retrofit asks for the converter, not once per reply.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new CoreResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        // Unchecked cast: Retrofit passes this converter values of the declared @Body type, so
        // writing them through the adapter as Object matches what it was built for.
        final TypeAdapter<Object> adapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(type));
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) throws IOException {
                Buffer buffer = new Buffer();
                Writer writer = new OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8);
                JsonWriter jsonWriter = gson.newJsonWriter(writer);
                adapter.write(jsonWriter, value);
                // Closing flushes the characters the OutputStreamWriter still buffers into the
                // Buffer; reading the bytes before this could lose the end of the JSON.
                jsonWriter.close();
                // readByteString drains the buffer into an immutable ByteString, so the body holds
                // a fixed copy of the JSON.
                return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
            }
        };
    }
}
