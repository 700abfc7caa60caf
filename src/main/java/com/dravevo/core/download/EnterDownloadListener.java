package com.dravevo.core.download;

import com.dravevo.core.model.XDownloadModel;

/**
 * Set by the host on TabFragment to take over the downloads its pages start.
 */
public interface EnterDownloadListener {
    void onDownload(String url, XDownloadModel model);
}
