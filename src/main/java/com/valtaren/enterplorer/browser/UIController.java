/*
 * Actions the browser asks of its host screen: going home, loading home data, and opening a web
 * app.
 */
package com.valtaren.enterplorer.browser;

import com.valtaren.enterplorer.entity.WebApp;

public interface UIController {
    void goHome();
    void loadHomeData();
    void startApp(WebApp webApp);
}
