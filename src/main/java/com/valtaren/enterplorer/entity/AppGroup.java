package com.valtaren.enterplorer.entity;

import java.util.ArrayList;

/**
 * A named group of apps as the server sends the user's app list.
 */
public class AppGroup {

    public String id;
    public String appGroupName;
    public int type;
    public ArrayList<AppInfo> appInfos;
}
