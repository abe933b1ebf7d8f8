/*
 * Shared base for commands that POST to the UpdateClaim path, plus static helpers that apply the
 * server's update result to a loaded Claim. The server pairs each temporary key with a final key:
 * handleSampleTests and handleRecipients find the matching sample test or recipient by its
 * temporary key and replace its id, while handleDeletedRecipients flags recipients by id.
 * Per-sample error messages are collected as SampleUpdateError objects, stored in the result
 * Bundle by putErrors and read back by getErrors. The helpers only change objects in memory and
 * leave saving to the caller, as SubmitSampleTestCommand does with claim.save().
 */
package com.dorrovia.android.itelmobile.network.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for UpdateClaim web service requests. Provides helpers for
 * handling the update results returned by the server.
 * 
 */
public abstract class UpdateClaimCommand extends JsonNetworkCommand {

	protected static final String KEY_ERROR_SAMPLES;
	private static final String NAMESPACE = UpdateClaimCommand.class.getName();
	private static final String METHOD_PATH = "UpdateClaim";

	static {
		// Prefixed with the class name so the key stays distinct from other entries in the shared
		// result Bundle.
		KEY_ERROR_SAMPLES = NAMESPACE.concat(".KEY_ERROR_SAMPLES");
	}

	@Override
	protected NetworkCommand.RequestType getRequestType() {
		return NetworkCommand.RequestType.POST;
	}

	@Override
	protected String getRequestPath() {
		return METHOD_PATH;
	}

	public int describeContents() {
		return 0;
	}
	
	protected static ArrayList<SampleUpdateError> handleSampleTests(Claim claim,
			JSONArray updateSamplesArray) throws JSONException {
		ArrayList<SampleUpdateError> errors = new ArrayList<SampleUpdateError>();
		for (int i = 0; i < updateSamplesArray.length(); i++) {
			JSONObject sampleUpdateResult = updateSamplesArray.getJSONObject(i);
			String error = sampleUpdateResult.getString("Error");
			String previousKey = sampleUpdateResult
					.getString("Key");
			String newKey = sampleUpdateResult.getString("Value");
			// Equal keys mean the sample already had its final id and only its error is checked; a
			// changed key whose temporary id is not in the claim stops the whole parse with a
			// RuntimeException rather than a JSONException.
			if (!previousKey.equals(newKey)) {
				SampleTest sampleTest = claim
						.getSampleTestByTemporaryId(previousKey);
				if(sampleTest == null){
					throw new RuntimeException("Invalid sample test tempopary id: "
							+ previousKey);
				}
				sampleTest.setTestId(newKey);
			}
			if (!TextUtils.isEmpty(error)) {
				// Errors are keyed by the new id, so Key tmp-1, Value 42 and a non-empty Error
				// produce an error recorded for sample 42.
				errors.add(SampleUpdateError.make(newKey, error));
			}
		}
		return errors;
	}

	protected static void handleRecipients(Claim claim,JSONArray recipientsArray)
			throws JSONException {
		if (recipientsArray != null) {
			for (int i = 0; i < recipientsArray.length(); i++) {
				JSONObject recipientJSON = recipientsArray.getJSONObject(i);
				String previousKey = recipientJSON
						.getString("Key");
				String newKey = recipientJSON.getString("Value");
				if (!previousKey.equals(newKey)) {
					ReportRecipient recipient = claim
							.getReportRecipientByTemporaryId(previousKey);
					if(recipient == null){
						throw new RuntimeException("Invalid recipient tempopary id: "
								+ previousKey);
					}
					// The new key must be numeric, otherwise Long.parseLong throws
					// NumberFormatException, which callers catching only JSONException do not
					// handle.
					recipient.setRecipientId(Long.parseLong(newKey));
				}
			}
		}
	}

	protected static void handleDeletedRecipients(Claim claim,JSONArray deletedRecipientsArray)
			throws JSONException {
		if (deletedRecipientsArray != null) {
			for (int i = 0; i < deletedRecipientsArray.length(); i++) {
				JSONObject deletedRecipient = deletedRecipientsArray
						.getJSONObject(i);
				String key = deletedRecipient.getString("Key");
				if (key != null) {
					// Deleted recipients are flagged on the claim rather than removed from it.
					claim.getReportRecipientByRecipientId(Long.parseLong(key))
							.setDeleted(true);
				}
			}
		}
	}
	
	/**
	 * Linear search that returns the first claim with a matching id, or null when no claim
	 * matches.
	 */
	protected static Claim getClaimByClaimId(List<Claim> claims, long claimId) {
		Iterator<Claim> iterator = claims.iterator();
		while (iterator.hasNext()) {
			Claim claim = iterator.next();
			if (claimId == claim.getClaimId()) {
				return claim;
			}
		}
		return null;
	}
	protected static Claim getClaimByTemporaryId(List<Claim> claims,
			String claimTemporaryId) {
		// A null temporary id is rejected up front; otherwise the first claim with an equal
		// temporary id is returned, or null when none matches.
		if (claimTemporaryId == null) {
			throw new IllegalArgumentException("Invalid claim temporary id");
		} else {
			for (Claim claim : claims) {
				if (claimTemporaryId.equals(claim.getClaimTemporaryId())) {
					return claim;
				}
			}
		}
		return null;
	}
	
	protected static final void putErrors(
			ArrayList<SampleUpdateError> errors, Bundle data) {
		data.putParcelableArrayList(KEY_ERROR_SAMPLES, errors);
	}

	public static final ArrayList<SampleUpdateError> getErrors(
			Bundle resultBundle) {
		return resultBundle.getParcelableArrayList(KEY_ERROR_SAMPLES);
	}

	/**
	 * Parcelable pair of sample id and server error message, so that error lists can be stored in
	 * a Bundle; writeToParcel writes sampleId then message, and createFromParcel reads them back
	 * in the same order.
	 */
	public static class SampleUpdateError implements Parcelable {
		public final String sampleId;
		public final String message;

		public static final Parcelable.Creator<SampleUpdateError> CREATOR = new Parcelable.Creator<SampleUpdateError>() {
			public SampleUpdateError[] newArray(int size) {
				return new SampleUpdateError[size];
			}

			public SampleUpdateError createFromParcel(Parcel source) {
				return new SampleUpdateError(source.readString(), source
						.readString());
			}
		};

		SampleUpdateError(String sampleId, String message) {
			this.sampleId = sampleId;
			this.message = message;
		}

		static SampleUpdateError make(String sampleId, String message) {
			return new SampleUpdateError(sampleId, message);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sampleId);
			dest.writeString(message);
		}
	}
}
