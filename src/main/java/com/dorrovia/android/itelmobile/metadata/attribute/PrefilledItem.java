package com.dorrovia.android.itelmobile.metadata.attribute;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Auxiliary class that describes data for auto-population of inputs based on ZIP code
 */
public class PrefilledItem implements Serializable {

    /**
     * The JSON keys keep the zipCode prefix while the fields say prefilled. Renaming a field is
     * fine as long as its annotation stays.
     */
    @SerializedName("zipCodeStateInputItemId")
    protected String prefilledStateInputItemId;

    @SerializedName("zipCodeCityInputItemId")
    protected String prefilledCityInputItemId;

    /**
     * Get prefilled state input item ID
     * @return state input item ID
     */
    public String getPrefilledStateInputItemId() {
        return prefilledStateInputItemId;
    }

    /**
     * Get prefilled city input item ID
     * @return city input item ID
     */
    public String getPrefilledCityInputItemId() {
        return prefilledCityInputItemId;
    }
}
