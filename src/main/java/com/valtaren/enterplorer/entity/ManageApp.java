/*
 * A list row that is either a title (TYPE_TITLE) or a content row of apps (TYPE_CONTENT). Each
 * constructor sets the type plus at most one of title or appInfos, leaving the other null. Nothing
 * checks that the type and the content agree.
 */
package com.valtaren.enterplorer.entity;

import java.util.ArrayList;

public class ManageApp {

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_CONTENT = 1;

    public int type;
    public ArrayList<AppInfo> appInfos;
    public String title;

    public ManageApp(int type) {
        this.type = type;
    }
    public ManageApp(int type,ArrayList<AppInfo> appInfos) {
        this.type = type;
        this.appInfos = appInfos;
    }
    public ManageApp(int type,String title) {
        this.type = type;
        this.title = title;
    }
}
