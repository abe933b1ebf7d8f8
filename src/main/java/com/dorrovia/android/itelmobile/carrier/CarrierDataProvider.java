/*
 * Answers carrier questions for the UI from the content provider: lookups by name or id, exclusion
 * lists, carrier names and the default carrier. The exclusion queries read
 * carrier_configuration_item_view filtered by carrier name plus a sample or service type, and
 * de-duplicate the values they return. getCarrierNamesAllAvailable merges carrier names found in
 * local claims with configured carriers, keeping only entries whose carrier type matches CARRIER.
 * The static methods decide whether carrier data should be fetched again, based on connectivity
 * and the stored last fetch date.
 */
package com.dorrovia.android.itelmobile.carrier;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CarrierDataProvider {

    /**
     * The carrier_type value that marks a configuration as a selectable carrier. It is compared
     * ignoring case, so "Carrier" also matches.
     */
    private static final String CARRIER = "CARRIER";
    private static final ItelLogger log = ItelLogger.getLogger();
    private CarrierConfiguration defaultCarrier;
    private final Context context;


    public CarrierDataProvider(Context context) {
        this.context = context;
    }

    /**
     * A null or empty name returns null without querying.
     */
    public CarrierConfiguration getCarrierConfigurationForName(String carrier) {

        CarrierConfiguration carrierConfiguration = null;

        if (!TextUtils.isEmpty(carrier)) {

            carrierConfiguration = CarrierConfiguration.load(context, carrier);
        }
        return carrierConfiguration;
    }

    /**
     * Ids of zero or below return null without querying. Any other value is matched against the
     * server carrier_id, not the local row id.
     */
    public CarrierConfiguration getCarrierConfigurationForId(int billToCarrierId) {

        CarrierConfiguration carrierConfiguration = null;

        if (billToCarrierId > 0) {

            carrierConfiguration = CarrierConfiguration.load(context, billToCarrierId);
        }
        return carrierConfiguration;
    }

    /**
     * Returns the service types excluded for a sample type under a carrier, or an immutable empty
     * list when either argument is empty or the query fails.
     */
    public List<String> getExcludedSampleServiceTypesForSampleType(
            String carrierName, String sampleType) {


        final List<String> emptyResult = Collections.emptyList();

        if (TextUtils.isEmpty(carrierName) | (TextUtils.isEmpty(sampleType)))
            return emptyResult;


        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(
                ItelContract.content("carrier_configuration_item_view"),
                new String[]{"carrier_service_type"},
                "carrier_sample_type = ? and carrier_name = ?",
                new String[]{sampleType, carrierName},
                null);

        List<String> excludedSampleTypes = emptyResult;
        if (cursor != null) {
            // The LinkedHashSet drops duplicates from several matching rows but keeps first-seen
            // order, so rows X, Y, X give [X, Y].
            final Set<String> servicesalesSet = new LinkedHashSet<String>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {

                    final String productCode = cursor.getString(cursor.getColumnIndex("carrier_service_type"));
                    servicesalesSet.add(productCode);

                } while (cursor.moveToNext());
            }

            cursor.close();
            excludedSampleTypes = new ArrayList<String>(servicesalesSet);

        }


        return excludedSampleTypes;

    }



    /**
     * Same query shape as the method above with the roles swapped: it filters on service type and
     * returns distinct sample types.
     */
    public List<String> getExcludedSampleTypesForServiceType(
            String carrier, String serviceType) {


        final List<String> emptyResult = Collections.emptyList();

        if (TextUtils.isEmpty(carrier) | (TextUtils.isEmpty(serviceType)))
            return emptyResult;


        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(
                ItelContract.content("carrier_configuration_item_view"),
                new String[]{"carrier_sample_type"},
                "carrier_service_type = ? and carrier_name = ?",
                new String[]{serviceType, carrier},
                null);

        List<String> excludedSampleTypes = emptyResult;
        if (cursor != null) {
            final Set<String> servicalesSet = new LinkedHashSet<String>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {

                    final String productCode = cursor.getString(cursor.getColumnIndex("carrier_sample_type"));
                    servicalesSet.add(productCode);

                } while (cursor.moveToNext());
            }

            cursor.close();
            excludedSampleTypes = new ArrayList<String>(servicalesSet);

        }


        return excludedSampleTypes;

    }

    /**
     * Maps each configured carrier name to its carrier_type. The result is never null and is empty
     * if the query fails.
     */
    public Map<String, String> getCarrierNamesWithExclusions() {

        Map<String, String> map = null;


        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("carrier_configuration"),
                new String[]{"carrier_name", "carrier_type"}, null, null, "IsDefault DESC");
        if (cursor != null) {
            // A TreeMap orders keys by name, so the IsDefault ordering of the query does not
            // survive. If two rows share a name, the later row's type replaces the earlier one.
            map = new TreeMap<String, String>();
            if (cursor.moveToFirst()) {
                do {
                    String carrierName = cursor.getString(cursor.getColumnIndex("carrier_name"));
                    String carrierType = cursor.getString(cursor.getColumnIndex("carrier_type"));
                    if (carrierName != null)
                        map.put(carrierName, carrierType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            map = Collections.emptyMap();


        return map;
    }

    /**
     * Returns the name of the last row with IsDefault = 1 whose name is not null, or an empty
     * string when there is none.
     */
    public String getDefaultCompanyMaster() {
        String defaultCarrierMaster = "";
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("carrier_configuration"),
                new String[]{"carrier_name"}, "IsDefault=?", new String[]{"1"}, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    String carrierName = cursor.getString(cursor.getColumnIndexOrThrow("carrier_name"));
                    if (carrierName != null)
                        defaultCarrierMaster = carrierName;

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return defaultCarrierMaster;
    }

    /**
     * The projection asks for DISTINCT carrier, and rows are read back through the column named
     * carrier. Null names are dropped, and a failed query gives an empty list, never null.
     */
    private List<String> getCarrierNamesFromLocalClaims() {

        List<String> list = null;


        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(ItelContract.content("claim"),
                new String[]{"DISTINCT carrier"}, null, null, null);
        if (cursor != null) {
            list = new ArrayList<String>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {

                    String carrierName = cursor.getString(cursor.getColumnIndex("carrier"));
                    if (carrierName != null)
                        list.add(carrierName);

                } while (cursor.moveToNext());
            }

            cursor.close();

        } else
            list = Collections.emptyList();


        return list;

    }



    /**
     * Claim carriers come first: each is kept if it has no configuration or if its type matches
     * CARRIER. Then configured CARRIER entries follow in name order, without duplicates. For
     * example, claims [A, B] with map {A: CARRIER, C: CARRIER, D: OTHER} give [A, B, C].
     */
    public List<String> getCarrierNamesAllAvailable() {
        final Set<String> resultSet = new LinkedHashSet<String>();

        Map<String, String> map = getCarrierNamesWithExclusions();
        List<String> listFromClaims = getCarrierNamesFromLocalClaims();

        for (String name : listFromClaims) {
            if (map.containsKey(name)) {
                if (CARRIER.equalsIgnoreCase(map.get(name)))
                    resultSet.add(name);
            } else
                    resultSet.add(name);
        }

        for (Map.Entry<String, String> name : map.entrySet()) {
            if (CARRIER.equalsIgnoreCase(name.getValue()))
                resultSet.add(name.getKey());
        }

        return new ArrayList<String>(resultSet);

    }

    /**
     * Reads the stored time of the last carrier data fetch from preferences, which may be null.
     */
    public static Date getCarrierDataLastGetDate(Context context) {
        final ItelPreferences preferences = ItelPreferences.from(context);
        return preferences.getCarrierDataLastGetDate();

    }

    /**
     * Returns true whenever an internet connection is available. With no connection, it returns
     * true only if no fetch date has been stored.
     */
    public static boolean shouldReloadCarrierDataFromServer(Context context) {
        final ItelApplication application = ItelApplication.from(context);
        final Date carrierDataLastGetDate = CarrierDataProvider.getCarrierDataLastGetDate(context);
        return (application.getConnectivityManager().isInternetConnectionAvailable()
                || (carrierDataLastGetDate == null));

    }



}
