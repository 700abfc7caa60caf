package com.valtaren.enterplorer.entity;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

/**
 * A stored SWA (form-fill single sign-on) entry for one site: the XPaths of its login form and
 * the account to fill in. password is kept encrypted with the device ID. Looked up by url.
 */
@Entity
public class SWAData {

    @Id
    public long id;

    @Index
    public String url;
    public int type;
    public int loginType;
    public String userNameXPath;
    public String passwordXPath;
    public String loginButtonXPath;
    public String userName;
    public String password;

    public SWAData() {
    }

    public SWAData(String url, int type, int loginType, String userNameXPath, String passwordXPath,
                   String loginButtonXPath, String userName, String password) {
        this.url = url;
        this.type = type;
        this.loginType = loginType;
        this.userNameXPath = userNameXPath;
        this.passwordXPath = passwordXPath;
        this.loginButtonXPath = loginButtonXPath;
        this.userName = userName;
        this.password = password;
    }
}
