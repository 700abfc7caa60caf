/*
 * Version snapshot read by Gson: time and activeStrategyId as strings, plus versionList of
 * ChildVersion entries, each pairing an int type with an int version; fields stay null when their
 * key is absent.
 */
package com.valtaren.enterplorer.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class IncrementVersion {

    public static final class ChildVersion {

        @SerializedName("type")
        public int type;
        @SerializedName("version")
        public int version;
    }


    @SerializedName("time")
    public String time;
    @SerializedName("activeStrategyId")
    public String activeStrategyId;
    @SerializedName("versionList")
    public ArrayList<ChildVersion> versionList;
}
