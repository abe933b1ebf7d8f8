/*
 * Persists one key/value input item belonging to a sample test through the ContentResolver, under
 * the sample_test_input_item_value content URI. create and copy insert a new row and take the id
 * from the returned URI. forSampleTest reads all rows for a test id into objects through
 * fromCursor, and deleteForSampleTest removes them in bulk. save and delete act on a single row
 * addressed by the entity's id. Key and value are serialized by Gson as "Key" and "Value", while
 * the test id is transient and lives only in the database.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleTestInputItemValue extends ItelDatabaseEntity {

	@SerializedName("Key")
	private String inputKey;
	
	@SerializedName("Value")
	private String inputValue;
	
	/**
	 * Transient keeps the owning test id out of Gson output; it is set by the constructors or from
	 * the cursor and written to input_item_test_id.
	 */
	private transient Long sampleTestId;
	
	public SampleTestInputItemValue() {
		this(null);
	}
	
	SampleTestInputItemValue(Context context) {
		this(context, null, null, null);
	}
	
	SampleTestInputItemValue(Context context, String inputKey, String inputValue, Long sampleTestId) {
		super(context);
		
		this.inputKey = inputKey;
		this.inputValue = inputValue;
		
		if (sampleTestId != null) {
			this.sampleTestId = sampleTestId;
		}
	}
	
	
	public String getInputKey() {
		return inputKey;
	}
	
	public String getInputValue() {
		return inputValue;
	}

	public void setInputKey(String inputKey) {
		this.inputKey = inputKey;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}

	@Override
	public String toString() {
		return "SampleTestInputItemValue [inputKey=" + inputKey
				+ ", inputValue=" + inputValue + "]";
	}
	
	public static SampleTestInputItemValue create(Context context, long sampleTestId, String inputKey, String inputValue) {
		final SampleTestInputItemValue inputItem = new SampleTestInputItemValue(context, inputKey, inputValue, sampleTestId);
		final ContentResolver contentResolver = context.getContentResolver();
		final Uri uri = contentResolver.insert(ItelContract.content("sample_test_input_item_value"), inputItem.getContentValues());
		// The new row id is the last path segment of the URI returned by insert; for example, a
		// URI ending in /42 gives id 42.
		inputItem.id = Long.parseLong(uri.getLastPathSegment());

		return inputItem;
	}

	/**
	 * Copies only the key and value into a new row under the given test id; the source item's own
	 * id and test id are not carried over.
	 */
	public static SampleTestInputItemValue copy(Context context, long sampleTestId, SampleTestInputItemValue inputItem) {
		SampleTestInputItemValue newItem = create(context, sampleTestId, inputItem.inputKey, inputItem.inputValue);
		
		return newItem;
	}
	
	@Override
	public ContentValues getContentValues() {
		final ContentValues values = new ContentValues();
		// The _id column is written only once the entity has an id, so the insert in create leaves
		// it to the provider.
		if (id != null) {
			values.put("_id", id);
		}
		
		values.put("input_item_key", inputKey);
		values.put("input_item_value", inputValue);
		values.put("input_item_test_id", sampleTestId);
        
		return values;
	}
	
	private static SampleTestInputItemValue fromCursor(Context context, Cursor cursor) {
		final SampleTestInputItemValue inputItem = new SampleTestInputItemValue(context);
		inputItem.id = cursor.getLong(cursor.getColumnIndex("_id"));
		inputItem.inputKey = cursor.getString(cursor.getColumnIndex("input_item_key"));
		inputItem.inputValue = cursor.getString(cursor.getColumnIndex("input_item_value"));
		inputItem.sampleTestId = cursor.getLong(cursor.getColumnIndex("input_item_test_id"));
		
		return inputItem;
	}
	
	/**
	 * Returns the rows whose input_item_test_id equals id, in the order the provider returns them.
	 * A null cursor gives an immutable empty list, while a query with no matches gives an empty
	 * ArrayList.
	 */
	public static List<SampleTestInputItemValue> forSampleTest(Context context, long id) {
		final ContentResolver contentResolver = context.getContentResolver();
		final Cursor cursor = contentResolver.query(
				ItelContract.content("sample_test_input_item_value"), 
				null, 
				"input_item_test_id = ?", 
				new String[] {""+id}, 
				null);

		final List<SampleTestInputItemValue> list;

		if (cursor != null) {
			list = new ArrayList<SampleTestInputItemValue>(cursor.getCount());
			
			if (cursor.moveToFirst()) {
				do {
					list.add(fromCursor(context, cursor));
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}  else {
			list = Collections.emptyList();
		}
		return list;
	}
	
	public static void deleteForSampleTest(Context context, long sampleTestId) {
		final ContentResolver contentResolver = context.getContentResolver();
		final Uri uri = ItelContract.content("sample_test_input_item_value");
		
		contentResolver.delete(uri, "input_item_test_id = ?", new String[] {""+sampleTestId});
	}
	
	@Override
	public void save() {
		final ContentResolver contentResolver = context.getContentResolver();
		// Updates the single row addressed by id with all current field values.
		final Uri uri = ItelContract.content("sample_test_input_item_value", id.longValue());
		contentResolver.update(uri, getContentValues(), null, null);
	}

	@Override
	public void delete() {
		// Only a row that has been inserted can be deleted, so an entity with no id is refused
		// before any provider call.
		if (id == null) {
			throw new IllegalStateException("Entity doesn't have a db id");
		}

		final ContentResolver contentResolver = context.getContentResolver();
		final Uri uri = ItelContract.content("sample_test_input_item_value", id.longValue());
		contentResolver.delete(uri, null, null);
		
	}

}
