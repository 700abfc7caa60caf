/*
 * Forwards page progress, titles and file-chooser requests from the WebView to the owning
 * CoreWebView, which updates its display.
 */
package com.valtaren.enterplorer.browser;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valtaren.enterplorer.ui.view.CoreWebView;

public class CoreWebChromeClient extends WebChromeClient {

    private CoreWebView mCoreWebView;

    public CoreWebChromeClient(CoreWebView coreWebView) {
        mCoreWebView = coreWebView;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        mCoreWebView.updateProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        mCoreWebView.updateTitle(title);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // The returned value tells the WebView whether the chooser was taken over; when it is
        // true, filePathCallback has to be answered later.
        return mCoreWebView.showFileChooser(filePathCallback, fileChooserParams);
    }
}
