/*
 * Represents one dictionary row of up to twenty string fields, filled by Gson from m_Item1 to
 * m_Item20 or by fromCursor from the matching table columns. The first three are exposed as key,
 * value and tag and stored as item_key, item_value and item_tag; fields four to twenty keep their
 * numbers as column names. getContentValues maps the fields back to those columns, and
 * itemsFromCursor turns a query result into a list.
 */
package com.dorrovia.android.itelmobile.dict;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

public class DictionaryDataItem {

    /**
     * DictionaryDataProvider maps m_Item1 to m_Item3 onto item_key, item_value and item_tag, so
     * these names and the table columns must stay aligned.
     */
    @SerializedName("m_Item1")
    private String itemKey;

    @SerializedName("m_Item2")
    private String itemValue;

    @SerializedName("m_Item3")
    private String itemTag;

    @SerializedName("m_Item4")
    private String item4;

    @SerializedName("m_Item5")
    private String item5;

    @SerializedName("m_Item6")
    private String item6;

    @SerializedName("m_Item7")
    private String item7;

    @SerializedName("m_Item8")
    private String item8;

    @SerializedName("m_Item9")
    private String item9;

    @SerializedName("m_Item10")
    private String item10;

    @SerializedName("m_Item11")
    private String item11;

    @SerializedName("m_Item12")
    private String item12;

    @SerializedName("m_Item13")
    private String item13;

    @SerializedName("m_Item14")
    private String item14;

    @SerializedName("m_Item15")
    private String item15;

    @SerializedName("m_Item16")
    private String item16;

    @SerializedName("m_Item17")
    private String item17;

    @SerializedName("m_Item18")
    private String item18;

    @SerializedName("m_Item19")
    private String item19;

    @SerializedName("m_Item20")
    private String item20;

    /**
     * transient keeps this out of Gson serialization; only fromCursor sets it, from
     * item_dictionary_key, it has no getter, and getContentValues does not write it.
     */
    private transient String itemDictionaryKey;

    public String getItemKey() {
        return itemKey;
    }

    public String getItemTag() {
        return itemTag;
    }

    public String getItemValue() {
        return itemValue;
    }

    public String getItem4() {
        return item4;
    }

    public String getItem5() {
        return item5;
    }

    public String getItem6() {
        return item6;
    }

    public String getItem7() {
        return item7;
    }

    public String getItem8() {
        return item8;
    }

    public String getItem9() {
        return item9;
    }

    public String getItem10() {
        return item10;
    }

    public String getItem11() {
        return item11;
    }

    public String getItem12() {
        return item12;
    }

    public String getItem13() {
        return item13;
    }

    public String getItem14() {
        return item14;
    }

    public String getItem15() {
        return item15;
    }

    public String getItem16() {
        return item16;
    }

    public String getItem17() {
        return item17;
    }

    public String getItem18() {
        return item18;
    }

    public String getItem19() {
        return item19;
    }

    public String getItem20() {
        return item20;
    }

    /**
     * Takes a serialized name such as m_Item5, not a Java field name, and hands it with this item
     * to ReflectionUtils.
     */
    public String getItemValueByName(String itemName) {
        return ReflectionUtils.getFieldBySerializedName(itemName, this);
    }

    /**
     * Covers only the twenty item columns; item_dictionary_key and the order index are not put
     * here. Null fields are stored as nulls, so an update with these values clears those columns.
     */
    public ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("item_key", itemKey);
        cv.put("item_value", itemValue);
        cv.put("item_tag", itemTag);
        cv.put("item4", item4);
        cv.put("item5", item5);
        cv.put("item6", item6);
        cv.put("item7", item7);
        cv.put("item8", item8);
        cv.put("item9", item9);
        cv.put("item10", item10);
        cv.put("item11", item11);
        cv.put("item12", item12);
        cv.put("item13", item13);
        cv.put("item14", item14);
        cv.put("item15", item15);
        cv.put("item16", item16);
        cv.put("item17", item17);
        cv.put("item18", item18);
        cv.put("item19", item19);
        cv.put("item20", item20);
        return cv;
    }

    /**
     * Reads the cursor's current row by column name without moving it, so the query must return
     * all these columns; the callers shown pass a null projection to get them.
     */
    private final static DictionaryDataItem fromCursor(Context context, Cursor cursor) {
        DictionaryDataItem dictDataItem = new DictionaryDataItem();
        dictDataItem.itemKey = cursor.getString(cursor.getColumnIndex("item_key"));
        dictDataItem.itemValue = cursor.getString(cursor.getColumnIndex("item_value"));
        dictDataItem.itemTag = cursor.getString(cursor.getColumnIndex("item_tag"));
        dictDataItem.itemDictionaryKey = cursor.getString(cursor
                .getColumnIndex("item_dictionary_key"));
        dictDataItem.item4 = cursor.getString(cursor.getColumnIndex("item4"));
        dictDataItem.item5 = cursor.getString(cursor.getColumnIndex("item5"));
        dictDataItem.item6 = cursor.getString(cursor.getColumnIndex("item6"));
        dictDataItem.item7 = cursor.getString(cursor.getColumnIndex("item7"));
        dictDataItem.item8 = cursor.getString(cursor.getColumnIndex("item8"));
        dictDataItem.item9 = cursor.getString(cursor.getColumnIndex("item9"));
        dictDataItem.item10 = cursor.getString(cursor.getColumnIndex("item10"));
        dictDataItem.item11 = cursor.getString(cursor.getColumnIndex("item11"));
        dictDataItem.item12 = cursor.getString(cursor.getColumnIndex("item12"));
        dictDataItem.item13 = cursor.getString(cursor.getColumnIndex("item13"));
        dictDataItem.item14 = cursor.getString(cursor.getColumnIndex("item14"));
        dictDataItem.item15 = cursor.getString(cursor.getColumnIndex("item15"));
        dictDataItem.item16 = cursor.getString(cursor.getColumnIndex("item16"));
        dictDataItem.item17 = cursor.getString(cursor.getColumnIndex("item17"));
        dictDataItem.item18 = cursor.getString(cursor.getColumnIndex("item18"));
        dictDataItem.item19 = cursor.getString(cursor.getColumnIndex("item19"));
        dictDataItem.item20 = cursor.getString(cursor.getColumnIndex("item20"));

        return dictDataItem;
    }

    /**
     * Rewinds to the first row itself, so the prior cursor position does not matter, and leaves
     * the cursor past the end without closing it, which stays the caller's job. An empty cursor
     * gives an empty mutable list.
     */
    public final static List<DictionaryDataItem> itemsFromCursor(Context context, Cursor cursor) {
        List<DictionaryDataItem> items = new ArrayList<DictionaryDataItem>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                DictionaryDataItem item = fromCursor(context, cursor);
                items.add(item);
            } while (cursor.moveToNext());
        }

        return items;
    }
}
