package com.valtaren.enterplorer.entity;

/**
 * A password-keeper (SWA) app as the server sends it: the site, its login form's XPaths and the
 * account alias. appSWAAccount and isPasswordExsit are filled in on the device from the stored
 * SWAData.
 */
public class AppSWAInfo {

    public String id;
    public String url;
    public String alias;
    public int type;
    public int loginType;
    public String userNameXPath;
    public String passwordXPath;
    public String btnXPath;
    public AppSWAAccount appSWAAccount;
    public boolean isPasswordExsit;
}
