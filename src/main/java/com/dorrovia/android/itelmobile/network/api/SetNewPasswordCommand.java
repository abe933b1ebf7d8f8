/*
 * Completes a password reset by POSTing the new password, reset code and PIN as JSON fields named
 * newpassword, resetcode and pin. The reply's ResetPasswordFinishResult flag is stored in the
 * result bundle under a class-qualified key, and isSuccessful reads it back. All three strings are
 * parcelled and read back in the same order.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNewPasswordCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "ResetPasswordFinish";

    private static final String NAMESPACE = SetNewPasswordCommand.class.getName();

    private static final String IS_RESET_FINISH_SUCCESSFUL = NAMESPACE + ".IS_RESET_FINISH_SUCCESSFUL";

    private String newPassword;
    private String resetCode;
    private String pinCode;

    /**
     * pinCode may be null. The field then keeps its default null and is put into the request body
     * as a null value.
     */
    public SetNewPasswordCommand(String newPassword, String resetCode, String pinCode) {
        this.newPassword = newPassword;
        this.resetCode = resetCode;
        if (pinCode != null) this.pinCode = pinCode;
    }

    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.POST;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    /**
     * Values go into the parameter map as given, including nulls.
     */
    @Override
    protected void toJsonEntityNameValueParameters(Map<String, Object> params) {
        params.put("newpassword", newPassword);
        params.put("resetcode", resetCode);
        params.put("pin", pinCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here (password, reset code, PIN) must match the three reads in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newPassword);
        dest.writeString(resetCode);
        dest.writeString(pinCode);
    }

    public static final Parcelable.Creator<SetNewPasswordCommand> CREATOR
    = new Parcelable.Creator<SetNewPasswordCommand>() {

        @Override
        public SetNewPasswordCommand[] newArray(int size) {
            return new SetNewPasswordCommand[size];
        }

        @Override
        public SetNewPasswordCommand createFromParcel(Parcel source) {
            return new SetNewPasswordCommand(
                     source.readString(), source.readString(), source.readString());
        }
    };

    /**
     * The bundle always receives the flag. If parsing fails, the flag stays false and the code
     * becomes 20. Otherwise the code is 18 and the flag is the server's value.
     */
    @Override
    protected int parseJsonEntity(Context context, String json, Bundle result) {
        log.d("Settings new password result: " + json);
        int responseCode = 18;
        boolean isSuccessful = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            isSuccessful = jsonObject.getBoolean("ResetPasswordFinishResult");
        } catch (JSONException e) {
            log.e(e, "Failed to parse response");
            responseCode = 20;
        }
        result.putBoolean(IS_RESET_FINISH_SUCCESSFUL, isSuccessful);
        return responseCode;
    }


    /**
     * No default is passed, but Bundle.getBoolean(key) already returns false for a missing key, so
     * this behaves like ResetPasswordCommand.isSuccessful.
     */
    public static final boolean isSuccessful(Bundle resultData) {
        return resultData.getBoolean(IS_RESET_FINISH_SUCCESSFUL);
    }
}
