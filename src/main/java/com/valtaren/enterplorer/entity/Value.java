package com.valtaren.enterplorer.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Four wrappers, each holding one JSON "value" field of boolean, String, int or long type, so Gson
 * can parse objects shaped like {"value": x}.
 */
public class Value {

    public static final class BooleanValue {
        @SerializedName("value")
        public boolean value;
    }

    public static final class StringValue {

        @SerializedName("value")
        public String value;
    }

    public static final class IntValue {

        @SerializedName("value")
        public int value;
    }

    public static final class LongValue {

        @SerializedName("value")
        public long value;
    }
}
