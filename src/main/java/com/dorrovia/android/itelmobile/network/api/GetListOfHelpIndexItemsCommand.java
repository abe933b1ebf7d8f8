/*
 * Asks the server for help index items changed since a date, then starts a HelpTask with the
 * returned array and the local help directory. The date is either passed in directly or parsed
 * from a string with DateUtils' default format. getRequestParams formats it back into the
 * timeStamp parameter. Both the Date and the string travel through the Parcel, and
 * createFromParcel hands them back to the constructor, which uses the Date when it is non-null.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.DateUtils;
import com.dorrovia.android.itelmobile.utils.cache.HelpTask;
import com.dorrovia.android.itelmobile.utils.cache.LocalFilesUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetListOfHelpIndexItemsCommand extends JsonNetworkCommand {
    
    private static final String METHOD_PATH = "GetListOfHelpIndexItems";
    
    /**
     * Null when no Date was given and dateStr could not be parsed; getRequestParams then leaves
     * the parameters to the superclass.
     */
    private Date changedSinceDate;

    public GetListOfHelpIndexItemsCommand(final Date changedSinceDate,
            final String dateStr) {

        this.dateStr = dateStr;
        if (changedSinceDate == null) {
            try {
                this.changedSinceDate = DateUtils.getDefaultDateFormat().parse(
                        dateStr);
            } catch (final ParseException e) {
                e.printStackTrace();
            }
        } else {
            this.changedSinceDate = changedSinceDate;
        }

    }

    /**
     * Kept only so the command can be rebuilt from a Parcel; the request itself is built from
     * changedSinceDate.
     */
    private String dateStr;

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

        // With a date, the request gets two entries: timeStamp, holding the date formatted with
        // the same default format used to parse dateStr, and device set to android. Without one,
        // the superclass decides.
        if (changedSinceDate != null) {
            params = new HashMap<String, String>(1);
            params.put("timeStamp", DateUtils
                    .getDefaultDateFormat().format(changedSinceDate));
            params.put("device", "android");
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
        // The write order must match createFromParcel, which reads the Date first and then the
        // string.
        dest.writeSerializable(changedSinceDate);
        dest.writeString(dateStr);
    }

    public static final Parcelable.Creator<GetListOfHelpIndexItemsCommand> CREATOR = new Parcelable.Creator<GetListOfHelpIndexItemsCommand>() {
        @Override
        public GetListOfHelpIndexItemsCommand[] newArray(int size) {
            return new GetListOfHelpIndexItemsCommand[size];
        }

        @Override
        public GetListOfHelpIndexItemsCommand createFromParcel(Parcel source) {
            return new GetListOfHelpIndexItemsCommand((Date) source
                    .readSerializable(), source.readString());
        }
    };

    @Override
    protected int parseJsonEntity(final Context context, final String jsonString,
            final Bundle resultData) {
        log.d("Get ListOfHelpIndexItems result: " + jsonString);
        int result = 18;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            log.e(e, "Failed to parse json response");
        }

        if (jsonObject != null) {
            try {
                // A missing or non-array GetListOfHelpsToUpdateResult throws here and turns the
                // result into 20.
                JSONArray jsonArray = jsonObject
                        .getJSONArray("GetListOfHelpsToUpdateResult");
                if (jsonArray != null) {
                    String helpPath = LocalFilesUtils.getInstance()
                            .getLocalHelpFilesBaseDirUrl();
                    // The task gets the raw array and the base directory and is handed to
                    // AsyncUtils.execute, so its outcome does not change the value returned here.
                    HelpTask downloadHelpTask = new HelpTask(jsonArray, helpPath);
                    AsyncUtils.execute(downloadHelpTask, (Void[]) null);
                }
            } catch (JSONException e) {
                log.e(e, "Failed to parse json response");
                result = 20;
            }
        }

        return result;

    }

}
