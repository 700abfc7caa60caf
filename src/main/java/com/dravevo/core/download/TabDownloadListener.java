package com.dravevo.core.download;

import android.content.Context;

import com.dravevo.core.model.XDownloadModel;
import com.valtaren.enterplorer.tools.BrowserTool;
import com.valtaren.enterplorer.tools.FileTool;

import org.xwalk.core.XWalkDownloadListener;

/**
 * Turns a download a page starts into an XDownloadModel, with the name the file is saved under and
 * the page's cookies for its URL, and hands it to the tab.
 */
public class TabDownloadListener extends XWalkDownloadListener {

    private final Context mContext;
    private final XWalkDownloadListenerCallback mCallback;

    public TabDownloadListener(Context context, XWalkDownloadListenerCallback callback) {
        super(context);
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String fileName = FileTool.guessFileName(url, contentDisposition, mimetype);
        String cookie = BrowserTool.getCookie(mContext, url);
        mCallback.yspDownload(url, new XDownloadModel(url, contentDisposition, cookie, contentLength, fileName, userAgent));
    }

    public interface XWalkDownloadListenerCallback {
        void yspDownload(String url, XDownloadModel yspDownloadModel);
    }
}
