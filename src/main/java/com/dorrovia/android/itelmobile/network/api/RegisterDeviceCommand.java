/*
 * Registers this device's push registration token with the backend through a POST. The JSON body
 * carries a fixed device type and the token. When the reply's RegisterDeviceResult flag is true,
 * the preferences record that registration to the backend succeeded. Only the token is parcelled,
 * because the constructor always sets the device type again.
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

public class RegisterDeviceCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "RegisterDevice";

    /**
     * The device type sent with every registration. The constructor assigns it unconditionally.
     */
    private static final String ANDROID_DEVICE = "1";

    private final String deviceType;
    private final String registrationToken;

    public RegisterDeviceCommand(String registrationToken) {
        this.registrationToken = registrationToken;
        this.deviceType = ANDROID_DEVICE;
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
    protected void toJsonEntityNameValueParameters(Map<String, Object> params) {
        params.put("deviceType", deviceType);
        params.put("deviceToken", registrationToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the token is written. createFromParcel passes that single string back to the
     * constructor, which restores deviceType.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(registrationToken);
    }

    public static final Parcelable.Creator<RegisterDeviceCommand> CREATOR
    = new Parcelable.Creator<RegisterDeviceCommand>() {

        @Override public RegisterDeviceCommand[] newArray(int size) {
            return new RegisterDeviceCommand[size];
        }

        @Override public RegisterDeviceCommand createFromParcel(Parcel in) {
            return new RegisterDeviceCommand(in.readString());
        }
    };

    /**
     * Returns 18 when the flag can be read, whether it is true or false. A false flag leaves
     * preferences unchanged. Returns 20 when the body is not a JSON object, or when
     * RegisterDeviceResult is missing or can't be read as a boolean, since getBoolean throws
     * JSONException in those cases.
     */
    @Override
    protected int parseJsonEntity(Context context, String json, Bundle result) {
        log.d("Register device result: " + json);
        int responseCode = 18;

        try {
            JSONObject jsonObject = new JSONObject(json);
            boolean isSuccessful = jsonObject.getBoolean("RegisterDeviceResult");
            if (isSuccessful) {
                ItelPreferences preferences = ItelPreferences.from(context);
                preferences.edit().setRegistationToBackend(true).commitSync();
            }
        } catch (JSONException e) {
            log.e(e, "Failed to parse response");
            responseCode = 20;
        }

        return responseCode;
    }

}
