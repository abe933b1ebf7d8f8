package com.dorrovia.android.itelmobile.dict;

import android.content.Context;
import android.database.Cursor;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provider for getting dictionary values from database for desired item key
 */
public class DictionaryDataProvider {

    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * These are the values stored in item_dictionary_key. INSURED_ALL_STATES and ALL_STATES name
     * the same dictionary, so they share one cache entry.
     */
    public static final class Dictionaries {
        public static final String SAMPLE_TYPE = "Mobile_SampleType";
        public static final String SAMPLE_STATUS = "SampleStatus";
        public static final String SAMPLE_SERVICE_TYPE = "MobileSampleServiceType";
        public static final String SAMPLE_SERVICE_LEVEL = "MobileOnSiteServiceLevel";
        public static final String BILL_TO = "Mobile_BillType";
        public static final String PIN_DESTINATION = "Mobile_PinDestination";
        public static final String INSURED_TYPE = "Loss Types";
        public static final String INSURED_ALL_STATES = "Mobile_StateCountry";
        public static final String CANADIAN_PROVINCE = "Canadian Provinces";
        public static final String PHONE_PROVIDER = "Mobile_PhoneProvider";
        public static final String COUNTRY = "Countries";
        public static final String USA_STATE = "States";
        public static final String WORK_IN_PROGRESS_ACTIVITY = "Activity";
        public static final String CLAIM_TYPE = "Claim Types";
        public static final String ALL_STATES = "Mobile_StateCountry";
        public static final String LABELS = "Labels";
        public static final String ICC_CANADIAN_PROVINCE = "Province";
        public static final String QUESTIONS_ANSWER_TEMPLATES = "Answer Templates";

    }

    private final Context context;

    /**
     * Entries live as long as this provider and stay until clearDictionaryDataCache removes them.
     */
    private final Map<String, DictionaryData> dictionaryDataCache = new HashMap<String, DictionaryData>();

    public DictionaryDataProvider(Context context) {
        this.context = context;
    }

    /**
     * Gets dictionary data items for specified dictionary key
     *
     * @exception java.lang.IllegalArgumentException throws in case of dictionary with specified key not found
     */
    public DictionaryData getDictionaryData(String dictionaryKey) {
        // A cached dictionary is returned as-is, so database changes are not seen until its entry
        // is cleared.
        DictionaryData dictData = dictionaryDataCache.get(dictionaryKey);

        if (dictData == null) {
            dictData = getDictDataFromDatabase(context, dictionaryKey);
            // forDictionaryKey throws on a null cursor instead of returning null. An unknown key
            // with no rows is therefore cached with null items.
            if (dictData == null) {
                throw new IllegalArgumentException("Invalid dictionary key");
            }
            dictionaryDataCache.put(dictionaryKey, dictData);
        }

        return dictData;
    }

    /**
     * Removes dictionaries from the cache that is specified in <code>dictionaryKey</code>. If no
     * items passed in parameters, removes all items
     *
     * @param dictionaryKeys dictionaries keys that needs to remove from cache
     */
    public void clearDictionaryDataCache(String... dictionaryKeys) {
        // Null or no keys clears the whole cache. Keys that are not cached are ignored.
        if (dictionaryKeys == null || dictionaryKeys.length <= 0) {
            log.d("Clearing dictionary cache");
            dictionaryDataCache.clear();
        } else {
            log.d("Removing dictionaries from cache: " + Arrays.toString(dictionaryKeys));
            for (String dictionaryKey : dictionaryKeys) {
                dictionaryDataCache.remove(dictionaryKey);
            }
        }
    }

    /**
     * Gets date of last synchronization of dictionary data in database
     *
     * @return null if no dictionary data loaded in database, otherwise gets date when dictionary data was last
     *         synchronized with server
     */
    public static Date getDictionaryDataLastSyncDate(Context context) {
        ItelPreferences prefs = ItelPreferences.from(context);
        return prefs.getDictionaryDataLastSyncDate();
    }

    /**
     * Checks if it is need to download dictionary data from server
     *
     * @return true if internet connection is available or no dictionary data was synchronized yet
     */
    public static boolean shouldReloadDictionaryDataFromServer(Context context) {
        ItelApplication.from(context);
        Date lastSyncDate = getDictionaryDataLastSyncDate(context);
        // Returns true whenever a connection is available, regardless of when the last sync
        // happened, and also when no sync has happened yet.
        return ItelApplication.getConnectivityManager().isInternetConnectionAvailable() || lastSyncDate == null;
    }

    private static DictionaryData getDictDataFromDatabase(Context context, String dictionaryKey) {
        return DictionaryData.forDictionaryKey(context, dictionaryKey);
    }

    /**
     * Get distinct values of the item field <code>dictionaryDataColumnKey</code> in dictionary <code>source</code>
     * for items whose fields are equal to the values in <code>equalsConditions</code>.
     *
     * @param dictionaryDataColumnKey serialized name of the item field to collect
     * @param source                  key of the dictionary to search in
     * @param equalsConditions        serialized field names mapped to the values they should have
     */
    public List<String> getDictionaryDataColumnValues(String dictionaryDataColumnKey, String source,
                                                      Map<String, String> equalsConditions) {

        // This path queries the database every time and does not use the cache.
        List<DictionaryDataItem> dictionaryDataItems = getDictionaryDataItems(source, equalsConditions);

        final List<String> listValues;

        if (!dictionaryDataItems.isEmpty()) {
            // The set drops duplicate values, so the returned order is undefined and at most one
            // null is kept.
            Set<String> listValuesSet = new HashSet<String>(dictionaryDataItems.size());

            for (DictionaryDataItem dictionaryDataItem : dictionaryDataItems) {
                String itemValue = dictionaryDataItem.getItemValueByName(dictionaryDataColumnKey);

                listValuesSet.add(itemValue);
            }

            listValues = new ArrayList<String>(listValuesSet);

        } else {
            listValues = Collections.emptyList();
        }

        return listValues;
    }

    private List<DictionaryDataItem> getDictionaryDataItems(String source, Map<String, String> equalsConditions) {
        String selection = "item_dictionary_key = ?";
        // Each condition adds " AND column = ?" with a bound value. equalsConditions must not be
        // null.
        List<String> selectionArgs = new ArrayList<String>(1 + equalsConditions.size());
        selectionArgs.add(source);

        if (!equalsConditions.isEmpty()) {
            for (Map.Entry<String, String> field : equalsConditions.entrySet()) {
                // Field names are concatenated into the SQL, so they go through
                // getDatabaseColumnName, which accepts only known columns.
                selection += " AND " + getDatabaseColumnName(field.getKey()) + " = ?";
                selectionArgs.add(field.getValue());
            }
        }

        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgs.toArray(selectionArgsArray);

        Cursor cursor = context.getContentResolver().query(
                ItelContract.content("dictionary_data_item"), null, selection, selectionArgsArray,
                "item_dictionary_order_index ASC");

        final List<DictionaryDataItem> dictionaryDataItems;

        if (cursor != null) {
            dictionaryDataItems = DictionaryDataItem.itemsFromCursor(context, cursor);

            cursor.close();
        } else {
            dictionaryDataItems = Collections.emptyList();
        }

        return dictionaryDataItems;
    }

    /**
     * Converts a serialized field name to its column. For example, m_Item3 becomes item_tag,
     * m_Item7 becomes item7, and m_Item21 is rejected.
     */
    private static String getDatabaseColumnName(String metadataColumnName) {
        if (metadataColumnName.isEmpty()) {
            throw new IllegalArgumentException("Unknown field name");
        } else if (metadataColumnName.equals("m_Item1")) {
            return "item_key";
        } else if (metadataColumnName.equals("m_Item2")) {
            return "item_value";
        } else if (metadataColumnName.equals("m_Item3")) {
            return "item_tag";
        }

        // Remaining fields map "m_ItemN" to the column "itemN"
        final String columnName = metadataColumnName.substring(2).toLowerCase(Locale.US);
        // Only item4 to item20 pass. The first two characters are dropped without being checked,
        // so only the remainder decides.
        if (!columnName.matches("item([4-9]|1[0-9]|20)")) {
            throw new IllegalArgumentException("Unknown field name");
        }
        return columnName;
    }
}
