/*
 * Declares what a tab must offer its host: its URL, Context and Album, pause and resume hooks,
 * switching between active and inactive, back, forward and refresh, loading an app URL, JavaScript
 * bridging, a gesture detector, a CoreAction and capture.
 */
package com.valtaren.enterplorer.common;

import android.content.Context;
import android.view.GestureDetector;

import com.valtaren.enterplorer.ui.view.Album;

public interface Tab {

    String getTabUrl();

    Context context();

    Album getAlbum();

    void lifeCycleOnPause();

    void lifeCycleOnResume();

    void activate();

    void deactivate();

    void stopCoreLoading();

    void addJavascriptInterface(Object object, String name);

    void setGestureDetector(GestureDetector gestureDetector);

    void goBack();

    void goForward();

    void refresh();

    void coreDestroy();

    boolean isLoadFinish();

    void loadAppUrl(String appUrl);

    void setCoreAction(CoreAction coreAction);

    void capture();
}
