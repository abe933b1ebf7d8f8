package com.dorrovia.android.itelmobile.metadata.attribute;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Value visibility condition processes visible if has value or not empty attributes
 */
public abstract class ValueVisibilityCondition extends VisibilityCondition implements Serializable {

    /**
     * Serial version UID for serializable class.
     */
    private static final long serialVersionUID = -6628134606012680130L;

    @SerializedName("hasValue")
    protected String hasValue;

    @SerializedName("notEmpty")
    protected boolean notEmpty;

    /**
     * Get visible if value represented as a string
     * @return visible if value string
     */
    public String getHasValue() {
        return hasValue;
    }

    /**
     * Prepares item value suitable to make Set from. It will split visible if values and put them to the set
     * @return set of hasValue items
     */
    protected Set<String> getVisibleIfValues() {
        // With a null or blank hasValue the set is empty, so no value matches.
        Set<String> values = Collections.emptySet();

        if (hasValue != null) {
            String valuesString = hasValue.trim();

            if (!TextUtils.isEmpty(valuesString)) {
                // "A;B" gives {"A", "B"}. Only the whole string is trimmed, so "A; B" gives {"A",
                // " B"}. Matching is exact and case-sensitive.
                String[] strings = valuesString.split(";");
                values = new HashSet<>(Arrays.asList(strings));
            }
        }

        return values;
    }

    /**
     * Get not empty value
     * @return not empty item value as boolean
     */
    public boolean isNotEmpty() {
        return notEmpty;
    }

    /**
     * Gets actual visible if or not empty value for condition evaluation
     * @return value of attribute
     */
    protected abstract String getValue();

    /**
     * Checks if this visibility condition is satisfied. In general it checks if value is in the list of attributes to be visible.
     * If or not empty - will decide how to process checking algorithm.
     * @return condition status
     */
    @Override
    public boolean checkVisibility () {
        String value = getValue();

        // notEmpty takes precedence, and hasValue is ignored when it is true. A null value is
        // never in the set.
        return isNotEmpty() ? !TextUtils.isEmpty(value) : getVisibleIfValues().contains(value);
    }

}
