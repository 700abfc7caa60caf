package com.dravevo.core.ui.client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Chrome client of the FaceWebView: its file chooser goes to the tab, which answers through the
 * callback kept here.
 */
public class FaceWebChromeClient extends WebChromeClient {

    private final WeakReference<FaceWebChromeClientInteractionListener> mListener;
    private ValueCallback<Uri[]> mFilePathCallback;

    public interface FaceWebChromeClientInteractionListener {
        /**
         * acceptType is the page's accepted types, comma separated; true when a chooser was shown.
         */
        boolean onShowFileChooser(String acceptType);
    }

    public FaceWebChromeClient(FaceWebChromeClientInteractionListener listener) {
        mListener = new WeakReference<>(listener);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        FaceWebChromeClientInteractionListener listener = mListener.get();
        if (listener == null) {
            return false;
        }
        mFilePathCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        return listener.onShowFileChooser(acceptTypes == null ? "" : TextUtils.join(",", acceptTypes));
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return mFilePathCallback;
    }
}
