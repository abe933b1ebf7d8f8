/*
 * Holds one sample test whose fields live as a list of key/value input items, stored through a
 * content provider as a sample_test row plus one row per key in the input item value table,
 * together with its questions and photos. The input-value setters go through setInputValue, which
 * acts only on a real change, stamps the last-touched date and notifies registered listeners; the
 * carrier key is redirected to the owning Claim instead. The static loaders build instances from
 * cursors and then attach input items and, optionally, questions, while save() writes the row,
 * upserts the input items in one batch and saves each question. Fees come from scanning the
 * carrier's service-level JSON, and photo ids are kept as a comma list inside an input item
 * alongside rows in the photo table.
 */
package com.dorrovia.android.itelmobile.model;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.carrier.CarrierConfiguration;
import com.dorrovia.android.itelmobile.carrier.CarrierDataProvider;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.ContentUtils;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.utils.DateUtils;
import com.dorrovia.android.itelmobile.utils.StringUtils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson writes testId as "Key" and the input items as "Value"; every transient field is left out of
 * that output.
 */
public class SampleTest extends ItelDatabaseEntity {
	public static final String TAG_ACKNOWLEDGEMENT = "acknowledgementMessage";
	public static final String TAG_CONFIGURATIONS = "configurations";
	public static final String TAG_CONTACTTYPE = "contactType";
	public static final String TAG_FEE = "fee";
	public static final String TAG_ISFREE = "isFree";
	public static final String TAG_PAYMENTSOURCE = "paymentSource";
	public static final String TAG_SAMPLETYPEID = "sampleTypeID";
	public static final String TAG_SERVICELEVEL = "serviceLevel";
	/**
	 * Matched case-insensitively against both the paymentSource and the contactType of each
	 * service-level entry in getPaymentConfiguration; it is not final, so reassigning it changes
	 * which entries match.
	 */
	public static String VENDOR = "VENDOR";
	public static String BILL_TO_INSURANCE_CARRIER = "1";
	/**
	 * Owning claim; getSampleCarrier, setSampleCarrier and getTestCarrier all read or write it, so
	 * it must be set before any carrier access.
	 */
	private transient Claim claim;
	private transient Long claimId;
	/**
	 * Cached result of getTestCarrier; it is looked up again when it is null or its name check
	 * against getCurrentCarrierName fails.
	 */
	private transient CarrierConfiguration testCarrier;
    /**
     * Compared case-insensitively with the current service level in isBaseServiceLevel; defaults
     * to "-1" until setBaseServiceLevel is called.
     */
    private transient String baseServiceLevel = "-1";


    /**
     * Input item keys used by the typed getters and setters; setInputValue and
     * getInputItemValueForKey send CARRIER to the claim rather than to an input item.
     */
    public static final class SampleKey {
		public static final String PAYMENT_STATUS = "PaymentStatus";
		public static final String CARRIER = "SampleCarrier";
		public static final String SAMPLE_STATUS = "SampleSystemStatus";
		public static final String DATE_CREATED = "DateCreated";
		public static final String DATE_SUBMITTED = "DateSubmitted";
        public static final String UPGRADE_FEE_ACKNOWLEDGE_DATE = "UpgradeFeeAcknowledgedDate";
		public static final String SAMPLE_TYPE = "SampleType";
		public static final String TEST_TYPE = "ServiceType";
		public static final String SERVICE_LEVEL = "ServiceLevelID";
		public static final String SERVICE_LEVEL_PRICE = "ServiceLevelPrice";
		public static final String WHERE_DAMAGED = "SampleAreaDamaged";
		public static final String IS_DELETED = "IsDeleted";
        public static final String IS_ACCEPTED_FEE = "AcceptedFee";
        public static final String IS_FREE = "IsFree";
        public static final String IS_SENT = "IsSent";
        public static final String LAST_TOUCHED = "LastTouched";

    }

    /**
     * Replaces the whole list directly, so no change check, last-touched update or listener
     * notification happens here.
     */
    public void setInputItemValues(List<SampleTestInputItemValue> inputItemValues) {
        this.inputItemValues = inputItemValues;
    }

    /**
     * Keys prefilled from the vendor user's profile by fillContractorForTest when a test is
     * created.
     */
    public static final class Contractor {
        public static final String NAME = "ContractorName";
        public static final String CONTACT_NAME = "ContractorContactName";
        public static final String PHONE_NUMBER = "ContractorPhoneNumber";
        public static final String EMAIL = "ContractorEmailAddress";
        public static final String FAX = "ContractorFaxNumber";
    }

	@SerializedName("Key")
	private String testId;
	/**
	 * Random UUID assigned in create; SampleTestAdapter sends it as "Key" while testId is still
	 * null.
	 */
	private transient String testTemporaryId;

	/**
	 * Stays null until a loader or setQuestions fills it; loaders called with question loading off
	 * leave it null.
	 */
	private transient List<Question> questions;

	/**
	 * May be null until a loader fills it or setInputValue adds the first item.
	 */
	@SerializedName("Value")
	private List<SampleTestInputItemValue> inputItemValues;
	/**
	 * Mirror of the deleted flag that getContentValues writes to the sample_test_is_deleted
	 * column; isDeleted() reads the input item instead.
	 */
	private transient boolean isDeleted;

	/**
	 * Listeners are kept in insertion order; addOnInputValueChangedListener ignores a listener
	 * that is already present.
	 */
	private final transient List<OnInputValueChangedListener> inputValueChangedListeners = new LinkedList<OnInputValueChangedListener>();

	/**
	 * Needs a stored service level: with none, getServiceLevel returns null and this call throws a
	 * NullPointerException.
	 */
	public boolean isBaseServiceLevel() {
		return this.getServiceLevel().equalsIgnoreCase(baseServiceLevel);
	}

	/**
	 * Called after an input value has changed, with its key and the new value, which may be null.
	 */
	public interface OnInputValueChangedListener {
		void onInputValueChanged(String inputValueKey, String newValue);
	}

	protected SampleTest(Context context) {
		super(context);
	}

	public String getTestId() {
		return testId;
	}

	public List<SampleTestInputItemValue> getInputItemValues() {
		return inputItemValues;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	public String getTestTemporaryId() {
		return testTemporaryId;
	}

	public void setTestTemporaryId(String testTemporaryId) {
		this.testTemporaryId = testTemporaryId;
	}

	/**
	 * Unboxes the Long field, so calling it before claimId is set throws a NullPointerException.
	 */
	public long getClaimId() {
		return claimId;
	}

	public void setClaimId(Long claimId) {
		this.claimId = claimId;
	}

	public Claim getClaim() {
		return claim;
	}

	public void setClaim(Claim claim) {
		this.claim = claim;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	/**
	 * Recomputes the cached carrier when needed: a positive bill-to carrier id on the claim wins,
	 * otherwise the carrier is looked up by the current carrier name; the result may be null if
	 * the provider finds nothing.
	 */
	public CarrierConfiguration getTestCarrier() {
		// check if carrier already exist and it's same as currently selected
		if (testCarrier == null
				|| testCarrier.getCarrierName() != getCurrentCarrierName()) {
			ItelApplication.from(getContext());
			CarrierDataProvider carrierProvider = ItelApplication.getCarrierDataProvider();
			// Dereferences claim, so setClaim must have been called before a lookup is needed.
			if (claim.getBillToCarrierId() > 0) {
				// retrieve carrier based on id
				testCarrier = carrierProvider.getCarrierConfigurationForId(claim
						.getBillToCarrierId());
			} else {
				// retrieve carrier based on name
				testCarrier = carrierProvider
						.getCarrierConfigurationForName(getCurrentCarrierName());
			}
		}
		return testCarrier;
	}

	@Override
	public String toString() {
		return "SampleTest [testId=" + testId + ", inputItemValues="
				+ inputItemValues
				+ (inputItemValues != null ? Arrays.toString(inputItemValues
						.toArray()) : null) + "]";
	}

	public SampleTest() {
		this(null);
	}

	/*
	 * Input values Model methods
	 */
	public void setSampleStatus(String sampleStatus) {
		this.setInputValue(SampleKey.SAMPLE_STATUS, sampleStatus);
	}

	public String getSampleStatus() {
		return this.getInputItemValueForKey(SampleKey.SAMPLE_STATUS);
	}

	public void setNoPayment() {
		this.setPaymentStatus(PaymentStatus.PAYMENT_IS_NOT_NECESSARY);
	}

	/**
	 * Stores the enum ordinal as text, e.g. PAID is stored as "3"; reordering PaymentStatus would
	 * change the meaning of values already stored.
	 */
	public void setPaymentStatus(PaymentStatus sampleStatus) {
		log.d("SampleTest: setPaymentStatus set to " + sampleStatus);

		this.setInputValue(SampleKey.PAYMENT_STATUS,
				String.valueOf(sampleStatus.ordinal()));
	}

	/**
	 * Maps a stored ordinal back to its constant, e.g. "2" gives PAYMENT_PENDING and "7" gives
	 * NONE; with no stored value Integer.valueOf(null) throws NumberFormatException, so a payment
	 * status must have been set first.
	 */
	public PaymentStatus getPaymentStatus() {
		String status = this.getInputItemValueForKey(SampleKey.PAYMENT_STATUS);
		Integer valueInteger = Integer.valueOf(status);
		log.d("SampleTest: getPaymentStatus value is " + valueInteger.toString());

		return PaymentStatus.PAYMENT_IS_NOT_NECESSARY.ordinal() == valueInteger
				.intValue() ? PaymentStatus.PAYMENT_IS_NOT_NECESSARY
				: PaymentStatus.PAYMENT_FAILD.ordinal() == valueInteger
						.intValue() ? PaymentStatus.PAYMENT_FAILD
						: PaymentStatus.PAYMENT_PENDING.ordinal() == valueInteger
								.intValue() ? PaymentStatus.PAYMENT_PENDING
								: PaymentStatus.PAID.ordinal() == valueInteger
										.intValue() ? PaymentStatus.PAID
										: PaymentStatus.NONE;
	}

	public void setSampleType(String sampleType) {
		this.setInputValue(SampleKey.SAMPLE_TYPE, sampleType);
	}

	public String getSampleType() {
		return this.getInputItemValueForKey(SampleKey.SAMPLE_TYPE);
	}

	public String getServiceLevel() {
		return this.getInputItemValueForKey(SampleKey.SERVICE_LEVEL);
	}

	/**
	 * Uses the default locale, so 12.5 becomes "12.50" or "12,50" depending on the device; returns
	 * null when no fee could be found.
	 */
	@SuppressLint("DefaultLocale")
	public String getServiceLevelPriceString() {
		Double price = getServiceLevelPriceDouble();
		return price != null ? String.format("%.2f", price) : null;
	}

	/**
	 * Returns the fee of the matching carrier configuration, or null when there is no match, no
	 * fee, or the fee is not numeric; as a side effect a found fee is written to the
	 * ServiceLevelPrice input item.
	 */
	public Double getServiceLevelPriceDouble() {
		Double fee = null;

		// get carrier payment configuration json object for the selected service level
		JSONObject serviceLevel = getPaymentConfiguration();
		if (serviceLevel != null) {
			try {
				// extract and parse fee for found serviceLevel
				fee = Double.parseDouble(serviceLevel.getString(TAG_FEE));
			} catch (NumberFormatException e) {
				log.d("Failed to format TAG_FEE from string to double. 0.0 returned");
			} catch (JSONException e) {
				log.d("Failed to get TAG_FEE from string. Reason:"
						+ e.getMessage());
			}

			// Writing the price goes through setInputValue, so a changed fee also stamps the
			// last-touched date and notifies listeners.
			if (fee != null) {
				setServiceLevelPrice(fee);
			}
		}
        return fee;
    }

	/**
	 * Parses the carrier's service-level JSON, expected as an object with a "configurations"
	 * array, and returns the first entry matching the sample type, service level and the VENDOR
	 * payment source and contact type; null if nothing matches, a value is missing or parsing
	 * fails.
	 */
	public JSONObject getPaymentConfiguration() {
		JSONObject serviceLevel = null;
		if(getTestCarrier()!=null){
			String sampleType = getSampleType();
			String sampleTypeID = getServiceLevel();
			String configurations = getTestCarrier().getServiceLevels();
			if (configurations != null && sampleTypeID!=null && sampleType!=null) {
				// parsing carrier configuration from json for selected service level
				try {
					JSONObject root = new JSONObject(configurations);

					JSONArray jConfigurations = root
							.getJSONArray(TAG_CONFIGURATIONS);
					for (int i = 0; i < jConfigurations.length(); i++) {
						JSONObject currentServiceLevel = jConfigurations
								.getJSONObject(i);

						// getString throws when an entry lacks one of these keys, which ends the
						// scan through the catch below and leaves the result null even if a later
						// entry would match.
						if (sampleType.equalsIgnoreCase(
								currentServiceLevel.getString(TAG_SAMPLETYPEID))
								&& sampleTypeID.equalsIgnoreCase(
										currentServiceLevel
												.getString(TAG_SERVICELEVEL))
								&& VENDOR.equalsIgnoreCase (currentServiceLevel.getString(TAG_PAYMENTSOURCE))
								&& VENDOR.equalsIgnoreCase (currentServiceLevel.getString(TAG_CONTACTTYPE))) {
							serviceLevel = currentServiceLevel;
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return serviceLevel;
	}

	/**
	 * String.valueOf writes the Double's text form, e.g. 12.5 is stored as "12.5".
	 */
	public void setServiceLevelPrice(Double serviceLevelPrice) {
		this.setInputValue(SampleKey.SERVICE_LEVEL_PRICE,
				String.valueOf(serviceLevelPrice));
	}

	public void setTestType(String testType) {
		this.setInputValue(SampleKey.TEST_TYPE, testType);
	}

	public String getTestType() {
		return this.getInputItemValueForKey(SampleKey.TEST_TYPE);
	}

	/**
	 * These checks use TextUtils.isEmpty, so an empty string counts as not specified, just like a
	 * missing value.
	 */
	public boolean serviceAndSampleTypesSpecified() {
		return testTypeSpecified() && sampleTypeSpecified();
	}

	public boolean serviceLevelSpecified() {
		return !TextUtils.isEmpty(getServiceLevel());
	}

	public boolean sampleTypeSpecified() {
		return !TextUtils.isEmpty(getSampleType());
	}

	public boolean testTypeSpecified() {
		return !TextUtils.isEmpty(getTestType());
	}

	/**
	 * Builds the report address from the configured API endpoint, e.g. endpoint plus
	 * "/GetReport?sampleID=" plus the server test id.
	 */
	public String getSampleReportUrl(Context context) {

		return ItelPreferences.getItelApiEndpoint(context) + "/GetReport?"
				+ "sampleID=" + this.getTestId();
	}

	public String getSampleCarrier() {
		return claim.getCarrier();
	}

	/**
	 * Writes the carrier name to the claim and, when a carrier was cached by an earlier
	 * getTestCarrier call with a non-zero id, copies that id into the claim's bill-to carrier; it
	 * does not look up the carrier for the new name itself.
	 */
	public void setSampleCarrier(String carrier) {
		claim.setCarrier(carrier);
		if ((testCarrier != null) && (testCarrier.getCarrierId() != 0)) {
			claim.setBillToCarrierId(testCarrier.getCarrierId());
		}
		// Listeners are told here because the carrier never passes through the input item list.
		notifyInputValueChanged(SampleKey.CARRIER, carrier);
	}

	/*
	 * Is Deleted
	 */
	public void setDeleted(boolean deleted) {
		this.isDeleted = deleted;
		setInputValue(SampleKey.IS_DELETED, "" + deleted);
	}

	/**
	 * Boolean.valueOf is true only for "true" ignoring case, so a missing value reads as not
	 * deleted.
	 */
	public boolean isDeleted() {
		String value = this
				.getInputItemValueForKey(SampleKey.IS_DELETED);
		return Boolean.valueOf(value);
	}

	/**
	 * Stored as "1" or "0"; create sets it to "0" for every new test.
	 */
	public void setAcceptedFeeChange(boolean accept) {
		this.setInputValue(SampleKey.IS_ACCEPTED_FEE,
				(accept ? "1" : "0"));
	}

	/**
	 * Anything other than "0", including a missing value, counts as accepted.
	 */
	public boolean acceptedFee() {
		String status = this.getInputItemValueForKey(SampleKey.IS_ACCEPTED_FEE);
		return !"0".equalsIgnoreCase(status);

	}

    public String getBaseServiceLevel() {
        return baseServiceLevel;
    }

    public void setBaseServiceLevel(String serviceLevel){
        baseServiceLevel = serviceLevel;
    }


    /**
     * As with acceptedFee, only "0" means not free; a missing value reads as free.
     */
    public boolean getIsFree() {
        String status = this.getInputItemValueForKey(SampleKey.IS_FREE);
		return !"0".equalsIgnoreCase(status);

    }

    public void setIsFree(boolean free) {
        this.setInputValue(SampleKey.IS_FREE, (free ? "1" : "0"));
    }

    /**
     * Reads the "true"/"false" text written by setSent; a missing value means not sent.
     */
    public boolean isSent(){
		String value = this
				.getInputItemValueForKey(SampleKey.IS_SENT);
		return Boolean.valueOf(value);
	}

	public void setSent(boolean sent) {
		this.setInputValue(SampleKey.IS_SENT, "" + sent);
	}

    /* Flags */

    public boolean isEditable(){
        return !isSent() && !isExcluded();
    }

	/**
	 * Status flags compare the stored status text exactly, case included, with the SampleStatus
	 * constants.
	 */
	public boolean isReportAvailable() {
		return (SampleStatus.REPORTED.equals(getSampleStatus()));
	}

	public boolean hasQuestions() {
		return (SampleStatus.QUESTIONS.equals(getSampleStatus()));
	}

	/**
	 * True only when the status is Questions and at least one unsent question exists for the
	 * layout item.
	 */
	public boolean hasQuestions(String layoutItemId, boolean notAnsweredOnly) {
		return hasQuestions() && getQuestions(layoutItemId, notAnsweredOnly).size() > 0;
	}

	public boolean hasUnsentQuestions() {
		return !getUnsentQuestions().isEmpty();
	}

	/**
	 * Collects questions answered but not yet sent; a null question list yields an empty list.
	 */
	public List<Question> getUnsentQuestions(){
		List<Question> unsentQuestions = new LinkedList<Question>();
		if (this.questions != null) {
			for(Question question: questions){
				if(!question.isSent() && question.isAnswered()){
					unsentQuestions.add(question);
				}
			}
		}
		return unsentQuestions;
	}

	/**
	 * Collects questions neither sent nor answered; never returns null.
	 */
	public List<Question> getNotAnsweredQuestions(){
		List<Question> notAnsweredQuestions = new LinkedList<Question>();
		if (this.questions != null) {
			for(Question question: questions){
				if(!question.isSent() && !question.isAnswered()){
					notAnsweredQuestions.add(question);
				}
			}
		}
		return notAnsweredQuestions;
	}

	public boolean hasNotAnsweredQuestions() {
		List<Question> notAnsweredQuestions = getNotAnsweredQuestions();
		return notAnsweredQuestions != null && !notAnsweredQuestions.isEmpty();
	}

	/**
	 * Only answered questions change; unanswered ones keep their current sent flag.
	 */
	public void setAnsweredQuestionsSent(boolean sent) {
		if (this.questions != null) {
			for(Question question: questions){
				if(question.isAnswered()){
					question.setSent(sent);
				}
			}
		}
	}

    public List<Question> getQuestions(String layoutItemId) {
        return getQuestions(layoutItemId, false);
    }

	public List<Question> getNotAnsweredQuestions(String layoutItemId) {
		return getQuestions(layoutItemId, true);
	}

	/**
	 * Returns unsent questions whose layout item id equals layoutItemId, optionally only
	 * unanswered ones; layoutItemId must be non-null when questions exist, and the empty result
	 * for a null list cannot be modified.
	 */
	private List<Question> getQuestions(String layoutItemId, boolean notAnsweredOnly) {
		List<Question> resultValues;
		if (this.questions != null) {
			resultValues = new LinkedList<Question>();
			for (Question value : this.questions) {
				if (!value.isSent() && layoutItemId.equals(value.getLayoutItemId())) {
					if (notAnsweredOnly) {
						if (!value.isAnswered()) {
							resultValues.add(value);
						}
					} else {
						resultValues.add(value);
					}

				}
			}
		} else {
			resultValues = Collections.emptyList();
		}
		return resultValues;
	}

	/*
	 * Dates Model methods
	 */
	public Date getLastTouchedDate() {
		String formattedDate = getInputItemValueForKey(SampleKey.LAST_TOUCHED);
		Date lastTouchedDate = null;
		if (formattedDate != null) {
			try {
				lastTouchedDate = DateUtils.getDefaultDateFormat().parse(
						formattedDate);
			} catch (ParseException e) {
				log.e(e, "Failed to parse date");
			}
		} else { // no value stored yet
			// Storing the epoch goes through the LAST_TOUCHED key, which setInputValue neither
			// re-stamps nor reports to listeners.
			lastTouchedDate = new Date(0l);
			setLastTouchedDateString(DateUtils.getDefaultDateFormat().format(
					lastTouchedDate));
		}
		return lastTouchedDate;
	}

	/**
	 * All date setters format with DateUtils' default format, the same one the date queries below
	 * compare against.
	 */
	public void setUpgradeFeeAcknowledgedDate(
			Date UpgradeFeeAcknowledgedDate) {
		setUpgradeFeeAcknowledgedDateString(DateUtils
				.getDefaultDateFormat().format(UpgradeFeeAcknowledgedDate));
	}

	private void setUpgradeFeeAcknowledgedDateString(
			String UpgradeFeeAcknowledgedDateString) {
		setInputValue(SampleKey.UPGRADE_FEE_ACKNOWLEDGE_DATE,
				UpgradeFeeAcknowledgedDateString);
	}

    public void setLastTouchedDate(Date lastTouchedDate) {
        setLastTouchedDateString(DateUtils.getDefaultDateFormat().format(lastTouchedDate));
    }

	private void setLastTouchedDateString(String lastTouchedDateString) {
		setInputValue(SampleKey.LAST_TOUCHED, lastTouchedDateString);
	}

	public void setDateCreated(Date dateCreated) {
		setDateCreatedString(DateUtils.getDefaultDateFormat().format(
                dateCreated));
	}

	private void setDateCreatedString(String dateCreatedString) {
		setInputValue(SampleKey.DATE_CREATED, dateCreatedString);
	}

	public void setDateSubmitted(Date dateSubmitted) {
		setDateSubmittedString(DateUtils.getDefaultDateFormat().format(
                dateSubmitted));
	}

	private void setDateSubmittedString(String dateSubmittedString) {
		setInputValue(SampleKey.DATE_SUBMITTED, dateSubmittedString);
	}

	/*
	 * Input Methods
	 */
	public String getInputItemValueForKey(String inputItemKey) {
		if (SampleKey.CARRIER.equals(inputItemKey)) {
			return getSampleCarrier();
		}

		SampleTestInputItemValue value = getInputItemForKey(inputItemKey);
		return value != null ? value.getInputValue() : null;
	}

	/**
	 * Only a null result counts as missing, so an empty stored string counts as a value.
	 */
	public boolean hasInputItemValueForKey(String inputItemKey) {
		String result = getInputItemValueForKey(inputItemKey);
		// XXX not sure about empty strings. May be length check needed
		return result != null;
	}

	/**
	 * Linear scan that returns the first item with the key; every stored item must have a non-null
	 * key.
	 */
	private SampleTestInputItemValue getInputItemForKey(String inputItemKey) {
		if (inputItemValues != null) {
			for (SampleTestInputItemValue value : inputItemValues) {
				if (value.getInputKey().equals(inputItemKey)) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Treats null and empty as equal, e.g. old null and new "" is no change, while old "a" and new
	 * "" is a change.
	 */
	private boolean isInputItemValueChanged(String key, String value) {
		String oldValue = getInputItemValueForKey(key);
		if (TextUtils.isEmpty(value)) {
			return !TextUtils.isEmpty(oldValue);
		} else {
			return !value.equals(oldValue);
		}
	}

	/**
	 * Stores a value only when it differs: carrier goes to the claim, an existing item is updated,
	 * and a missing one is created with this test's db id and appended; nothing is persisted until
	 * save().
	 */
	public void setInputValue(String key, String value) {
		if (isInputItemValueChanged(key, value)) {
			if (SampleKey.CARRIER.equals(key)) {
				setSampleCarrier(value);
			} else {
				SampleTestInputItemValue itemValue = getInputItemForKey(key);

				if (itemValue == null) {
					itemValue = SampleTestInputItemValue.create(getContext(),
							getId(), key, value);
					if (inputItemValues == null) {
						inputItemValues = new ArrayList<SampleTestInputItemValue>();
					}
					inputItemValues.add(itemValue);
				} else {
					itemValue.setInputValue(value);
				}
			}
			// Skipping LAST_TOUCHED keeps setLastTouchedDate from recursing again, since it calls
			// back into this method with that key, and keeps timestamp updates silent to
			// listeners.
			if (!SampleKey.LAST_TOUCHED.equals(key)) {
				setLastTouchedDate(new Date());
				notifyInputValueChanged(key, value);
			}
		}
	}

	/**
	 * A listener already in the list is not added a second time.
	 */
	public void addOnInputValueChangedListener(
			OnInputValueChangedListener listener) {
		if (!inputValueChangedListeners.contains(listener)) {
			inputValueChangedListeners.add(listener);
		}
	}

	public void removeOnInputValueChangedListener(
			OnInputValueChangedListener listener) {
		inputValueChangedListeners.remove(listener);
	}

	public void clearOnInputValueChangedListeners() {
		inputValueChangedListeners.clear();
	}

	/**
	 * Iterates the live list, so a listener that adds or removes listeners during its callback
	 * causes a ConcurrentModificationException.
	 */
	private void notifyInputValueChanged(String key, String newValue) {
		for (OnInputValueChangedListener listener : inputValueChangedListeners) {
			listener.onInputValueChanged(key, newValue);
		}
	}

	/*
	 * Photos methods. The photo ids of a photo input item are stored in its
	 * value as a comma separated list, while the photos themselves are kept
	 * in the sample photo table, where deleted photos are flagged.
	 */
	public List<String> getSamplePhotoIdsForKey(String key) {
		SampleTestInputItemValue sampleTestInputItemValue = getInputItemForKey(key);
		if (sampleTestInputItemValue != null) {
			String value = sampleTestInputItemValue.getInputValue();
			if (!TextUtils.isEmpty(value)) {
				String[] photoIds = value.trim().split(",");
				return new ArrayList<String>(Arrays.asList(photoIds));
			}
		}
		return null;
	}

	/**
	 * Joins the ids with commas, or clears the value when the list is null, then persists the
	 * whole test through save().
	 */
	public void setSamplePhotoIds(String key, List<String> photoIds) {
		setInputValue(key,
				photoIds != null ? StringUtils.join(photoIds, ",") : null);
		save();
	}

	/**
	 * Appends the id to the comma list, e.g. "a" plus "b" gives "a,b"; unlike setSamplePhotoIds it
	 * does not save.
	 */
	public void addSamplePhotoId(String key, String photoId) {
		String currentValue = getInputItemValueForKey(key);
		String newValue;

		if (currentValue == null) {
			newValue = photoId;
		} else {
			newValue = currentValue + "," + photoId;
		}
		setInputValue(key, newValue);

	}

	/**
	 * Removes the first occurrence of the id and saves; an id not present, or no stored list at
	 * all, throws IllegalArgumentException.
	 */
	public void removeSamplePhotoId(String key, String photoId) {
		List<String> photoIds = getSamplePhotoIdsForKey(key);
		if (photoIds != null && photoIds.contains(photoId)) {
			photoIds.remove(photoId);
			setSamplePhotoIds(key, photoIds);
		} else {
			throw new IllegalArgumentException("Invalid photo id");
		}
	}

	public SamplePhoto addSamplePhotoForInputItemWithKey(String key,
			String photoId) {
		return addSamplePhotoForInputItemWithKey(key, photoId, true);
	}

	/**
	 * Creates a photo row for this test and key; the stored id list is not changed here, and
	 * listeners get the current unchanged value only when notifyUpdate is true.
	 */
	private SamplePhoto addSamplePhotoForInputItemWithKey(String key,
			String photoId, boolean notifyUpdate) {
		SamplePhoto photo = SamplePhoto.create(getContext(), getId(), key,
				photoId);
		// XXX We probably should assign cover photo for any newly added item

		if (notifyUpdate) {
			notifyInputValueChanged(key, getInputItemValueForKey(key));
		}
		return photo;
	}

	public SamplePhoto addSamplePhotoForInputItemWithKey(String key) {
		return addSamplePhotoForInputItemWithKey(key, null);
	}

	public SamplePhoto getPrimarySamplePhotoForInputItemWithKey(String key) {
		List<SamplePhoto> samplePhotos = getSamplePhotosForInputItemWithKey(key);
		return getPrimarySamplePhotoFromSamplePhotos(samplePhotos);
	}

	/**
	 * Merges the ids in the input value with the photo rows in the database: a listed id uses its
	 * row, a listed id without a row gets a new one, then remaining rows are appended and the
	 * result sorted.
	 */
	public List<SamplePhoto> getSamplePhotosForInputItemWithKey(String key) {
		List<SamplePhoto> samplePhotos;
		List<SamplePhoto> dbSamplePhotos = SamplePhoto.forSampleTest(
				getContext(), getId(), key);
		List<String> samplePhotosForItemIds = getSamplePhotoIdsForKey(key);

		samplePhotos = new LinkedList<SamplePhoto>();
		if (samplePhotosForItemIds != null) {
			for (String photoId : samplePhotosForItemIds) {
				SamplePhoto photo = SamplePhoto
						.getById(dbSamplePhotos, photoId);
				if (photo == null) {
					photo = addSamplePhotoForInputItemWithKey(key, photoId,
							false);
					// The new photo becomes the cover only when neither the database rows nor the
					// photos collected so far have a non-deleted primary photo.
					SamplePhoto primaryPhoto = getPrimarySamplePhotoFromSamplePhotos(dbSamplePhotos);
					// set cover photo if primary photo is not in database and
					// not in samplePhotos yet
					photo.setPrimary(primaryPhoto == null
							&& getPrimarySamplePhotoFromSamplePhotos(samplePhotos) == null);
					photo.saveAsync();

					samplePhotos.add(photo);
				} else {
					samplePhotos.add(photo);
					// Removing the matched row here stops it from being appended a second time by
					// addAll below.
					dbSamplePhotos.remove(photo);
				}
			}

		}
		// Rows not named in the value, for example photos that have no id yet, are kept after the
		// listed ones.
		samplePhotos.addAll(dbSamplePhotos);
		samplePhotos = sortSamplePhotos(samplePhotos);
		return samplePhotos;
	}

	/**
	 * Sorts by added date ascending, drops deleted photos and moves the first primary photo to the
	 * front, e.g. dates 1, 2, 3 with 3 primary become 3, 1, 2; every added date must be non-null.
	 */
	private List<SamplePhoto> sortSamplePhotos(List<SamplePhoto> samplePhotos) {
		Collections.sort(samplePhotos, new Comparator<SamplePhoto>() {
			@Override
			public int compare(SamplePhoto lhs, SamplePhoto rhs) {
				return lhs.getAddedDate().compareTo(rhs.getAddedDate());
			}
		});
		List<SamplePhoto> filteredSamplePhotos = filterSamplePhoto(samplePhotos);
		SamplePhoto primaryPhoto = getPrimarySamplePhotoFromSamplePhotos(filteredSamplePhotos);
		if (primaryPhoto != null) {
			filteredSamplePhotos.remove(primaryPhoto);
			filteredSamplePhotos.add(0, primaryPhoto);
		}
		return filteredSamplePhotos;
	}

	private static List<SamplePhoto> filterSamplePhoto(
			List<SamplePhoto> samplePhotos) {
		List<SamplePhoto> filteredSamplePhotos = new ArrayList<SamplePhoto>(
				samplePhotos.size());
		for (SamplePhoto photo : samplePhotos) {
			if (!photo.isDeleted()) {
				filteredSamplePhotos.add(photo);
			}
		}
		return filteredSamplePhotos;
	}

	/**
	 * Returns the first photo that is primary and not deleted, or null when there is none.
	 */
	private static SamplePhoto getPrimarySamplePhotoFromSamplePhotos(
			List<SamplePhoto> samplePhotos) {
		SamplePhoto primaryPhoto = null;
		for (SamplePhoto photo : samplePhotos) {
			if (photo.isPrimary() && !photo.isDeleted()) {
				primaryPhoto = photo;
				break;
			}
		}
		return primaryPhoto;
	}

	/**
	 * Flags the photo deleted, removes its downloaded image and saves it; a photo with an id is
	 * also taken out of the stored list, which throws if the list does not contain it.
	 */
	public void removeSamplePhoto(String key, SamplePhoto photo) {
		photo.setDeleted(true);
		photo.removeDownloadedImage();
		photo.save();
		if (photo.getPhotoId() != null) {
			removeSamplePhotoId(key, photo.getPhotoId());
		} else {
			notifyInputValueChanged(key, getInputItemValueForKey(key));
		}
	}

    /**
     * Pending and Maintenance both count as awaiting submission.
     */
    public boolean isPendingForSubmission() {
        String sampleStatus = getSampleStatus();
        return SampleStatus.PENDING.equals(sampleStatus) || SampleStatus.MAINTENANCE.equals(sampleStatus);

    }

    /**
     * For adjusters the name comes from the provider's carrier map: the second key when there are
     * several, otherwise the only one, or "" when empty; which key is second depends on that map's
     * iteration order. Other users get the claim's carrier.
     */
    private String getCurrentCarrierName() {
        ItelApplication.from(getContext());
        CarrierDataProvider carrierProvider = ItelApplication.getCarrierDataProvider();
        String carrierName = "";

        User user = ItelApplication.getUserProfile().getUser();

        if (user.isAdjuster()){
            List<String> carriers = new ArrayList<>(
                    carrierProvider.getCarrierNamesWithExclusions().keySet());
            if (!carriers.isEmpty()){
                if (carriers.size() > 1){
                    carrierName = carriers.get(1);
                }else{
                    carrierName = carriers.get(0);
                }
            }
        }else{
            carrierName = getSampleCarrier();
        }

        return carrierName;
    }

	/**
	 * Runs only when both service type and sample type are set; the test is excluded when its
	 * sample type is excluded for its service type or its service type is excluded for its sample
	 * type, for the current carrier.
	 */
	public boolean isExcluded() {
		boolean excluded = false;
		if (serviceAndSampleTypesSpecified()) {
			ItelApplication.from(getContext());
			CarrierDataProvider carrierProvider = ItelApplication.getCarrierDataProvider();
			String carrier = getCurrentCarrierName();
			String sampleServiceType = getTestType();
			String sampleType = getSampleType();

			List<String> exclusionsWithSampleTypeFlag = carrierProvider
					.getExcludedSampleTypesForServiceType(carrier,
							sampleServiceType);

			List<String> exclusionsWithSampleServiceTypeFlag = carrierProvider
					.getExcludedSampleServiceTypesForSampleType(carrier,
							sampleType);
			// Both exclusion lists from the provider must be non-null here.
			excluded = exclusionsWithSampleTypeFlag.contains(sampleType) || exclusionsWithSampleServiceTypeFlag.contains(sampleServiceType);
		}
		return excluded;
	}

	/*
	 * Base entity methods
	 */

	@Override
	public void save() {
		ContentResolver contactHandler = getContext().getContentResolver();
		Uri uri = ItelContract.content("sample_test", getId().longValue());

		contactHandler.update(uri, getContentValues(), null, null);

		saveTestInputItemValues(getContext());

		if (this.questions != null) {
			for (Question question : this.questions) {
				question.save();
			}
		}
	}

	/**
	 * Removes input item and photo rows first, then the sample_test row; a test without a db id is
	 * rejected.
	 */
	@Override
	public void delete() {
		if (getId() == null) {
			throw new IllegalStateException("Entity doesn't have a db id");
		}
		SampleTestInputItemValue.deleteForSampleTest(getContext(), getId());
		SamplePhoto.deleteForSampleTest(getContext(), getId());

		ContentResolver contactHandler = getContext().getContentResolver();
		Uri uri = ItelContract.content("sample_test", getId().longValue());
		contactHandler.delete(uri, null, null);
	}

	/**
	 * First deletes the input items of every test in the claim, found by querying their ids, then
	 * deletes the tests themselves.
	 */
	public static void deleteForClaim(Context context, long claimId) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = ItelContract.content("sample_test");
		Cursor cursor = contentResolver.query(uri,
				new String[] { "_id" },
				"claim_id = ?",
				new String[] { claimId + "" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long sampleTestId = cursor.getLong(cursor
							.getColumnIndex("_id"));
					SampleTestInputItemValue.deleteForSampleTest(context,
							sampleTestId);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		uri = ItelContract.content("sample_test");
		contentResolver.delete(uri, "claim_id = ?",
				new String[] { claimId + "" });
	}

	/**
	 * Upserts input items in one pass: each item's values get this test's id, existing keys found
	 * by a query become batched updates, and keys not yet in the table are bulk-inserted.
	 */
	private void saveTestInputItemValues(Context context) {
		if (getInputItemValues() != null) {
			List<ContentValues> sampleTestInputItemsContentValues = new ArrayList<ContentValues>(
					getInputItemValues().size());

			// Keyed by input key, so if two items share a key only the later one is written.
			Map<String, ContentValues> temporaryValuesMap = new HashMap<String, ContentValues>(
					getInputItemValues().size());
			for (SampleTestInputItemValue itemValue : getInputItemValues()) {
				ContentValues sampleTestInputItemValueContentValues = itemValue
						.getContentValues();
				sampleTestInputItemValueContentValues.put(
						"input_item_test_id",
						getId());
				sampleTestInputItemsContentValues
						.add(sampleTestInputItemValueContentValues);
				temporaryValuesMap.put(itemValue.getInputKey(),
						sampleTestInputItemValueContentValues);
			}

			ContentResolver contentResolver = context.getContentResolver();
			// Writes go to the no-notify URI while the lookup query uses the normal content URI.
			Uri uri = ItelContract.contentNoNotify("sample_test_input_item_value");

			Cursor testInputItemValuesCursor = contentResolver
					.query(ItelContract.content("sample_test_input_item_value"),
							new String[] {
									"input_item_key",
									"input_item_test_id" },
							"input_item_test_id = ?", new String[] { getId() + "" },
							null);

			ArrayList<ContentProviderOperation> contentProviderUpdateOperations = new ArrayList<ContentProviderOperation>(
					testInputItemValuesCursor.getCount());

			if (testInputItemValuesCursor != null) {
				if (testInputItemValuesCursor.moveToFirst()) {
					while (!testInputItemValuesCursor.isAfterLast()) {
						String keyForUpdate = testInputItemValuesCursor
								.getString(testInputItemValuesCursor
										.getColumnIndex("input_item_key"));

						// Removing the key marks it as handled, leaving only new keys in the map
						// for the bulk insert.
						if (temporaryValuesMap.containsKey(keyForUpdate)) {
							contentProviderUpdateOperations
									.add(ContentProviderOperation
											.newUpdate(uri)
											.withValues(
													temporaryValuesMap
															.get(keyForUpdate))
											.withSelection(
													"input_item_test_id = ? and input_item_key = ?",
													new String[] {
															getId() + "",
															keyForUpdate })
											.build());
							temporaryValuesMap.remove(keyForUpdate);
						}
						testInputItemValuesCursor.moveToNext();
					}
				}
				testInputItemValuesCursor.close();
			}

			// Inserts run before the queued updates are applied below.
			if (temporaryValuesMap.size() > 0) {
				contentResolver.bulkInsert(uri, temporaryValuesMap.values()
						.toArray(new ContentValues[temporaryValuesMap.size()]));
			}
			ContentUtils.applyBatch(contentResolver,
                    "com.dorrovia.android.itelmobile.provider",
					contentProviderUpdateOperations,
					0);
		}
	}

	/**
	 * _id and claim_id are included only when set, so an insert lets the database assign the id.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues result = new ContentValues();
		if (getId() != null) {
			result.put("_id", getId());
		}
		result.put("sample_test_id", testId);
		result.put("sample_test_temp_id", testTemporaryId);
		result.put("sample_test_is_deleted", isDeleted ? 1 : 0);
		if (claimId != null) {
			result.put("claim_id", claimId);
		}
		return result;
	}

	/**
	 * Refreshes the row fields and replaces input items and questions from the database; a null
	 * cursor throws, while a missing row only logs and leaves the object unchanged.
	 */
	public void reload() {
		ContentResolver contentResolver = getContext().getContentResolver();
		Cursor cursor = contentResolver.query(
				ItelContract.content("sample_test", getId().longValue()), null, null,
				null, null);

		if (cursor == null) {
			throw new RuntimeException("Failed to find sample test with id: "
					+ getId());
		}

		if (cursor.moveToFirst()) {
			fillFromCursor(cursor);
			inputItemValues = SampleTestInputItemValue.forSampleTest(
					getContext(), getId());
			questions = Question.forSampleTest(getContext(), getId());
		} else {
			log.e("Failed to find sample test with id: " + getId());
		}
		cursor.close();
	}

	/**
	 * Returns null when the row cannot be found; a found test also gets its input items and
	 * questions.
	 */
	public static SampleTest load(Context context, long id) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				ItelContract.content("sample_test", id), null, null,
				null, null);

		SampleTest sample;
		if (cursor != null) {
			sample = null;
			if (cursor.moveToFirst()) {
				sample = fromCursor(context, cursor);
				sample.inputItemValues = SampleTestInputItemValue
						.forSampleTest(context, id);

				sample.questions = Question.forSampleTest(context,
						sample.getId());
			} else {
				log.e("Failed to find sample test with id: " + id);
			}

			cursor.close();
		} else {
			sample = null;
			log.e("Failed to find sample test with id: " + id);
		}
		return sample;
	}

	/**
	 * Looks up by the server test id instead of the local row id; when several rows match, the
	 * first is used.
	 */
	public static SampleTest loadBySampleTestId(Context context, String id) {
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				ItelContract.content("sample_test"), null,
				"sample_test_id = ?",
				new String[] { id }, null);

		SampleTest sample;
		if (cursor != null) {
			sample = null;
			if (cursor.moveToFirst()) {
				sample = fromCursor(context, cursor);
				sample.inputItemValues = SampleTestInputItemValue
						.forSampleTest(context, sample.getId());

				sample.questions = Question.forSampleTest(context,
						sample.getId());
			} else {
				log.e("Failed to find sample test with id: " + id);
			}

			cursor.close();
		} else {
			sample = null;
			log.e("Failed to find sample test with id: " + id);
		}
		return sample;
	}

	/**
	 * Loads every test flagged deleted in its column, each with its input items and questions; a
	 * null cursor gives an unmodifiable empty list.
	 */
	public static List<SampleTest> getDeleted(Context context) {
		List<SampleTest> sampleTests = new ArrayList<SampleTest>();

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = ItelContract.content("sample_test");
		Cursor cursor = contentResolver.query(uri,
				new String[] { "_id" },
				"sample_test_is_deleted = 1 ", null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SampleTest sampleTest = load(
							context,
							cursor.getLong(cursor
									.getColumnIndex("_id")));
					sampleTests.add(sampleTest);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			sampleTests = Collections.emptyList();
		}

		return sampleTests;
	}

	/**
	 * Obtain the list of outdated samples from the database
	 *
	 * @param context
	 *            The application context.
	 * @return The list of outdated sample tests
	 */
	public static List<SampleTest> getOutdated(Context context) {
		ItelApplication.from(context);
		User user = ItelApplication.getUserProfile().getUser();

		List<SampleTest> outdatedSamples;
		if (!TextUtils.isEmpty(user.getHistoryActivityDays())) {

			DictionaryData activityDaysDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData(
					"Activity");
			String daysValue = activityDaysDictionary
					.getDictionaryValueForKey(user.getHistoryActivityDays());

			Date now = new Date();
			Date queryDate = new Date(
					now.getTime()
							- (Long.parseLong(daysValue) * 24L * 60L * 60L * 1000L));

			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = ItelContract.content("sample_test_last_touched_date_view");

			Cursor cursor = contentResolver.query(uri, null,
					"sample_test_last_touched_date < ?",
					new String[] { DateUtils.getDefaultDateFormat().format(
									queryDate) },
					null);

			if (cursor != null) {
				outdatedSamples = new ArrayList<SampleTest>(cursor.getCount());
				if (cursor.moveToFirst()) {
					do {
						SampleTest sampleTest = SampleTest.fromCursor(context,
								cursor);
						sampleTest
								.setInputItemValues(SampleTestInputItemValue
										.forSampleTest(context,
												sampleTest.getId()));

						sampleTest.setQuestions(Question.forSampleTest(context, sampleTest.getId()));
						// Keeps only sent tests that are not in Questions status and whose payment
						// did not fail; getPaymentStatus is reached only for sent tests without
						// questions and needs a stored payment status.
						if ((sampleTest.isSent())
								&& !sampleTest.hasQuestions()
								&& (PaymentStatus.PAYMENT_FAILD != sampleTest
										.getPaymentStatus()))
							outdatedSamples.add(sampleTest);

					} while (cursor.moveToNext());
				}
				cursor.close();
			} else {
				outdatedSamples = Collections.emptyList();
			}
		} else {
			outdatedSamples = Collections.emptyList();
		}
		return outdatedSamples;
	}

	/**
	 * Reads only the row columns; input items and questions must be attached by the caller.
	 */
	public static SampleTest fromCursor(Context context, Cursor cursor) {
		SampleTest sample = new SampleTest(context);
		sample.fillFromCursor(cursor);
		return sample;
	}

	/**
	 * The cursor must contain all five columns named here; any deleted value above zero counts as
	 * deleted.
	 */
	private void fillFromCursor(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex("_id")));
		setTestId(cursor.getString(cursor
				.getColumnIndex("sample_test_id")));
		setTestTemporaryId(cursor.getString(cursor
				.getColumnIndex("sample_test_temp_id")));
		setClaimId(cursor.getLong(cursor
				.getColumnIndex("claim_id")));
		isDeleted = (cursor.getLong(cursor
				.getColumnIndex("sample_test_is_deleted")) > 0);
	}

	public static List<SampleTest> forClaim(Context context, long claimId) {
		return forClaim(context, claimId, null, true);
	}

	public static List<SampleTest> forClaim(Context context, long claimId,
			Date sinceDate) {
		return forClaim(context, claimId, sinceDate, true);
	}

	/**
	 * With a date, rows come from the last-touched view filtered to that date or later; without
	 * one, from the plain table. When includeQuestions is false, questions stay null.
	 */
	public static List<SampleTest> forClaim(Context context, long claimId,
			Date sinceDate, boolean includeQuestions) {
		List<SampleTest> samples;

		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor;
		if (sinceDate != null) {
			Uri uri = ItelContract.content("sample_test_last_touched_date_view");
			cursor = contentResolver.query(
					uri,
					null,
					"claim_id = ? and sample_test_last_touched_date >= ?",
					new String[] {
							claimId + "",
							DateUtils.getDefaultDateFormat()
									.format(sinceDate) }, null);
		} else {
			Uri uri = ItelContract.content("sample_test");
			cursor = contentResolver.query(uri, null, "claim_id = ?",
					new String[] { "" + claimId }, null);
		}
		if (cursor != null) {
			samples = new ArrayList<SampleTest>(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					SampleTest sample = fromCursor(context, cursor);
					sample.inputItemValues = SampleTestInputItemValue
							.forSampleTest(context, sample.getId());
					if (includeQuestions) {
						sample.questions = Question.forSampleTest(context,
								sample.getId());
					}
					samples.add(sample);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			samples = Collections.emptyList();
		}

		return samples;
	}

	public static List<SampleTest> touchedSince(Context context,
			Date lastSyncDate) {
		return touchedSince(context, lastSyncDate, true);
	}

	/**
	 * A null date becomes the epoch, so every row in the last-touched view is returned.
	 */
	public static List<SampleTest> touchedSince(Context context,
			Date lastSyncDate, boolean useQuestions) {
		List<SampleTest> testList;
		if (lastSyncDate == null) {
			lastSyncDate = new Date(0l);
		}
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = ItelContract.content("sample_test_last_touched_date_view");
		Cursor cursor = contentResolver.query(uri, null,
				"sample_test_last_touched_date >= ?",
				new String[] { DateUtils.getDefaultDateFormat().format(
						lastSyncDate) }, null);

		if (cursor != null) {
			testList = new ArrayList<SampleTest>(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					SampleTest sampleTest = SampleTest.fromCursor(context,
							cursor);
					sampleTest.inputItemValues = SampleTestInputItemValue
							.forSampleTest(context, sampleTest.getId());
					if (useQuestions) {
						sampleTest.questions = Question.forSampleTest(context,
								sampleTest.getId());
					}
					testList.add(sampleTest);

				} while (cursor.moveToNext());
			}

			cursor.close();
		} else {
			testList = Collections.emptyList();
		}

		return testList;
	}

	/**
	 * Collects the distinct input keys that have at least one non-deleted photo for this test.
	 */
	public Set<String> getInputKeysWithAttachedSamplePhotos() {
		ContentResolver contentResolver = getContext().getContentResolver();
		Uri uri = ItelContract.content("sample_photo");
		Cursor cursor = contentResolver.query(uri,
				new String[] { "sample_photo_input_key" },
				"sample_photo_sample_test_id = ? and sample_photo_is_deleted=0",
				new String[] { getId() + "" }, null);

		Set<String> inputKeys;
		if (cursor != null) {
			inputKeys = new HashSet<String>(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					String key = cursor
							.getString(cursor
									.getColumnIndex("sample_photo_input_key"));
					inputKeys.add(key);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			inputKeys = Collections.emptySet();
		}
		return inputKeys;
	}

	public void updateSamplePhotosListsForInputItemsWithAttachedPhotos() {
		Set<String> inputKeys = getInputKeysWithAttachedSamplePhotos();
		log.d("Input keys with photos to be updated: "
				+ Arrays.toString(inputKeys.toArray()));
		for (String key : inputKeys) {
			updateSamplePhotosListForInputItemWithKey(key);
		}
	}

	/**
	 * Rebuilds the stored id list from photos that have an image and are not deleted;
	 * setSamplePhotoIds then saves the whole test, once per key.
	 */
	private void updateSamplePhotosListForInputItemWithKey(String key) {
		List<SamplePhoto> samplePhotos = getSamplePhotosForInputItemWithKey(key);
		List<String> photoIds = new ArrayList<String>(samplePhotos.size());

		for (SamplePhoto samplePhoto : samplePhotos) {
			if (samplePhoto.hasImage() && !samplePhoto.isDeleted()) {
				photoIds.add(samplePhoto.getPhotoId());
			}
		}

		log.d("Updating photo list for key " + key + " with value: "
				+ Arrays.toString(photoIds.toArray()));

		setSamplePhotoIds(key, photoIds);
	}

	/**
	 * Inserts the row first so the id from the returned URI exists before the date-created and
	 * accepted-fee items are added, since new items take this test's id; these items stay in
	 * memory until save().
	 */
	public static SampleTest create(Context context, Long claimId) {
		SampleTest test = new SampleTest(context);
		test.testTemporaryId = UUID.randomUUID().toString();
		test.claimId = claimId;

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = contentResolver.insert(ItelContract.content("sample_test"),
				test.getContentValues());
		test.setId(Long.parseLong(uri.getLastPathSegment()));
		test.setDateCreated(new Date());
		test.setAcceptedFeeChange(false);

		/* Prefill contractor details for vendors */
		if (ItelApplication.isICC()) {
			// Only runs when ItelApplication.isICC() is true.
			fillContractorForTest(context, test);
		}

		return test;
	}

	/**
	 * Only vendor users get their company, name, phone, email and fax copied into contractor
	 * items.
	 */
	private static void fillContractorForTest(Context context, SampleTest test) {
		ItelApplication.from(context);
		User user = ItelApplication.getUserProfile().getUser();
		if (user.isVendor()) {
			addContractorInputValue(context, test, SampleTest.Contractor.NAME,
					user.getCompany());
			addContractorInputValue(context, test,
					SampleTest.Contractor.CONTACT_NAME, user.getFullName());
			addContractorInputValue(context, test,
					SampleTest.Contractor.PHONE_NUMBER, user.getPhoneNumber());
			addContractorInputValue(context, test, SampleTest.Contractor.EMAIL,
					user.getEmail());
			addContractorInputValue(context, test, SampleTest.Contractor.FAX,
					user.getFax());
		}
	}

	/**
	 * Appends straight to the list, skipping setInputValue, so there is no change check, timestamp
	 * or notification; the list is non-null because create has already added items.
	 */
	private static void addContractorInputValue(Context context,
			SampleTest test, String key, String value) {
		test.getInputItemValues().add(
				SampleTestInputItemValue.create(context, test.getId().longValue(), key,
						value));
	}

	/**
	 * Creates a fresh test for the claim, then copies and immediately saves each source input item
	 * and question under the new test's id, adding them after the items create already made.
	 */
	public static SampleTest copy(Context context, Long claimId, SampleTest source) {
		SampleTest newTest = create(context, claimId);
		newTest.isDeleted = source.isDeleted();
		if (source.getInputItemValues() != null) {
			for (SampleTestInputItemValue currentInputItem : source
					.getInputItemValues()) {
				SampleTestInputItemValue newItem = SampleTestInputItemValue
						.copy(context, newTest.getId(), currentInputItem);
				if (newTest.inputItemValues == null) {
					newTest.inputItemValues = new ArrayList<SampleTestInputItemValue>(
							source.getInputItemValues().size());
				}
				newTest.inputItemValues.add(newItem);
				newItem.save();
			}
		}

		List<Question> sourceQuestions = source.getQuestions();
		if (sourceQuestions != null) {
			for (Question question : sourceQuestions) {
				Question newQuestion = Question.copy(context,
						newTest.getId(), question);
				if (newTest.questions == null) {
					newTest.questions = new ArrayList<Question>(
							sourceQuestions.size());
				}
				newTest.questions.add(newQuestion);
				newQuestion.save();
			}
		}
		return newTest;
	}

	public static class SampleTestAdapter implements
			JsonSerializer<SampleTest> {
		/**
		 * Uses the temporary id as the key until the server id is known, and lets the context
		 * serialize the input item list as the value.
		 */
		@Override
		public JsonElement serialize(SampleTest src, Type typeOfSrc,
				JsonSerializationContext context) {
			JsonObject result = new JsonObject();
			String key = src.getTestId();
			if (key == null) {
				key = src.getTestTemporaryId();
			}
			result.addProperty("Key", key);
			result.add("Value", context.serialize(src.getInputItemValues()));
			return result;
		}
	}

	/**
	 * Persisted by ordinal, from 0 for PAYMENT_IS_NOT_NECESSARY to 4 for NONE, so the order of
	 * constants must stay fixed.
	 */
	public enum PaymentStatus {
		PAYMENT_IS_NOT_NECESSARY, PAYMENT_FAILD, PAYMENT_PENDING, PAID, NONE
	}

	/**
	 * Status text compared exactly by the flag methods, e.g. isReportAvailable matches "Reported"
	 * only.
	 */
	public static final class SampleStatus {
		public static final String NEW = "New";
		public static final String PENDING = "Pending";
		public static final String MAINTENANCE = "Maintenance";
		public static final String PENDING_PAYMENT = "PendingPayment";
		public static final String SENT = "Sent";
		public static final String QUESTIONS = "Questions";
		public static final String REPORTED = "Reported";
		public static final String PAYMENT_FAILED = "PaymentFailed";
		public static final String PAYMENT_SUCCEDDED = "SentPaid";
	}
}
