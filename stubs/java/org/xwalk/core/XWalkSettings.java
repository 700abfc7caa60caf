// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.webkit.WebSettings;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkSettings: the settings of an XWalkView, handed to
 * the WebSettings of the WebView inside it.
 */
public class XWalkSettings {
    private final WebSettings mWebSettings;

    XWalkSettings(WebSettings webSettings) {
        mWebSettings = webSettings;
    }

    public void setTextZoom(int textZoom) {
        mWebSettings.setTextZoom(textZoom);
    }

    public void setUseWideViewPort(boolean use) {
        mWebSettings.setUseWideViewPort(use);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        mWebSettings.setLoadWithOverviewMode(overview);
    }

    public void setSupportZoom(boolean support) {
        mWebSettings.setSupportZoom(support);
    }
}
