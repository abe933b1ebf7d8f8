/*
 * Sends the old and new password as a JSON POST to the ChangePassword method and reports the
 * outcome through the result Bundle. The JsonNetworkCommand overrides supply the request method,
 * path and JSON parameters. Two handlers fill the Bundle: one reads a response body, the other
 * handles a token-expired response. Callers read the Bundle through the static isSuccessful and
 * getNewPassword helpers. The command is Parcelable and carries both passwords in its parcel.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "ChangePassword";

    private static final String NAMESPACE = ChangePasswordCommand.class.getName();

    /**
     * Both keys are prefixed with the fully qualified class name, so they cannot clash with Bundle
     * keys lacking that prefix.
     */
    private static final String IS_CHANGE_SUCCESSFUL = NAMESPACE.concat(".IS_CHANGE_SUCCESSFUL");

    private static final String NEW_PASSWORD = NAMESPACE.concat(".NEW_PASSWORD");

    private String oldPassword;

    private String newPassword;

    public ChangePasswordCommand(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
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
    protected void toJsonEntityNameValueParameters(Map<String, Object> parameters) {
        // These keys are the JSON field names of the request body, and they are lowercase, unlike
        // the ChangePasswordResult key read from the response.
        parameters.put("oldpassword", oldPassword);
        parameters.put("newpassword", newPassword);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel, which reads the strings back as old then
        // new. That is also the constructor's parameter order, so a reordering here would swap the
        // two passwords.
        dest.writeString(oldPassword);
        dest.writeString(newPassword);
    }

    @Override
    protected int customHandleTokenExpiredHttpResponse(Context context, HttpResponse response, Bundle result) throws IOException {
        // A token-expired response still returns 18 with a failed result, but it stores an empty
        // string rather than the attempted new password.
        result.putBoolean(IS_CHANGE_SUCCESSFUL, false);
        result.putString(NEW_PASSWORD, "");
        return 18;
    }

    @Override
    protected int parseJsonEntity(Context context, String entity, Bundle result) {
        log.d("Change password result: " + entity);
        // The status starts at 18 and changes to 20 only when parsing fails. In that case
        // isSuccessful stays false.
        int status = 18;
        boolean isSuccessful = false;
        try {
            JSONObject json = new JSONObject(entity);
            // getBoolean throws JSONException when the key is absent or not a boolean. So
            // {"ChangePasswordResult":true} gives true with status 18, while {} gives false with
            // status 20.
            isSuccessful = json.getBoolean("ChangePasswordResult");
        } catch (JSONException e) {
            status = 20;
            log.e(e,"Failed to parse response");
        }
        result.putBoolean(IS_CHANGE_SUCCESSFUL, isSuccessful);
        // The attempted new password is stored whether or not the change succeeded, so
        // getNewPassword returns it even when isSuccessful is false.
        result.putString(NEW_PASSWORD, newPassword);
        return status;
    }

    /**
     * These readers expect a Bundle filled by this command; when the key was never set, getBoolean
     * yields false and getString yields null.
     */
    public static final boolean isSuccessful(Bundle result) {
        return result.getBoolean(IS_CHANGE_SUCCESSFUL);
    }

    public static final String getNewPassword(Bundle result) {
        return result.getString(NEW_PASSWORD);
    }

    public static final Parcelable.Creator<ChangePasswordCommand> CREATOR = new Parcelable.Creator<ChangePasswordCommand>() {

        @Override
        public ChangePasswordCommand[] newArray(int size) {
            return new ChangePasswordCommand[size];
        }

        @Override
        public ChangePasswordCommand createFromParcel(Parcel source) {
            return new ChangePasswordCommand(source.readString(), source.readString());
        }
    };
}
