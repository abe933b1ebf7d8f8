package com.dorrovia.android.itelmobile.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.dorrovia.android.itelmobile.ui.claim.InsuredActivity;

import java.util.regex.Pattern;

public final class ValidationUtils {

    /**
     * Ten digits, as "(123) 456-7890" (the form the phone fields write), "123-456-7890" or
     * "1234567890".
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\(?\\d{3}\\)?[ .-]?\\d{3}[ .-]?\\d{4}");
    private static final Pattern US_ZIP_PATTERN = Pattern.compile("\\d{5}(-\\d{4})?");
    private static final Pattern CANADA_ZIP_PATTERN = Pattern.compile("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d");
    private static final Pattern ENGLAND_ZIP_PATTERN = Pattern.compile("[A-Za-z]{1,2}\\d[A-Za-z\\d]? ?\\d[A-Za-z]{2}");

    public static boolean isEmailValid(final String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(final String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    public static boolean isFaxValid(final String fax) {
        return isPhoneValid(fax);
    }

    /**
     * Checks the code against the country's format, keyed as in the "Countries" dictionary: "U"
     * 12345 or 12345-6789, "C" A1A 1A1, "E" a UK postcode such as SW1A 1AA. Any other country
     * only needs a non-empty code.
     */
    public static boolean isZipValid(final String zip, final String countryKey) {
        if (TextUtils.isEmpty(zip)) {
            return false;
        }
        if (InsuredActivity.COUNTRY_USA_CODE.equalsIgnoreCase(countryKey)) {
            return US_ZIP_PATTERN.matcher(zip).matches();
        } else if (InsuredActivity.COUNTRY_CANADA_CODE.equalsIgnoreCase(countryKey)) {
            return CANADA_ZIP_PATTERN.matcher(zip).matches();
        } else if (InsuredActivity.COUNTRY_ENG_CODE.equalsIgnoreCase(countryKey)) {
            return ENGLAND_ZIP_PATTERN.matcher(zip).matches();
        }
        return true;
    }

    /**
     * True when the whole value matches the regular expression.
     */
    public static boolean matchesToPattern(final String regex, final String value) {
        return Pattern.compile(regex).matcher(value).matches();
    }

    private ValidationUtils() {
        // intentionally empty
    }
}
