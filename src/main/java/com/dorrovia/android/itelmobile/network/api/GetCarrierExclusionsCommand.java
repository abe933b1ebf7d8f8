/*
 * Downloads the carrier exclusion list with a GET to GetCarrierListExclusions and replaces the
 * locally stored carrier data with it. parseJsonEntity deserializes the body with Gson into the
 * private result holder, then wipes the carrier_configuration_item and carrier_configuration
 * tables. It bulk-inserts the configurations and looks up their new row ids by carrier name. With
 * those ids, each item row points to its parent through carrier_configuration_id. The method ends
 * by recording the fetch time in ItelPreferences. The command holds no state, so parceling writes
 * nothing and recreation builds a fresh instance.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.carrier.CarrierConfiguration;
import com.dorrovia.android.itelmobile.carrier.CarrierConfigurationItem;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.DBUtils;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GetCarrierExclusionsCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "GetCarrierListExclusions";

    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.GET;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    protected int parseJsonEntity(Context context, String entity, Bundle result) {
        log.d("Carrier exclusions response: " + entity);
        // Gson returns null for an empty body. That case is turned into a JsonParseException
        // before any stored data is touched.
        GetCarrierExclusionsResult carrierExclusionsResult = GsonHolder.GSON.fromJson(entity, GetCarrierExclusionsResult.class);
        if (carrierExclusionsResult == null) {
            throw new JsonParseException("Empty carrier exclusions response");
        }
        // Replace all stored carrier data with the received one
        DBUtils.clearTable(context, "carrier_configuration_item");
        // Item rows are cleared before the configuration rows they reference through
        // carrier_configuration_id.
        DBUtils.clearTable(context, "carrier_configuration");
        // With a null or empty list both tables are left empty, yet the fetch date below is still
        // updated.
        if (carrierExclusionsResult.carrierConfigurations != null && !carrierExclusionsResult.carrierConfigurations.isEmpty()) {
            List<ContentValues> carrierConfigurationsValues = new ArrayList<ContentValues>(carrierExclusionsResult.carrierConfigurations.size());
            for (CarrierConfiguration carrierConfiguration : carrierExclusionsResult.carrierConfigurations) {
                carrierConfigurationsValues.add(carrierConfiguration.getContentValues());
            }
            ContentResolver cr = context.getContentResolver();
            // Configurations are inserted first because the items need their row ids, which exist
            // only after this insert.
            int insertedCarriersCount = cr.bulkInsert(ItelContract.content("carrier_configuration"), carrierConfigurationsValues.toArray(new ContentValues[carrierConfigurationsValues.size()]));
            log.d("Inserted carrier configurations count: " + insertedCarriersCount);
            // Row ids are looked up by carrier_name because bulkInsert returns only a count of
            // inserted rows.
            Map<String, Long> carrierConfigurationIdsMap = DBUtils.getRowIdsForItems(context, "carrier_configuration", "carrier_name", getCarrierNames(carrierExclusionsResult.carrierConfigurations));
            List<ContentValues> carrierConfigurationItemsContentValues = new LinkedList<ContentValues>();
            for (CarrierConfiguration carrierConfiguration : carrierExclusionsResult.carrierConfigurations) {
                List<CarrierConfigurationItem> carrierConfigurationItems = carrierConfiguration.getCarrierConfigurationItems();
                if (carrierConfigurationItems != null) {
                    // Map.get returns null for a name absent from the map, so those items get a
                    // null carrier_configuration_id.
                    Long carrierNameId = carrierConfigurationIdsMap.get(carrierConfiguration.getCarrierName());
                    for (CarrierConfigurationItem item : carrierConfigurationItems) {
                        ContentValues itemContentValues = item.getContentValues();
                        // For example, configuration A with three items and configuration B with
                        // null items produce two configuration rows. They also produce three item
                        // rows, all carrying A's row id.
                        itemContentValues.put("carrier_configuration_id", carrierNameId);
                        carrierConfigurationItemsContentValues.add(itemContentValues);
                    }
                }
            }
            int insertedRowsCount = cr.bulkInsert(ItelContract.content("carrier_configuration_item"), carrierConfigurationItemsContentValues.toArray(new ContentValues[carrierConfigurationItemsContentValues.size()]));
            log.d("Inserted carrier configuration item count: " + insertedRowsCount);
        }

        // The date is committed with commitSync before the method returns 18.
        ItelPreferences prefs = ItelPreferences.from(context);
        ItelPreferences.Editor editor = prefs.edit();
        editor.setCarrierDataLastGetDate(new Date());
        editor.commitSync();

        return 18;
    }

    /**
     * Returns one name per configuration in list order, keeping duplicates and null names.
     */
    private static List<String> getCarrierNames(List<CarrierConfiguration> carrierConfiguration) {
        List<String> carrierNames = new ArrayList<String>(carrierConfiguration.size());
        for (CarrierConfiguration configuration : carrierConfiguration) {
            carrierNames.add(configuration.getCarrierName());
        }
        return carrierNames;
    }

    private static class GetCarrierExclusionsResult {

        /**
         * Maps the GetCarrierListExclusionsResult array of the response onto this field; when the
         * key is missing, the field stays null.
         */
        @SerializedName("GetCarrierListExclusionsResult")
        List<CarrierConfiguration> carrierConfigurations;

    }


    public static final Parcelable.Creator<GetCarrierExclusionsCommand> CREATOR = new Parcelable.Creator<GetCarrierExclusionsCommand>() {
        @Override
        public GetCarrierExclusionsCommand[] newArray(int size) {
            return new GetCarrierExclusionsCommand[size];
        }

        @Override
        public GetCarrierExclusionsCommand createFromParcel(Parcel source) {
            // writeToParcel writes nothing, so there is nothing to read back.
            return new GetCarrierExclusionsCommand();
        }
    };
}
