/*
 * Fetches screen metadata changed since an optional date, saves it through MetadataProvider and
 * records the sync time in ItelPreferences. getRequestParams sends the date as lastUpdate when one
 * was given; otherwise the superclass chooses the parameters. parseJsonEntity reads
 * GetScreensMetadataResult as a string holding a JSON array and turns it into SampleMetadata
 * objects with the shared Gson instance. The sync date moves forward only after a successful save
 * or an empty result. The date is the only state carried through the Parcel.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.metadata.MetadataProvider;
import com.dorrovia.android.itelmobile.metadata.SampleMetadata;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMetadataCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "GetScreensMetadata";

    /**
     * Null means no lastUpdate parameter; written as a Serializable, a null comes back from the
     * Parcel as null.
     */
    private Date changedSinceDate;

    public GetMetadataCommand(final Date changedSinceDate) {
        this.changedSinceDate = changedSinceDate;
    }

    @Override
    protected RequestType getRequestType() {
        return RequestType.GET;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params;

        if (changedSinceDate != null) {
            params = new HashMap<String, String>(1);
            params.put("lastUpdate", DateUtils
                    .getDefaultDateFormat().format(changedSinceDate));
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
        dest.writeSerializable(changedSinceDate);
    }

    public static final Parcelable.Creator<GetMetadataCommand> CREATOR = new Parcelable.Creator<GetMetadataCommand>() {
        @Override
        public GetMetadataCommand[] newArray(int size) {
            return new GetMetadataCommand[size];
        }

        @Override
        public GetMetadataCommand createFromParcel(Parcel source) {
            return new GetMetadataCommand((Date) source.readSerializable());
        }
    };

    @Override
    protected int parseJsonEntity(final Context context, final String jsonString,
            final Bundle resultData) {
        log.d("Get Metadata result: " + jsonString);
        // Returns 20 if the body is not JSON, the result key is missing or saving fails, otherwise
        // 18. A body that is not JSON is logged, returns 20 and leaves the sync date untouched.
        int result = 18;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            log.e(e, "Failed to parse json response");
            result = 20;
        }

        if (jsonObject != null) {
            try {
                final String jsonMetadataArrayString = jsonObject
                        .getString("GetScreensMetadataResult");
                // An empty result string skips the Gson conversion and the save, so the result
                // stays 18.
                if (!TextUtils.isEmpty(jsonMetadataArrayString)) {
                    // The anonymous TypeToken subclass keeps SampleMetadata in its generic
                    // signature, which Gson needs to build list elements of that type instead of
                    // generic maps.
                    final Type type = new TypeToken<List<SampleMetadata>>() {
                    }.getType();
                    final List<SampleMetadata> metadataArray = GsonHolder.GSON
                            .fromJson(jsonMetadataArrayString, type);
                    boolean success = MetadataProvider.saveMetadata(context,
                            metadataArray);
                    if (success) {
                        log.d("Wrote metadata to file successfuly");
                    } else {
                        log.d("Failed to write metadata to file");
                        result = 20;
                    }
                }
                // This runs whenever the result key was read, unless saving failed.
                if (result != 20) {
                    ItelPreferences preferences = new ItelPreferences(context);
                    ItelPreferences.Editor editor = preferences.edit();
                    // The stored date comes from the device clock at parse time, not from the
                    // server response.
                    editor.setMetadataLastSyncDate(new Date());
                    editor.commitSync();
                }

            } catch (JSONException e) {
                // A missing GetScreensMetadataResult key lands here, with nothing saved and the
                // sync date unchanged.
                log.e(e, "Failed to parse json response");
                result = 20;
            }
        }

        return result;
    }

}
