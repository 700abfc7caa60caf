package com.valtaren.enterplorer.entity;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * The user name and password of the last login, kept for auto-login and for the password keeper
 * (type 1 SWA entries reuse the password).
 */
@Entity
public class LoginInfo {

    @Id
    public long id;

    public String userName;
    public String password;

    public LoginInfo() {
    }
}
