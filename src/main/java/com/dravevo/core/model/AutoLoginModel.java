package com.dravevo.core.model;

/**
 * The single-sign-on form of a page: where its user name, password and submit button are (XPath)
 * and what to fill in.
 */
public class AutoLoginModel {

    private final String userNameXPath;
    private final String passwordXPath;
    private final String submitBtnXPath;
    private final String userName;
    private final String password;

    public AutoLoginModel(String userNameXPath, String passwordXPath, String submitBtnXPath, String userName, String password) {
        this.userNameXPath = userNameXPath;
        this.passwordXPath = passwordXPath;
        this.submitBtnXPath = submitBtnXPath;
        this.userName = userName;
        this.password = password;
    }

    public String getUserNameXPath() {
        return userNameXPath;
    }

    public String getPasswordXPath() {
        return passwordXPath;
    }

    public String getSubmitBtnXPath() {
        return submitBtnXPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
