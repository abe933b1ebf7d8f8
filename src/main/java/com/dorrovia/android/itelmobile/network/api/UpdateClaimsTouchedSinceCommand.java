/*
 * Sends every stored claim touched since a given date to the server, then applies the server's
 * per-claim results back to local storage. The request body comes from Claim.touchedSince, and the
 * response is matched against a second call to the same query, so only claims that query still
 * returns can be matched. For each result, the claim id may be replaced and sample errors are
 * collected into the result bundle. Recipients may be added or removed, and the claim is saved.
 * After all results are applied, deleted sample tests and their downloaded photo images are
 * cleared.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SamplePhoto;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateClaimsTouchedSinceCommand extends UpdateClaimCommand {

	/**
	 * The cutoff date is the only state written to the parcel, so a command rebuilt from a parcel
	 * repeats the same query.
	 */
	private final Date touchedSince;
	
	public UpdateClaimsTouchedSinceCommand(Date touchedSince){
		this.touchedSince = touchedSince;
	}
	
	public static final Parcelable.Creator<UpdateClaimsTouchedSinceCommand> CREATOR = new Parcelable.Creator<UpdateClaimsTouchedSinceCommand>() {

		@Override
		public UpdateClaimsTouchedSinceCommand[] newArray(int size) {
			return new UpdateClaimsTouchedSinceCommand[size];
		}

		@Override
		public UpdateClaimsTouchedSinceCommand createFromParcel(Parcel source) {
			return new UpdateClaimsTouchedSinceCommand((Date) source.readSerializable());
		}
		
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(touchedSince);
	}
	
	@Override
	protected String toJsonEntity(Context context) {
		// False is passed here and in parseJsonEntity, so both calls select claims the same way.
		List<Claim> claims = Claim.touchedSince(context, touchedSince, false);
		Map<String,Object> params = new HashMap<String, Object>(1);
		// The body is a single-key JSON object whose "claims" value is the Gson form of the list.
		params.put("claims", claims);
		return GsonHolder.GSON.toJson(params);
	}

	@Override
	protected int parseJsonEntity(Context context, String response, Bundle resultData) {
		log.d("Update claims result: " + response);
		int resultCode = 18;
		try {
			// The claims are reloaded because the command keeps only the date between building the
			// request and parsing the reply.
			List<Claim> claims = Claim.touchedSince(context, touchedSince, false);
			JSONObject rootJson = new JSONObject(response);
			JSONArray claimUpdateResults = rootJson.getJSONArray("UpdateClaimResult");
			ArrayList<SampleUpdateError> allSampleErrors = new ArrayList<SampleUpdateError>();
			for (int i = 0; i < claimUpdateResults.length(); i++) {
				JSONObject claimUpdateResult = claimUpdateResults.getJSONObject(i);
				String oldClaimId = claimUpdateResult.getString("OldKey");
				String newClaimId = claimUpdateResult.getString("NewKey");
				Claim claim;
				// Equal keys mean the claim already had a numeric server id. Differing keys mean
				// OldKey is a temporary id: for example, OldKey "abc" with NewKey "512" is looked
				// up by temporary id and then gets claim id 512.
				if (oldClaimId.equals(newClaimId)) {
					claim = getClaimByClaimId(claims, Long.parseLong(oldClaimId));
				} else {
					claim = getClaimByTemporaryId(claims, oldClaimId);
				}
				// An unmatched key ends the whole parse with an unchecked exception that the
				// JSONException handler does not catch. Claims saved earlier in the loop stay
				// saved.
				if (claim == null) {
					throw new RuntimeException("Invalid claim id: " + oldClaimId);
				}
				claim.setClaimId(Long.parseLong(newClaimId));
				ArrayList<SampleUpdateError> sampleErrors = handleSampleTests(claim, claimUpdateResult.getJSONArray("Samples"));
				// The cumulative list, not just this claim's errors, is handed to putErrors each
				// time a claim reports any.
				if (sampleErrors != null && !sampleErrors.isEmpty()){
					allSampleErrors.addAll(sampleErrors);
					putErrors(allSampleErrors, resultData);
				}
				// Both recipient arrays are optional, and a missing or JSON-null key is skipped.
				if (!claimUpdateResult.isNull("AdditionalRecipients")) {
					handleRecipients(claim, claimUpdateResult.getJSONArray("AdditionalRecipients"));
				}
				if (!claimUpdateResult.isNull("DeletedAdditionalRecipients")) {
					handleDeletedRecipients(claim, claimUpdateResult.getJSONArray("DeletedAdditionalRecipients"));
				}
				claim.save();
			}
			// This runs only after every claim result has been applied without a parse error.
			clearOldPhotos(context);
		} catch (JSONException e) {
			log.e(e, "Failed to parse response");
			// Any JSONException, including a missing "Samples" array, replaces the default code.
			// Claims saved before the failure are not rolled back.
			resultCode = 20;
		}
		return resultCode;
	}

	/**
	 * Removes the downloaded image of each photo attached to a sample test marked deleted, then
	 * deletes the test itself.
	 */
	private static void clearOldPhotos(Context context){
		List<SampleTest> deletedSampleTests = SampleTest.getDeleted(context);
		if (!deletedSampleTests.isEmpty()){
			for (SampleTest sst : deletedSampleTests){
				List<SamplePhoto> photosToDelete = SamplePhoto.forSampleTest(context, sst.getId(), null);
				if (!photosToDelete.isEmpty()){
					for (SamplePhoto spd : photosToDelete){
						log.d("deleting photo "+spd.getImagePath()+ " for sample test:"+sst.getTestId());
						spd.removeDownloadedImage();
					}
				}
				sst.delete();
			}
		}
	}
	
}
