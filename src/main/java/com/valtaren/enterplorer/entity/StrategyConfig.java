package com.valtaren.enterplorer.entity;

import java.util.List;

/**
 * The user's strategy settings from the management server: the website black or white list,
 * whether screenshots and copying are allowed. A block the server leaves out stays null.
 */
public class StrategyConfig {

    public WebSiteSettings webSiteSettings;
    public ScreenShot screenShot;
    public CopyApp copyApp;

    public static final class WebSiteSettings {
        /**
         * 1 turns the list on.
         */
        public int status;
        /**
         * "black" or "white".
         */
        public String type;
        /**
         * Host patterns.
         */
        public List<String> websiteList;
    }

    public static final class ScreenShot {
        public boolean status;
    }

    public static final class CopyApp {
        public boolean status;
    }
}
