// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Stand-in for Crosswalk's org.xwalk.core.XWalkUIClient: the page-facing callbacks of an
 * XWalkView, called by it from the WebView's WebChromeClient (and, for onPageLoadStopped, from
 * WebViewClient.onPageFinished). A dialog callback returning false leaves the dialog to the
 * WebView itself; the default file chooser picks nothing.
 */
public class XWalkUIClient {

    public enum ConsoleMessageType {
        DEBUG,
        ERROR,
        LOG,
        INFO,
        WARNING
    }

    public enum LoadStatus {
        FINISHED,
        FAILED,
        CANCELLED
    }

    public XWalkUIClient(XWalkView view) {
    }

    /**
     * From WebChromeClient.onCloseWindow: the page called window.close().
     */
    public void onJavascriptCloseWindow(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
                                    ConsoleMessageType messageType) {
        return false;
    }

    /**
     * From WebViewClient.onPageFinished: FAILED after a main-frame error, CANCELLED after
     * XWalkView.stopLoading, FINISHED otherwise.
     */
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    /**
     * uploadMsg must be answered once, with the chosen file or null.
     */
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }

    public boolean onJsConfirm(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        return false;
    }

    public boolean onJsPrompt(XWalkView view, String url, String message, String defaultValue,
                              XWalkJavascriptResult result) {
        return false;
    }
}
