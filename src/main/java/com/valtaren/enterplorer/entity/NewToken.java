/*
 * Gson fills token from the JSON key "data"; it stays null when that key is absent.
 */
package com.valtaren.enterplorer.entity;

import com.google.gson.annotations.SerializedName;

public class NewToken {

    @SerializedName("data")
    public Token token;
}
