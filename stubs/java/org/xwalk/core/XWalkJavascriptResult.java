// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.webkit.JsResult;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkJavascriptResult: the answer to a page's confirm()
 * or prompt() dialog, given through the WebView's JsResult.
 */
public class XWalkJavascriptResult {
    private final JsResult mResult;

    XWalkJavascriptResult(JsResult result) {
        mResult = result;
    }

    public void confirm() {
        mResult.confirm();
    }
}
