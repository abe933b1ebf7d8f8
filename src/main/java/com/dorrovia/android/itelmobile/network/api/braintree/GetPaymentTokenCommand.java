/*
 * Sends a GET request to "GetPaymentToken" and reads a JSON response whose "GetPaymentTokenResult"
 * member is a list of Key/Value pairs. parseJsonEntity flattens those pairs into a map and copies
 * the "token" and "error" values into the result Bundle under class-prefixed keys. Callers then
 * read them back with getToken and getException. The command has no fields, so parceling writes
 * nothing and the creator just builds a new instance.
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

public class GetPaymentTokenCommand extends JsonNetworkCommand {
    /**
     * Prefixing the Bundle keys with the class name keeps them apart from other entries that may
     * share the same result Bundle.
     */
    private static final String NAMESPACE = GetPaymentTokenCommand.class.getName();
    private static final String TOKEN = NAMESPACE.concat(".TOKEN");
    private static final String ERROR = NAMESPACE.concat(".EXCEPTION");

    private static final String METHOD_PATH = "GetPaymentToken";
    /**
     * Key values looked up among the response pairs, as opposed to the prefixed Bundle keys above.
     */
    private static final String TOKEN_KEY = "token";
    private static final String ERROR_KEY = "error";


    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.GET;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        // Adds nothing to the base class's parameters; the request carries no inputs of its own.
        return super.getRequestParams();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Left empty because the command holds no state; createFromParcel matches this by reading
     * nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    protected int parseJsonEntity(Context context, String responseEntity, Bundle resultData) {
        log.d("GetPaymentTokenResult result: " + responseEntity);

        final Gson gson = GsonHolder.GSON;
        final GetDictionariesResult result = gson.fromJson(responseEntity, GetDictionariesResult.class);

        // If the list is missing or empty, nothing is stored, so both getters return null.
        if (result.dictionaries != null) {
            int size = result.dictionaries.size();
            if (size > 0) {
                // Duplicate keys keep the last value:
                // [{"Key":"token","Value":"a"},{"Key":"token","Value":"b"}] stores "b". A key that
                // never appears stores null.
                HashMap<String, String> properties = new HashMap<String, String>();
                for (int i = 0; i < size; i++) {
                    GetPaymentTokenResult token = result.dictionaries.get(i);
                    properties.put(token.key, token.value);
                }

                resultData.putString(TOKEN, properties.get(TOKEN_KEY));
                resultData.putString(ERROR, properties.get(ERROR_KEY));
            }
        }
        // The same value is returned whether or not any pairs were found.
        return 18;
    }

    //Result

    public static final String getToken(final Bundle resultData) {
        // Null when parseJsonEntity stored no token or the response had no "token" pair.
        return resultData.getString(TOKEN);
    }

    public static final String getException(final Bundle resultData) {
        return resultData.getString(ERROR);
    }



    //readers

    private static class GetDictionariesResult {
        @SerializedName("GetPaymentTokenResult")
        List<GetPaymentTokenResult> dictionaries;
    }

    private static class GetPaymentTokenResult {
        @SerializedName("Key")
        String key;

        @SerializedName("Value")
        String value;
    }

    //creators

    public static final Parcelable.Creator<GetPaymentTokenCommand> CREATOR = new Parcelable.Creator<GetPaymentTokenCommand>() {
        @Override
        public GetPaymentTokenCommand[] newArray(int size) {
            return new GetPaymentTokenCommand[size];
        }

        @Override
        public GetPaymentTokenCommand createFromParcel(Parcel source) {
            // Reads nothing from the parcel, matching the empty writeToParcel.
            return new GetPaymentTokenCommand();
        }
    };
}
