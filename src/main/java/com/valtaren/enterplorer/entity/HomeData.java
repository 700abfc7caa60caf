/*
 * Bundles home-screen data. The two Data wrappers start non-null and pair content with a
 * noneUpdate flag, while preloadApplication and newUserInfo stay null until assigned.
 */
package com.valtaren.enterplorer.entity;

import java.util.ArrayList;

public class HomeData {

    public WebApp preloadApplication;

    public Data<AppCenterData> appCenterData = new Data<>();

    public Data<ArrayList<AppSWAInfo>> swaInfoData = new Data<>();

    public NewUserInfo newUserInfo;

    public static final class Data<T> {
        public boolean noneUpdate;
        public T content;
    }


}
