package com.dorrovia.android.itelmobile.dict;

/**
 * The key and the value of one dictionary item.
 */
public class DictionaryDataKeyValuePair {

    public final String key;
    public final String value;

    public DictionaryDataKeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
