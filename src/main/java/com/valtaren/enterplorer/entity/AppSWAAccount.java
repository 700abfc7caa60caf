package com.valtaren.enterplorer.entity;

/**
 * The account kept for a password-keeper site, with the password in plain text.
 */
public class AppSWAAccount {

    public String url;
    public String userName;
    public String password;

    public AppSWAAccount(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }
}
