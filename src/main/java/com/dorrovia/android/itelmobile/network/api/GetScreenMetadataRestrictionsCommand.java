/*
 * Fetches the user's screen layout restrictions, stores them as one comma-separated string in
 * ItelPreferences and stamps when they were last fetched. The command has no fields, so it adds no
 * request parameters, writes nothing to the Parcel, and createFromParcel simply builds a new
 * instance.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetScreenMetadataRestrictionsCommand extends JsonNetworkCommand {

  private static final String METHOD_PATH = "GetScreenMetadataRestrictions";

  @Override
  protected RequestType getRequestType() {
    return RequestType.GET;
  }

  @Override
  protected String getRequestPath() {
    return METHOD_PATH;
  }

  @Override
  protected int parseJsonEntity(final Context context, final String jsonString,
      final Bundle resultData) {
    log.d("Restrictions: " + jsonString);
    int result = 18;
    try {
      final JSONObject jsonObject = new JSONObject(jsonString);
      final JSONArray jsonArray =
          jsonObject.getJSONArray("GetScreenMetadataRestrictionsResult");
      String list = "";
      if (jsonArray != null) {
        // Each element's toString is appended, followed by a comma except after the last. For
        // example, ["A","B",3] gives A,B,3 and an empty array gives an empty string.
        for (int i = 0; i < jsonArray.length(); i++) {
          list =
              list + jsonArray.get(i).toString()
                  + (i != jsonArray.length() - 1 ? "," : "");
        }
      }
      // The restrictions are saved before the date is stamped; both steps run only when the
      // response parsed, and a JSONException leaves the earlier values and returns 20.
      ItelPreferences.saveUserLayoutRestrictions(context, list);
      ItelPreferences preferences = ItelPreferences.from(context);
      ItelPreferences.Editor editor = preferences.edit();
      editor.setUserLayoutRestrictionsLastGetDate(new Date());
      editor.commitSync();
    } catch (JSONException e) {
      log.e(e, "Failed to parse response");
      result = 20;
    }
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public static final Parcelable.Creator<GetScreenMetadataRestrictionsCommand> CREATOR =
      new Parcelable.Creator<GetScreenMetadataRestrictionsCommand>() {
        @Override
        public GetScreenMetadataRestrictionsCommand[] newArray(int size) {
          return new GetScreenMetadataRestrictionsCommand[size];
        }

        @Override
        public
            GetScreenMetadataRestrictionsCommand
            createFromParcel(Parcel source) {
          return new GetScreenMetadataRestrictionsCommand();
        }
      };

}
