package com.valtaren.enterplorer.entity;

import java.util.ArrayList;

/**
 * The home page's apps: the user's own groups (appGroups) and the market groups
 * (marketAppGroups).
 */
public class AppCenterData {

    public ArrayList<AppGroup> appGroups;
    public ArrayList<AppGroup> marketAppGroups;

    public AppCenterData(ArrayList<AppGroup> appGroups, ArrayList<AppGroup> marketAppGroups) {
        this.appGroups = appGroups;
        this.marketAppGroups = marketAppGroups;
    }
}
