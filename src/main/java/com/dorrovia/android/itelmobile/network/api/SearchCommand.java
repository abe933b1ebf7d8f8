/*
 * Runs a paginated claim search over GET, sending the pattern, prescription, page number, page
 * size and active flag as query parameters. The PaginatedSearchResult list in the response is
 * parsed with Gson into Claim objects. That list is handed to ItelApplication's static
 * setSearchResult instead of the result bundle, so callers read the page from there. All five
 * constructor values are parcelled in constructor order.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "PaginatedSearch";

    private final String pattern;
    private final String prescription;

    private final int pageNumber;
    private final int pageSize;
    private final boolean isActive;

    public SearchCommand(String pattern, String prescription, int pageNumber, int pageSize, boolean isActive) {
        this.pattern = pattern;
        this.prescription = prescription;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.isActive = isActive;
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
     * Every value is sent as text: the numbers go through String.valueOf and the flag becomes
     * "true" or "false". For example, page 2 with 20 items of active claims gives pageNumber=2,
     * pageSize=20 and active=true. A null pattern or prescription is put into the map as a null
     * value.
     */
    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("search", pattern);
        params.put("prescription", prescription);
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        params.put("active", String.valueOf(isActive));
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the reads in createFromParcel: two strings, then three ints. The
     * boolean is stored as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pattern);
        dest.writeString(prescription);

        dest.writeInt(pageNumber);
        dest.writeInt(pageSize);
        dest.writeInt(isActive ? 1 : 0);
    }

    public static final Parcelable.Creator<SearchCommand> CREATOR
    = new Parcelable.Creator<SearchCommand>() {

        @Override
        public SearchCommand[] newArray(int size) {
            return new SearchCommand[size];
        }

        // Java evaluates arguments left to right, so the reads follow the write order. Any
        // positive int read for the last value becomes true.
        @Override
        public SearchCommand createFromParcel(Parcel source) {
            return new SearchCommand(
                    source.readString(),
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt() > 0 ? true : false);
        }
    };

    /**
     * Returns 18 whenever parsing succeeds. Gson exceptions for malformed JSON are not caught
     * here.
     */
    @Override
    protected int parseJsonEntity(Context context, String json, Bundle result) {
        log.d("Search result: " + json);
        int responseCode = 18;
        
        GetSearchResult searchResult = GsonHolder.GSON.fromJson(json, GetSearchResult.class);
        final ItelApplication application = (ItelApplication) context.getApplicationContext();
        ItelApplication.setSearchResult(searchResult.claims);
        return responseCode;
    }

    /**
     * Gson target for the response. The claims are read from the "PaginatedSearchResult" key, and
     * a missing key passes a null list to setSearchResult.
     */
    private static class GetSearchResult {
        @SerializedName("PaginatedSearchResult")
        List<Claim> claims;
    }
}
