/*
 * Posts the given member settings to the UpdateMember endpoint and stores the server's boolean
 * answer in the result bundle, where callers read it through isSuccessful. The settings map is
 * copied at construction and travels through a parcel together with the user id. When the body is
 * built, the user's camera configs, if present, are loaded from storage and added to that map
 * under "CameraConfigs".
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.model.UserCameraConfig;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserSettingsCommand extends JsonNetworkCommand {

    private static final String NAMESPACE = UpdateUserSettingsCommand.class.getName();

	private static final String METHOD_PATH = "UpdateMember";
	private static final String IS_UPDATE_SETTIGS_SUCCESSFUL = NAMESPACE + ".IS_UPDATE_SUCCESSFUL";

	/**
	 * The map is filled from the constructor argument, so later changes to the caller's map do not
	 * reach the request. writeToParcel serializes it, so its values must be Serializable.
	 */
	private final HashMap<String, Object> userSettings = new HashMap<String, Object>();
	private final long userId;

	public UpdateUserSettingsCommand(long userId, Map<String, Object> userSetings){
		this.userId = userId;
		this.userSettings.putAll(userSetings);
	}

	public static final Parcelable.Creator<UpdateUserSettingsCommand> CREATOR = new Parcelable.Creator<UpdateUserSettingsCommand>() {

		@Override
		public UpdateUserSettingsCommand[] newArray(int size) {
			return new UpdateUserSettingsCommand[size];
		}

		@SuppressWarnings("unchecked")
		@Override
		public UpdateUserSettingsCommand createFromParcel(Parcel source) {
			long usrId = source.readLong();
			HashMap<String, Object> usrSettings = (HashMap<String, Object>) source.readSerializable();
			return new UpdateUserSettingsCommand(usrId ,usrSettings);
		}

	};

	@Override
	protected NetworkCommand.RequestType getRequestType() {
		return NetworkCommand.RequestType.POST;
	}

	@Override
	protected String getRequestPath(){
		return METHOD_PATH;
	}

	@Override
	protected String toJsonEntity(Context context) {
		Map<String, Object> params = new HashMap<String, Object>(1);

		User user = User.load(context, userId);
		List<UserCameraConfig> userCameraConfigs = user.getCameraConfigs();
		// This writes into the field itself, so the camera configs are also parceled if the
		// command is written to a parcel afterwards.
		if(userCameraConfigs != null) {
			userSettings.put("CameraConfigs", userCameraConfigs);
		}

		// The resulting body has the form {"member": {settings}}.
		params.put("member", userSettings);
		return GsonHolder.GSON.toJson(params);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeSerializable(userSettings);
	}

	@Override
	protected int parseJsonEntity(Context context, String response, Bundle resultData) {
		log.d("Update result: " + response);
		int resultCode = 18;
        // The flag stays false when parsing fails, so isSuccessful reports false both for a
        // negative answer and for an unreadable response.
        boolean isSuccessful = false;
		try {
			JSONObject rootJson = new JSONObject(response);
		    isSuccessful = rootJson.getBoolean("UpdateMemberResult");
		} catch (JSONException e) {
			log.e(e, "Failed to parse response");
			resultCode = 20;
		}
        // The flag is written on every path, including a parse failure.
        resultData.putBoolean(IS_UPDATE_SETTIGS_SUCCESSFUL, isSuccessful);
		return resultCode;
	}

    /**
     * Returns false when the bundle lacks the key, for example a bundle this command never filled.
     */
    public static final boolean isSuccessful(Bundle resultBundle) {
        return resultBundle.getBoolean(IS_UPDATE_SETTIGS_SUCCESSFUL, false);
    }
}
