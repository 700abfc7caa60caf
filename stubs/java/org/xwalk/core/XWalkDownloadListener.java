// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.content.Context;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkDownloadListener: told by XWalkView when a page
 * starts a download, from the WebView's DownloadListener.
 */
public abstract class XWalkDownloadListener {

    public XWalkDownloadListener(Context context) {
    }

    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition,
                                         String mimetype, long contentLength);
}
