/*
 * Asks the backend to start a password reset for a login or email via GET, sending the value as
 * the loginOrEmail query parameter. The reply's ResetPasswordRequestResult flag is stored in the
 * result bundle under a class-qualified key, and callers read it back through isSuccessful. The
 * login or email string is the only parcelled state.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "ResetPasswordRequest";

    private static final String NAMESPACE = ResetPasswordCommand.class.getName();

    /**
     * Prefixing the key with the class name keeps it distinct from keys that other commands put in
     * a result bundle.
     */
    private static final String IS_RESET_SUCCESSFUL = NAMESPACE + ".IS_RESET_SUCCESSFUL";

    private String loginOrEmail;

    public ResetPasswordCommand(String loginOrEmail) {
        this.loginOrEmail = loginOrEmail;
    }

    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.GET;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    /**
     * When the value is null, the base class's parameters are used instead, so no loginOrEmail
     * parameter is added.
     */
    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params;
        if (loginOrEmail != null) {
            params = new HashMap<String, String>(1);
            params.put("loginOrEmail", loginOrEmail);
        } else {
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
        dest.writeString(loginOrEmail);
    }

    public static final Parcelable.Creator<ResetPasswordCommand> CREATOR
    = new Parcelable.Creator<ResetPasswordCommand>() {

        @Override
        public ResetPasswordCommand[] newArray(int size) {
            return new ResetPasswordCommand[size];
        }

        @Override
        public ResetPasswordCommand createFromParcel(Parcel source) {
            return new ResetPasswordCommand(source.readString());
        }
    };

    /**
     * The bundle always receives the flag. If parsing fails, the flag stays false and the code
     * becomes 20. Otherwise the code is 18 and the flag is whatever the server returned.
     */
    @Override
    protected int parseJsonEntity(Context context, String json, Bundle result) {
        log.d("Reset result: " + json);
        int responseCode = 18;
        boolean isSuccessful = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            isSuccessful = jsonObject.getBoolean("ResetPasswordRequestResult");
        } catch (JSONException e) {
            log.e(e, "Failed to parse response");
            responseCode = 20;
        }
        result.putBoolean(IS_RESET_SUCCESSFUL, isSuccessful);
        return responseCode;
    }

    /**
     * Defaults to false when the key is absent, for example for a bundle filled by a different
     * command.
     */
    public static final boolean isSuccessful(Bundle resultData) {
        return resultData.getBoolean(IS_RESET_SUCCESSFUL, false);
    }

}
