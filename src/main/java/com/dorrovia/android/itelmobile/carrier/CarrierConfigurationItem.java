/*
 * Represents one exclusion pairing a sample type with a service type under a carrier
 * configuration, backed by the carrier_configuration_item table. Gson fills sampleType and
 * serviceType from server JSON. fromCursor fills every field from a row, which load and
 * forCarrierConfiguration use to build one item or a parent's whole list. create inserts a row
 * first and takes the new id from the returned URI, and save, delete and
 * deleteForCarrierConfiguration write or remove rows through the content provider.
 */
package com.dorrovia.android.itelmobile.carrier;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.model.ItelDatabaseEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarrierConfigurationItem extends ItelDatabaseEntity {
    /**
     * Marked transient, so Gson skips it and it stays null for items built from JSON. fromCursor
     * sets it from the carrier_configuration_id column.
     */
    private transient Long carrierConfigurationId;

    @SerializedName("sampleType")
    private String sampleType;

    @SerializedName("serviceType")
    private String serviceType;

    protected CarrierConfigurationItem(Context context) {
        super(context);
    }

    public String getSampleType() {
        return sampleType;
    }

    public String getServiceType() {
        return serviceType;
    }

    /**
     * The id and parent id go in only when set, so unset keys are left out rather than written as
     * null. The two type columns are always present, possibly null.
     */
    @Override
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();

        if (id != null)
            values.put("_id", id);

        if (carrierConfigurationId != null)
            values.put("carrier_configuration_id", carrierConfigurationId);

        values.put("carrier_sample_type", sampleType);
        values.put("carrier_service_type", serviceType);

        return values;
    }

    /**
     * Updates the row at id with the current values, so id must be set, as it is after create or
     * load.
     */
    public void save() {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("carrier_configuration_item", id.longValue());
        contentResolver.update(uri, getContentValues(), null, null);
    }

    public void delete() {
        if (id == null)
            throw new IllegalStateException("Entity doesn't have a db id");
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("carrier_configuration_item", id.longValue());
        contentResolver.delete(uri, null, null);
    }

    /**
     * Removes every item row whose carrier_configuration_id equals the given parent row id. The id
     * is passed as a string selection argument, for example 7 becomes "7".
     */
    public static void deleteForCarrierConfiguration(Context context, long carrierConfiguration) {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("carrier_configuration_item");
        contentResolver.delete(uri, "carrier_configuration_id = ?",
                new String[]{"" + carrierConfiguration});
    }

    /**
     * Reads the current cursor row without advancing it. getColumnIndex returns -1 for an absent
     * column, so the cursor must include all four columns.
     */
    private static CarrierConfigurationItem fromCursor(Context context, Cursor cursor) {
        final CarrierConfigurationItem carrierConfigurationItem = new CarrierConfigurationItem(context);

        carrierConfigurationItem.id = cursor.getLong(cursor.getColumnIndex("_id"));
        carrierConfigurationItem.carrierConfigurationId = cursor.getLong(cursor.getColumnIndex("carrier_configuration_id"));
        carrierConfigurationItem.sampleType = cursor.getString(cursor.getColumnIndex("carrier_sample_type"));
        carrierConfigurationItem.serviceType = cursor.getString(cursor.getColumnIndex("carrier_service_type"));

        return carrierConfigurationItem;
    }

    /**
     * Returns null when the query fails or no row has this id.
     */
    public static CarrierConfigurationItem load(Context context, long id) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("carrier_configuration_item", id),
                null, null, null, null);

        CarrierConfigurationItem carrierConfigurationItem = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                carrierConfigurationItem = CarrierConfigurationItem.fromCursor(context, cursor);
            } else
                log.e("Failed to find report recipient with id: " + id);
            cursor.close();
        } else
            log.e("Failed to find report recipient with id: " + id);


        return carrierConfigurationItem;
    }

    /**
     * Inserts an item whose sample type, service type and parent are all null, then parses the new
     * id from the last path segment of the returned URI, so a URI ending in /42 gives 42. Fields
     * must be filled and saved afterwards.
     */
    public static CarrierConfigurationItem create(Context context) {
        final CarrierConfigurationItem carrierConfigurationItem = new CarrierConfigurationItem(context);
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri uri = contentResolver.insert(ItelContract.content("carrier_configuration_item"),
                carrierConfigurationItem.getContentValues());
        carrierConfigurationItem.id = Long.parseLong(uri.getLastPathSegment());
        return carrierConfigurationItem;


    }

    /**
     * Never returns null: a failed query gives an empty immutable list, and otherwise an ArrayList
     * sized to the row count holds one item per row in cursor order.
     */
    public static List<CarrierConfigurationItem> forCarrierConfiguration(Context context, long carrierConfigurationId) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("carrier_configuration_item"),
                null, "carrier_configuration_id = ?",
                new String[]{"" + carrierConfigurationId}, null);

        List<CarrierConfigurationItem> list = null;

        if (cursor != null) {
            list = new ArrayList<CarrierConfigurationItem>(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    CarrierConfigurationItem reportRecipient = CarrierConfigurationItem.fromCursor(context, cursor);
                    list.add(reportRecipient);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            list = Collections.emptyList();

        return list;

    }
}
