/*
 * Callbacks through which a web view component pushes its title, URL, load progress and
 * back/forward availability to its host screen.
 */
package com.valtaren.enterplorer.common;

/**
 * webview 与activity通讯
 */
public interface CoreAction {
    /**
     * 更新标题
     */
    void onReceivedTitle(String title);

    /**
     * 更新地址栏
     */
    void setAddressBarUrl(String url);

    /**
     * 更新进度条
     */
    void updateProgress(int progress);

    void canNotBack();

    void canNotForward();
}
