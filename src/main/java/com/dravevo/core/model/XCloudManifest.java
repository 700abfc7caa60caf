package com.dravevo.core.model;

import java.util.List;

/**
 * The manifest of an adapted application: its scope (the directory of its package), start URL,
 * the runtime version it needs ("^2.1.0" means any 2.x), the URL rules that pick an adapter for a
 * page (adapterRegexModels, targetURL the adapter's file) or serve a packaged file instead
 * (overrideRegexModels), and where its package is fetched from.
 */
public class XCloudManifest {
    public String scope;
    public String startURL;
    public String runtimVersion;
    /**
     * "1webview" keeps the application in one web view.
     */
    public String runtimeEnv;
    public String packageURL;
    public Options options;
    public List<OverrideRegexModel> adapterRegexModels;
    public List<OverrideRegexModel> overrideRegexModels;

    public static class Options {
        public String userAgent;
        public String acceptLanguage;
        public InterceptModel interceptModel;
    }
}
