// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.webkit.CookieManager;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkCookieManager, over android.webkit.CookieManager,
 * whose cookie store the WebView inside the stand-in XWalkView uses.
 */
public class XWalkCookieManager {
    private final CookieManager mCookieManager = CookieManager.getInstance();

    public void setAcceptCookie(boolean accept) {
        mCookieManager.setAcceptCookie(accept);
    }

    public void setCookie(String url, String value) {
        mCookieManager.setCookie(url, value);
    }
}
