/*
 * Asks the backend to drop this device's registration token with a POST to the UnregisterDevice
 * path, sending the token under deviceToken. The token is the only parcelled state, so a restored
 * command sends the same request. A true UnregisterDeviceResult clears the stored
 * backend-registration preference; a false result or a parse failure leaves it as it was.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the UnregisterDevice web service request and response.
 * 
 */
public class UnregisterDeviceCommand extends JsonNetworkCommand {

	private static final String METHOD_PATH = "UnregisterDevice";
	public static final Parcelable.Creator<UnregisterDeviceCommand> CREATOR = new Parcelable.Creator<UnregisterDeviceCommand>() {

		public UnregisterDeviceCommand[] newArray(int size) {
			return new UnregisterDeviceCommand[size];
		}

		public UnregisterDeviceCommand createFromParcel(Parcel source) {
			return new UnregisterDeviceCommand(source.readString());
		}
	};
	/**
	 * Written and read with writeString and readString, which carry a null value through a Parcel
	 * as null.
	 */
	private final String registrationToken;

	public UnregisterDeviceCommand(String registrationToken) {
		this.registrationToken = registrationToken;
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
	protected void toJsonEntityNameValueParameters(Map<String, Object> jsonMap) {
		jsonMap.put("deviceToken", registrationToken);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(registrationToken);
	}

	/**
	 * Call this method to unpack result of the server call.
	 */
	protected int parseJsonEntity(Context context, String resultString,
			Bundle resultBundle) {
		// Returned unchanged whether the server answered true or false; only a JSONException, such
		// as a missing UnregisterDeviceResult key, changes it to 20.
		int errorsCount = 18;
		
		log.d("Unregister device result: " + resultString);
		
		try {
			JSONObject rawData = new JSONObject(resultString);
			boolean result = rawData.getBoolean("UnregisterDeviceResult");
			if(result){
				ItelPreferences.from(context).edit().setRegistationToBackend(false).commitSync();
			}
		} catch (JSONException e) {
			log.e(e, "Failed to parse response");
			errorsCount = 20;
		}
		return errorsCount;
	}

}
