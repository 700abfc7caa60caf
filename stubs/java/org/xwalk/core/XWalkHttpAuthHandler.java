// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.webkit.HttpAuthHandler;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkHttpAuthHandler: answers a page's HTTP
 * authentication request through the WebView's HttpAuthHandler.
 */
public class XWalkHttpAuthHandler {
    private final HttpAuthHandler mHandler;

    XWalkHttpAuthHandler(HttpAuthHandler handler) {
        mHandler = handler;
    }

    /**
     * True while no credentials have been rejected by the server for this request.
     */
    public boolean isFirstAttempt() {
        return mHandler.useHttpAuthUsernamePassword();
    }

    public void proceed(String username, String password) {
        mHandler.proceed(username, password);
    }

    public void cancel() {
        mHandler.cancel();
    }
}
