/*
 * Describes one input control of a dynamic form: its settings come from JSON field names on the
 * annotated fields, and its entered value lives in the current sample test, keyed by inputKey.
 * getItemView picks a view class from inputType and binds it back to this item. For combo boxes
 * the item builds its option keys and values from a dictionary, filtered by the sample test,
 * carrier exclusions, the user's role and, for cascading combos, the values chosen in sibling
 * items of the parent section; the index helpers locate the stored or default value in that list.
 * validateInput reads the stored value, can write the default back, and runs the configured rules.
 * onAfterDeserialization must run before getLayoutItemByInputKey, because it fills inputKey when
 * the JSON omits it.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.carrier.CarrierConfiguration;
import com.dorrovia.android.itelmobile.dict.DictionaryDataKeyValuePair;
import com.dorrovia.android.itelmobile.metadata.attribute.KeyboardType;
import com.dorrovia.android.itelmobile.metadata.attribute.PrefilledItem;
import com.dorrovia.android.itelmobile.metadata.attribute.ValidationError;
import com.dorrovia.android.itelmobile.metadata.attribute.ValidationRule;
import com.dorrovia.android.itelmobile.metadata.layout.section.CascadingComboboxSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.SectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.view.BarcodeLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.CascadingComboboxLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.ComboBoxLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.DoubleComboBoxLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.InputLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.PhoneTextFieldLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.PrefillingTextFieldLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.RadioGroupLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.SearchTextFieldLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.TextFieldComboBoxLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.TextFieldLayoutItemView;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents UI Item. Not a section.
 */
public class InputLayoutItem extends LayoutItem implements Serializable {
    //region Fields
    public static final String SERVICELEVEL_ON_SITE = "1";
    /**
     * These dictionary keys are compared both with the keys of the MobileOnSiteServiceLevel
     * dictionary and with the serviceLevel string of each carrier configuration entry; a same-day
     * or twenty-four-hour match also becomes the test's base service level.
     */
    public static final String SERVICELEVEL_SAMEDAY = "4";
    public static final String SERVICELEVEL_THIRTY = "3";
    public static final String SERVICELEVEL_TWENTY_FOUR_HOUR = "5";

    /**
     * Fixed stream version for Java serialization; changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 2529897734699059933L;

    @SerializedName("length")
    protected Integer inputAllowedLength;

    /**
     * Fallback value: shown when nothing is stored, used to locate the initial dictionary index,
     * and written into the sample test by validateInput when the stored value is empty.
     */
    @SerializedName("defaultValue")
    protected String inputDefaultValue;

    /**
     * Key under which the sample test stores this item's value; onAfterDeserialization sets it to
     * layoutItemId when the JSON leaves it out.
     */
    @SerializedName("inputKey")
    protected String inputKey;

    /**
     * Read by isMultiline; null or 1 means a single-line field.
     */
    @SerializedName("maxRows")
    protected Integer inputMaxLines;

    @SerializedName("maxValue")
    protected Float inputMaxValue;

    @SerializedName("minValue")
    protected Float inputMinValue;

    /**
     * Drives getItemView and the compound and related-combo checks; getItemView needs it set,
     * since a switch on a null enum throws NullPointerException.
     */
    @SerializedName("inputType")
    protected InputLayoutItemType inputType;

    @SerializedName("inputDecimalPoints")
    protected Integer inputDecimalPoints;

    @SerializedName("validationRules")
    protected List<ValidationRule> validationRules;

    /**
     * Selects the branch in getInputDictionaryKeysAndValues; three dictionary names get special
     * filtering and any other name is returned unfiltered.
     */
    @SerializedName("sourceDictionary")
    protected String inputValuesDictionaryKey;

    /**
     * Comma-separated layout item ids of sibling items in the same cascading section whose values
     * restrict this item's options; split does not trim, so the ids must be written without spaces
     * after the commas.
     */
    @SerializedName("sourceDictionaryCondition")
    protected String sourceDictionaryCondition;

    @SerializedName("prefillItemId")
    protected PrefilledItem prefilledItem;

    /**
     * The only field with a setter, so it can be set from JSON or changed at run time.
     */
    @SerializedName("zipCountryCode")
    private String zipCountryCode;

    @SerializedName("label")
    protected String inputLabel;

    @SerializedName("keyboardType")
    protected KeyboardType keyboardType;

    /**
     * For a related combo box, the dictionary column whose values serve as option keys; when this
     * item is a condition for a sibling, it is also the column the sibling's query filters on.
     */
    @SerializedName("dictionaryKey")
    protected String dictionaryKey;

    /**
     * Optional display column for related combo boxes; when empty, getInputDictionaryValues falls
     * back to dictionaryKey, making keys and values the same.
     */
    @SerializedName("dictionaryDisplayText")
    protected String dictionaryDisplayText;

    /**
     * Tags of the carrier serviceLevels JSON, which has the shape
     * {"configurations":[{"contactType":...,"sampleTypeID":...,"serviceLevel":...}]}.
     */
    private static final String TAG_CONFIGURATIONS = "configurations";

    private static final String TAG_SERVICELEVEL = "serviceLevel";

    private static final String TAG_SAMPLETYPEID = "sampleTypeID";

    private static final String TAG_CONTACTTYPE = "contactType";

    //endregion Fields

    //region LayoutItem interface implementation

    @Override
    public LayoutItemView getItemView(Context context) {
        // Numeric, decimal and plain text inputs share one text field view; any type not listed
        // falls back to the generic input view.
        InputLayoutItemView itemView;
        switch (inputType) {
            case NUMERIC_FIELD:
            case DECIMAL_FIELD:
            case TEXT_FIELD:
                itemView = new TextFieldLayoutItemView(context);
                break;
            case ZIP_CODE_FIELD:
                itemView = new PrefillingTextFieldLayoutItemView(context);
                break;
            case PHONE_NUMBER_FIELD:
                itemView = new PhoneTextFieldLayoutItemView(context);
                break;
            case COMBO_BOX:
                itemView = new ComboBoxLayoutItemView(context);
                break;
            case RADIO_GROUP:
                itemView = new RadioGroupLayoutItemView(context);
                break;
            case COMPOUND_DOUBLE_COMBO_BOX:
                itemView = new DoubleComboBoxLayoutItemView(context);
                break;
            case COMPOUND_TEXT_FIELD_COMBO_BOX:
                itemView = new TextFieldComboBoxLayoutItemView(context);
                break;
            case SEARCH_TEXT_FIELD:
                itemView = new SearchTextFieldLayoutItemView(context);
                break;
            case BARCODE:
                itemView = new BarcodeLayoutItemView(context);
                break;
            case RELATED_COMBO_BOX:
                itemView = new CascadingComboboxLayoutItemView(context);
                break;
            default:
                itemView = new InputLayoutItemView(context);
                break;

        }
        // Binds the view to this item so it can read the settings and values it shows.
        itemView.setLayoutItem(this);
        return itemView;
    }

    //endregion LayoutItem interface implementation


    //region Getters

    public String getInputKey() {
        return inputKey;
    }

    public String getInputLabel() {
        return inputLabel;
    }

    public InputLayoutItemType getInputType() {
        return inputType;
    }

    /**
     * True only when the JSON supplied a prefill item.
     */
    public boolean withPrefilledItem() {
        return prefilledItem != null;
    }

    public boolean isZipCodeField() {
        return getInputType() == InputLayoutItemType.ZIP_CODE_FIELD;
    }

    public boolean isPhoneField() {
        return getInputType() == InputLayoutItemType.PHONE_NUMBER_FIELD;
    }


    public PrefilledItem getPrefilledItem() {
        return prefilledItem;
    }

    public String getInputValuesDictionaryKey() {
        return inputValuesDictionaryKey;
    }

    public String getInputDefaultValue() {
        return inputDefaultValue;
    }

    /**
     * For example maxRows 3 gives true, while maxRows 1 or an absent value gives false.
     */
    public boolean isMultiline() {
        return inputMaxLines != null && inputMaxLines > 1;
    }

    public String getDictionaryKey() {
        return dictionaryKey;
    }

    public Integer getInputMaxLines() {
        return inputMaxLines;
    }

    /**
     * Returns the JSON "length" value unchanged, which may be null.
     */
    public Integer getMaxLength() {
        return inputAllowedLength;
    }

    public Float getInputMaxValue() {
        return inputMaxValue;
    }

    public Float getInputMinValue() {
        return inputMinValue;
    }

    public Integer getInputDecimalPoints() {
        return inputDecimalPoints;
    }
    //endregion Getters

    //region Visibility
    @Override
    public boolean isVisible() {
        boolean isVisible = super.isVisible();
        // The SampleCarrier input is hidden from adjusters, but only when the superclass would
        // show it; this never shows an item the superclass hides.
        return (isVisible && "SampleCarrier".equals(inputKey)) ? !getUser().isAdjuster() : isVisible;
    }
    //endregion Visibility

    //region Compound input

    public boolean isCompound() {
        // An input counts as compound as soon as it has any child items; validateInput skips its
        // own rule checks for such items.
        return childItems != null && childItems.size() > 0;
    }

    public InputLayoutItem getCompoundFirstInputItem() {
        // Both compound accessors need at least two children, and each child must be an
        // InputLayoutItem or the cast throws ClassCastException.
        if (childItems == null || childItems.size() < 2) {
            throw new IllegalStateException("Compound control should have more than 2 child items");
        }

        return (InputLayoutItem) childItems.get(0);
    }

    public InputLayoutItem getCompoundSecondInputItem() {
        if (childItems == null || childItems.size() < 2) {
            throw new IllegalStateException("Compound control should have more than 2 child items");
        }

        return (InputLayoutItem) childItems.get(1);
    }

    //endregion Compound input

    //region Dictionaries
    public String getInputItemDisplayValue() {
        // Only null falls back to the default; a stored empty string is returned as is.
        String value = getSampleTest().getInputItemValueForKey(inputKey);
        if (value == null) {
            value = inputDefaultValue;
        }
        return value;
    }


    /**
     * Starts from the full MobileSampleServiceType dictionary, drops the keys the carrier excludes
     * for this sample type, and keeps dictionary order; an empty result means every service type
     * is excluded.
     */
    private List<String> getAvailableSampleServiceTypesForSampleType(String carrier, String sampleType) {
        List<String> excludedSampleServiceTypes =
                getCarrierDataProvider().getExcludedSampleServiceTypesForSampleType(carrier, sampleType);
        List<DictionaryDataKeyValuePair> serviceTypeKeyValues =
                getDictionaryDataProvider().getDictionaryData("MobileSampleServiceType").getDictionaryKeyValues();
        List<String> result = new LinkedList<>();
        for (DictionaryDataKeyValuePair serviceTypeKeyValue : serviceTypeKeyValues) {
            if (!excludedSampleServiceTypes.contains(serviceTypeKeyValue.key)) {
                result.add(serviceTypeKeyValue.key);
            }
        }
        return result;
    }

    /**
     * Mirror of the service-type helper: the full Mobile_SampleType dictionary minus the carrier's
     * exclusions for this service type.
     */
    private List<String> getAvailableSampleTypesForServiceType(String carrier, String serviceType) {
        List<String> excludedSampleTypes =
                getCarrierDataProvider().getExcludedSampleTypesForServiceType(carrier, serviceType);
        List<DictionaryDataKeyValuePair> sampleTypeKeyValues =
                getDictionaryDataProvider().getDictionaryData("Mobile_SampleType").getDictionaryKeyValues();
        List<String> result = new LinkedList<>();
        for (DictionaryDataKeyValuePair sampleTypeKeyValue : sampleTypeKeyValues) {
            if (!excludedSampleTypes.contains(sampleTypeKeyValue.key)) {
                result.add(sampleTypeKeyValue.key);
            }
        }
        return result;
    }

    /**
     * Adjusters get the first key, in the map's own iteration order, of the carrier-exclusions
     * map, or an empty string when the map is empty; other users get the carrier stored in the
     * sample test.
     */
    private String getCarrierName() {
        String carrierName = "";
        if (getUser().isAdjuster()) {
            List<String> exclusions = new ArrayList<>(getCarrierDataProvider().getCarrierNamesWithExclusions().keySet());
            if (!exclusions.isEmpty()) {
                carrierName = exclusions.get(0);
            }
        } else {
            carrierName = getSampleTest().getSampleCarrier();
        }
        return carrierName;

    }

    /**
     * Each call rebuilds the option list from the providers, and the service-level branch also
     * updates the test's base service level, so every index lookup repeats this work and that side
     * effect.
     */
    public List<DictionaryDataKeyValuePair> getInputDictionaryKeysAndValues() {
        List<DictionaryDataKeyValuePair> list;
        if ("Mobile_SampleType".equals(inputValuesDictionaryKey)) {
            List<DictionaryDataKeyValuePair> sampleTypeKeyValues = getDictionaryDataProvider()
                    .getDictionaryData(inputValuesDictionaryKey)
                    .getDictionaryKeyValues();
            // Once both types are chosen, the full dictionary is offered with no filtering.
            if (getSampleTest().serviceAndSampleTypesSpecified()) {
                list = sampleTypeKeyValues;
            } else {
                // Only sample types the metadata defines for the current test type are candidates.
                Set<String> availableMetadataSampleTypes = new HashSet<>(getMetadataProvider().getAvailableSampleTypes(getSampleTest().getTestType()));
                String carrierName = getCarrierName();
                String sampleServiceType = getSampleTest().getTestType();
                List<String> excludedSampleTypes = getCarrierDataProvider()
                        .getExcludedSampleTypesForServiceType(carrierName, sampleServiceType);
                list = new LinkedList<>();
                for (DictionaryDataKeyValuePair sampleTypeKeyValue : sampleTypeKeyValues) {
                    // A sample type is kept if the metadata allows it, the carrier does not
                    // exclude it for the current service type, and either that exclusion list is
                    // empty or some service type stays available for it. For example, with keys A,
                    // B, C, metadata allowing A and B, and B excluded, B and C are dropped and A
                    // stays if the carrier leaves A at least one service type.
                    if (availableMetadataSampleTypes.contains(sampleTypeKeyValue.key) &&
                            !excludedSampleTypes.contains(sampleTypeKeyValue.key) &&
                            (excludedSampleTypes.isEmpty() ||
                                    !getAvailableSampleServiceTypesForSampleType(carrierName, sampleTypeKeyValue.key).isEmpty())) {
                        list.add(sampleTypeKeyValue);
                    }
                }
            }
        } else if ("MobileSampleServiceType".equals(inputValuesDictionaryKey)) {
            // Symmetric to the sample-type branch, filtering service types by the current sample
            // type.
            List<DictionaryDataKeyValuePair> serviceTypeKeyValues = getDictionaryDataProvider()
                    .getDictionaryData(inputValuesDictionaryKey)
                    .getDictionaryKeyValues();
            if (getSampleTest().serviceAndSampleTypesSpecified()) {
                list = serviceTypeKeyValues;
            } else {
                Set<String> availableMetadataServiceTypes = new HashSet<>(
                        getMetadataProvider().getAvailableServiceTypes(getSampleTest().getSampleType()));
                String company;
                // Here adjusters filter by their own company, while the sample-type branch uses
                // getCarrierName.
                if (getUser().isAdjuster()) {
                    company = getUser().getCompany();
                } else {
                    company = getSampleTest().getSampleCarrier();
                }
                String sampleType = getSampleTest().getSampleType();
                List<String> excludedSampleServiceTypes = getCarrierDataProvider()
                        .getExcludedSampleServiceTypesForSampleType(company, sampleType);
                list = new LinkedList<>();
                for (DictionaryDataKeyValuePair serviceTypeKeyValue : serviceTypeKeyValues) {
                    // A service type is kept if the metadata allows it for the sample type, it is
                    // not excluded, and either nothing is excluded or it still has at least one
                    // available sample type for this company.
                    if (availableMetadataServiceTypes.contains(serviceTypeKeyValue.key)
                            && !excludedSampleServiceTypes.contains(serviceTypeKeyValue.key)
                            && (excludedSampleServiceTypes.isEmpty() ||
                            !getAvailableSampleTypesForServiceType(company, serviceTypeKeyValue.key).isEmpty())) {
                        list.add(serviceTypeKeyValue);
                    }
                }
            }
        } else if ("MobileOnSiteServiceLevel".equals(inputValuesDictionaryKey)) {
            // The list starts empty and is filled only when a sample type is set; with no sample
            // type the field offers no service levels.
            List<DictionaryDataKeyValuePair> serviceLevelKeyValues = getDictionaryDataProvider()
                    .getDictionaryData(inputValuesDictionaryKey)
                    .getDictionaryKeyValues();
            list = new LinkedList<>();
            SampleTest currentTest = getSampleTest();
            if (currentTest.getTestCarrier() != null) {
                String serviceLevels = "";
                // A null serviceLevels string becomes empty, which skips the filtering block and
                // leaves the list empty; the default company master is consulted only when the
                // carrier has a non-empty string.
                if (currentTest.getTestCarrier().getServiceLevels() != null) {
                    serviceLevels = currentTest.getTestCarrier().getServiceLevels();
                }
                if (currentTest.getSampleType() != null && !serviceLevels.isEmpty()) {
                    // Each flag scans the carrier JSON once for an entry matching this user's
                    // contact type, the test's sample type and that level.
                    boolean allowThirtyMinute = thirtyMinuteAvailableForUserAndSampleType(
                            currentTest.getTestCarrier().getServiceLevels(), currentTest);
                    boolean allowSameDay = sameDayAvailableForUserAndSampleType(
                            currentTest.getTestCarrier().getServiceLevels(), currentTest);
                    boolean allowTwentyFourHour = twentyFourHourAvailableForUserAndSampleType(
                            currentTest.getTestCarrier().getServiceLevels(), currentTest);
                    for (DictionaryDataKeyValuePair serviceLevelKeyValue : serviceLevelKeyValues) {
                        if ((serviceLevelKeyValue.key.equals(SERVICELEVEL_SAMEDAY) && allowSameDay)
                                || (serviceLevelKeyValue.key.equals(SERVICELEVEL_THIRTY) && allowThirtyMinute)
                                || (serviceLevelKeyValue.key.equals(SERVICELEVEL_TWENTY_FOUR_HOUR) && allowTwentyFourHour)) {
                            // The base level is set for every same-day or twenty-four-hour match,
                            // so when both match, the one later in dictionary order is the value
                            // left.
                            if (serviceLevelKeyValue.key.equals(SERVICELEVEL_SAMEDAY) || serviceLevelKeyValue.key.equals(
                                    SERVICELEVEL_TWENTY_FOUR_HOUR)) {
                                currentTest.setBaseServiceLevel(serviceLevelKeyValue.key);
                            }
                            list.add(serviceLevelKeyValue);
                        }
                    }
                    // If the carrier's own configuration allows no level, the default company
                    // master's configuration decides instead.
                    if (list.isEmpty()) {
                        fillResultKeyValueWithDefaultCompanyMasterServiceLevels(list, serviceLevelKeyValues, currentTest);
                    }
                }
            } else if (currentTest.getSampleType() != null) {
                // With no carrier on the test, the default company master decides directly.
                fillResultKeyValueWithDefaultCompanyMasterServiceLevels(list, serviceLevelKeyValues, currentTest);
            }
        } else {
            // Any other dictionary is returned exactly as the provider supplies it.
            list = getDictionaryDataProvider().getDictionaryData(inputValuesDictionaryKey).getDictionaryKeyValues();
        }
        return list;
    }

    /**
     * Appends to the list passed in rather than returning a new one, using the same matching and
     * base-level rule as the carrier branch; if no configuration exists for the default company
     * master name, the list is left unchanged.
     */
    private void fillResultKeyValueWithDefaultCompanyMasterServiceLevels(List<DictionaryDataKeyValuePair> resultKeyValues,
                                                                         List<DictionaryDataKeyValuePair> serviceLevelKeyValues,
                                                                         SampleTest currentTest) {
        CarrierConfiguration defaultMaster = getCarrierDataProvider().getCarrierConfigurationForName(
                getCarrierDataProvider().getDefaultCompanyMaster());
        if (defaultMaster != null) {
            Boolean allowThirtyMinute = thirtyMinuteAvailableForUserAndSampleType(
                    defaultMaster.getServiceLevels(), currentTest);
            Boolean allowSameDay = sameDayAvailableForUserAndSampleType(
                    defaultMaster.getServiceLevels(), currentTest);
            Boolean allowTwentyFourHour = twentyFourHourAvailableForUserAndSampleType(
                    defaultMaster.getServiceLevels(), currentTest);
            for (DictionaryDataKeyValuePair serviceLevelKeyValue : serviceLevelKeyValues) {
                if ((serviceLevelKeyValue.key.equals(SERVICELEVEL_SAMEDAY) && allowSameDay)
                        || (serviceLevelKeyValue.key.equals(SERVICELEVEL_THIRTY) && allowThirtyMinute)
                        || (serviceLevelKeyValue.key.equals(SERVICELEVEL_TWENTY_FOUR_HOUR) && allowTwentyFourHour)) {
                    if (serviceLevelKeyValue.key.equals(SERVICELEVEL_SAMEDAY) || serviceLevelKeyValue.key.equals(
                            SERVICELEVEL_TWENTY_FOUR_HOUR)) {
                        currentTest.setBaseServiceLevel(serviceLevelKeyValue.key);
                    }
                    resultKeyValues.add(serviceLevelKeyValue);
                }
            }
        }
    }


    /**
     * Vendors and Indadj users match entries whose contactType equals either of those titles,
     * ignoring case; adjusters match entries whose contactType equals their own user-type title;
     * other users never match. Any JSONException, such as bad JSON or an entry missing a tag, ends
     * the scan and returns false, so entries after a malformed one are not checked. The caller
     * must ensure the test's sample type is non-null.
     */
    private boolean thirtyMinuteAvailableForUserAndSampleType(String serviceLevels, SampleTest currentTest) {
        boolean thirtyMinutesAvailable = false;
        try {
            JSONArray configurations = new JSONObject(serviceLevels).getJSONArray(TAG_CONFIGURATIONS);
            String userType = getUser().getUserType().getTitle();
            for (int i = 0; i < configurations.length(); i++) {
                JSONObject jo = configurations.getJSONObject(i);
                if (getUser().isVendor() || getUser().isIndadj()) {
                    if ((jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(User.UserType.VENDOR.getTitle())
                            || jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(User.UserType.INDADJ.getTitle()))
                            && currentTest.getSampleType().equals(jo.getString(TAG_SAMPLETYPEID))
                            && jo.getString(TAG_SERVICELEVEL).equals(SERVICELEVEL_THIRTY)) {
                        return true;
                    }
                } else if (getUser().isAdjuster() && jo.getString(TAG_CONTACTTYPE).equals(userType)
                        && currentTest.getSampleType().equals(jo.getString(TAG_SAMPLETYPEID))
                        && jo.getString(TAG_SERVICELEVEL).equals(SERVICELEVEL_THIRTY)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.d("JSON Exception", e.toString());
        }
        return thirtyMinutesAvailable;
    }

    /**
     * Same matching as the thirty-minute check, for the twenty-four-hour level.
     */
    private boolean twentyFourHourAvailableForUserAndSampleType(String serviceLevels, SampleTest currentTest) {
        boolean twentyFourHourAvailable = false;
        try {
            JSONArray configurations = new JSONObject(serviceLevels).getJSONArray(TAG_CONFIGURATIONS);
            String userType = getUser().getUserType().getTitle();
            for (int i = 0; i < configurations.length(); i++) {
                JSONObject jo = configurations.getJSONObject(i);
                if (getUser().isVendor() || getUser().isIndadj()) {
                    if ((jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(User.UserType.VENDOR.getTitle())
                            || jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(User.UserType.INDADJ.getTitle()))
                            && currentTest.getSampleType().equals(jo.getString(TAG_SAMPLETYPEID))
                            && jo.getString(TAG_SERVICELEVEL).equals(SERVICELEVEL_TWENTY_FOUR_HOUR)) {
                        return true;
                    }
                } else if (getUser().isAdjuster() && jo.getString(TAG_CONTACTTYPE).equals(userType)
                        && currentTest.getSampleType().equals(jo.getString(TAG_SAMPLETYPEID))
                        && jo.getString(TAG_SERVICELEVEL).equals(SERVICELEVEL_TWENTY_FOUR_HOUR)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.d("JSON Exception", e.toString());
        }
        return twentyFourHourAvailable;
    }

    /**
     * Same matching as the other level checks, for the same-day level, except that the adjuster's
     * contact type is compared ignoring case.
     */
    private boolean sameDayAvailableForUserAndSampleType(String serviceLevels, SampleTest currentTest) {
        boolean sameDayAvailable = false;
        try {
            JSONArray configurations = new JSONObject(serviceLevels).getJSONArray(TAG_CONFIGURATIONS);
            String userType = getUser().getUserType().getTitle();
            for (int i = 0; i < configurations.length(); i++) {
                JSONObject jo = configurations.getJSONObject(i);
                if (getUser().isVendor() || getUser().isIndadj()) {
                    if ((jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(User.UserType.VENDOR.getTitle())
                            || jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(User.UserType.INDADJ.getTitle()))
                            && currentTest.getSampleType().equals(jo.getString(TAG_SAMPLETYPEID))
                            && jo.getString(TAG_SERVICELEVEL).equals(SERVICELEVEL_SAMEDAY)) {
                        return true;
                    }
                } else if (getUser().isAdjuster() && jo.getString(TAG_CONTACTTYPE).equalsIgnoreCase(userType)
                        && currentTest.getSampleType().equals(jo.getString(TAG_SAMPLETYPEID))
                        && jo.getString(TAG_SERVICELEVEL).equals(SERVICELEVEL_SAMEDAY)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.d("JSON Exception", e.toString());
        }
        return sameDayAvailable;
    }

    /**
     * Related combo boxes take their keys from the cascading query on dictionaryKey; all other
     * inputs take the keys of the filtered key/value list in the same order, so the index of a key
     * also locates its display value.
     */
    public List<String> getInputDictionaryKeys() {
        List<String> resultArray;
        if (isRelatedComboBox()) {
            resultArray = getConditionalInputDictionaryDataItemsValues(dictionaryKey);
        } else {
            List<DictionaryDataKeyValuePair> dataItemKeyValues = getInputDictionaryKeysAndValues();
            resultArray = new ArrayList<>(dataItemKeyValues.size());
            for (DictionaryDataKeyValuePair keyValue : dataItemKeyValues) {
                resultArray.add(keyValue.key);
            }
        }
        return resultArray;
    }

    /**
     * Built in the same order as getInputDictionaryKeys, so the same index yields a key and its
     * display text.
     */
    public List<String> getInputDictionaryValues() {
        List<String> resultArray;
        if (isRelatedComboBox()) {
            if (!TextUtils.isEmpty(dictionaryDisplayText)) {
                resultArray = getConditionalInputDictionaryDataItemsValues(dictionaryDisplayText);
            } else {
                resultArray = getConditionalInputDictionaryDataItemsValues(dictionaryKey);
            }
        } else {
            List<DictionaryDataKeyValuePair> dataItemKeyValues = getInputDictionaryKeysAndValues();
            resultArray = new ArrayList<>(dataItemKeyValues.size());
            for (DictionaryDataKeyValuePair keyValue : dataItemKeyValues) {
                resultArray.add(keyValue.value);
            }
        }
        return resultArray;
    }

    /**
     * Looks up another item of the same cascading section by layout item id; throws unless this
     * item's parent is a cascading combobox section.
     */
    private InputLayoutItem getSiblingInputItem(String itemId) {
        if (!isCascadingComboboxSectionChild()) {
            throw new RuntimeException("It's not CascadingComboboxSectionChild");
        }
        CascadingComboboxSectionLayoutItem sectionParentItem = (CascadingComboboxSectionLayoutItem) parentItem;
        return (InputLayoutItem) sectionParentItem.getLayoutItemById(itemId);
    }

    /**
     * Each condition id names a sibling, and the sibling's stored value becomes a filter on that
     * sibling's dictionary column. For example, condition "a,b" with stored values "1" and "2"
     * queries this column with {aColumn:"1", bColumn:"2"}. If any condition sibling has no value,
     * the result is empty, so a dependent combo stays empty until every item it depends on is
     * chosen.
     */
    private List<String> getConditionalInputDictionaryDataItemsValues(String dictionaryKey) {
        if (!isCascadingComboboxSectionChild()) {
            throw new RuntimeException("It's not CascadingComboboxSectionChild");
        }
        CascadingComboboxSectionLayoutItem sectionParentItem = (CascadingComboboxSectionLayoutItem) parentItem;
        List<String> conditionItems = getInputValuesDictionaryConditions();
        Map<String, String> conditions = new HashMap<>(conditionItems.size());
        List<String> list;
        for (String conditionItem : conditionItems) {
            InputLayoutItem item = getSiblingInputItem(conditionItem);
            String value = getSampleTest().getInputItemValueForKey(item.getInputKey());
            if (TextUtils.isEmpty(value)) {
                list = Collections.emptyList();
                return list;
            }
            conditions.put(item.getDictionaryKey(), value);
        }
        list = getDictionaryDataProvider().getDictionaryDataColumnValues(dictionaryKey,
                sectionParentItem.getSourceDictionaryKey(), conditions);
        return list;
    }

    public void resetDependentItems() {
        // Clears only the direct dependents, meaning siblings whose condition list names this
        // item's id; their empty values then empty the option lists of items that depend on them
        // in turn.
        if (!isCascadingComboboxSectionChild()) {
            throw new RuntimeException("It's not CascadingComboboxSectionChild");
        }

        CascadingComboboxSectionLayoutItem sectionParentItem = (CascadingComboboxSectionLayoutItem) parentItem;
        for (InputLayoutItem childItem : sectionParentItem.getInputChildItems()) {
            if (childItem != this) {
                if (childItem.getInputValuesDictionaryConditions().contains(layoutItemId)) {
                    getSampleTest().setInputValue(childItem.getInputKey(), "");
                    log.d("Reset dependent items");
                }
            }
        }
    }

    /**
     * Only the first child of a compound double combobox gets an index; the combined value is read
     * under the parent's inputKey. For example "12.5" looks up "12", and "0" looks up "0"; an
     * empty stored value falls back to the default's index, and the second child always gets -1.
     */
    public int getIndexOfDisplayIntegralValueInDictionary() {
        if (!isCompoundDoubleComboboxChild()) {
            throw new IllegalStateException("This's not Child of CompoundDoubleCombobox.");
        }

        int selectedValueIndex = -1;
        if (isCompoundDoubleComboboxFirstItem()) {
            String inputItemValueKey = getSampleTest().getInputItemValueForKey(((InputLayoutItem) parentItem).inputKey);
            if (!TextUtils.isEmpty(inputItemValueKey)) {
                int dotIndex = inputItemValueKey.indexOf(".");
                if (dotIndex > -1) {
                    String integralValue = inputItemValueKey.substring(0, dotIndex);
                    selectedValueIndex = getIndexOfValueInInputDictionaryForKey(integralValue);
                } else if (inputItemValueKey.equals("0")) {
                    selectedValueIndex = getIndexOfValueInInputDictionaryForKey("0");
                }
            } else {
                selectedValueIndex = getIndexOfDefaultValueInInputDictionary();
            }
        }
        return selectedValueIndex;
    }

    /**
     * Only the second child gets an index. The fractional part is kept with a leading zero: "12.5"
     * looks up "0.5", a value with no dot looks up "0", and "12.000" becomes "0.000", which is
     * turned into "0". Unlike the validation path, the fraction is not padded here.
     */
    public int getIndexOfDisplayDecimalValueInDictionary() {
        if (!isCompoundDoubleComboboxChild()) {
            throw new IllegalStateException("This is not a child of CompoundDoubleCombobox.");
        }

        int selectedValueIndex = -1;
        if (isCompoundDoubleComboboxSecondItem()) {
            String inputItemValueKey = getSampleTest().getInputItemValueForKey(((InputLayoutItem) parentItem).inputKey);
            if (!TextUtils.isEmpty(inputItemValueKey)) {
                int dotIndex = inputItemValueKey.indexOf(".");
                String decimalValue = dotIndex > -1 ? "0" + inputItemValueKey.substring(dotIndex) : "0";
                if (decimalValue.equals("0.000")) {
                    decimalValue = "0";
                }
                selectedValueIndex = getIndexOfValueInInputDictionaryForKey(decimalValue);
            } else {
                selectedValueIndex = getIndexOfDefaultValueInInputDictionary();
            }
        }
        return selectedValueIndex;
    }

    /**
     * Returns -1 when neither the stored value nor the default is among the current dictionary
     * keys.
     */
    public int getIndexOfDisplayValueInInputDictionary() {
        String inputItemValueKey = getSampleTest().getInputItemValueForKey(inputKey);

        int selectedValueIndex;
        if (!TextUtils.isEmpty(inputItemValueKey)) {
            selectedValueIndex = getIndexOfValueInInputDictionaryForKey(inputItemValueKey);
        } else {
            selectedValueIndex = getIndexOfDefaultValueInInputDictionary();
        }

        return selectedValueIndex;
    }

    private int getIndexOfDefaultValueInInputDictionary() {
        // With no default value the index is -1, meaning nothing is selected.
        return inputDefaultValue != null ? getIndexOfValueInInputDictionaryForKey(inputDefaultValue) : -1;
    }

    /**
     * Builds a fresh key list on every call, so the result follows the current sample-test state;
     * -1 means the key is not among the options.
     */
    public int getIndexOfValueInInputDictionaryForKey(String key) {
        int index = getInputDictionaryKeys().indexOf(key);
        return index;
    }
    //endregion Dictionaries


    //region Deserialization

    @Override
    public void onAfterDeserialization() {
        // The superclass step runs first; inputKey then defaults to the item's id so that every
        // input has a storage key.
        super.onAfterDeserialization();
        if (inputKey == null) {
            inputKey = layoutItemId;
        }
    }

    /**
     * Returns this item when its inputKey matches and otherwise delegates to the superclass;
     * String.equals on a null inputKey would throw, so onAfterDeserialization must have run first.
     */
    @Override
    public LayoutItem getLayoutItemByInputKey(String inputKey) {
        return !this.inputKey.equals(inputKey) ? super.getLayoutItemByInputKey(inputKey) : this;
    }

    //endregion Deserialization

    //region Private

    private boolean isCompoundDoubleComboBox() {
        // Called on the parent to decide whether its children split one value into two combos.
        return inputType == InputLayoutItemType.COMPOUND_DOUBLE_COMBO_BOX;
    }

    private boolean isRelatedComboBox() {
        return inputType == InputLayoutItemType.RELATED_COMBO_BOX;
    }

    /**
     * Null or empty gives an empty list; otherwise the comma-separated ids come back in order,
     * untrimmed, as a fixed-size list.
     */
    private List<String> getInputValuesDictionaryConditions() {
        return !TextUtils.isEmpty(sourceDictionaryCondition) ?
                Arrays.asList(sourceDictionaryCondition.split(","))
                : Collections.<String>emptyList();
    }

    /**
     * True only when the parent is an input item whose type is COMPOUND_DOUBLE_COMBO_BOX.
     */
    private boolean isCompoundDoubleComboboxChild() {
        boolean compoundDoubleComboBox;
        if (parentItem != null && parentItem.getLayoutItemType() == LayoutItemType.INPUT_ITEM) {
            InputLayoutItem inputParentItem = (InputLayoutItem) parentItem;
            compoundDoubleComboBox = inputParentItem.isCompoundDoubleComboBox();
        } else {
            compoundDoubleComboBox = false;
        }
        return compoundDoubleComboBox;
    }

    private boolean isCascadingComboboxSectionChild() {
        // True only when the parent is a section of type CASCADING_COMBOBOX; every cascading
        // helper checks this first and throws otherwise.
        boolean isCascadingChild = false;
        if (parentItem != null && parentItem.getLayoutItemType() == LayoutItemType.SECTION_ITEM) {
            SectionLayoutItem sectionParentItem = (SectionLayoutItem) parentItem;
            if (sectionParentItem.getSectionType() == SectionLayoutItem.SectionLayoutItemType.CASCADING_COMBOBOX) {
                isCascadingChild = true;
            }
        }
        return isCascadingChild;
    }

    /**
     * Assumes the parent is an InputLayoutItem with at least two children; compares by identity,
     * not by value.
     */
    public boolean isCompoundDoubleComboboxFirstItem() {
        return this == ((InputLayoutItem) parentItem).getCompoundFirstInputItem();
    }

    public boolean isCompoundDoubleComboboxSecondItem() {
        return this == ((InputLayoutItem) parentItem).getCompoundSecondInputItem();
    }

    /**
     * Gives the value to validate for one half of a compound double combobox. The first half takes
     * the integral part, so "12.5" gives "12". The second half pads the fraction to five
     * characters and returns the matching dictionary key: "12.5" gives "0.5", then "0.500";
     * "12.25" gives "0.250"; "12.375" is looked up as is. Any other length, such as "0" from a
     * value with no dot, leaves the index at 0 and picks the first key. A missing key gives "",
     * and an empty stored value is returned unchanged.
     */
    private String getItemValueFromCompoundDoubleCombobox() {
        String itemValue = getSampleTest().getInputItemValueForKey(((InputLayoutItem) parentItem).inputKey);
        if (!TextUtils.isEmpty(itemValue)) {
            log.d("CompoundDoubleCombobox itemValue: " + itemValue);
            if (isCompoundDoubleComboboxFirstItem()) {
                int dotIndex = itemValue.indexOf(".");
                itemValue = dotIndex > -1 ? itemValue.substring(0, dotIndex) : itemValue;
            } else if (isCompoundDoubleComboboxSecondItem()) {
                int dotIndex = itemValue.indexOf(".");
                String secondKey = dotIndex > -1 ? "0" + itemValue.substring(dotIndex) : "0";
                if (secondKey.equals("0.000")) {
                    secondKey = "0";
                }
                int index = 0;
                if (secondKey.length() == 5) {
                    index = getIndexOfValueInInputDictionaryForKey(secondKey);
                } else if (secondKey.length() == 4) {
                    index = getIndexOfValueInInputDictionaryForKey(secondKey + "0");
                } else if (secondKey.length() == 3) {
                    index = getIndexOfValueInInputDictionaryForKey(secondKey + "00");
                } else if (secondKey.length() == 0) {
                    index = -1;
                }
                if (index != -1) {
                    itemValue = getInputDictionaryKeys().get(index);
                } else {
                    itemValue = "";
                }
            }
        }
        return itemValue;
    }

    //endregion Private

    @Override
    public List<InputValidationIssue> validateInput(InputValidationIssueType issueType) {
        // Issues from the superclass come first; a compound parent adds none of its own, and each
        // child reads its half of the parent's combined value instead of its own key.
        List<InputValidationIssue> validationIssues = super.validateInput(issueType);
        if (!isCompound()) {
            String itemValue;
            if (isCompoundDoubleComboboxChild()) {
                itemValue = getItemValueFromCompoundDoubleCombobox();
            } else {
                itemValue = getSampleTest().getInputItemValueForKey(inputKey);
            }

            //set default value if exists (some input fields don't have such value)
            if (TextUtils.isEmpty(itemValue) && !TextUtils.isEmpty(inputDefaultValue)){
                // Validation has a side effect: an empty field with a default gets the default
                // stored in the sample test, so later reads see it.
                itemValue = inputDefaultValue;
                getSampleTest().setInputValue(inputKey, itemValue);
            }

            // Rules run in list order; each failure is tied to this item so the form can point at
            // the field.
            if (validationRules != null) {
                for (ValidationRule rule : validationRules) {
                    ValidationError error = rule.validateValue(itemValue);
                    if (error != null) {
                        error.setLayoutItem(this);
                        validationIssues.add(error);

                        // A failing REQUIRED rule stops the remaining rules, so an empty required
                        // field reports one issue instead of one per rule.
                        if (isRequiredInput(rule)) {
                            return validationIssues;
                        }
                    }
                }
            }
        }
        return validationIssues;
    }


    /**
     * Decides the early stop in validateInput by comparing the rule's type with REQUIRED.
     */
    private boolean isRequiredInput(ValidationRule rule) {
        return ValidationRule.ValidationRuleType.REQUIRED == rule.getRuleType();
    }

    public KeyboardType getKeyboardType() {
        return keyboardType;
    }

    /**
     * May come from the JSON or be set later through the setter.
     */
    public String getZipCountryCode() {
        return zipCountryCode;
    }

    public void setZipCountryCode(String zipCountryCode) {
        this.zipCountryCode = zipCountryCode;
    }
}
