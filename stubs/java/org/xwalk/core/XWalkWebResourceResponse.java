// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkWebResourceResponse: a response to a resource
 * request, held as the WebView's WebResourceResponse. A response made by the app has no headers,
 * so getResponseHeaders gives an empty map for it.
 */
public class XWalkWebResourceResponse {
    private final WebResourceResponse mResponse;

    XWalkWebResourceResponse(WebResourceResponse response) {
        mResponse = response;
    }

    public Map<String, String> getResponseHeaders() {
        Map<String, String> headers = mResponse.getResponseHeaders();
        return headers == null ? Collections.<String, String>emptyMap() : headers;
    }

    WebResourceResponse toWebResourceResponse() {
        return mResponse;
    }
}
