// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.WebResourceRequest;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkWebResourceRequest: a resource request of the page,
 * read from the WebView's WebResourceRequest.
 */
public class XWalkWebResourceRequest {
    private final WebResourceRequest mRequest;

    XWalkWebResourceRequest(WebResourceRequest request) {
        mRequest = request;
    }

    public Uri getUrl() {
        return mRequest.getUrl();
    }
}
