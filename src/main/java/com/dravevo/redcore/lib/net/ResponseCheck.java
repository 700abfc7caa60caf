/*
 * Extracts a response body as text for status checks without consuming it. The whole body is
 * buffered and a clone is read as text. That text passes through
 * CoreResponseBodyConverter.getDecryptResponse, with the raw text used when the converter returns
 * null. Each rejection returns an empty string instead of throwing.
 */
package com.dravevo.redcore.lib.net;

import com.dravevo.redcore.lib.net.converter.CoreResponseBodyConverter;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

class ResponseCheck {
    private final Charset UTF8 = Charset.forName("UTF-8");

    String getResponseTextPlain(Response response) throws IOException {
        String plainResponse = "";
        ResponseBody body = response.body();
        if (body != null) {
            // contentLength is -1 when the length is unknown, so only an explicit zero skips
            // reading.
            long contentLength = body.contentLength();
            if (!bodyEncoded(response.headers())) {
                BufferedSource source = body.source();
                // Buffers the entire body; reading a clone later leaves this buffer intact for the
                // response's next reader.
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer();
                Charset charset = UTF8;
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    try {
                        charset = contentType.charset(UTF8);
                    } catch (UnsupportedCharsetException e) {
                        return plainResponse;
                    }
                }
                if (!isPlaintext(buffer)) {
                    return plainResponse;
                }
                if (contentLength != 0) {
                    String cryptResponse = buffer.clone().readString(charset);
                    String actualResponse = CoreResponseBodyConverter.getDecryptResponse(cryptResponse);
                    plainResponse = actualResponse != null ? actualResponse : cryptResponse;
                }
            }
        }
        return plainResponse;
    }

    /**
     * Any Content-Encoding other than identity, such as gzip, counts as encoded and yields an
     * empty string.
     */
    private boolean bodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * Samples at most 16 code points from the first 64 bytes. A control character that is not
     * whitespace, such as a NUL byte, marks the body as binary.
     */
    private boolean isPlaintext(Buffer buffer) throws EOFException {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }
}
