/*
 * Adds a configured set of headers to each HTTP request a client sends through the proxy, before
 * the request goes on.
 */
package net.lightbody.bmp.filters;

import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Collections;
import java.util.Map;

import org.littleshoot.proxy.HttpFiltersAdapter;

/**
 * Add configured HTTP headers to requests
 */
public class AddHeadersFilter extends HttpFiltersAdapter {

    private final Map<String, String> additionalHeaders;

    public AddHeadersFilter(HttpRequest originalRequest, Map<String, String> additionalHeaders) {
        super(originalRequest);

        // A null map becomes an empty one, so clientToProxyRequest can iterate without a null
        // check.
        if (additionalHeaders != null) {
            this.additionalHeaders = additionalHeaders;
        } else {
            this.additionalHeaders = Collections.emptyMap();
        }
    }

    @Override
    public HttpResponse clientToProxyRequest(HttpObject httpObject) {
        if (httpObject instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) httpObject;

            for (Map.Entry<String, String> additionalHeader : additionalHeaders.entrySet()) {
                // add, not set, so a header of the same name that is already present keeps its
                // value and gains a second one.
                req.headers().add(additionalHeader.getKey(), additionalHeader.getValue());
            }
        }

        // Returning null lets the request carry on to the server instead of answering it here.
        return null;
    }
}
