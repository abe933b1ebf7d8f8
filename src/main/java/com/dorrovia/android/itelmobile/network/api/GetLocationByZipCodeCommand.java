/*
 * Looks up city, state, country and zip for a postal code through the GetInfoByZipcode request and
 * stores the answer in the result Bundle. The constructor fixes the zip code and an optional
 * country, and getRequestParams turns them into query parameters. parseJsonEntity reads the
 * GetInfoByZipcodeResult object. Callers then read the Bundle through the static getters, whose
 * keys are the class name plus a suffix.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationByZipCodeCommand extends JsonNetworkCommand {

  private static final String METHOD_PATH = "GetInfoByZipcode";

  /**
   * Every key is built as the fully qualified class name followed by a suffix such as
   * .CITY_FROM_ZIP_CODE, which keeps these entries apart from other keys in the same Bundle.
   */
  private static final String NAMESPACE =
      GetLocationByZipCodeCommand.class.getName();

  private static final String GET_ZIP_CODE_SUCCESSFUL = NAMESPACE.concat(
      "."+"GET_ZIP_SUCCESSFUL");

  private static final String CITY_FROM_ZIP_CODE = NAMESPACE.concat(
      "."+"CITY_FROM_ZIP_CODE");

  private static final String COUNTRY_KEY_FROM_ZIP_CODE = NAMESPACE.concat(
      "."+"COUNTRY_KEY_FROM_ZIP_CODE");

  private static final String STATE_KEY_FROM_ZIP_CODE = NAMESPACE.concat(
      "."+"STATE_KEY_FROM_ZIP_CODE");

  private static final String ZIP_FROM_ZIP_CODE = NAMESPACE.concat(
      "."+"ZIP_FROM_ZIP_CODE");

  private final String zipCode;

  private String country;


  public GetLocationByZipCodeCommand(final String zipCode) {
    this(zipCode, null);
  }

  public GetLocationByZipCodeCommand(final String zipCode, final String country) {
    this.zipCode = zipCode;
    this.country = country;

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

    // The country is added only when it is neither null nor empty, so the one-argument constructor
    // sends just zipcode.
    if (zipCode != null) {
      params = new HashMap<String, String>(1);
      params.put("zipcode", zipCode);
      if (!TextUtils.isEmpty(country)) {
        params.put("country", country);
      }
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
  public void writeToParcel(final Parcel dest, final int flags) {
    // createFromParcel reads the two strings back in this same order; swapping either side would
    // exchange zip code and country.
    dest.writeString(zipCode);
    dest.writeString(country);

  }

  public static final Parcelable.Creator<GetLocationByZipCodeCommand> CREATOR =
      new Parcelable.Creator<GetLocationByZipCodeCommand>() {
        @Override
        public GetLocationByZipCodeCommand[] newArray(int size) {
          return new GetLocationByZipCodeCommand[size];
        }

        @Override
        public GetLocationByZipCodeCommand createFromParcel(Parcel source) {
          return new GetLocationByZipCodeCommand(source.readString(),
              source.readString());
        }
      };

  @Override
  protected int parseJsonEntity(final Context context, final String jsonString,
      final Bundle resultData) {
    log.d("Zipcode password result: " + jsonString);
    int result = 18;
    boolean zipCodeSuccessful = false;
    String countryKey = null;
    String stateKey = null;
    String zip = null;
    String city = null;
    JSONObject jsonObject = null;
    // The fields are read in order, so a missing key stops parsing at that point. For example, if
    // State is absent, countryKey is set while state, zip and city stay null, the success flag
    // stays false and the result becomes 20.
    try {
      jsonObject = new JSONObject(jsonString);
      jsonObject = jsonObject.getJSONObject("GetInfoByZipcodeResult");
      countryKey = jsonObject.getString("Country");
      stateKey = jsonObject.getString("State");
      zip = jsonObject.getString("Zipcode");
      city = jsonObject.getString("City");
      if (zip != null) {
        zipCodeSuccessful = true;
      }
    } catch (JSONException e) {
      log.e(e, "Failed to parse response");
      result = 20;
    }

    // All five entries are written even after a failure, so every key is present after parsing and
    // holds null or false for the fields that were not read.
    resultData.putBoolean(GET_ZIP_CODE_SUCCESSFUL, zipCodeSuccessful);
    resultData.putString(CITY_FROM_ZIP_CODE, city);
    resultData.putString(COUNTRY_KEY_FROM_ZIP_CODE, countryKey);
    resultData.putString(STATE_KEY_FROM_ZIP_CODE, stateKey);
    resultData.putString(ZIP_FROM_ZIP_CODE, zip);

    return result;
  }

  /**
   * Bundle.getBoolean returns false when the flag is absent, so this is also false for a Bundle
   * this parser never filled.
   */
  public static final boolean isSuccessful(Bundle resultBundle) {
    return resultBundle.getBoolean(GET_ZIP_CODE_SUCCESSFUL);
  }

  public static final String getCityFromZipCode(Bundle resultBundle) {
    return resultBundle.getString(CITY_FROM_ZIP_CODE);
  }

  public static final String getCountryKeyFromZipCode(Bundle resultBundle) {
    return resultBundle.getString(COUNTRY_KEY_FROM_ZIP_CODE);
  }

  public static final String getStateKeyFromZipCode(Bundle resultBundle) {
    return resultBundle.getString(STATE_KEY_FROM_ZIP_CODE);
  }

}
