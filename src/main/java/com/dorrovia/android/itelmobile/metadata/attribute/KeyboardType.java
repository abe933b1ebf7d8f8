package com.dorrovia.android.itelmobile.metadata.attribute;

import com.google.gson.annotations.SerializedName;

/**
 * Keyboard type of an input: Numeric, Text or Email
 */
public enum KeyboardType {

    /**
     * Gson maps JSON values by these names. The name field holds the same text.
     */
    @SerializedName("Numeric")
    NUMERIC("Numeric"),
    @SerializedName("Text")
    TEXT("Text"),
    @SerializedName("Email")
    EMAIL("Email");

    public final String name;

    private KeyboardType(String name) {
        this.name = name;
    }
}
