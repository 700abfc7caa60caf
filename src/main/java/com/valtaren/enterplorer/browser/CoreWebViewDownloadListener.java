package com.valtaren.enterplorer.browser;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.DownloadListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valtaren.enterplorer.R;
import com.valtaren.enterplorer.common.ConfigManager;
import com.valtaren.enterplorer.entity.CompanyConfig;
import com.valtaren.enterplorer.tools.BrowserTool;
import com.valtaren.enterplorer.tools.FileTool;
import com.valtaren.enterplorer.tools.ToastTool;
import com.valtaren.enterplorer.ui.view.CoreWebView;
import com.dravevo.core.download.YspDownload;
import com.dravevo.core.download.preview.FilePreview;
import com.dravevo.core.model.FilePreviewConfig;
import com.dravevo.core.model.XDownloadModel;
import com.dravevo.core.ui.dialog.DocPreviewDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CoreWebViewDownloadListener implements DownloadListener {

    /**
     * Subscription of the running preview, kept so that cancelling its dialog can dispose it; each
     * new preview overwrites it.
     */
    private Disposable mDisposable;
    private Context mContext;
    private CoreWebView mWebView;

    public CoreWebViewDownloadListener(Context context, CoreWebView webView) {
        mContext = context;
        mWebView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        //获取文件名称
        String fileName = FileTool.guessFileName(url, contentDisposition, mimeType);
        //获取cookie
        String cookie = BrowserTool.getCookie(mContext, url);
        //文件预览优先
        if (!isFilePreview(url, contentDisposition, cookie, contentLength, fileName, userAgent)) {
            new MaterialDialog.Builder(mContext)
                    .title(R.string.download)
                    .content(fileName)
                    .positiveText(R.string.green)
                    .negativeText(R.string.cancel)
                    .onPositive((dialog, which) -> {
                        int proxyServerPort = ConfigManager.getInstance().getProxyServerPort();
                        XDownloadModel model = new XDownloadModel(url, contentDisposition, cookie, contentLength, fileName, userAgent);
                        //开始下载
                        YspDownload.startDownload(mContext, model, "127.0.0.1", proxyServerPort, null);
                    })
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    /**
     * Returns true, having started a preview, only when preview is enabled, a server url is set
     * and the file extension is in the formats list. In every other case it returns false, and the
     * caller shows the download dialog instead.
     */
    private boolean isFilePreview(String url, String contentDisposition, String cookie, long contentLength, String fileName, String userAgent) {
        XDownloadModel model = new XDownloadModel(url, contentDisposition, cookie, contentLength, fileName, userAgent);
        CompanyConfig companyConfig = ConfigManager.getInstance().getCompanyConfig();
        if (companyConfig != null) {
            CompanyConfig.DocOnlinePreview preview = companyConfig.docOnlinePreview;
            if (preview != null && preview.enable) {
                CompanyConfig.DocOnlinePreview.DocSetting setting = preview.docSetting;
                if (setting != null) {
                    String previewUrl = setting.url;
                    if (!TextUtils.isEmpty(previewUrl)) {
                        List<String> types = setting.formats;
                        if (types == null) {
                            types = new ArrayList<>();
                        }
                        List<String> docTypes = new ArrayList<>(types);
                        // Extension is the text after the last dot, compared case-sensitively, so
                        // "report.PDF" yields "PDF" and matches only if "PDF" is listed. A name
                        // with no dot yields the whole name.
                        String filetype = fileName.substring(fileName.lastIndexOf(".") + 1);
                        if (!TextUtils.isEmpty(filetype) && docTypes.contains(filetype)) {
                            int proxyServerPort = ConfigManager.getInstance().getProxyServerPort();
                            FilePreviewConfig config = new FilePreviewConfig.Builder()
                                    .setExternalPreview(false)
                                    .setDocConvertServer(previewUrl)
                                    .setType(0)
                                    .setDocTypes(docTypes).build();
                            FilePreview filePreview = new FilePreview(model, config, "127.0.0.1", proxyServerPort, null);
                            filePreview(filePreview);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows the dialog before subscribing. The preview work runs on the io scheduler, and its
     * resulting url string is loaded in the WebView on the main thread. Either outcome dismisses
     * the dialog, and an error's message is shown as a toast.
     */
    private void filePreview(FilePreview filePreview) {
        DocPreviewDialog dialog = new DocPreviewDialog(mContext);
        dialog.setOnCancelPreviewListener(view -> {
            dialog.dismiss();
            // Disposing the pending work means a late result can no longer load a page after the
            // user cancels.
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            mDisposable = null;
        });
        dialog.show();
        mDisposable = filePreview.start(mContext.getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    dialog.dismiss();
                    mWebView.loadAppUrl(s);
                }, e -> {
                    dialog.dismiss();
                    ToastTool.show(mContext, e.getMessage());
                });
    }

}
