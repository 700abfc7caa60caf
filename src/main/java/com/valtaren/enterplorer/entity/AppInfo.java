package com.valtaren.enterplorer.entity;

/**
 * One app of an AppGroup. type 2 marks an adapter app, whose appId is its package id. Market apps
 * show on the user's own page only while isVisible.
 */
public class AppInfo {

    public String appId;
    public String name;
    public int type;
    public String url;
    public String icon;
    public boolean isMarketApplication;
    public boolean isVisible;
}
