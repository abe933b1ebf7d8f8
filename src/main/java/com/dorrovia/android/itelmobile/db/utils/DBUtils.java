/*
 * Wraps the ContentResolver for table-level work on the Itel provider: deletes, an
 * insert-or-update keyed by one column, and a lookup from column values to row ids. URIs come from
 * ItelContract, with a flag choosing the notifying or non-notifying form. insertOrUpdateIntoTable
 * and getRowIdsForItems both select with buildSqlInOperator, and the insert path hands its updates
 * to ContentUtils.applyBatch after the bulk insert.
 */
package com.dorrovia.android.itelmobile.db.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorrovia.android.itelmobile.db.ItelContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database related utils class
 */
public final class DBUtils {

    private DBUtils() {
    }

    /**
     * Passes a null selection and null arguments and notifies observers, so which rows go is up to
     * the provider's handling of a null selection.
     */
    public static void clearTable(final Context context, final String typeTable) {
        deleteFromTable(context, typeTable, null, null);
    }

    public static void deleteFromTable(final Context context, final String typeTable, final String whereClause,
                                       final String[] whereArgs) {
        deleteFromTable(context, typeTable, whereClause, whereArgs, true);
    }

    /**
     * A true notify uses ItelContract.content and a false one uses contentNoNotify; the shorter
     * overloads always pass true.
     */
    public static void deleteFromTable(final Context context, final String typeTable, final String whereClause,
                                       final String[] whereArgs, final boolean notify) {
        final ContentResolver cr = context.getContentResolver();
        cr.delete(notify ? ItelContract.content(typeTable) : ItelContract.contentNoNotify(typeTable), whereClause,
                whereArgs);
    }

    /**
     * Insert or update values in the database by uniqueIdName keys.
     *
     * @param context        - the instance of the {@link android.content.Context}.
     * @param table          - the table name to perform operation.
     * @param columnUniqueId - the name of column to check uniqueness of data. Should be valid column name.
     * @param notify         - whether observers should be notified about the change.
     * @param values         - values to insert.
     */
    public static void insertOrUpdateIntoTable(final Context context, final String table, final String columnUniqueId,
                                               boolean notify, final ContentValues... values) {
        // Null or empty varargs return before any provider call.
        if (values == null || values.length == 0) {
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        final Uri uri = notify ? ItelContract.content(table) : ItelContract.contentNoNotify(table);
        final ArrayList<ContentValues> insertValues = new ArrayList<>();
        final Map<String, ContentValues> temporaryValuesMap = new HashMap<>(values.length);
        // Rows with the unique column are keyed by its value, so a later row with the same value
        // replaces an earlier one and only the last is written; rows without the column always go
        // to insert.
        for (ContentValues v : values) {
            if (v.containsKey(columnUniqueId)) {
                final String id = v.getAsString(columnUniqueId);
                temporaryValuesMap.put(id, v);
            } else {
                insertValues.add(v);
            }
        }
        // Finds which keyed ids already exist, reading only the unique column; this query uses the
        // notifying URI whatever notify says.
        final Cursor cursor =
                cr.query(ItelContract.content(table), new String[]{columnUniqueId},
                        DBUtils.buildSqlInOperator(columnUniqueId, new ArrayList<String>(temporaryValuesMap.keySet())),
                        null, null);

        final ArrayList<ContentProviderOperation> contentProviderUpdateOperations =
                new ArrayList<>(cursor.getCount());
        // Each existing id becomes an update matched by column = ? and is dropped from the map,
        // leaving only new ids. Example: ids 1, 2, 3 plus one row without the column, with only 2
        // stored, give one update for 2 and a bulk insert of the unkeyed row, 1 and 3.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final String idForUpdate = cursor.getString(cursor.getColumnIndex(columnUniqueId));
                contentProviderUpdateOperations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(temporaryValuesMap.get(idForUpdate))
                        .withSelection(columnUniqueId + " = ?", new String[]{String.valueOf(idForUpdate)}).build());
                temporaryValuesMap.remove(idForUpdate);
                cursor.moveToNext();
            }
        }
        cursor.close();
        insertValues.addAll(temporaryValuesMap.values());
        // Inserts go first in one bulkInsert, then the updates in one batch; threshold 0 applies
        // the batch even when it is empty, and its failures arrive as RuntimeException.
        if (insertValues.size() > 0) {
            cr.bulkInsert(uri, insertValues.toArray(new ContentValues[insertValues.size()]));
        }
        ContentUtils.applyBatch(cr, "com.dorrovia.android.itelmobile.provider", contentProviderUpdateOperations, 0);
    }

    /**
     * Build sql "in" operator by given column names and values.
     *
     * @param columnName - the name of the column
     * @param columnData - the list of column data values to find
     */
    public static <T> String buildSqlInOperator(final String columnName, final List<T> columnData) {
        // Builds a literal IN list, appending a comma after every value but the last by comparing
        // i to the size. Example: column code with values a and b'c gives code in ( 'a', 'b''c');
        // String.valueOf turns a null element into 'null'.
        StringBuilder requestBuilder = new StringBuilder();

        int i = 0;
        requestBuilder.append(columnName).append(" in ( ");
        for (Object o : columnData) {
            // Single quotes are doubled so values can't break out of the SQL literal
            requestBuilder.append("'").append(String.valueOf(o).replace("'", "''")).append("'");
            if (i < columnData.size() - 1) {
                requestBuilder.append(", ");
            }
            i++;
        }
        requestBuilder.append(")");

        return requestBuilder.toString();
    }

    /**
     * Maps each found value of columnName to its row's _id. A null cursor gives an immutable empty
     * map, values absent from the table are missing from the result, and when two rows share a
     * value the one read later wins.
     */
    public static Map<String, Long> getRowIdsForItems(final Context context, final String table,
                                                      final String columnName,
                                                      final List<String> columnValues) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor = cr.query(ItelContract.content(table), new String[]{columnName, "_id"},
                buildSqlInOperator(columnName, columnValues), null, null);

        final Map<String, Long> res;
        if (cursor != null) {
            res = new HashMap<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String uniqueIdValue = cursor.getString(cursor.getColumnIndex(columnName));
                    res.put(uniqueIdValue, rowId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            res = Collections.emptyMap();
        }

        return res;
    }
}
