/*
 * Holds one named dictionary as an ordered list of DictionaryDataItem rows, filled either by Gson
 * from the Key and Value fields or by forDictionaryKey from the dictionary_data_item table. The
 * getters project that list into values, keys or key-value pairs, each returning an immutable
 * empty list when no items were set.
 */
package com.dorrovia.android.itelmobile.dict;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DictionaryData {

    @SerializedName("Key")
    private String dictionaryKey;

    /**
     * Stays null when Gson finds no Value or when forDictionaryKey reads no rows, which is why
     * every getter below checks it.
     */
    @SerializedName("Value")
    private List<DictionaryDataItem> dictionaryItems;

    /**
     * @return name of this dictionary
     */
    public String getDictionaryKey() {
        return dictionaryKey;
    }

    /**
     * Get contained dictionary items
     *
     * @return dictionary data items that contained in this object
     */
    public List<DictionaryDataItem> getDictionaryItems() {
        return dictionaryItems;
    }

    /**
     * Get list of values of the dictionary items
     */
    public List<String> getDictionaryValues() {
        // Keeps item order, so position i here matches position i of getDictionaryKeys.
        final List<String> listValues;
        if (getDictionaryItems() != null) {
            listValues = new ArrayList<String>(getDictionaryItems().size());
            for (DictionaryDataItem item : getDictionaryItems()) {
                listValues.add(item.getItemValue());
            }
        } else {
            listValues = Collections.emptyList();
        }

        return listValues;
    }

    /**
     * Get list of keys of the dictionary items
     */
    public List<String> getDictionaryKeys() {
        final List<String> listValues;
        if (getDictionaryItems() != null) {
            listValues = new ArrayList<String>(getDictionaryItems().size());
            for (DictionaryDataItem item : getDictionaryItems()) {
                listValues.add(item.getItemKey());
            }
        } else {
            listValues = Collections.emptyList();
        }

        return listValues;
    }

    /**
     * Creates list of key-value pairs from the dictionary items
     */
    public List<DictionaryDataKeyValuePair> getDictionaryKeyValues() {
        Log.d("Itel", "getDictionaryKeyValues: " + dictionaryKey);

        final List<DictionaryDataKeyValuePair> listValues;
        if (getDictionaryItems() != null) {
            listValues = new ArrayList<DictionaryDataKeyValuePair>(getDictionaryItems().size());
            for (DictionaryDataItem item : getDictionaryItems()) {
                listValues.add(new DictionaryDataKeyValuePair(item.getItemKey(), item.getItemValue()));
            }
        } else {
            listValues = Collections.emptyList();
        }

        return listValues;
    }

    /**
     * Returns the value of the first item whose key matches, or null when none does or there are
     * no items; key must not be null because equals is called on it.
     */
    public String getDictionaryValueForKey(String key) {
        if (getDictionaryItems() != null) {
            for (DictionaryDataItem item : getDictionaryItems()) {
                if (key.equals(item.getItemKey())) {
                    return item.getItemValue();
                }
            }
        }

        return null;
    }

    /**
     * Returns dictionary data object for specified dictionary key
     */
    public final static DictionaryData forDictionaryKey(Context context, String dictionaryKey) {
        // Rows are ordered by item_dictionary_order_index, so items keep their stored order. A
        // null cursor throws IllegalArgumentException, but a key with no rows yields an object
        // with no items rather than an error.
        Cursor cursor = context.getContentResolver().query(ItelContract.content("dictionary_data_item"),
                null, "item_dictionary_key = ?", new String[]{dictionaryKey},
                "item_dictionary_order_index ASC");
        if (cursor == null) {
            throw new IllegalArgumentException("Invalid dictionary key: " + dictionaryKey);
        }
        DictionaryData dictData = new DictionaryData();
        dictData.dictionaryKey = dictionaryKey;
        if (cursor.moveToFirst()) {
            dictData.dictionaryItems = DictionaryDataItem.itemsFromCursor(context, cursor);
        }
        cursor.close();
        return dictData;
    }

}
