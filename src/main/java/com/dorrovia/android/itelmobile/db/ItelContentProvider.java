/*
 * Exposes the app's SQLCipher tables and views through content URIs under one authority. A static
 * UriMatcher maps each path to a match code, and a parallel SparseArray maps the same code to a
 * table or view name, so every operation resolves its table with getMatchCode followed by
 * tables.get. Item URIs ending in a numeric id add an _id=? condition to the caller's selection,
 * while directory URIs use the selection as given. Every database access opens the helper with the
 * current user's key, and changes notify observers of the URI unless it carries the skip-notify
 * fragment.
 */
package com.dorrovia.android.itelmobile.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dorrovia.android.itelmobile.ItelApplication;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class ItelContentProvider extends ContentProvider {
	/**
	 * Match codes keep the access kind in the low four bits and an entity number above them. For
	 * example, MATCH_CLAIM_ITEM is 3 << 4 | 1 = 49, and 49 & MATCH_TYPE_MASK gives 1, an item.
	 */
	private static final int MATCH_TYPE_ITEM = 1;
	private static final int MATCH_TYPE_DIR = 2;
	private static final int MATCH_TYPE_MASK = 0xF;
	
	/**
	 * Entity numbers must differ between entities, because the full code is the key into both
	 * matcher and tables. Reusing one would make a later match call overwrite the earlier table
	 * name.
	 */
	private static final int MATCH_DICTIONARY_DATA_ITEM_DIR = 1 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_DICTIONARY_DATA_ITEM_ITEM = 1 << 4 | MATCH_TYPE_ITEM;
	private static final int MATCH_DICTIONARY_DATA_DIR = 2 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_DICTIONARY_DATA_ITEM = 2 << 4 | MATCH_TYPE_ITEM;
	
	private static final int MATCH_CLAIM_DIR = 3 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_CLAIM_ITEM = 3 << 4 | MATCH_TYPE_ITEM;
	
	private static final int MATCH_SAMPLE_TEST_DIR = 4 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_SAMPLE_TEST_ITEM = 4 << 4 | MATCH_TYPE_ITEM;
	
	private static final int MATCH_SAMPLE_TEST_INPUT_VALUE_ITEM_DIR = 5 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_SAMPLE_TEST_INPUT_VALUE_ITEM_ITEM = 5 << 4 | MATCH_TYPE_ITEM;
	
	private static final int MATCH_USER_DIR = 6 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_USER_ITEM = 6 << 4 | MATCH_TYPE_ITEM;
	
	/**
	 * View-backed paths register only a directory code, so an item-style path such as
	 * claim_last_touched_date_view/5 does not match.
	 */
	private static final int MATCH_CLAIM_LAST_TOUCHED_DATE_DIR = 7 << 4 | MATCH_TYPE_DIR;
	private static final int MATCH_SAMPLE_TEST_LAST_TOUCHED_DATE_DIR = 9 << 4 | MATCH_TYPE_DIR;
	
	/**
	 * The literals 2 and 1 here equal MATCH_TYPE_DIR and MATCH_TYPE_ITEM, so the mask reads these
	 * codes the same way.
	 */
	private static final int MATCH_REPORT_RECEPIENT_DIR = 8 << 4 | 2;
	private static final int MATCH_REPORT_RECEPIENT_ITEM = 8 << 4 | 1;

	private static final int MATCH_SAMPLE_TEST_LAST_TOUCHED_DATE_FILTERED_DIR = 10 << 4 | MATCH_TYPE_DIR;
	
	private static final int MATCH_CLEAR_CONTENT_DIR = 11 << 4 | MATCH_TYPE_DIR;
	
	private static final int MATCH_SAMPLE_PHOTO_ITEM = 12 << 4 | 1;
	private static final int MATCH_SAMPLE_PHOTO_DIR = 12 << 4 | 2;
	
	private static final int MATCH_CARRIER_CONFIGURATION_DIR = 14 << 4 | 2;
	private static final int MATCH_CARRIER_CONFIGURATION_ITEM = 14 << 4 | 1;
	
	private static final int MATCH_CARRIER_CONFIGURATION_ITEM_DIR = 13 << 4 | 2;
	private static final int MATCH_CARRIER_CONFIGURATION_ITEM_ITEM = 13 << 4 | 1;
	private static final int MATCH_CARRIER_CONFIGURATION_ITEM_VIEW_DIR = 15 << 4 | 2;
	
	private static final int MATCH_USER_CAMERA_CONFIG_ITEM = 16 << 4 | 1;
	private static final int MATCH_USER_CAMERA_CONFIG_DIR = 16 << 4 | 2;
	
	private static final int MATCH_SYSTEM_MESSAGE_ITEM = 18 << 4 | 1;
	private static final int MATCH_SYSTEM_MESSAGE_DIR = 18 << 4 | 2;
	
	private static final int MATCH_CLAIM_VALIDATION_RULE_ITEM = 35 << 4 | MATCH_TYPE_ITEM;
	private static final int MATCH_CLAIM_VALIDATION_RULE_DIR = 35 << 4 | MATCH_TYPE_DIR;
	
	private static final int MATCH_PHOTO_CONFIGURATION_METADATA_ITEM =      17 << 4 | MATCH_TYPE_ITEM;
	private static final int MATCH_PHOTO_CONFIGURATION_METADATA_DIR = 17 << 4 | MATCH_TYPE_DIR;
	
	private static final int MATCH_QUESTION_ITEM = 19 << 4 | MATCH_TYPE_ITEM;
	private static final int MATCH_QUESTION_DIR = 19 << 4 | MATCH_TYPE_DIR;
	
	private static final String EXPR_AND = " AND ";
	/**
	 * Used by appendSelection to cut off the trailing separator it leaves after the last
	 * expression.
	 */
	private static final int EXPR_AND_LENGTH = EXPR_AND.length();
	/**
	 * Shared by all provider instances and filled once by the static block through match. NO_MATCH
	 * makes unregistered paths return -1.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * Holds the table or view name for each full match code, so the item code and the directory
	 * code of one entity each need their own entry.
	 */
	private static final SparseArray<String> tables = new SparseArray<String>();

	/**
	 * Replaced with a new helper when a delete on clear_content removes the database file.
	 */
	private ItelOpenHelper db;
	private ContentResolver resolver;
	
	static {
		match("dictionary_data_item", MATCH_DICTIONARY_DATA_ITEM_DIR, "dictionary_data_item");
        match("dictionary_data_item" + "/#", MATCH_DICTIONARY_DATA_ITEM_ITEM, "dictionary_data_item");
		
		match("dictionary_data", MATCH_DICTIONARY_DATA_DIR, "dictionary_data");
        match("dictionary_data" + "/#", MATCH_DICTIONARY_DATA_ITEM, "dictionary_data");
        
        match("claim", MATCH_CLAIM_DIR, "claim");
        match("claim" + "/#", MATCH_CLAIM_ITEM, "claim");
        
        match("sample_test", MATCH_SAMPLE_TEST_DIR, "sample_test");
        match("sample_test" + "/#", MATCH_SAMPLE_TEST_ITEM, "sample_test");
        
        match("sample_test_input_item_value", MATCH_SAMPLE_TEST_INPUT_VALUE_ITEM_DIR, "sample_test_input_item_value");
        match("sample_test_input_item_value" + "/#", MATCH_SAMPLE_TEST_INPUT_VALUE_ITEM_ITEM, "sample_test_input_item_value");
        
        match("user", MATCH_USER_DIR, "user");
        match("user" + "/#", MATCH_USER_ITEM, "user");
 
        match("claim_last_touched_date_view", MATCH_CLAIM_LAST_TOUCHED_DATE_DIR, "claim_last_touched_date_view");
        
        match("report_recipient", MATCH_REPORT_RECEPIENT_DIR, "report_recipient");
        match("report_recipient" + "/#", MATCH_REPORT_RECEPIENT_ITEM, "report_recipient");
        
        match("sample_test_last_touched_date_view", MATCH_SAMPLE_TEST_LAST_TOUCHED_DATE_DIR, "sample_test_last_touched_date_view");
        
        match("claim_last_touched_date_filtered_view", MATCH_SAMPLE_TEST_LAST_TOUCHED_DATE_FILTERED_DIR, "claim_last_touched_date_filtered_view");
		
		// clear_content has no table of its own; delete treats its code as a request to remove the
		// whole database.
		match("clear_content", MATCH_CLEAR_CONTENT_DIR, "clear_content");		
		
		match("sample_photo", MATCH_SAMPLE_PHOTO_DIR, "sample_photo");
		match("sample_photo" + "/#", MATCH_SAMPLE_PHOTO_ITEM, "sample_photo");
		
		match("carrier_configuration", MATCH_CARRIER_CONFIGURATION_DIR, "carrier_configuration");
		match("carrier_configuration" + "/#", MATCH_CARRIER_CONFIGURATION_ITEM, "carrier_configuration");
		
		match("carrier_configuration_item", MATCH_CARRIER_CONFIGURATION_ITEM_DIR, "carrier_configuration_item");
		match("carrier_configuration_item" + "/#", MATCH_CARRIER_CONFIGURATION_ITEM_ITEM, "carrier_configuration_item");
		match("carrier_configuration_item_view", MATCH_CARRIER_CONFIGURATION_ITEM_VIEW_DIR, "carrier_configuration_item_view");

		match("user_camera_config", MATCH_USER_CAMERA_CONFIG_DIR, "user_camera_config");
		match("user_camera_config" + "/#", MATCH_USER_CAMERA_CONFIG_ITEM, "user_camera_config");

		match("system_message", MATCH_SYSTEM_MESSAGE_DIR, "system_message");
		match("system_message" + "/#", MATCH_SYSTEM_MESSAGE_ITEM, "system_message");

		match("claim_validation_rule", MATCH_CLAIM_VALIDATION_RULE_DIR, "claim_validation_rule");
		match("claim_validation_rule" + "/#", MATCH_CLAIM_VALIDATION_RULE_ITEM, "claim_validation_rule");
        
		match("photo_configuration_metadata", MATCH_PHOTO_CONFIGURATION_METADATA_DIR, "photo_configuration_metadata");
		match("photo_configuration_metadata" + "/#", MATCH_PHOTO_CONFIGURATION_METADATA_ITEM, "photo_configuration_metadata");

		match("question", MATCH_QUESTION_DIR, "question");
		match("question" + "/#", MATCH_QUESTION_ITEM, "question");

	}

	/**
	 * Every read and write opens the database with this key from the current user profile.
	 * Provider calls made before a key is stored fail with IllegalStateException instead of
	 * reaching the database.
	 */
	private String getEncryptionKey() {
		ItelApplication app = ItelApplication.from(getContext());
		String key = app.getUserProfile().getUserSdekKey();
		
		if (TextUtils.isEmpty(key))
			throw new IllegalStateException("Encryption key should be initialized");
		
		return key;
	}
	
	@Override
	public boolean onCreate() {
		// SQLCipher's native libraries must be loaded before the helper opens any database.
		SQLiteDatabase.loadLibs(getContext());
		db = new ItelOpenHelper(getContext());
		resolver = getContext().getContentResolver();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		int matchCode = getMatchCode(uri);
        
		// Only the low type bits are checked, so all item URIs share one MIME type and all
		// directory URIs share another.
		switch (matchCode & MATCH_TYPE_MASK) {
        case MATCH_TYPE_ITEM:
            result = "vnd.android.cursor.item/vnd.com.dorrovia.android.itelmobile.provider.item";
            break;
        case MATCH_TYPE_DIR:
        	result = "vnd.android.cursor.dir/vnd.com.dorrovia.android.itelmobile.provider.dir";
            break;
        default:
            // Not reached for registered codes, since each one ends in 1 or 2.
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
		
		return result;
	}
	
	private int getMatchCode(Uri uri) {
		// -1 is UriMatcher.NO_MATCH. Unregistered paths, and item paths with a non-numeric id,
		// fail here before any database work.
		int matchCode = matcher.match(uri);
		
		if (-1 == matchCode) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
		
		return matchCode;
	}
	
	private boolean hasSkipNotify(Uri uri) {
		// A URI whose fragment is skip-notify, for example claim#skip-notify, runs the operation
		// without registering for or sending change notifications.
		return "skip-notify".equals(uri.getFragment());
	}
	
    private boolean databaseExists(String name) {
        boolean found = false;
        Context context = getContext();
        // Checks the name against the database files listed by Context.databaseList.
        String[] databases = context.databaseList();
        for (String database : databases) {
            if (database.equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    private void deleteDatabase() {
        // The helper is closed before the file is removed. A new helper is created only when a
        // file named itel.db was found and deleted.
        db.close();
        
        Context context = getContext();
        
        if (databaseExists("itel.db")) {
            context.deleteDatabase("itel.db");
            db = new ItelOpenHelper(getContext());
        }
    }
    
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int matchCode = getMatchCode(uri);
        String selectionItem;
        String[] selectionItemArgs;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (matchCode & MATCH_TYPE_MASK) {
        case MATCH_TYPE_ITEM:
            // For an item URI, the id from the last path segment is ANDed after the caller's
            // selection, and its value goes after the caller's arguments, which keeps placeholders
            // and values aligned. For example, selection status=? with args {1} on claim/7 becomes
            // status=? AND _id=? with {1, 7}.
            selectionItem = BaseColumns._ID + "=?";
            selectionItemArgs = new String[] { uri.getLastPathSegment() };
            selection = appendSelection(selection, selectionItem);
            selectionArgs = appendSelectionArgs(selectionArgs, selectionItemArgs);
            break;
        }
        
        // The item and directory codes of one entity map to the same table name, so the only
        // difference between them is the added condition.
        queryBuilder.setTables(tables.get(matchCode));
        SQLiteDatabase database = db.getReadableDatabase(getEncryptionKey());
        Cursor result = queryBuilder.query(database,
                projection, selection, selectionArgs,
                null, null, sortOrder);

        if (!hasSkipNotify(uri)) {
            // Ties the cursor to the requested URI, so its observers hear about later notifyChange
            // calls this provider makes for that URI.
            result.setNotificationUri(resolver, uri);
        }

        return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int matchCode = getMatchCode(uri);
		
        switch (matchCode & MATCH_TYPE_MASK) {
        // Inserts are accepted only on directory URIs; the new row's id is appended to the
        // returned URI instead.
        case MATCH_TYPE_ITEM:
            throw new IllegalArgumentException("Unsupported insert for " + uri);
        }
        
        SQLiteDatabase database = db.getWritableDatabase(getEncryptionKey());
        // CONFLICT_REPLACE removes any row that clashes on a unique or primary key and inserts
        // this one, so inserting with an existing _id overwrites that row. On failure the call
        // returns -1, which is then appended to the URI as the id.
        long id = database.insertWithOnConflict(tables.get(matchCode),
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (!hasSkipNotify(uri)) {
            resolver.notifyChange(uri, null);
        }

        return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int matchCode = getMatchCode(uri);
        String selectionItem;
        String[] selectionItemArgs;
        // Starts at 1, so the clear_content branch, which counts no rows, reports 1.
        int result = 1;

        switch (matchCode & MATCH_TYPE_MASK) {
        case MATCH_TYPE_ITEM:
            selectionItem = BaseColumns._ID + "=?";
            selectionItemArgs = new String[] { uri.getLastPathSegment() };
            selection = appendSelection(selection, selectionItem);
            selectionArgs = appendSelectionArgs(selectionArgs, selectionItemArgs);
            break;
        }

		// This code wipes the whole database file rather than rows, and it notifies even when the
		// URI has skip-notify.
		if (MATCH_CLEAR_CONTENT_DIR == matchCode) {
			deleteDatabase();
	        resolver.notifyChange(uri, null);
		} else {
	        SQLiteDatabase database = db.getWritableDatabase(getEncryptionKey());
	        result = database.delete(tables.get(matchCode), selection, selectionArgs);
	        
	        // Observers are told only when at least one row was removed.
	        if ((result > 0) && !hasSkipNotify(uri)) {
	            resolver.notifyChange(uri, null);
	        }
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int matchCode = getMatchCode(uri);
        String selectionItem;
        String[] selectionItemArgs;

        switch (matchCode & MATCH_TYPE_MASK) {
        case MATCH_TYPE_ITEM:
            selectionItem = BaseColumns._ID + "=?";
            selectionItemArgs = new String[] { uri.getLastPathSegment() };
            selection = appendSelection(selection, selectionItem);
            selectionArgs = appendSelectionArgs(selectionArgs, selectionItemArgs);
            break;
        }

        SQLiteDatabase database = db.getWritableDatabase(getEncryptionKey());
        // CONFLICT_REPLACE here means an update that would violate a unique constraint deletes the
        // conflicting row instead of failing.
        int result = database.updateWithOnConflict(tables.get(matchCode),
                values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);

        if ((result > 0) && !hasSkipNotify(uri)) {
            resolver.notifyChange(uri, null);
        }
        
        return result;
	}
	
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int matchCode = getMatchCode(uri);

        switch (matchCode & MATCH_TYPE_MASK) {
        case MATCH_TYPE_ITEM:
            throw new IllegalArgumentException("Unsupported insert for " + uri);
        }

        int result = 0;
        SQLiteDatabase database = db.getWritableDatabase(getEncryptionKey());

        // All rows go in one transaction. If anything throws, setTransactionSuccessful is skipped
        // and endTransaction rolls back every row.
        database.beginTransaction();
        try {
            DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(
                    database, tables.get(matchCode));

            for (ContentValues contentValues : values) {
                // Each value is written with replace semantics and counted whatever the call
                // returns, so result equals values.length whenever no exception is thrown.
                inserter.replace(contentValues);
                result++;
            }
            
            inserter.close();
            database.setTransactionSuccessful();
        } finally {
        	database.endTransaction();
        }

        // A single notification covers the whole batch and is sent after the commit.
        if ((result > 0) && !hasSkipNotify(uri)) {
            resolver.notifyChange(uri, null);
        }

        return result;
    }
    
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;

        // The base applyBatch calls back into this provider's insert, update and delete for each
        // operation while this transaction is open. An exception skips setTransactionSuccessful,
        // so endTransaction rolls them back together.
        SQLiteDatabase database = db.getWritableDatabase(getEncryptionKey());
        database.beginTransaction();
        try {
            results = super.applyBatch(operations);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return results;
    }
    
    /**
     * Joins the non-empty selection and each expression with AND, then trims the final separator.
     * For example, (null, _id=?) gives _id=?, and (a=?, _id=?) gives a=? AND _id=?.
     */
    private String appendSelection(String selection, String... expression) {
        StringBuilder buffer = new StringBuilder(expression.length * 16 + 16);

        if (!TextUtils.isEmpty(selection)) {
            buffer.append(selection).append(EXPR_AND);
        }

        for (String item : expression) {
            buffer.append(item).append(EXPR_AND);
        }
        
        buffer.setLength(buffer.length() - EXPR_AND_LENGTH);
        return buffer.toString();
    }

    /**
     * Puts the given values before the caller's arguments, to match a clause placed in front of
     * the caller's selection. For example, ({x}, 7) gives {7, x}, and a null selectionArgs yields
     * just the values.
     */
    private String[] insertSelectionArgs(String[] selectionArgs,
            String... values) {
        String[] result;
        int size = selectionArgs != null ? selectionArgs.length : 0;
        result = new String[values.length + size];
        int position = 0;

        for (String value : values) {
            result[position++] = value;
        }

        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, result, position, size);
        }

        return result;
    }

    /**
     * Places the caller's arguments first and then the values, matching the order appendSelection
     * builds. For example, ({1}, 7) gives {1, 7}, and a null array gives {7}.
     */
    private String[] appendSelectionArgs(String[] selectionArgs,
            String... values) {
        String[] result;
        int size = selectionArgs != null ? selectionArgs.length : 0;
        result = new String[size + values.length];
        int position = 0;

        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, result, position, size);
            position += size;
        }

        for (String value : values) {
            result[position++] = value;
        }

        return result;
    }
    
    /**
     * Registers the path under the provider authority and records the table for the same code.
     * Clients' URIs must use this authority to match.
     */
    private static final void match(String path, int matchCode, String table) {
        matcher.addURI("com.dorrovia.android.itelmobile.provider", path, matchCode);
        tables.put(matchCode, table);
    }

}
