/*
 * Fetches dictionaries from the GetDictionaries web method, optionally only those changed since
 * the last sync, and replaces their local copies. For each dictionary key in the response, the
 * stored dictionary_data_item and dictionary_data rows are deleted first. Insert operations for
 * each dictionary and its items are then queued and applied as one batch through the content
 * provider. Afterwards the sync time is saved in preferences and observers of both tables are
 * notified. The only instance state is the optional sync date, carried across parcelling.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.ContentUtils;
import com.dorrovia.android.itelmobile.db.utils.DBUtils;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.dict.DictionaryDataItem;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a network command allowing to get the dictionaries data from the webservice.
 * 
 */
public class GetDictionaryDataCommand extends JsonNetworkCommand {

	private static final String METHOD_PATH = "GetDictionaries";
	
	/**
	 * Reads back the single Serializable written by writeToParcel, so both must stay in the same
	 * order.
	 */
	public static final Parcelable.Creator<GetDictionaryDataCommand> CREATOR  = new Parcelable.Creator<GetDictionaryDataCommand>() {
		@Override
		public GetDictionaryDataCommand[] newArray(int size) {
			return new GetDictionaryDataCommand[size];
		}
		
		@Override
		public GetDictionaryDataCommand createFromParcel(Parcel source) {
			return new GetDictionaryDataCommand((Date) source.readSerializable());
		}
	};

	/**
	 * The batch inserts target these URIs, and parseJsonEntity passes the same URIs to
	 * notifyChange after the batch.
	 */
	private static final Uri URI_DICTIONARY_DATA = ItelContract.contentNoNotify("dictionary_data");
	private static final Uri URI_DICTIONARY_DATA_ITEM = ItelContract.contentNoNotify("dictionary_data_item");
	
	/**
	 * When null, no lastUpdate parameter is sent and the base class parameters are used.
	 */
	private Date lastSyncDate;

	public GetDictionaryDataCommand(Date lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	@Override
	protected RequestType getRequestType() {
		return RequestType.GET;
	}

	@Override
	protected String getRequestPath() {
		return METHOD_PATH;
	}

	@Override
	protected Map<String, String> getRequestParams() {
		final Map<String, String> params;
		if (lastSyncDate != null) {
			params = new HashMap<String, String>(1);
			// The date is formatted with the app's default date format under the lastUpdate key.
			params.put("lastUpdate", DateUtils.getDefaultDateFormat().format(lastSyncDate));
		}
		else {
			params = super.getRequestParams();
		}
		return params;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(lastSyncDate);
	}

	@Override
	protected int parseJsonEntity(Context context, String response, Bundle resultData) {
		log.d("GetDictionaries result: " + response);
		
		final GetDictionariesResult result = GsonHolder.GSON.fromJson(response, GetDictionariesResult.class);
		// A null or empty list leaves the tables, the sync date and observers untouched.
		if (result.dictionaries != null) {
			final int dictionarySize = result.dictionaries.size();
			if (dictionarySize > 0) {
				final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(dictionarySize);
				
				final List<String> dictionaryKeys = new ArrayList<String>(dictionarySize);
				for (DictionaryData dictionaryData : result.dictionaries) dictionaryKeys.add(dictionaryData.getDictionaryKey());
				// Items are deleted before their dictionaries, and both before any insert, so each
				// returned dictionary is replaced whole, including items the server no longer
				// sends; dictionaries absent from the response are kept.
				DBUtils.deleteFromTable(context, "dictionary_data_item", DBUtils.buildSqlInOperator("item_dictionary_key", dictionaryKeys), null, false);
				DBUtils.deleteFromTable(context, "dictionary_data", DBUtils.buildSqlInOperator("dictionary_key", dictionaryKeys), null, false);
				
				for (int i = 0; i < dictionarySize; i++) {
					final DictionaryData dictionaryData = result.dictionaries.get(i);
					addDictionaryData(operations, dictionaryData);
				}
				final ContentResolver resolver = context.getContentResolver();
				// Inserts for every returned dictionary go to the provider in a single batch call.
				ContentUtils.applyBatch(resolver, "com.dorrovia.android.itelmobile.provider", operations, 0);
				log.d("Updated " + (operations.size() - 2) + " records");

				final ItelPreferences preferences = new ItelPreferences(context);
				ItelPreferences.Editor editor = preferences.edit();
				// The sync time is saved only when at least one dictionary arrived.
				editor.setDictionaryDataLastSyncDate(new Date());
				editor.commitSync();
				
				resolver.notifyChange(URI_DICTIONARY_DATA, null);
				resolver.notifyChange(URI_DICTIONARY_DATA_ITEM, null);
			}
		}
		
		return 18;
	}
	
	/**
	 * Queues one insert for the dictionary row and then one per item in server order; each item
	 * gets its zero-based position, so items A, B, C get order indexes 0, 1, 2.
	 */
	private void addDictionaryData(ArrayList<ContentProviderOperation> operations, DictionaryData dictionaryData) {
		final ContentValues insertDictionaryValue = new ContentValues();
			insertDictionaryValue.put("dictionary_key", dictionaryData.getDictionaryKey());
		operations.add(ContentProviderOperation.newInsert(URI_DICTIONARY_DATA).withValues(insertDictionaryValue).build());
		
		int orderIndex = 0;
		for (DictionaryDataItem dictionaryDataItem : dictionaryData.getDictionaryItems()) addDictionaryDataItem(operations, dictionaryData.getDictionaryKey(), dictionaryDataItem, orderIndex++);
	}
	
	/**
	 * Copies every item field, plus the owning dictionary key and the position passed in, into one
	 * insert operation.
	 */
	private void addDictionaryDataItem(ArrayList<ContentProviderOperation> operations, String dictionaryKey, DictionaryDataItem dictionaryDataItem, int dictionaryOrderIndex) {
		final ContentValues insertDictionaryDataItemValue = new ContentValues();
		insertDictionaryDataItemValue.put("item_key", dictionaryDataItem.getItemKey());
		insertDictionaryDataItemValue.put("item_value", dictionaryDataItem.getItemValue());
		insertDictionaryDataItemValue.put("item_tag", dictionaryDataItem.getItemTag());
		insertDictionaryDataItemValue.put("item_dictionary_key", dictionaryKey);
		insertDictionaryDataItemValue.put("item_dictionary_order_index", dictionaryOrderIndex);
		insertDictionaryDataItemValue.put("item4", dictionaryDataItem.getItem4());
		insertDictionaryDataItemValue.put("item5", dictionaryDataItem.getItem5());
		insertDictionaryDataItemValue.put("item6", dictionaryDataItem.getItem6());
		insertDictionaryDataItemValue.put("item7", dictionaryDataItem.getItem7());
		insertDictionaryDataItemValue.put("item8", dictionaryDataItem.getItem8());
		insertDictionaryDataItemValue.put("item9", dictionaryDataItem.getItem9());
		insertDictionaryDataItemValue.put("item10", dictionaryDataItem.getItem10());
		insertDictionaryDataItemValue.put("item11", dictionaryDataItem.getItem11());
		insertDictionaryDataItemValue.put("item12", dictionaryDataItem.getItem12());
		insertDictionaryDataItemValue.put("item13", dictionaryDataItem.getItem13());
		insertDictionaryDataItemValue.put("item14", dictionaryDataItem.getItem14());
		insertDictionaryDataItemValue.put("item15", dictionaryDataItem.getItem15());
		insertDictionaryDataItemValue.put("item16", dictionaryDataItem.getItem16());
		insertDictionaryDataItemValue.put("item17", dictionaryDataItem.getItem17());
		insertDictionaryDataItemValue.put("item18", dictionaryDataItem.getItem18());
		insertDictionaryDataItemValue.put("item19", dictionaryDataItem.getItem19());
		insertDictionaryDataItemValue.put("item20", dictionaryDataItem.getItem20());
		operations.add(ContentProviderOperation.newInsert(URI_DICTIONARY_DATA_ITEM).withValues(insertDictionaryDataItemValue).build());
	}
	
	/**
	 * Gson target whose single field receives the response's GetDictionariesResult array.
	 */
	private static class GetDictionariesResult {
		@SerializedName("GetDictionariesResult")
		List<DictionaryData> dictionaries;
	}
}
