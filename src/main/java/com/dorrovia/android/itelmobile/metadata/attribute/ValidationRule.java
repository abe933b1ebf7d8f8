/*
 * Gson fills the fields of a ValidationRule from JSON, and validateValue sends the value to the
 * one private check that matches ruleType. Each check returns null when the value passes, or a new
 * ValidationError that points back to this rule for its message and severity. The Numeric, RegExp
 * and StartWithAndLength checks let an empty string pass, so only Required makes a value
 * mandatory.
 */
package com.dorrovia.android.itelmobile.metadata.attribute;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.utils.ValidationUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Validation rules
 */
public class ValidationRule implements Serializable {

    /**
     * Serial version UID for this class. Increment this value whenever instance
     * fields related to serialization of class are changed.
     */
    private static final long serialVersionUID = 2038808647688386222L;

    /**
     * Rule type name
     */
    public enum ValidationRuleType {
        @SerializedName("Required")
        REQUIRED("Required"),
        @SerializedName("Numeric")
        NUMERIC("Numeric"),
        @SerializedName("NotEqual")
        NOT_EQUAL("NotEqual"),
        @SerializedName("StartWithAndLength")
        STARTS_WITH_AND_LENGTH("StartWithAndLength"),
        @SerializedName("RegExp")
        REG_EXP("RegExp");

        public final String name;

        /**
         * Find validation rule type by name
         * @param name is ruleType in string representation
         * @return type
         */
        public static ValidationRuleType forName(String name) {
            // forName does a linear search on the wire name and returns null for an unknown or
            // null name, because equals(null) is false.
            for (ValidationRuleType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }

        private ValidationRuleType(String name) {
            this.name = name;
        }
    }

    @SerializedName("id")
    private String ruleId;

    @SerializedName("ruleName")
    private ValidationRuleType ruleType;

    @SerializedName("value")
    private String ruleValue;

    @SerializedName("message")
    private String failureMessage;

    /**
     * ValidationError.isValidationFailureReason returns this flag, so a false value makes a failed
     * rule a warning and not a blocking error.
     */
    @SerializedName("error")
    private boolean isError;

    @SerializedName("parameters")
    private List<ValidationRuleParameter> parameters;

    /**
     * Get the problem text
     * @return failure message
     */
    public String getFailureMessage() {
        return failureMessage;
    }

    /**
     * Get whether the rule is an error
     * @return isError true if rule should be an error
     */
    public boolean isError() {
        return isError;
    }

    /**
     * Get type of rule
     * @return rule type
     */
    public ValidationRuleType getRuleType() {
        return ruleType;
    }

    /**
     * Verify if object contains validation error by rule
     *
     * @param value object to be validated
     * @return null if value is valid, error otherwise
     */
    public ValidationError validateValue(Object value) {
        ValidationError error;
        // ruleType must be set before this call, since a switch on a null enum throws
        // NullPointerException.
        switch (ruleType) {
            case REQUIRED:
                error = validateRequired(value);
                break;
            case NUMERIC:
                error = validateNumeric(value);
                break;
            case NOT_EQUAL:
                error = validateNotEqual(value);
                break;
            case STARTS_WITH_AND_LENGTH:
                error = validateStartsWithAndLength(value);
                break;
            case REG_EXP:
                error = validateRegExp(value);
                break;
            default:
                error = null;
        }
        return error;
    }

    private ValidationError validateRegExp(Object value) {
        boolean isValid = true;
        // A null or non-String value is not matched, so it passes, and an empty string passes
        // through the isEmpty test.
        if (value instanceof String) {
            String strValue = (String) value;
            isValid = TextUtils.isEmpty(strValue) || ValidationUtils.matchesToPattern(ruleValue, strValue);
        }
        if (!isValid) {
            return validationError();
        }
        return null;
    }

    private ValidationError validateRequired(Object value) {
        // A non-null object that is not a String always passes, while null and "" both fail.
        if (value instanceof String) {
            String strValue = (String) value;
            if (TextUtils.isEmpty(strValue)) {
                return validationError();
            }
        } else if (value == null) {
            return validationError();
        }
        return null;
    }

    private ValidationError validateNumeric(Object value) {
        // A null value also throws here, since instanceof is false for null. For example "12a"
        // fails, and "" passes.
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Numeric rules are supported only for string values");
        }
        String strValue = (String) value;
        if (!TextUtils.isEmpty(strValue)) {
            if (!TextUtils.isDigitsOnly(strValue)) {
                return validationError();
            }
        }
        return null;
    }

    private ValidationError validateNotEqual(Object value) {
        // With no rule value, only a null input fails. Otherwise String.equals is used, so an
        // Integer 5 never equals a rule value of "5" and passes.
        if (ruleValue == null) {
            if (value == null) {
                return validationError();
            }
        } else {
            if (ruleValue.equals(value)) {
                return validationError();
            }
        }
        return null;
    }

    private ValidationError validateStartsWithAndLength(Object value) {
        // A null value passes the cast and the isEmpty test, so it is valid.
        if (value != null && !(value instanceof String)) {
            throw new IllegalArgumentException("Numeric rules are supported only for string values");
        }
        String strValue = (String) value;
        if (!TextUtils.isEmpty(strValue)) {
            boolean result = false;
            // One matching parameter is enough. For example, with a single parameter of length 5
            // and startwith "AB", the value "ab123" passes because the match ignores case, and
            // "AB12" fails because its length is 4.
            for (ValidationRuleParameter parameter : parameters) {
                if (parameter.isValid(strValue)) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                return validationError();
            }
        }

        return null;
    }

    /**
     * The new error has no layout item, so the caller must call setLayoutItem before
     * getValidatedControlIdentifier is used.
     */
    private ValidationError validationError() {
        return new ValidationError(this);
    }

}
