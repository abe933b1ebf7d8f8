/*
 * Models one carrier's configuration row and its list of exclusion items. Gson can fill it from
 * server JSON using the SerializedName keys, with the item list under "exclusions", or fromCursor
 * can fill it from the carrier_configuration table. The static load overloads find a row by local
 * row id, carrier name or server carrier id, build the entity, and then attach items read through
 * CarrierConfigurationItem.forCarrierConfiguration using the local row id. getContentValues and
 * getCarrierConfigurationItemsContentValues turn the data back into rows for the content provider.
 * save and delete act on the row addressed by the inherited id.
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
import java.util.LinkedList;
import java.util.List;

public class CarrierConfiguration extends ItelDatabaseEntity {
    public String getCarrierType() {
        return CarrierType;
    }

    @SerializedName("carrierName")
    private String carrierName;
    @SerializedName("DMIOptInStatus")
    private String dmiOptInStatus;

    @SerializedName("ServiceLevels")
    private String serviceLevels;

    /**
     * Kept as an int and written unchanged to the IsDefault column. getIsDefault turns it into a
     * flag.
     */
    @SerializedName("IsDefault")
    private int isDefault;

    @SerializedName("CarrierType")
    private String CarrierType;

    /**
     * fromCursor leaves this null, and only the load methods or Gson fill it. The exclusion
     * lookups treat null as no exclusions.
     */
    @SerializedName("exclusions")
    private List<CarrierConfigurationItem> carrierConfigurationItems;

    protected CarrierConfiguration(Context context) {
        super(context);
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getDmiOptInStatus() {
        return dmiOptInStatus;
    }

    public String getServiceLevels() {
        return serviceLevels;
    }

    /**
     * Any positive value counts as default, so 1 or 2 gives true and 0 or -1 gives false. The
     * result is never null even though it is boxed.
     */
    public Boolean getIsDefault() {
        return (isDefault > 0);
    }

    /**
     * The server's identifier, kept apart from the inherited local id. It is stored in carrier_id
     * and is the key that load(Context, int) searches on.
     */
    @SerializedName("ID")
    /**
     * CarrierId On server
     */
    private int carrierId;

    public List<CarrierConfigurationItem> getCarrierConfigurationItems() {
        return carrierConfigurationItems;
    }

    @Override
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();

        // _id is written only when the entity already has a local row id, so an entity built from
        // server JSON produces values with no _id key.
        if (id != null)
            values.put("_id", id);
        values.put("carrier_name", carrierName);
        values.put("carrier_type", CarrierType);
        values.put("dmi_opt_in_status", dmiOptInStatus);
        values.put("service_levels", serviceLevels);
        values.put("IsDefault", isDefault);
        values.put("carrier_id", carrierId);

        return values;
    }

    /**
     * Collects the sample type of each item whose service type equals the argument, keeping list
     * order and duplicates. A null item list gives an empty list, and a null serviceType with
     * items present throws NullPointerException because equals is called on it.
     */
    public List<String> getExcludedSampleTypesForServiceType(String serviceType) {
        final List<String> sampleTypes = new LinkedList<String>();
        if (carrierConfigurationItems != null) {
            for (CarrierConfigurationItem item : carrierConfigurationItems) {
                if (serviceType.equals(item.getServiceType()))
                    sampleTypes.add(item.getSampleType());
            }
        }

        return sampleTypes;

    }

    /**
     * Mirror of the method above: it matches on sample type and collects service types, with the
     * same null and duplicate behaviour.
     */
    public List<String> getExcludedServiceTypesForSampleType(String sampleType) {
        final List<String> serviceTypes = new LinkedList<String>();
        if (carrierConfigurationItems != null) {
            for (CarrierConfigurationItem item : carrierConfigurationItems) {
                if (sampleType.equals(item.getSampleType()))
                    serviceTypes.add(item.getServiceType());
            }
        }

        return serviceTypes;

    }

    /**
     * Returns null, not an empty list, when the item list is null or empty, so callers must check
     * before iterating. Otherwise it returns one ContentValues per item, in list order, starting
     * from the item's own getContentValues.
     */
    public List<ContentValues> getCarrierConfigurationItemsContentValues() {

        List<ContentValues> list = null;

        if ((carrierConfigurationItems != null) && (!carrierConfigurationItems.isEmpty())) {
            list = new ArrayList<ContentValues>(carrierConfigurationItems.size());

            for (CarrierConfigurationItem i : carrierConfigurationItems) {
                final ContentValues values = i.getContentValues();
                values.put("carrier_configuration_id", carrierName);
                list.add(values);
            }
        }
        return list;

    }


    /**
     * Updates only this configuration's own columns at the row addressed by id, so id must already
     * be set. The item list is not written here.
     */
    public void save() {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("carrier_configuration", id.longValue());
        contentResolver.update(uri, getContentValues(), null, null);
    }

    /**
     * Removes only the configuration row by its local id. Item rows are not deleted by this method
     * itself.
     */
    public void delete() {
        if (id == null)
            throw new IllegalStateException("Entity doesn't have a db id");
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("carrier_configuration", id.longValue());
        contentResolver.delete(uri, null, null);
    }

    /**
     * Reads the row at the cursor's current position without moving the cursor, and does not load
     * items. Every column except service_levels uses getColumnIndexOrThrow, so a missing column
     * throws IllegalArgumentException.
     */
    public static CarrierConfiguration fromCursor(Context context, Cursor cursor) {
        final CarrierConfiguration carrierConfiguration = new CarrierConfiguration(context);

        carrierConfiguration.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        carrierConfiguration.carrierName = cursor.getString(cursor.getColumnIndexOrThrow("carrier_name"));
        carrierConfiguration.CarrierType = cursor.getString(cursor.getColumnIndexOrThrow("carrier_type"));
        carrierConfiguration.dmiOptInStatus = cursor.getString(cursor.getColumnIndexOrThrow("dmi_opt_in_status"));
        carrierConfiguration.isDefault = cursor.getInt(cursor.getColumnIndexOrThrow("IsDefault"));
        carrierConfiguration.carrierId = cursor.getInt(cursor.getColumnIndexOrThrow("carrier_id"));
        carrierConfiguration.serviceLevels = cursor.getString(cursor.getColumnIndex("service_levels"));

        return carrierConfiguration;


    }

    /**
     * Looks up by local row id and returns null when the cursor is null or empty. Items are loaded
     * with the same id. A long argument selects this overload, so load(ctx, 5L) reads row _id 5.
     */
    public static CarrierConfiguration load(Context context, long id) {
        final Cursor cursor = context.getContentResolver().query(ItelContract.content("carrier_configuration", id),
                null, null, null, null);
        CarrierConfiguration carrierConfiguration = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                carrierConfiguration = CarrierConfiguration.fromCursor(context, cursor);
                carrierConfiguration.carrierConfigurationItems = CarrierConfigurationItem.forCarrierConfiguration(context, id);
            } else
                log.e("Failed to find sample test with id: " + id);
            cursor.close();
        } else
            log.e("Failed to carrier configuration with id: " + id);


        return carrierConfiguration;
    }

    /**
     * Matches on carrier_name and uses only the first row if several share the name. Items are
     * then fetched by that row's local id, not by the name.
     */
    public static CarrierConfiguration load(Context context, String carrier) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("carrier_configuration"), null, "carrier_name = ?",
                new String[]{carrier}, null);

        CarrierConfiguration carrierConfiguration = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                carrierConfiguration = CarrierConfiguration.fromCursor(context, cursor);
                carrierConfiguration.carrierConfigurationItems = CarrierConfigurationItem.forCarrierConfiguration(context, carrierConfiguration.id);
            } else
                log.e("Failed to find carrier configuration for carrier: " + carrier);
            cursor.close();
        } else
            log.e("Failed to carrier configuration with name: " + carrier);
        return carrierConfiguration;

    }

    /**
     * Looks up by server carrier id in carrier_id. An int argument selects this overload, so
     * load(ctx, 5) searches carrier_id = 5 rather than _id 5.
     */
    public static CarrierConfiguration load(Context context, int carrierId) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("carrier_configuration"), null, "carrier_id=?",
                new String[]{String.valueOf(carrierId)}, null);

        CarrierConfiguration carrierConfiguration = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                carrierConfiguration = CarrierConfiguration.fromCursor(context, cursor);
                carrierConfiguration.carrierConfigurationItems = CarrierConfigurationItem.forCarrierConfiguration(context, carrierConfiguration.id);
            } else
                log.e("Failed to find carrier configuration for carrier: " + carrierId);
            cursor.close();
        } else
            log.e("Failed to carrier configuration with name: " + carrierId);
        return carrierConfiguration;

    }

    public int getCarrierId() {
        return carrierId;
    }

    /**
     * Changes only the in-memory value. It reaches the database through getContentValues on the
     * next save.
     */
    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }
}
