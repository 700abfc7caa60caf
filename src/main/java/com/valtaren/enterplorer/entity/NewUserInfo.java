/*
 * Pairs a Company with a User under the JSON keys "company" and "user"; the constructor stores
 * both as given, null included.
 */
package com.valtaren.enterplorer.entity;

import com.google.gson.annotations.SerializedName;

public class NewUserInfo {

    @SerializedName("company")
    public Company company;
    @SerializedName("user")
    public User user;

    public NewUserInfo(Company company, User user) {
        this.company = company;
        this.user = user;
    }
}
