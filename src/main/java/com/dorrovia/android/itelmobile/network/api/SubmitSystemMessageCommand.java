/*
 * Sends an acknowledgement for one stored system message as a POST to the ReportAcknowledgement
 * path, with a body that holds the message id and a true Acknowledged flag. Only the id is written
 * to a Parcel, and the constructor rebuilds the body map from it. When the server answers true,
 * the local message is loaded by id, marked sent and saved.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.messages.SystemMessage;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the ReportAcknowledgement web service request and response for a
 * single system message.
 * 
 */
public class SubmitSystemMessageCommand extends JsonNetworkCommand {

	private static final String METHOD_PATH = "ReportAcknowledgement";

	public static final Parcelable.Creator<SubmitSystemMessageCommand> CREATOR = new Parcelable.Creator<SubmitSystemMessageCommand>() {

		public SubmitSystemMessageCommand[] newArray(int size) {
			return new SubmitSystemMessageCommand[size];
		}
		
		public SubmitSystemMessageCommand createFromParcel(Parcel source) {
			return new SubmitSystemMessageCommand(source.readLong());
		}
	};
	
	/**
	 * Filled once in the constructor and nested under the acknowledgement key by
	 * toJsonEntityNameValueParameters; it is not parcelled because the constructor recreates it
	 * from the id.
	 */
	private HashMap<String, Object> messageDescriptionHashMap = new HashMap<String, Object>();
	
	private final long systemMessageId;
	
	public SubmitSystemMessageCommand(long systemMessageId) {
		this.systemMessageId = systemMessageId;
		messageDescriptionHashMap.put("MessageId", systemMessageId);
		messageDescriptionHashMap.put("Acknowledged", true);
	}
	
	@Override
	protected NetworkCommand.RequestType getRequestType() {
		return NetworkCommand.RequestType.POST;
	}

	@Override
	protected String getRequestPath() {
		return METHOD_PATH;
	}

	@Override
	protected void toJsonEntityNameValueParameters(
			Map<String, Object> jsonMap) {
		jsonMap.put("acknowledgement", messageDescriptionHashMap);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(systemMessageId);
	}

	/**
	 * Call this method to unpack result of the server call.
	 */
	protected int parseJsonEntity(Context context, String resultString,
			Bundle resultBundle) {
		// Returned as 18 unless parsing fails, when it becomes 20; a false result also returns 18
		// but leaves the message unmarked.
		int errorsCount = 18;

		log.d("Submit system message result: " + resultString);

		try {
			JSONObject rawData = new JSONObject(resultString);
			boolean isSubmitedSuccessfuly = rawData.getBoolean("ReportAcknowledgementResult");
			
			if(isSubmitedSuccessfuly){
				// Loading by the stored id means the sent flag is saved on the persisted message,
				// not on a copy held by this command.
				SystemMessage sentMessage = SystemMessage.load(context, systemMessageId);
				sentMessage.setSent(true);
				sentMessage.save();	
			}
			
		} catch (JSONException e) {
			log.e(e, "Failed to parse response");
			errorsCount = 20;
		}
		return errorsCount;
	}

}
