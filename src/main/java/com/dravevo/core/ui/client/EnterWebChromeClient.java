/*
 * Forwards Crosswalk UI events to a listener held through a WeakReference, so this client does not
 * keep the listener alive. The forwarded events are window close requests, page-load stops
 * (reported as progress 100) and file chooser requests. openFileChooser stores the upload
 * callback, and the host fetches it through getValueCallback once a file is chosen. After
 * removeWebChromeClientInteractionListener, or once the listener has been collected, every forward
 * is skipped.
 */
package com.dravevo.core.ui.client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.lang.ref.WeakReference;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public final class EnterWebChromeClient extends XWalkUIClient {
    private String type;
    private ValueCallback<Uri> mUploadMessage;
    private WeakReference<OnEnterWebChromeClientInteractionListener> mWebChromeClientInteractionListener;

    public interface OnEnterWebChromeClientInteractionListener {
        void updateProgress(int progress);

        void openFileChooser(String type);

        void closeWindow();
    }

    public EnterWebChromeClient(XWalkView view, OnEnterWebChromeClientInteractionListener listener) {
        super(view);
        mWebChromeClientInteractionListener = new WeakReference<>(listener);
    }

    @Override
    public void onJavascriptCloseWindow(XWalkView webview) {
        if (mWebChromeClientInteractionListener != null && mWebChromeClientInteractionListener.get() != null) {
            mWebChromeClientInteractionListener.get().closeWindow();
        }
    }

    @Override
    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
    }

    @Override
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
        if (mWebChromeClientInteractionListener != null && mWebChromeClientInteractionListener.get() != null) {
            mWebChromeClientInteractionListener.get().updateProgress(100);
        }
    }

    @Override
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mWebChromeClientInteractionListener != null && mWebChromeClientInteractionListener.get() != null) {
            // The callback is stored only when a listener exists to show the chooser; otherwise
            // the previous callback stays.
            mUploadMessage = uploadMsg;
            type = acceptType;
            mWebChromeClientInteractionListener.get().openFileChooser(acceptType);
        }
    }

    @Override
    public boolean onJsConfirm(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        // A confirm dialog with no message is answered as confirmed without showing anything.
        if (TextUtils.isEmpty(message)) {
            result.confirm();
            return true;
        } else {
            return super.onJsConfirm(view, url, message, result);
        }
    }

    @Override
    public boolean onJsPrompt(XWalkView view, String url, String message, String defaultValue, XWalkJavascriptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void removeWebChromeClientInteractionListener() {
        if (mWebChromeClientInteractionListener != null) {
            mWebChromeClientInteractionListener.clear();
            // Nulling the reference after clearing it makes the null checks in each callback skip
            // forwarding.
            mWebChromeClientInteractionListener = null;
        }
    }

    public ValueCallback<Uri> getValueCallback() {
        return mUploadMessage;
    }
}
