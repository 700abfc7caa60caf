// Stand-in for the Crosswalk web engine (org.xwalk.core), which no registry these machines reach serves.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Crosswalk's org.xwalk.core.JavascriptInterface: marks a method that pages may call
 * through an object given to XWalkView.addJavascriptInterface. The WebView inside the stand-in
 * XWalkView exposes only methods that also carry android.webkit.JavascriptInterface, as every
 * caller in the app does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
