/*
 * One item of a mixed home list. itemType is one of the nine distinct constants 0 to 8, and fields
 * for news, apps, images and a title sit beside it. The constructor sets only itemType, so the
 * other references stay null and roundBottom stays false until assigned.
 */
package com.valtaren.enterplorer.entity;

import java.util.ArrayList;

public class MixHomeData {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_APPS = 2;
    public static final int TYPE_APPS_LAST = 3;
    public static final int TYPE_NEWS_ONE = 4;
    public static final int TYPE_NEWS_ONE_LAST = 5;
    public static final int TYPE_NEWS_TWO = 6;
    public static final int TYPE_NEWS_TWO_LAST = 7;
    public static final int TYPE_GAP_LINE = 8;

    public int itemType;

    public VisitorMBean itemNews;

    public ArrayList<AppInfo> appInfos;

    public Integer[] images;

    public boolean roundBottom = false;

    public String title;

    public MixHomeData(int itemType) {
        this.itemType = itemType;
    }

}
