package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a single sample test to the server through the UpdateClaim web
 * service and handles the response.
 * 
 */
public class SubmitSampleTestCommand extends UpdateClaimCommand {

	public static final Parcelable.Creator<SubmitSampleTestCommand> CREATOR = new Parcelable.Creator<SubmitSampleTestCommand>() {

		public SubmitSampleTestCommand[] newArray(int size) {
			return new SubmitSampleTestCommand[size];
		}

		// Only the id is parcelled. The sample is reloaded from storage both when the request is
		// built and when the response is parsed.
		public SubmitSampleTestCommand createFromParcel(Parcel source) {
			return new SubmitSampleTestCommand(source.readLong());
		}
	};

	private static final String NAMESPACE = SubmitSampleTestCommand.class
			.getName();
	private static final String SAMPLE_ID = NAMESPACE.concat(".SAMPLE_ID");

	private final long sampleTestId;

	public SubmitSampleTestCommand(long sampleTestId) {
		super();
		this.sampleTestId = sampleTestId;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sampleTestId);
	}

	/**
	 * Returns JSON data containing the claim with the one sample test to be
	 * submitted to the server. The sample test is marked as sent in the
	 * payload only; the stored state is updated by parseJsonEntity().
	 */
	protected String toJsonEntity(Context context) {
		SampleTest sampleTest = SampleTest.load(context, sampleTestId);
		sampleTest.setSent(true);
		sampleTest.setSampleStatus("Sent");

		// The claim is loaded without its samples, so the payload carries only this one sample
		// test.
		Claim claim = Claim.loadWithoutSamples(context, sampleTest.getClaimId());
		claim.addSampleTest(sampleTest);

		List<Claim> claims = new ArrayList<Claim>(1);
		claims.add(claim);

		Map<String, Object> jsonMap = new HashMap<String, Object>(1);
		jsonMap.put("claims", claims);

		String resultString = GsonHolder.GSON.toJson(jsonMap);
		return resultString;
	}
	
	@Override
	protected void onBeforeExecuteRequest(Context context, HttpUriRequest request, Bundle resultBundle){
		// Lets callers tell which sample this result belongs to, through getSampleId.
		resultBundle.putLong(SAMPLE_ID, sampleTestId);
	}

	/**
	 * Call this method to unpack result of the server call.
	 */
	protected int parseJsonEntity(Context context, String resultString,
			Bundle resultBundle) {

		// Stays 18 on success and becomes 20 when the response is not the expected JSON.
		int errorsCount = 18;

		log.d("Update claims result: " + resultString);

		try {

			SampleTest sampleTest = SampleTest
					.load(context, sampleTestId);

			Claim claim = Claim.loadWithoutSamples(context,
					sampleTest.getClaimId());

			JSONObject rawData = new JSONObject(resultString);

			JSONArray updatedClaimsArray = rawData
					.getJSONArray("UpdateClaimResult");
			// A count other than one is only logged, and index 0 is used anyway. An empty array
			// throws JSONException and ends with 20.
			if (updatedClaimsArray.length() != 1) {
				log.e("Wrong number of updated claims");
			}
			JSONObject claimUpdateResult = updatedClaimsArray.getJSONObject(0);
			// The value is discarded, but a missing OldKey still throws and yields 20.
			claimUpdateResult.getString("OldKey");
			String claimId = claimUpdateResult.getString("NewKey");
			// A non-numeric NewKey throws NumberFormatException, which the JSONException catch
			// does not cover.
			claim.setClaimId(Long.parseLong(claimId));

			JSONArray updateSamplesArray = claimUpdateResult
					.getJSONArray("Samples");
			if (updateSamplesArray.length() != 1) {
				log.e("Wrong number of updated samples");
			}
			ArrayList<SampleUpdateError> errors = handleSampleTest(claim, sampleTest,updateSamplesArray.getJSONObject(0));
			if(errors != null && !errors.isEmpty()){
				UpdateClaimCommand.putErrors(errors, resultBundle);
			}

			// isNull is true both for a missing key and for JSON null, so an absent recipient list
			// is skipped.
			if (!claimUpdateResult
					.isNull("AdditionalRecipients")) {
				JSONArray recipientsArray = claimUpdateResult
						.getJSONArray("AdditionalRecipients");
				handleRecipients(claim, recipientsArray);
			}
			if (!claimUpdateResult
					.isNull("DeletedAdditionalRecipients")) {
				JSONArray deletedRecipientsArray = claimUpdateResult
						.getJSONArray("DeletedAdditionalRecipients");
				handleDeletedRecipients(claim, deletedRecipientsArray);
			}
			// Saved after the recipient changes are applied, so they are stored together with the
			// new claim id.
			claim.save();
			
		} catch (JSONException e) {
			log.e(e, "Failed to parse response");
			errorsCount = 20;
		}
		return errorsCount;
	}
	
	protected static ArrayList<SampleUpdateError> handleSampleTest(Claim claim,
			SampleTest sampleTest, JSONObject updateSampleJson)
			throws JSONException {
		String error = updateSampleJson.getString("Error");
		String previousKey = updateSampleJson.getString("Key");
		String newKey = updateSampleJson.getString("Value");
		ArrayList<SampleUpdateError> errors = new ArrayList<SampleUpdateError>();
		if (!previousKey.equals(newKey)) {
			if(sampleTest == null){
				throw new RuntimeException("Invalid sample test tempopary id: "
						+ previousKey);
			}
			sampleTest.setTestId(newKey);
		}
		if (!TextUtils.isEmpty(error)) {
			// The error is tagged with the test id after any rename, which is the server's new
			// key.
			errors.add(SampleUpdateError.make(sampleTest.getTestId(), error));
		}else{
			//if there was any error sent flag will not be set, so this sample test will be submitted again on the next iteration
			//if there was no error the sample is considered as sent and won't be submitted again.
			sampleTest.setAnsweredQuestionsSent(true);
			sampleTest.setSent(true);
			sampleTest.setSampleStatus("Sent");
		}
		// Saved in both branches, so a new test id is kept even when the server reported an error.
		sampleTest.save();
		return errors;
	}

	
	public static final long getSampleId(Bundle resultBundle){
		return resultBundle.getLong(SAMPLE_ID, -1);
	}

}
