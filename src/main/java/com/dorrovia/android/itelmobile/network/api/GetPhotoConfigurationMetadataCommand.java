/*
 * Downloads photo position configuration metadata changed since an optional date and replaces the
 * local photo_configuration_metadata table with it. The request sends the date as lastUpdate when
 * one exists. parseJsonEntity reads GetPositionConfigurationMetadataResult as a JSON string and
 * converts it with Gson into PhotoConfigurationMetadata objects. It then clears the table, bulk
 * inserts each object's ContentValues through the ContentResolver and stamps the sync date in
 * ItelPreferences. The date is the only field written to the Parcel.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.DBUtils;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationMetadata;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotoConfigurationMetadataCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "GetPositionConfigurationMetadata";

    /**
     * Null leaves the request parameters to the superclass.
     */
    private Date changedSinceDate;

    public GetPhotoConfigurationMetadataCommand(final Date changedSinceDate) {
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

    public static final Parcelable.Creator<GetPhotoConfigurationMetadataCommand> CREATOR = new Parcelable.Creator<GetPhotoConfigurationMetadataCommand>() {
        @Override
        public GetPhotoConfigurationMetadataCommand[] newArray(int size) {
            return new GetPhotoConfigurationMetadataCommand[size];
        }

        @Override
        public GetPhotoConfigurationMetadataCommand createFromParcel(Parcel source) {
            return new GetPhotoConfigurationMetadataCommand((Date) source.readSerializable());
        }
    };

    @Override
    protected int parseJsonEntity(final Context context, final String jsonString,
            final Bundle resultData) {
        log.d("Carrier exclusions response: " + jsonString);
        int result = 18;
        try {
            final JSONObject jsonObject =
                    new JSONObject(jsonString);

            // The result value is a string that itself holds the JSON array; Gson parses it with a
            // TypeToken so the elements come back as PhotoConfigurationMetadata.
            final String jsonMetadataArrayString = jsonObject
                    .getString("GetPositionConfigurationMetadataResult");
            Type type =
                    new TypeToken<List<PhotoConfigurationMetadata>>() {
                    }.getType();
            List<PhotoConfigurationMetadata> photoConfigurations =
                    GsonHolder.GSON.fromJson(jsonMetadataArrayString, type);

            // A null or empty list leaves the existing rows in place. Only a list with at least
            // one entry clears the table first, so the new set replaces the old rows instead of
            // adding to them.
            if (photoConfigurations != null && !photoConfigurations.isEmpty()) {
                // This table name and the one given to ItelContract.content must stay the same, or
                // rows would be cleared in one place and inserted in another.
                DBUtils.clearTable(context, "photo_configuration_metadata");
                List<ContentValues> photoConfigurationValuesList =
                        new ArrayList<ContentValues>(photoConfigurations.size());
                for (PhotoConfigurationMetadata photoConfiguration : photoConfigurations) {
                    photoConfigurationValuesList.add(photoConfiguration.getContentValues());
                }

                ContentResolver contentResolver = context.getContentResolver();
                // bulkInsert takes an array, so the list is copied into one of exactly its size;
                // the returned count is only logged.
                int insertedPhotoConfigurationsCount =
                        contentResolver.bulkInsert(
                                ItelContract
                                        .content("photo_configuration_metadata"),
                                photoConfigurationValuesList
                                        .toArray(new
                                                ContentValues[photoConfigurationValuesList.size()]));
                log.d("Inserted photo configurations count: " + insertedPhotoConfigurationsCount);
            }

            // Reached whenever the JSON parse succeeded, including when the list was empty, so the
            // sync date advances even when no rows changed.
            ItelPreferences preferences = ItelPreferences.from(context);
            ItelPreferences.Editor editor = preferences.edit();
            editor.setPhotoConfigurationMetadataLastSyncDate(new Date());
            editor.commitSync();
        } catch (JSONException e) {
            log.e(e, "Failed to parse json response");
            result = 20;
        }
        return result;
    }

}
