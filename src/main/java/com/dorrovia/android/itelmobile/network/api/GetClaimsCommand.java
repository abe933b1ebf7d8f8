/*
 * Fetches claims from the GetClaims web method, optionally limited to changes since a date, and
 * writes them into the local claim, sample_test, sample_test_input_item_value, question and
 * report_recipient tables. parseJsonEntity fixes the order: claims are upserted first so their
 * local row ids can be looked up and stamped onto sample tests and report recipients. Tests are
 * then upserted so their row ids can key each test's input item values and questions. The only
 * instance state is the optional date, which is carried across parcelling. After all writes it
 * stores the fetch time in preferences and notifies observers of two views.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.ContentUtils;
import com.dorrovia.android.itelmobile.db.utils.DBUtils;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.SampleTestInputItemValue;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a network command allowing to get the claims data from the webservice.
 * 
 */
public class GetClaimsCommand extends JsonNetworkCommand {

	private static final String METHOD_PATH = "GetClaims";
	
	/**
	 * Rebuilds the command by reading back the single Serializable that writeToParcel writes, so
	 * the read here must mirror that write.
	 */
	public static final Parcelable.Creator<GetClaimsCommand> CREATOR  = new Parcelable.Creator<GetClaimsCommand>() {
		@Override
		public GetClaimsCommand[] newArray(int size) {
			return new GetClaimsCommand[size];
		}
		
		@Override
		public GetClaimsCommand createFromParcel(Parcel source) {
			return new GetClaimsCommand((Date) source.readSerializable());
		}
	};

	/**
	 * Lower bound for changes to fetch; when null, no dateLastChange parameter is sent.
	 */
	private Date changedSinceDate;

	public GetClaimsCommand(Date changedSinceDate) {
		this.changedSinceDate = changedSinceDate;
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
		// With a date the request carries only dateLastChange, formatted with the app's default
		// date format; without one the parameters come from the base class.
		final Map<String, String> params;
		if (changedSinceDate != null) {
			params = new HashMap<String, String>(1);
			params.put("dateLastChange", DateUtils.getDefaultDateFormat().format(changedSinceDate));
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
		// Only the date is parcelled, and CREATOR reads it back from the same position.
		dest.writeSerializable(changedSinceDate);
	}

	@Override
	protected int parseJsonEntity(Context context, String response, Bundle resultData) {
		log.d("GetClaims result: " + response);
		
		// Gson maps the response's GetClaimsResult array onto result.claims; a missing list skips
		// all database work, preferences and notifications, yet the method returns the same value
		// either way.
		final GetClaimsResult result = GsonHolder.GSON.fromJson(response, GetClaimsResult.class);
		if (result.claims != null) {
			final List<ContentValues> claimValuesList = new ArrayList<ContentValues>(result.claims.size());
			for (Claim claim : result.claims) claimValuesList.add(claim.getContentValues());
			// Claims are stored before any child rows because tests and recipients reference the
			// claim's local row id, not its server id.
			DBUtils.insertOrUpdateIntoTable(context, "claim", "claim_id", true, claimValuesList.toArray(new ContentValues[claimValuesList.size()]));
			// claim ids to rowid's map (id -> rowid)
			final Map<String, Long> claimIdsMap = DBUtils.getRowIdsForItems(context, "claim", "claim_id", getClaimIds(result.claims));

			// Three tests per claim only sizes the list initially; any number of tests still fits.
			final List<ContentValues> testValuesList = new ArrayList<ContentValues>(result.claims.size() * 3);
			for (Claim claim : result.claims) {
				final List<SampleTest> tests = claim.getSampleTests();
				if (tests != null) {
					for (SampleTest test : tests) {
						final ContentValues testValues = getSampleTestContentValues(test);
						// claim_id receives the claim's local row id, looked up by the claim id
						// turned into a String to match the String keys built by getClaimIds; for
						// example claim 42 is looked up as "42".
						testValues.put("claim_id", claimIdsMap.get(claim.getClaimId() + ""));
						// The deletion column is filled only when the server sent an IsDeleted
						// input item, so other tests carry no value for it.
						if (test.hasInputItemValueForKey("IsDeleted")) testValues.put("sample_test_is_deleted", test.isDeleted() ? 1 : 0);
						testValuesList.add(testValues);
					}
				}
			}
			// Tests are upserted before their input items and questions, which reference the
			// test's local row id.
			DBUtils.insertOrUpdateIntoTable(context, "sample_test", "sample_test_id", true, testValuesList.toArray(new ContentValues[testValuesList.size()]));
			// test ids to rowid's map (id -> rowid)
			final Map<String, Long> testIdsMap = DBUtils.getRowIdsForItems(context, "sample_test", "sample_test_id", getTestIds(result.claims));
			
			// Second pass over tests: each test's row id from testIdsMap keys the reconciliation
			// of its input item values and then its questions.
			for (Claim claim : result.claims) {
				final List<SampleTest> tests = claim.getSampleTests();
				if (tests != null) {
					for (SampleTest test : tests) {
						insertOrUpdateSampleTestInputItemValues(context, test, testIdsMap.get(test.getTestId()));
						insertOrUpdateQuestionValues(context, test, testIdsMap.get(test.getTestId()));
					}
				}
			}
			
			final List<ContentValues> reportRecipientsValuesList = new ArrayList<ContentValues>(result.claims.size() * 3);
			for (Claim claim : result.claims) {
				final List<ReportRecipient> recipients = claim.getReportRecipients();
				if (recipients != null) {
					for (ReportRecipient recipient : recipients) {
						final ContentValues recipientValues = recipient.getContentValues();
						// Recipients link to the claim's local row id through the same String
						// lookup used for tests.
						recipientValues.put("recipient_claim_id", claimIdsMap.get(claim.getClaimId() + ""));
						reportRecipientsValuesList.add(recipientValues);
					}
				}
			}
			DBUtils.insertOrUpdateIntoTable(context, "report_recipient", "recipient_id", true, reportRecipientsValuesList.toArray(new ContentValues[reportRecipientsValuesList.size()]));
			
			// The fetch time is saved synchronously, and only when the response contained a claims
			// list.
			final ItelPreferences.Editor editor = new ItelPreferences(context).edit();
			editor.setClaimsLastGetDate(new Date());
			editor.commitSync();
			
			final ContentResolver contentResolver = context.getContentResolver();
			// Observers of both views are notified once, after every table has been written.
			contentResolver.notifyChange(ItelContract.content("sample_test_last_touched_date_view"), null);
			contentResolver.notifyChange(ItelContract.content("claim_last_touched_date_view"), null);
		}
		
		return 18;
	}
	
	/**
	 * Reconciles one test's questions with stored rows: builds values keyed by question id,
	 * queries the ids already stored for this test row, queues an update for each match and drops
	 * it from the map, then bulk-inserts whatever remains and applies the queued updates. A null
	 * question list does nothing. If two questions share an id, only the last one stays in the map
	 * and is written.
	 */
	private static void insertOrUpdateQuestionValues(Context context, SampleTest sampleTest, long sampleTestRowId) {
		if (sampleTest.getQuestions() != null) {
			final List<ContentValues> questionValuesList = new ArrayList<ContentValues>(sampleTest.getQuestions().size());
			final Map<Long, ContentValues> questionsValuesMap = new HashMap<Long, ContentValues>(sampleTest.getQuestions().size());
			for (Question question : sampleTest.getQuestions()) {
				final ContentValues questionValues = question.getContentValues();
				questionValues.put("question_test_id", sampleTestRowId);
				questionValuesList.add(questionValues);
				questionsValuesMap.put(question.getQuestionId(), questionValues);
			}
			
			final ContentResolver contentResolver = context.getContentResolver();
			final Uri questionsUri = ItelContract.contentNoNotify("question");
			final Cursor existedQuestionsCursor = contentResolver.query(ItelContract.content("question"), new String[] { "question_id", "question_test_id" }, 
					"question_test_id = ?", new String[] { sampleTestRowId + "" }, null);
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(existedQuestionsCursor != null ? existedQuestionsCursor.getCount() : 0);
			if (existedQuestionsCursor != null) {
	            if (existedQuestionsCursor.moveToFirst()) {
	                while (!existedQuestionsCursor.isAfterLast()) {
	                    final long questionId = existedQuestionsCursor.getLong(existedQuestionsCursor.getColumnIndex("question_id"));
	                    if (questionsValuesMap.containsKey(questionId)) {
	                    	final ContentValues questionValues = questionsValuesMap.get(questionId);
	                    	// For a question already stored, a false flag or an empty answer or
	                    	// answer date is left out of the update, so a blank server value does
	                    	// not overwrite what is stored; for example a server answer of ""
	                    	// keeps the stored question_answer.
	                    	if (!questionValues.getAsBoolean("question_is_sent")) questionValues.remove("question_is_sent");
	                    	if (TextUtils.isEmpty(questionValues.getAsString("question_date_answered"))) questionValues.remove("question_date_answered");
	                    	if (TextUtils.isEmpty(questionValues.getAsString("question_answer"))) questionValues.remove("question_answer");
	                    	if (!questionValues.getAsBoolean("question_is_answered")) questionValues.remove("question_is_answered");
	                    	operations.add(ContentProviderOperation.newUpdate(questionsUri)
	                                .withValues(questionValues)
	                                .withSelection("question_test_id = ? and question_id = ?", new String[] { sampleTestRowId + "", questionId + "" })
	                                .build());
	                        // Removing the matched id leaves only new questions in the map for the
	                        // bulk insert below.
	                        questionsValuesMap.remove(questionId);
	                    }
	                    existedQuestionsCursor.moveToNext();
	                }
	            }
	            existedQuestionsCursor.close();
	        }
			
			// New rows are inserted before the batch of updates is applied, and both use the same
			// URI.
			if (questionsValuesMap.size() > 0) contentResolver.bulkInsert(questionsUri, questionsValuesMap.values().toArray(new ContentValues[questionsValuesMap.size()]));
			ContentUtils.applyBatch(contentResolver, "com.dorrovia.android.itelmobile.provider", operations, 0);
		}
	}
	
	/**
	 * Same reconciliation as insertOrUpdateQuestionValues, keyed by input_item_key within this
	 * test row. Here no field is dropped, so an update always overwrites input_item_value, with ""
	 * when the server value was null. Duplicate keys in the input keep only the last value.
	 */
	private static void insertOrUpdateSampleTestInputItemValues(Context context, SampleTest sampleTest, long sampleTestRowId) {
		if (sampleTest.getInputItemValues() != null) {
			final List<ContentValues> sampleTestInputItemsValuesList = new ArrayList<ContentValues>(sampleTest.getInputItemValues().size());
			final Map<String, ContentValues> claimSampleTestInputItemsValuesMap = new HashMap<String, ContentValues>(sampleTest.getInputItemValues().size());
			for (SampleTestInputItemValue sampleTestInputItemValue : sampleTest.getInputItemValues()) {
				final ContentValues sampleTestInputItemValuesValues = getSampleTestInputItemContentValues(sampleTestInputItemValue);
				sampleTestInputItemValuesValues.put("input_item_test_id", sampleTestRowId);
				
				sampleTestInputItemsValuesList.add(sampleTestInputItemValuesValues);
				claimSampleTestInputItemsValuesMap.put(sampleTestInputItemValue.getInputKey(), sampleTestInputItemValuesValues);
			}
			
			final ContentResolver contentResolver = context.getContentResolver();
			final Uri sampleTestInputItemValuesUri = ItelContract.contentNoNotify("sample_test_input_item_value");
			final Cursor existedSampleTestInputItemValuesCursor = contentResolver.query(ItelContract.content("sample_test_input_item_value"), new String[] { "input_item_key", "input_item_test_id" }, 
					"input_item_test_id = ?", new String[] { sampleTestRowId + "" }, null);
			final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(existedSampleTestInputItemValuesCursor != null ? existedSampleTestInputItemValuesCursor.getCount() : 0);
			if (existedSampleTestInputItemValuesCursor != null) {
	            if (existedSampleTestInputItemValuesCursor.moveToFirst()) {
	                while (!existedSampleTestInputItemValuesCursor.isAfterLast()) {
	                    final String inputItemKey = existedSampleTestInputItemValuesCursor.getString(existedSampleTestInputItemValuesCursor.getColumnIndex("input_item_key"));
	                    if (claimSampleTestInputItemsValuesMap.containsKey(inputItemKey)) {
	                    	operations.add(ContentProviderOperation.newUpdate(sampleTestInputItemValuesUri)
	                                .withValues(claimSampleTestInputItemsValuesMap.get(inputItemKey))
	                                .withSelection("input_item_test_id = ? and input_item_key = ?", new String[] { sampleTestRowId + "", inputItemKey })
	                                .build());
	                        // Matched keys leave the map, so only keys not yet stored for this
	                        // test are bulk-inserted.
	                        claimSampleTestInputItemsValuesMap.remove(inputItemKey);
	                    }
	                    existedSampleTestInputItemValuesCursor.moveToNext();
	                }
	            }
	            existedSampleTestInputItemValuesCursor.close();
	        }
			
			if (claimSampleTestInputItemsValuesMap.size() > 0) contentResolver.bulkInsert(sampleTestInputItemValuesUri, claimSampleTestInputItemsValuesMap.values().toArray(new ContentValues[claimSampleTestInputItemsValuesMap.size()]));
			ContentUtils.applyBatch(contentResolver, "com.dorrovia.android.itelmobile.provider", operations, 0);
		}
	}

	/**
	 * Holds only the server test id; the caller adds claim_id and the deletion flag.
	 */
	private static ContentValues getSampleTestContentValues(SampleTest sampleTest) {
		final ContentValues values = new ContentValues();
		values.put("sample_test_id", sampleTest.getTestId());
		return values;
	}
	
	/**
	 * Ids are turned into Strings by concatenation to match the map keys used in parseJsonEntity;
	 * a null list yields an immutable empty list.
	 */
	private static List<String> getClaimIds(List<Claim> claims) {
		final List<String> claimIds;
		if (claims != null) {
			claimIds = new ArrayList<String>(claims.size());
			for (Claim claim : claims) claimIds.add(claim.getClaimId() + "");
		}
		else claimIds = Collections.emptyList();
		return claimIds;
	}
	
	/**
	 * Collects every test id across all claims, skipping claims with no test list; the result keys
	 * testIdsMap.
	 */
	private static List<String> getTestIds(List<Claim> claims) {
		final List<String> testIds;
		if (claims != null) {
			testIds = new ArrayList<String>(claims.size() * 3);
			for (Claim claim : claims) {
				if (claim.getSampleTests() != null) {
					for (SampleTest test : claim.getSampleTests()) testIds.add(test.getTestId() + "");
				}
			}
		}
		else testIds = Collections.emptyList();
		return testIds;
	}

	private static ContentValues getSampleTestInputItemContentValues(SampleTestInputItemValue inputItem) {
		final ContentValues values = new ContentValues();
		values.put("input_item_key", inputItem.getInputKey());
		// A null input value is written as an empty string, so this column never receives null
		// from here.
		values.put("input_item_value", inputItem.getInputValue() != null ? inputItem.getInputValue() : "");
		return values;
	}
	
	/**
	 * Gson target whose single field receives the response's GetClaimsResult array.
	 */
	private static class GetClaimsResult {
		@SerializedName("GetClaimsResult")
		List<Claim> claims;
	}
}
