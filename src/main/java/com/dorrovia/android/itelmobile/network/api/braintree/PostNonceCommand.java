/*
 * Posts four string values as a JSON body to "PayBill" and reads a "PayBillResult" list of
 * Key/Value pairs from the reply. The "message" and "error" values go into the result Bundle under
 * class-prefixed keys, and the static getters read them back. The four fields are written to a
 * parcel in a fixed order, and the creator reads them back in that same order into the
 * constructor.
 */
package com.dorrovia.android.itelmobile.network.api.braintree;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostNonceCommand extends JsonNetworkCommand {

    private static final String NAMESPACE = PostNonceCommand.class.getName();
    /**
     * Class-name prefixes keep these Bundle entries distinct from keys written by other commands.
     */
    private static final String MESSAGE = NAMESPACE.concat(".MESSAGE");
    private static final String ERROR = NAMESPACE.concat(".EXCEPTION");

    private static final String METHOD_PATH = "PayBill";
    private static final String MESSAGE_KEY = "message";
    private static final String ERROR_KEY = "error";

    /**
     * These four values are both the request body and the parcel payload, so they must stay in
     * step with the request body fields, writeToParcel and createFromParcel.
     */
    private String carrierName;
    private String sampleTypeID;
    private String sampleID;
    private String paymentNonce;

    public PostNonceCommand(String carrierName, String sampleTypeID, String sampleID, String paymentNonce) {
        this.carrierName = carrierName;
        this.sampleTypeID = sampleTypeID;
        this.sampleID = sampleID;
        this.paymentNonce = paymentNonce;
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
        // These strings become the member names in the JSON request body.
        parameters.put("carrierName", carrierName);
        parameters.put("sampleTypeID", sampleTypeID);
        parameters.put("sampleID", sampleID);
        parameters.put("paymentNonce", paymentNonce);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the argument order in createFromParcel: carrierName,
        // sampleTypeID, sampleID, paymentNonce.
        dest.writeString(carrierName);
        dest.writeString(sampleTypeID);
        dest.writeString(sampleID);
        dest.writeString(paymentNonce);
    }

    @Override
    protected int parseJsonEntity(Context context, String responseEntity, Bundle resultData) {

        final Gson gson = GsonHolder.GSON;
        final GetDictionariesResult result = gson.fromJson(responseEntity, GetDictionariesResult.class);

        // Requires the response to contain "PayBillResult", because dictionaries is used here
        // without a null check.
        int size = result.dictionaries.size();
        if (size > 0) {
            // A later pair with the same Key overwrites an earlier one. Keys other than "message"
            // and "error" are collected but never read.
            HashMap<String, String> properties = new HashMap<String, String>();
            for (int i = 0; i < size; i++) {
                PostNonceResult item = result.dictionaries.get(i);
                properties.put(item.key, item.value);
            }

            resultData.putString(MESSAGE, properties.get(MESSAGE_KEY));
            resultData.putString(ERROR, properties.get(ERROR_KEY));
        }
        // The same value is returned whether the list was empty or not.
        return 18;
    }

    //Result


    public static final String getMessage(final Bundle resultData) {
        return resultData.getString(MESSAGE);
    }

    public static final String getException(final Bundle resultData) {
        return resultData.getString(ERROR);
    }

    public static final boolean isSuccessful(final Bundle result) {
        // Success means no non-null "error" value was stored. An empty list, or
        // {"Key":"error","Value":null}, therefore counts as successful.
        return getException(result) == null;
    }


    //readers

    private static class GetDictionariesResult {
        @SerializedName("PayBillResult")
        List<PostNonceResult> dictionaries;
    }

    private static class PostNonceResult {
        @SerializedName("Key")
        String key;

        @SerializedName("Value")
        String value;
    }

    public static final Parcelable.Creator<PostNonceCommand> CREATOR = new Parcelable.Creator<PostNonceCommand>() {
        @Override
        public PostNonceCommand[] newArray(int size) {
            return new PostNonceCommand[size];
        }

        @Override
        public PostNonceCommand createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four reads fill the constructor
            // parameters in the order writeToParcel wrote them.
            return new PostNonceCommand(source.readString(), source.readString(), source.readString(), source.readString());
        }
    };
}
