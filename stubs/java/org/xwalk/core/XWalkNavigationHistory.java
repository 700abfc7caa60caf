// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkNavigationHistory: the back/forward list of an
 * XWalkView, kept by the WebView inside it.
 */
public class XWalkNavigationHistory {
    private final WebView mWebView;

    XWalkNavigationHistory(WebView webView) {
        mWebView = webView;
    }

    public void clear() {
        mWebView.clearHistory();
    }
}
