/*
 * Gson fills topID from the JSON key "topId" and departmentName from "department".
 */
package com.valtaren.enterplorer.entity;

import com.google.gson.annotations.SerializedName;

public class IMUserInfo {

    @SerializedName("topId")
    public String topID;
    @SerializedName("department")
    public String departmentName;
}
