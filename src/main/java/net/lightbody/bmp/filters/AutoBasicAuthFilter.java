/*
 * Adds a Basic Authorization header to client requests whose host has stored credentials, and
 * leaves CONNECT requests untouched. The host comes from getHost in HttpsAwareFiltersAdapter, and
 * it must match a map key exactly for a header to be added.
 */
package net.lightbody.bmp.filters;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Map;

import org.littleshoot.proxy.impl.ProxyUtils;

public class AutoBasicAuthFilter extends HttpsAwareFiltersAdapter {
    /**
     * Values go after "Basic " unchanged, so they must already be encoded. The map must not be
     * null, because isEmpty is called on it.
     */
    private final Map<String, String> credentialsByHostname;

    public AutoBasicAuthFilter(HttpRequest originalRequest, ChannelHandlerContext channelHandlerContext, Map<String, String> credentialsByHostname) {
        super(originalRequest, channelHandlerContext);

        this.credentialsByHostname = credentialsByHostname;
    }

    @Override
    public HttpResponse clientToProxyRequest(HttpObject httpObject) {
        // With no credentials at all, the filter does nothing and skips the host lookup.
        if (credentialsByHostname.isEmpty()) {
            return null;
        }

        if (httpObject instanceof HttpRequest) {
            HttpRequest httpRequest = (HttpRequest) httpObject;

            // leave HTTP CONNECT requests untouched
            if (ProxyUtils.isCONNECT(httpRequest)) {
                return null;
            }

            String host = getHost(httpRequest);

            String authHeaderValue = credentialsByHostname.get(host);

            if (authHeaderValue != null) {
                // add keeps any Authorization header the client already sent, so the request then
                // carries both.
                httpRequest.headers().add("Authorization", "Basic " + authHeaderValue);
            }
        }

        // A null return means the proxy forwards the request rather than replying itself.
        return null;
    }
}
