package com.dorrovia.android.itelmobile.metadata.attribute;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameter for validation rules
 */
public class ValidationRuleParameter implements Serializable {

    /**
     * Serial version UID for this class. Increment this value whenever instance
     * fields related to serialization of class are changed.
     */
    private static final long serialVersionUID = 4693985974174334021L;

    @SerializedName("length")
    private int length;

    @SerializedName("startwith")
    private String startWith;

    /**
     * Get length value
     * @return length number
     */
    public int getLength() {
        return length;
    }

    /**
     * Ge string to start with
     * @return string to start with
     */
    public String getStartWith() {
        return startWith;
    }

    /**
     * Check for this rule parameter
     * @param value value to check with
     * @return true when value suite
     */
    public boolean isValid(String value) {
        // The comparison ignores case via toUpperCase. With startWith "ab" and length 4, "AB12"
        // and "ab12" pass, and "AB1" and "XB12" fail.
        String checkRepresentation = !TextUtils.isEmpty(value) ? value.toUpperCase() : "";
        String thisStartWithRepresentation = !TextUtils.isEmpty(startWith) ? startWith.toUpperCase() : "";

        if (!TextUtils.isEmpty(checkRepresentation)) {
            return checkRepresentation.length() == length && checkRepresentation.startsWith(thisStartWithRepresentation);
        } else {
            // An empty value matches only a parameter with length 0 and no prefix.
            // validateStartsWithAndLength never reaches this branch because it skips empty values.
            return length == 0 && TextUtils.isEmpty(thisStartWithRepresentation);
        }
    }
}
