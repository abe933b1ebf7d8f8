/*
 * Models one insurance claim as an Android content-provider row, a Gson payload whose keys come
 * from the @SerializedName constants, and the owner of in-memory lists of SampleTest and
 * ReportRecipient children. Static create inserts a row at once to get a local id. Setters then
 * change fields in memory, and save pushes the row and, if asked, each child through the
 * ContentResolver; load, reload and touchedSince rebuild instances from cursors via
 * fillFromCursor, the inverse of getContentValues. Validation builds one
 * ScreenInputValidationResult per input screen. Which fields are required or hidden comes from
 * ClaimValidationRule entries, split into per-screen subsets by the static field lists.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.ui.claim.AdjusterActivity;
import com.dorrovia.android.itelmobile.ui.claim.CarrierActivity;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.claim.InsuredActivity;
import com.dorrovia.android.itelmobile.ui.claim.ReportRecipientActivity;
import com.dorrovia.android.itelmobile.utils.DateUtils;
import com.dorrovia.android.itelmobile.utils.ValidationUtils;
import com.dorrovia.android.itelmobile.validation.InputScreenValidation;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.validation.ScreenInputValidationResult;
import com.dorrovia.android.itelmobile.validation.SimpleInputValidationScreenDescriptor;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * getId, setId, getContext, the context field and log are inherited from ItelDatabaseEntity.
 * validateInputForScreen and validateInputForAllScreens implement InputScreenValidation, and both
 * accept only the ERROR issue type.
 */
public class Claim extends ItelDatabaseEntity implements InputScreenValidation {

    /**
     * Required-field ids that getAdditionalReportRecipientRequredFields keeps for the recipient
     * screen; the match is exact, so a rule id must spell these names the same way to reach
     * validateRecipient.
     */
    private static final List<String> RECIPIENT_FIELDS = Arrays.asList(new String[] { Claim.COMPANY,
            Claim.EMAIL, Claim.FAX, Claim.FIRST_NAME, Claim.LAST_NAME, Claim.PHONE });

    /**
     * Despite the name, this list feeds getCarrierRequiredFields and so the carrier screen, not
     * validateAdjuster; it holds the carrier name and the claim office.
     */
    private static final List<String> ADJUSTER_FIELDS = Arrays.asList(new String[] { Claim.ADJUSTER_CARRIER,
            Claim.CLAIM_OFFICE });

    /**
     * Fields that getClaimInfoRequredFields routes to the claim-info screen. PolicyNumber is not
     * in this list, so a rule that makes it required produces no validation error on any screen.
     */
    private static final List<String> CLAIM_FIELDS = Arrays.asList(new String[] { Claim.LOSS_DATE,
            Claim.CAT_CODE, Claim.CLAIM_TYPE, Claim.CLAIM_TYPE_OTHER_DESCRIPTION, Claim.CLAIM_NUMBER,
            Claim.BILL_TYPE_ID });


    public static final String ACTIVE = "Active";
    public static final String ADDITIONAL_RECIPIENTS = "AdditionalRecipients";
    public static final String ADJUSTER_CARRIER = "AdjusterCarrier";
    public static final String ADJUSTER_EMAIL = "AdjusterEmail";
    public static final String ADJUSTER_FAX = "AdjusterFax";
    public static final String ADJUSTER_FIRST_NAME = "AdjusterFirstName";
    public static final String ADJUSTER_LAST_NAME = "AdjusterLastName";
    public static final String ADJUSTER_PHONE = "AdjusterPhone";
    public static final String CAT_CODE = "CatCode";
    public static final String CLAIM_NUMBER = "ClaimNumber";
    public static final String CLAIM_OFFICE = "ClaimOffice";
    public static final String CLAIM_TYPE = "ClaimType";
    public static final String CLAIM_TYPE_OTHER_DESCRIPTION = "ClaimTypeOtherDescription";
    public static final String CLIENT_ID = "ClientId";
    public static final String COMPANY = "Company";
    public static final String EMAIL = "Email";
    public static final String FAX = "Fax";
    public static final String FIRST_NAME = "FirstName";
    public static final String ID = "ID";
    public static final String IICITY = "IICity";
    public static final String IICOUNTRY = "IICountry";
    public static final String IIFIRST_NAME = "IIFirstName";
    public static final String IILAST_NAME = "IILastName";
    public static final String IIPROVINCE = "IIProvince";
    public static final String IISTATE = "IIState";
    public static final String IISTREET_NAME = "IIStreetName";
    public static final String IISTREET_NUMBER = "IIStreetNumber";
    public static final String IIZIP_CODE = "IIZipCode";
    public static final String IS_DELETED = "IsDeleted";
    public static final String LAST_NAME = "LastName";
    public static final String LOSS_DATE = "LossDate";
    public static final String PHONE = "Phone";
    public static final String QUESTIONS = "Questions";
    public static final String SAMPLES = "Samples";
    public static final String SELECTED_CARRIER_ID = "SelectedCarrierID";
    public static final String TYPE = "Type";
    public static final String USER_ID = "UserID";
    public static final String UTC_DATE_CREATED = "UtcDateCreated";
    
    /**
     * Policy and billing keys; BILL_TYPE_ID is also in CLAIM_FIELDS, while the two bill-to-carrier
     * keys are only serialized and never validated.
     */
    public static final String POLICY_NUMBER = "PolicyNumber";
    public static final String BILL_TYPE_ID = "BillTypeID";
    public static final String IS_BILL_TO_CARRIER = "IsBillToCarrier";
    public static final String BILL_TO_CARRIER_ID = "BillToCarrierID";

    /**
     * Client-side identifier: create fills it with a random UUID, while copy overwrites the fresh
     * one with the source claim's value, so a copy shares its temporary id with the original.
     */
    @SerializedName(CLIENT_ID)
    private String mClaimTemporaryId;

    /**
     * Kept apart from the local row id returned by getId(); it is stored in the claim_id column,
     * and that column is what loadByClaimId searches.
     */
    @SerializedName(ID)
    private long mClaimId;

    /**
     * Missing bill-to only counts as a claim-info error when the current user is an adjuster; see
     * validateClaimInfo.
     */
    @SerializedName(BILL_TYPE_ID)
    private String claimBillTo;

    /**
     * Set to the current time by create and stored as a string in DateUtils' default format, the
     * same format fillFromCursor parses back.
     */
    @SerializedName(UTC_DATE_CREATED)
    private Date claimDateCreated;

    /**
     * New claims start active and not deleted, and copy forces these two values again whatever the
     * source holds.
     */
    @SerializedName(ACTIVE)
    private boolean claimIsActive = true;

    @SerializedName(IS_DELETED)
    private boolean claimIsDeleted = false;

    @SerializedName(LOSS_DATE)
    private Date claimLossDate;

    @SerializedName(CLAIM_NUMBER)
    private String claimNumber;
    
    @SerializedName(POLICY_NUMBER)
    private String policyNumber;

    @SerializedName(CAT_CODE)
    private String claimCatCode;

    @SerializedName(CLAIM_TYPE)
    private String claimType;

    @SerializedName(CLAIM_TYPE_OTHER_DESCRIPTION)
    private String claimTypeOtherDescription;

    @SerializedName(USER_ID)
    private long claimUserId;

    @SerializedName(IICITY)
    private String insuredCity;

    @SerializedName(IICOUNTRY)
    private String insuredCountry;

    @SerializedName(IIFIRST_NAME)
    private String insuredFirstName;

    @SerializedName(IILAST_NAME)
    private String insuredLastName;

    @SerializedName(IIPROVINCE)
    private String insuredProvince;

    @SerializedName(IISTATE)
    private String insuredState;

    /**
     * The literal equals the TYPE constant. getInsuredRequredFields matches it case-insensitively,
     * so it is the one insured field without the II prefix that still reaches the insured screen.
     */
    @SerializedName("Type")
    private String insuredType;

    @SerializedName(IIZIP_CODE)
    private String insuredZipCode;

    @SerializedName(IISTREET_NUMBER)
    private String mStreetNumber;

    @SerializedName(IISTREET_NAME)
    private String mStreetName;
    
    /**
     * Only Gson and this accessor pair read or write it: fillFromCursor and getContentValues do
     * not include it, so it does not survive a save and load.
     */
    @SerializedName(SELECTED_CARRIER_ID)
    private int selectedCarrierID;

    /**
     * Serialized as AdjusterCarrier, but it is the carrier name that getClaimRequiredFields and
     * getClaimUnvisibleFields match against ClaimValidationRule.getCarrierName().
     */
    @SerializedName(ADJUSTER_CARRIER)
    private String carrier;

    /**
     * Compared with the user's carrier id in isBillToUserCompany.
     */
    @SerializedName(BILL_TO_CARRIER_ID)
    private int billToCarrierId;
    
    /**
     * When false and the user is a vendor, skipVendorFlowValidation drops every screen check
     * except the insured one.
     */
    @SerializedName(IS_BILL_TO_CARRIER)
    private boolean isBillToCarrier;
    
    @SerializedName(CLAIM_OFFICE)
    private String carrierClaimOffice;

    @SerializedName(ADJUSTER_EMAIL)
    private String adjusterEmail;

    @SerializedName(ADJUSTER_FAX)
    private String adjusterFax;

    @SerializedName(ADJUSTER_FIRST_NAME)
    private String adjusterFirstName;

    @SerializedName(ADJUSTER_LAST_NAME)
    private String adjusterLastName;

    @SerializedName(ADJUSTER_PHONE)
    private String adjusterPhone;

    /**
     * Null until a sample is added, set or loaded; the add methods create a LinkedList on demand,
     * while the by-id lookups iterate the list without a null check.
     */
    @SerializedName(SAMPLES)
    private List<SampleTest> sampleTests;

    /**
     * Same lazy rule as sampleTests: addReportRecipient and copy create the list on first use.
     */
    @SerializedName(ADDITIONAL_RECIPIENTS)
    private List<ReportRecipient> reportRecipients;

    /**
     * Gives the superclass a null Context. create, copy and the load methods use the protected
     * constructor with a real Context, which save, delete, reload and validation need.
     */
    public Claim() {
        this(null);
    }

    protected Claim(Context context) {
        super(context);
    }

    public String getClaimTemporaryId() {
        return mClaimTemporaryId;
    }

    public void setClaimId(long claimId) {
        mClaimId = claimId;
    }

    public long getClaimId() {
        return mClaimId;
    }

    public String getClaimBillTo() {
        return claimBillTo;
    }

    public Date getClaimDateCreated() {
        return claimDateCreated;
    }

    public boolean getClaimIsActive() {
        return claimIsActive;
    }

    public boolean getClaimIsDeleted() {
        return claimIsDeleted;
    }

    public Date getClaimLossDate() {
        return claimLossDate;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getClaimType() {
        return claimType;
    }

    public String getClaimTypeOtherDescription() {
        return claimTypeOtherDescription;
    }

    public long getClaimUserId() {
        return claimUserId;
    }

    public String getInsuredCity() {
        return insuredCity;
    }

    public String getInsuredCountry() {
        return insuredCountry;
    }

    public String getInsuredFirstName() {
        return insuredFirstName;
    }

    public String getInsuredLastName() {
        return insuredLastName;
    }

    public String getInsuredProvince() {
        return insuredProvince;
    }

    public String getInsuredState() {
        return insuredState;
    }

    public String getInsuredType() {
        return insuredType;
    }

    public String getInsuredZipCode() {
        return insuredZipCode;
    }

    public String getInsuredStreetNumber() {
        return mStreetNumber;
    }

    public String getInsuredStreetName() {
        return mStreetName;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getCarrierClaimOffice() {
        return carrierClaimOffice;
    }

    public String getAdjusterEmail() {
        return adjusterEmail;
    }

    public String getAdjusterFax() {
        return adjusterFax;
    }

    public String getAdjusterFirstName() {
        return adjusterFirstName;
    }

    public String getAdjusterLastName() {
        return adjusterLastName;
    }

    public String getAdjusterPhone() {
        return adjusterPhone;
    }

    public List<SampleTest> getSampleTests() {
        return sampleTests;
    }

    /**
     * Builds a display label from the insured name and claim number. For example, last "Last",
     * first "First" and number "123" give "Last, First - Claim #123"; no names and no number give
     * "Claim # -".
     */
    public String makeClaimNumberString() {
        String claimNumber = "";

        // The last name leads and the first name follows after a comma only when both exist; a
        // first name on its own is used bare.
        if (!TextUtils.isEmpty(getInsuredLastName())) {
            claimNumber = claimNumber.concat(getInsuredLastName());

            if (!TextUtils.isEmpty(getInsuredFirstName())) {
                claimNumber = claimNumber.concat(", ").concat(getInsuredFirstName());
            }

        } else if (!TextUtils.isEmpty(getInsuredFirstName())) {
            claimNumber = claimNumber.concat(getInsuredFirstName());
        }

        // The " - " separator is added only when some name text was written, so a claim with no
        // names starts directly with "Claim #".
        if (!TextUtils.isEmpty(claimNumber)) {
            claimNumber = claimNumber.concat(" - ");
        }

        if (!TextUtils.isEmpty(getClaimNumber())) {
            claimNumber = claimNumber.concat("Claim #").concat(getClaimNumber());
        } else {
            // A placeholder in place of the number keeps the label from ending in an empty "Claim
            // #".
            claimNumber = claimNumber.concat("Claim # -");
        }

        return claimNumber;
    }
    
    /**
     * True only when billing is not to the carrier and billToCarrierId equals the logged-in user's
     * carrier id; with isBillToCarrier set, the ids are never compared.
     */
    public boolean isBillToUserCompany() {
    	boolean isUserCompany = false;
    	if(!isBillToCarrier) {
    		// The return value is discarded; the call is made before the static getUserProfile()
    		// is read.
    		ItelApplication.from(context);
    		User user = ItelApplication.getUserProfile().getUser();
    		if(billToCarrierId == user.getCarrierId()) {
    			isUserCompany = true;
    		}
    	}
    	return isUserCompany;
    }

    /**
     * Counts only samples not marked deleted, so a claim whose samples are all flagged deleted
     * reports false.
     */
    public boolean hasFilteredSamples() {
        List<SampleTest> filteredSamples = getFilteredSampleTestsSortedByDate();
        return filteredSamples != null && !filteredSamples.isEmpty();
    }

    public List<SampleTest> getFilteredSampleTestsSortedByDate() {
        return getSampleTests(true, true);
    }

    public List<SampleTest> getSampleTestsSortedByDate() {
        return getSampleTests(false, true);
    }

    /**
     * Shared worker for the sample views. It returns null when sampleTests is null; otherwise it
     * returns a new list, so callers can reorder or trim it without touching the claim's own list.
     */
    private List<SampleTest> getSampleTests(boolean filtered, boolean sortedByDate) {
        List<SampleTest> filteredSampleTests = null;
        if (sampleTests != null) {
            // Sorting works on this copy; sorting sampleTests itself would change the order that
            // save, the lookups and reloadAndReuseSampleTest's index see.
            filteredSampleTests = new ArrayList<>(sampleTests);

            if (sortedByDate) {
                // Orders by each sample's "LastTouched" input value in reverse string order, so
                // "b" sorts before "a"; the comparison is on the text, not on parsed dates.
                Collections.sort(filteredSampleTests, new Comparator<SampleTest>() {

                    @Override
                    public int compare(SampleTest lhs, SampleTest rhs) {
                        String lhsLastTouchedDate = lhs.getInputItemValueForKey("LastTouched");
                        String rhsLastTouchedDate = rhs.getInputItemValueForKey("LastTouched");
                        return rhsLastTouchedDate.compareTo(lhsLastTouchedDate);
                    }
                });
            }

            // Filtering runs after the sort, and the loop keeps survivors in sorted order.
            if (filtered) {
                List<SampleTest> sampleTestsCopy = new ArrayList<>(filteredSampleTests.size());
                for (SampleTest sampleTest : filteredSampleTests) {
                    if (!sampleTest.isDeleted()) {
                        sampleTestsCopy.add(sampleTest);
                    }
                }
                filteredSampleTests = sampleTestsCopy;
            }
        }

        return filteredSampleTests;
    }

    public List<ReportRecipient> getReportRecipients() {
        return reportRecipients;
    }

    /**
     * Unlike getSampleTests, this never returns null: a missing list yields
     * Collections.emptyList(), which cannot be added to.
     */
    public List<ReportRecipient> getFilteredReportRecipients() {
        List<ReportRecipient> reportRecipients = getReportRecipients();
        List<ReportRecipient> filteredRecipients;
        if (reportRecipients != null) {
            filteredRecipients = new ArrayList<>(this.reportRecipients.size());
            for (ReportRecipient currentReportRecipient : reportRecipients) {
                if (!currentReportRecipient.isDeleted()) {
                    filteredRecipients.add(currentReportRecipient);
                }
            }
        } else {
            filteredRecipients = Collections.emptyList();
        }
        return filteredRecipients;
    }

    /**
     * Ensures the list exists, creates a sample tied to this claim's local id through
     * SampleTest.create, sets its back-reference to this claim and appends it.
     */
    public SampleTest createSampleTest() {
        if (sampleTests == null) {
            sampleTests = new LinkedList<SampleTest>();
        }

        SampleTest sampleTest = SampleTest.create(getContext(), getId());
        sampleTest.setClaim(this);
        addSampleTest(sampleTest);

        return sampleTest;
    }

    /**
     * Appends without checking for duplicates or setting the sample's back-reference;
     * createSampleTest sets the back-reference itself before calling this.
     */
    public void addSampleTest(SampleTest sampleTest) {
        if (sampleTests == null) {
            sampleTests = new LinkedList<SampleTest>();
        }

        sampleTests.add(sampleTest);
    }

    /**
     * Creates a recipient tied to this claim's local id and appends it. Unlike createSampleTest,
     * no back-reference is set on the recipient.
     */
    public ReportRecipient addReportRecipient() {
        if (reportRecipients == null) {
            reportRecipients = new LinkedList<>();
        }

        ReportRecipient recipient = ReportRecipient.create(getContext(), getId());
        reportRecipients.add(recipient);

        return recipient;
    }

    /**
     * Matches by local id rather than by reference, then removes that instance from the in-memory
     * list; nothing in this method deletes a database row.
     */
    public void removeReportRecipient(ReportRecipient recipient) {
        ReportRecipient reportRecipient = getReportRecipientById(recipient.getId());
        if (reportRecipient != null) {
            reportRecipients.remove(reportRecipient);
        }
    }

    public void setClaimIsActive(boolean claimIsActive) {
        this.claimIsActive = claimIsActive;
    }

    public void setClaimIsDeleted(boolean claimIsDeleted) {
        this.claimIsDeleted = claimIsDeleted;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setCarrierClaimOffice(String carrierClaimOffice) {
        this.carrierClaimOffice = carrierClaimOffice;
    }

    public void setAdjusterEmail(String adjusterEmail) {
        this.adjusterEmail = adjusterEmail;
    }

    public void setAdjusterFax(String adjusterFax) {
        this.adjusterFax = adjusterFax;
    }

    public void setAdjusterFirstName(String adjusterFirstName) {
        this.adjusterFirstName = adjusterFirstName;
    }

    public void setAdjusterLastName(String adjusterLastName) {
        this.adjusterLastName = adjusterLastName;
    }

    public void setAdjusterPhone(String adjusterPhone) {
        this.adjusterPhone = adjusterPhone;
    }

    public void setInsuredCity(String insuredCity) {
        this.insuredCity = insuredCity;
    }

    public void setInsuredCountry(String insuredCountry) {
        this.insuredCountry = insuredCountry;
    }

    public void setInsuredFirstName(String insuredFirstName) {
        this.insuredFirstName = insuredFirstName;
    }

    public void setInsuredLastName(String insuredLastName) {
        this.insuredLastName = insuredLastName;
    }

    public void setInsuredState(String insuredState) {
        this.insuredState = insuredState;
    }

    public void setInsuredType(String insuredType) {
        this.insuredType = insuredType;
    }

    public void setInsuredZipCode(String insuredZipCode) {
        this.insuredZipCode = insuredZipCode;
    }

    public void setInsuredStreetNumber(String streetNumber) {
        this.mStreetNumber = streetNumber;
    }

    public void setInsuredStreetName(String streetName) {
        this.mStreetName = streetName;
    }

    public void setClaimBillTo(String claimBillTo) {
        this.claimBillTo = claimBillTo;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setClaimLossDate(Date claimLossDate) {
        this.claimLossDate = claimLossDate;
    }

    /**
     * Linear search by local row id that returns the first match or null; sampleTests must be
     * non-null before calling.
     */
    public SampleTest getSampleTestById(long testId) {

        SampleTest test = null;

        for (SampleTest currentTest : sampleTests) {
            if (testId == currentTest.getId().longValue()) {
                test = currentTest;
                break;
            }
        }

        return test;
    }

    /**
     * Same search keyed by the test id string; testId must be non-null because equals is called on
     * it.
     */
    public SampleTest getSampleTestByTestId(String testId) {

        SampleTest test = null;

        for (SampleTest currentTest : sampleTests) {
            if (testId.equals(currentTest.getTestId())) {
                test = currentTest;
                break;
            }
        }

        return test;
    }

    /**
     * Rejects a null key up front with IllegalArgumentException, and returns null when no sample
     * carries this temporary id.
     */
    public SampleTest getSampleTestByTemporaryId(String temporaryId) {
        if (temporaryId == null) {
            throw new IllegalArgumentException("Invalid sample test temporary id");
        }

        SampleTest test = null;

        for (SampleTest currentTest : sampleTests) {
            if (temporaryId.equals(currentTest.getTestTemporaryId())) {
                test = currentTest;
                break;
            }
        }

        return test;
    }

    /**
     * Recipient counterpart of getSampleTestByTemporaryId: a null key throws, and no match returns
     * null.
     */
    public ReportRecipient getReportRecipientByTemporaryId(String temporaryId) {
        if (temporaryId == null) {
            throw new IllegalArgumentException("Invalid report recipient temporary id");
        }

        ReportRecipient result = null;

        for (ReportRecipient recipient : reportRecipients) {
            if (temporaryId.equals(recipient.getRecipientTemporaryId())) {
                result = recipient;
                break;
            }
        }

        return result;
    }

    /**
     * Matches the recipient's own recipient id, not the local row id that getReportRecipientById
     * uses.
     */
    public ReportRecipient getReportRecipientByRecipientId(long id) {

        ReportRecipient result = null;

        for (ReportRecipient recipient : reportRecipients) {
            if (id == recipient.getRecipientId()) {
                result = recipient;
                break;
            }
        }

        return result;
    }

    /**
     * Local row id lookup that validateInputForScreen and removeReportRecipient rely on; it
     * returns null when nothing matches.
     */
    public ReportRecipient getReportRecipientById(long id) {

        ReportRecipient result = null;

        for (ReportRecipient recipient : reportRecipients) {
            if (id == recipient.getId().longValue()) {
                result = recipient;
                break;
            }
        }

        return result;
    }

    /**
     * The text also includes both child lists through their own toString.
     */
    @Override
    public String toString() {
        return "Claim{" +
                "mClaimTemporaryId='" + mClaimTemporaryId + '\'' +
                ", mClaimId=" + mClaimId +
                ", claimBillTo='" + claimBillTo + '\'' +
                ", claimDateCreated=" + claimDateCreated +
                ", claimIsActive=" + claimIsActive +
                ", claimIsDeleted=" + claimIsDeleted +
                ", claimLossDate=" + claimLossDate +
                ", claimNumber='" + claimNumber + '\'' +
                ", policyNumber='" + policyNumber + '\'' +
                ", claimCatCode='" + claimCatCode + '\'' +
                ", claimType='" + claimType + '\'' +
                ", claimTypeOtherDescription='" + claimTypeOtherDescription + '\'' +
                ", claimUserId=" + claimUserId +
                ", insuredCity='" + insuredCity + '\'' +
                ", insuredCountry='" + insuredCountry + '\'' +
                ", insuredFirstName='" + insuredFirstName + '\'' +
                ", insuredLastName='" + insuredLastName + '\'' +
                ", insuredProvince='" + insuredProvince + '\'' +
                ", insuredState='" + insuredState + '\'' +
                ", insuredType='" + insuredType + '\'' +
                ", insuredZipCode='" + insuredZipCode + '\'' +
                ", mStreetNumber='" + mStreetNumber + '\'' +
                ", mStreetName='" + mStreetName + '\'' +
                ", carrier='" + carrier + '\'' +
                ", carrierClaimOffice='" + carrierClaimOffice + '\'' +
                ", adjusterEmail='" + adjusterEmail + '\'' +
                ", adjusterFax='" + adjusterFax + '\'' +
                ", adjusterFirstName='" + adjusterFirstName + '\'' +
                ", adjusterLastName='" + adjusterLastName + '\'' +
                ", adjusterPhone='" + adjusterPhone + '\'' +
                ", sampleTests=" + sampleTests +
                ", reportRecipients=" + reportRecipients +
                '}';
    }

    /**
     * The full save: the claim row plus every sample and every recipient.
     */
    @Override
    public void save() {
        save(true, true);
    }

    /**
     * Writes the claim row and recipients but leaves the samples untouched.
     */
    public void saveSelfAndRecipients() {
        save(false, true);
    }

    @Override
    public void saveOnlySelf() {
        save(false, false);
    }

    /**
     * Always updates the claim row first; each flag then decides whether that list's children save
     * themselves, and a null list is skipped.
     */
    private void save(boolean saveSampleTests, boolean saveReportRecipients) {

        ContentResolver contentResolver = getContext().getContentResolver();
        // The update targets the row addressed by the local id, so the claim must already have
        // been inserted, as create does.
        Uri uri = ItelContract.content("claim", getId());
        contentResolver.update(uri, getContentValues(), null, null);

        if (saveSampleTests && sampleTests != null) {
            for (SampleTest sampleTest : sampleTests) {
                sampleTest.save();
            }
        }

        if (saveReportRecipients && reportRecipients != null) {
            for (ReportRecipient reportRecipient : reportRecipients) {
                reportRecipient.save();
            }
        }
    }

    /**
     * Refuses to run without a local id, because every URI below is built from it.
     */
    @Override
    public void delete() {
        if (getId() == null) {
            throw new IllegalStateException("Entity doesn't have a db id");
        }

        // Child rows for this claim id are removed before the claim row.
        SampleTest.deleteForClaim(getContext(), getId());
        ReportRecipient.deleteForClaim(getContext(), getId());

        ContentResolver contentResolver = getContext().getContentResolver();
        Uri uri = ItelContract.content("claim", getId());
        contentResolver.delete(uri, null, null);
    }

    /**
     * Inserts a new row at once so the claim has a local id before any child is created, since
     * children are linked by that id.
     */
    public static Claim create(Context context) {

        Claim claim = new Claim(context);
        claim.mClaimTemporaryId = UUID.randomUUID().toString();
        claim.claimDateCreated = new Date();

        ContentResolver contentResolver = context.getContentResolver();
        // getId() is still null here, so getContentValues omits _id and the provider chooses it.
        Uri uri = contentResolver.insert(ItelContract.content("claim"), claim.getContentValues());
        // The new local id is read from the last path segment of the URI that insert returns, for
        // example "42" from ".../claim/42".
        long id = Long.parseLong(uri.getLastPathSegment());
        claim.setId(id);

        return claim;
    }

    /**
     * Makes a new database claim holding the source's field values and copies of its children.
     * Only the identity and the active and deleted flags differ from the source.
     */
    public static Claim copy(Context context, Claim from) {

        Claim claim = create(context);
        // These two overwrite the values create just generated, but the row in the database keeps
        // the generated ones until claim.save() at the end.
        claim.mClaimTemporaryId = from.getClaimTemporaryId();
        claim.claimDateCreated = from.getClaimDateCreated();

        claim.setAdjusterEmail(from.getAdjusterEmail());
        claim.setAdjusterFax(from.getAdjusterFax());
        claim.setAdjusterFirstName(from.getAdjusterFirstName());
        claim.setAdjusterLastName(from.getAdjusterLastName());
        claim.setAdjusterPhone(from.getAdjusterPhone());
        claim.setCarrier(from.getCarrier());
        claim.setClaimBillTo(from.getClaimBillTo());
        claim.setBillToCarrier(from.isBillToCarrier());
        claim.setBillToCarrierId(from.getBillToCarrierId());
        claim.setCarrierClaimOffice(from.getCarrierClaimOffice());
        // The claim id is copied as well, so the original and the copy carry the same value in
        // claim_id.
        claim.setClaimId(from.getClaimId());
        claim.setClaimIsActive(true);
        claim.setClaimIsDeleted(false);
        claim.setClaimCatCode(from.getClaimCatCode());
        claim.setClaimLossDate(from.getClaimLossDate());
        claim.setClaimNumber(from.getClaimNumber());
        claim.setPolicyNumber(from.getPolicyNumber());
        claim.setClaimType(from.getClaimType());
        claim.setClaimTypeOtherDescription(from.getClaimTypeOtherDescription());
        claim.setInsuredCity(from.getInsuredCity());
        claim.setInsuredCountry(from.getInsuredCountry());
        claim.setInsuredFirstName(from.getInsuredFirstName());
        claim.setInsuredLastName(from.getInsuredLastName());
        claim.setInsuredState(from.getInsuredState());
        claim.setInsuredProvince(from.getInsuredProvince());
        claim.setInsuredType(from.getInsuredType());
        claim.setInsuredZipCode(from.getInsuredZipCode());
        claim.setInsuredStreetName(from.getInsuredStreetName());
        claim.setInsuredStreetNumber(from.getInsuredStreetNumber());

        // Each child is copied against the new claim's local id and saved at once; addSampleTest
        // does not set the copy's back-reference to this claim.
        if (from.getSampleTests() != null) {
            for (SampleTest currentTest : from.getSampleTests()) {
                SampleTest newSampleTest = SampleTest.copy(context, claim.getId(), currentTest);
                claim.addSampleTest(newSampleTest);
                newSampleTest.save();
            }
        }

        if (from.getReportRecipients() != null) {
            for (ReportRecipient currentReportRecipient : from.getReportRecipients()) {
                ReportRecipient newReportRecipient = ReportRecipient.copy(context, claim.getId(), currentReportRecipient);

                if (claim.reportRecipients == null) {
                    claim.reportRecipients = new LinkedList<>();
                }

                claim.reportRecipients.add(newReportRecipient);
                newReportRecipient.save();
            }
        }

        // Writes the fields copied above, which the insert inside create never saw, and saves
        // every child a second time.
        claim.save();

        return claim;
    }

    /**
     * The public load variants all delegate to the private load below. Any date left null is
     * passed on as null to forClaim.
     */
    public static Claim load(Context context, long id) {
        return load(context, id, true, true, null, null);
    }

    public static Claim loadWithoutSamples(Context context, long id) {
        return load(context, id, false, true, null, null);
    }

    public static Claim loadWithoutRecipients(Context context, long id) {
        return loadWithoutRecipients(context, id, null);
    }

    public static Claim loadWithoutRecipients(Context context, long id, Date samplesTouchedSinceDate) {
        return load(context, id, true, false, samplesTouchedSinceDate, null);
    }

    public static Claim load(Context context, long id, Date samplesTouchedSinceDate) {
        return load(context, id, true, true, samplesTouchedSinceDate, null);
    }

    public static Claim load(Context context, long id, Date samplesTouchedSinceDate,
            Date recipientsTouchedSinceDate) {
        return load(context, id, true, true, samplesTouchedSinceDate, recipientsTouchedSinceDate);
    }

    /**
     * Reloads everything, then puts the caller's SampleTest object in place of the freshly read
     * one with the same local id, so the caller's instance stays part of this claim. It throws if
     * that id is no longer among the claim's samples.
     */
    public void reloadAndReuseSampleTest(SampleTest reusedSampleTest) {
        reload(true, true);
        SampleTest sampleTest = getSampleTestById(reusedSampleTest.getId());
        if (sampleTest == null) {
            throw new RuntimeException("Failed to reuse given sample test");
        }

        // set at the found index keeps the position forClaim gave the sample. The reused object's
        // back-reference is not reset, unlike the fresh samples that reload attached.
        sampleTests.set(sampleTests.indexOf(sampleTest), reusedSampleTest);
    }

    public void reload() {
        reload(true, true);
    }

    /**
     * Refreshes this instance in place, unlike load, which builds a new one. A missing provider
     * result throws, while a missing row is only logged and leaves the fields unchanged.
     */
    public void reload(boolean reloadSamples, boolean reloadRecipients) {
        ContentResolver contentResolver = getContext().getContentResolver();
        Uri uri = ItelContract.content("claim", getId());
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            throw new RuntimeException("Failed to find claim with id: " + getId());
        }

        if (cursor.moveToFirst()) {
            fillFromCursor(cursor);
            if (reloadSamples) {
                // The lists are replaced, not merged, so objects held from the old lists are no
                // longer part of the claim. Samples get their back-reference to this instance
                // again.
                sampleTests = SampleTest.forClaim(getContext(), getId(), null);
                for (SampleTest sampleTest : sampleTests) {
                    sampleTest.setClaim(this);
                }
            }

            if (reloadRecipients) {
                reportRecipients = ReportRecipient.forClaim(getContext(), getId(), null);
            }
        } else {
            log.e("Failed to find claim with id: " + getId());
        }

        // The cursor is closed on both the found and the not-found path; the exception above is
        // thrown before any cursor exists.
        cursor.close();
    }

    /**
     * Returns null, with a log entry, when the provider gives no cursor or no row for this local
     * id, so callers must check the result.
     */
    private static Claim load(Context context, long id, boolean loadSamples, boolean loadRecipients,
            Date samplesTouchedSinceDate, Date recipientsTouchedSinceDate) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("claim", id);
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            log.e("Failed to find claim with id: " + id);
            return null;
        }

        Claim result = null;
        if (cursor.moveToFirst()) {
            result = fromCursor(context, cursor);
            // Loaded samples get a back-reference to the new instance; recipients receive none.
            if (loadSamples) {
                result.sampleTests = SampleTest.forClaim(context, id, samplesTouchedSinceDate);
                for (SampleTest sampleTest : result.sampleTests) {
                    sampleTest.setClaim(result);
                }
            }

            if (loadRecipients) {
                result.reportRecipients = ReportRecipient.forClaim(context, id, recipientsTouchedSinceDate);
            }
        } else {
            log.e("Failed to find claim with id: " + id);
        }
        cursor.close();

        return result;
    }

    /**
     * Looks a claim up by the claim_id column rather than the local _id, and returns only the row
     * fields, with no samples or recipients loaded.
     */
    public static Claim loadByClaimId(Context context, Long id) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ItelContract.content("claim");
        Cursor cursor = contentResolver.query(uri, null, "claim_id =?", new String[] {
            id.toString()
        }, null);
        if (cursor == null) {
            log.e("Failed to find claim with id: " + id);
            return null;
        }

        Claim result = null;
        if (cursor.moveToFirst()) {
            result = fromCursor(context, cursor);
        } else {
            log.e("Failed to find claim with id: " + id);
        }
        cursor.close();

        return result;
    }

    /**
     * Reads claims from the claim_last_touched_date_view, filtered only when a date is given, and
     * loads every claim's samples and recipients with that same date. A null cursor gives an empty
     * list.
     */
    public static List<Claim> touchedSince(Context context, Date touchedSinceDate, boolean loadQuestions) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        if (touchedSinceDate != null) {
            Uri uri = ItelContract.content("claim_last_touched_date_view");
            // The bound date is formatted with DateUtils' default format, so the >= test compares
            // it against the view's stored value in that form.
            cursor = contentResolver.query(uri, null,
                    "claim_last_touched_date >= ?",
                    new String[] { DateUtils.getDefaultDateFormat().format(touchedSinceDate) }, null);
        } else {
            Uri uri = ItelContract.content("claim_last_touched_date_view");
            cursor = contentResolver.query(uri, null, null, null, null);
        }
        if (cursor == null) {
            return Collections.emptyList();
        }

        List<Claim> result = new ArrayList<Claim>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Claim claim = fromCursor(context, cursor);
                // loadQuestions is passed straight to SampleTest.forClaim. Samples loaded here get
                // no back-reference to the claim, unlike those from load and reload.
                claim.sampleTests = SampleTest.forClaim(context, claim.getId(), touchedSinceDate, loadQuestions);
                claim.reportRecipients = ReportRecipient.forClaim(context, claim.getId(), touchedSinceDate);
                result.add(claim);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Inverse of getContentValues. Integers above zero become true, and a date that fails to parse
     * is logged and leaves its field as it was.
     */
    private void fillFromCursor(Cursor cursor) {

        setId(cursor.getLong(cursor.getColumnIndex("_id")));
        setClaimId(cursor.getLong(cursor.getColumnIndex("claim_id")));
        setClaimTemporaryId(cursor.getString(cursor.getColumnIndex("claim_temporary_id")));
        setClaimBillTo(cursor.getString(cursor.getColumnIndex("claim_bill_to")));
        setBillToCarrierId(cursor.getInt(cursor.getColumnIndex("claim_bill_to_carrier_id")));
        // The flag is stored as an integer, so any positive value reads as true.
        setBillToCarrier((cursor.getInt(cursor.getColumnIndex("claim_is_bill_to_carrier")) > 0));

        // A null column is skipped, which leaves the field unchanged.
        String dateString = cursor.getString(cursor.getColumnIndex("claim_created_date"));
        if (dateString != null) {
            try {
                setClaimDateCreated(DateUtils.getDefaultDateFormat().parse(dateString));
            } catch (ParseException e) {
                log.e(e, "Failed to parse claim created date");
            }
        }

        setClaimIsActive(cursor.getInt(cursor.getColumnIndex("claim_is_active")) > 0);
        setClaimIsDeleted(cursor.getInt(cursor.getColumnIndex("claim_is_deleted")) > 0);

        dateString = cursor.getString(cursor.getColumnIndex("claim_loss_date"));
        if (dateString != null) {
            try {
                setClaimLossDate(DateUtils.getDefaultDateFormat().parse(dateString));
            } catch (ParseException e) {
                log.e(e, "Failed to parse claim loss date");
            }
        }
        setClaimNumber(cursor.getString(cursor.getColumnIndex("claim_number")));
        setPolicyNumber(cursor.getString(cursor.getColumnIndex("claim_policy_number")));
        setClaimCatCode(cursor.getString(cursor.getColumnIndex("claim_cat_code")));
        setClaimType(cursor.getString(cursor.getColumnIndex("claim_type")));
        setClaimTypeOtherDescription(
                cursor.getString(cursor.getColumnIndex("claim_type_other_description")));
        setClaimUserId(cursor.getLong(cursor.getColumnIndex("claim_user_id")));
        setInsuredCity(cursor.getString(cursor.getColumnIndex("insured_city")));
        setInsuredCountry(cursor.getString(cursor.getColumnIndex("insured_country")));
        setInsuredFirstName(cursor.getString(cursor.getColumnIndex("insured_first_name")));
        setInsuredLastName(cursor.getString(cursor.getColumnIndex("insured_last_name")));
        setInsuredProvince(cursor.getString(cursor.getColumnIndex("insured_province")));
        setInsuredState(cursor.getString(cursor.getColumnIndex("insured_state")));
        setInsuredType(cursor.getString(cursor.getColumnIndex("insured_type")));
        setInsuredZipCode(cursor.getString(cursor.getColumnIndex("insured_zip_code")));
        setInsuredStreetName(cursor.getString(cursor.getColumnIndex("insured_street_name")));
        setInsuredStreetNumber(cursor.getString(cursor.getColumnIndex("insured_street_number")));
        setCarrier(cursor.getString(cursor.getColumnIndex("carrier")));
        setCarrierClaimOffice(cursor.getString(cursor.getColumnIndex("carrier_claim_office")));
        setAdjusterEmail(cursor.getString(cursor.getColumnIndex("adjuster_email")));
        setAdjusterFax(cursor.getString(cursor.getColumnIndex("adjuster_fax")));
        setAdjusterFirstName(cursor.getString(cursor.getColumnIndex("adjuster_first_name")));
        setAdjusterLastName(cursor.getString(cursor.getColumnIndex("adjuster_last_name")));
        setAdjusterPhone(cursor.getString(cursor.getColumnIndex("adjuster_phone")));
    }

    /**
     * Builds the instance with the Context so the result can save, reload and validate.
     */
    private static Claim fromCursor(Context context, Cursor cursor) {

        Claim entity = new Claim(context);
        entity.fillFromCursor(cursor);

        return entity;
    }

    /**
     * Column names here must match those read in fillFromCursor, and dates use the same DateUtils
     * format so they parse back.
     */
    @Override
    public ContentValues getContentValues() {

        ContentValues contentValues = new ContentValues();
        DateFormat dateFormat = DateUtils.getDefaultDateFormat();

        // _id and the temporary id are left out when null. In create this lets the insert omit _id
        // while the update in save still carries it.
        if (getId() != null) {
            contentValues.put("_id", getId());
        }
        if (getClaimTemporaryId() != null) {
            contentValues.put("claim_temporary_id", getClaimTemporaryId());
        }
        contentValues.put("claim_id", getClaimId());
        contentValues.put("claim_bill_to", getClaimBillTo());
        contentValues.put("claim_bill_to_carrier_id", getBillToCarrierId());
        contentValues.put("claim_is_bill_to_carrier", isBillToCarrier());
        // A missing date is stored as an explicit null, which clears any earlier value on update.
        contentValues.put("claim_created_date",
                getClaimDateCreated() != null ? dateFormat.format(getClaimDateCreated()) : null);
        contentValues.put("claim_is_active", getClaimIsActive());
        contentValues.put("claim_is_deleted", getClaimIsDeleted());
        contentValues.put("claim_loss_date",
                getClaimLossDate() != null ? dateFormat.format(getClaimLossDate()) : null);
        contentValues.put("claim_number", getClaimNumber());
        contentValues.put("claim_policy_number", getPolicyNumber());
        contentValues.put("claim_cat_code", getClaimCatCode());
        contentValues.put("claim_type", getClaimType());
        contentValues.put("claim_type_other_description", getClaimTypeOtherDescription());
        contentValues.put("claim_user_id", getClaimUserId());
        contentValues.put("insured_city", getInsuredCity());
        contentValues.put("insured_country", getInsuredCountry());
        contentValues.put("insured_first_name", getInsuredFirstName());
        contentValues.put("insured_last_name", getInsuredLastName());
        contentValues.put("insured_province", getInsuredProvince());
        contentValues.put("insured_zip_code", getInsuredZipCode());
        contentValues.put("insured_type", getInsuredType());
        contentValues.put("insured_state", getInsuredState());
        contentValues.put("insured_street_name", getInsuredStreetName());
        contentValues.put("insured_street_number", getInsuredStreetNumber());
        contentValues.put("carrier", getCarrier());
        contentValues.put("carrier_claim_office", getCarrierClaimOffice());
        contentValues.put("adjuster_email", getAdjusterEmail());
        contentValues.put("adjuster_fax", getAdjusterFax());
        contentValues.put("adjuster_first_name", getAdjusterFirstName());
        contentValues.put("adjuster_last_name", getAdjusterLastName());
        contentValues.put("adjuster_phone", getAdjusterPhone());

        return contentValues;
    }

    /**
     * Routes a screen identifier to its validator; the identifiers are the same strings each
     * validator puts in its descriptor, so a result's descriptor can be passed back here.
     */
    @Override
    public ScreenInputValidationResult validateInputForScreen(InputValidationScreenDescriptor screenDescriptor,
            InputValidationIssueType issueType) {

        // Only ERROR is accepted; any other issue type throws IllegalArgumentException.
        if (issueType != InputValidationIssueType.ERROR) {
            throw new IllegalArgumentException("Only input validation for errors supported");
        }

        ScreenInputValidationResult validationResult = null;
        if ("AdjusterScreenIdentifier".equals(screenDescriptor.getValidatedScreenIdentifier())) {

            validationResult = validateAdjuster();

        } else if ("InsuredScreenIdentifier".equals(screenDescriptor.getValidatedScreenIdentifier())) {

            validationResult = validateInsured();

        } else if ("CarrierScreenIdentifier".equals(screenDescriptor.getValidatedScreenIdentifier())) {

            validationResult = validateCarrier();

        } else if ("ClaimInfoScreenIdentifier".equals(screenDescriptor.getValidatedScreenIdentifier())) {

            validationResult = validateClaimInfo();

        } else if ("ReportRecipientIdentifier".equals(screenDescriptor.getValidatedScreenIdentifier())) {

            // The recipient's local id comes from the extras that validateRecipient stores. If the
            // key is missing, Bundle.getLong gives 0, and a failed lookup throws below.
            long recipientId = screenDescriptor.getValidatedScreenActivityExtras().getLong(
                    ReportRecipientActivity.EXTRA_RECIPIENT_ID);
            ReportRecipient recipient = getReportRecipientById(recipientId);
            if (recipient == null) {
                throw new IllegalArgumentException("Recipient id:" + recipientId + "not found");
            }
            validationResult = validateRecipient(recipient);

        } else {
            // Any other identifier throws, so each new screen needs a branch here.
            throw new IllegalArgumentException("Unrecognized Screen Exception");
        }

        return validationResult;
    }

    /**
     * Substitutes an empty list for a null rule list, so the loops that follow need no null check.
     */
    public List<ClaimValidationRule> getClaimValidationRules() {
        List<ClaimValidationRule> rulesList = ClaimValidationRule.getClaimValidationRuleList(getContext());
        if (rulesList == null) {
            rulesList = Collections.emptyList();
        }
        return rulesList;
    }

    /**
     * Passes the carrier field, but the worker below reads the carrier through getCarrier()
     * anyway.
     */
    public Set<String> getClaimRequiredFields() {
        return getClaimRequiredFields(carrier);
    }

    /**
     * Computes the required field ids in two passes. Rules without a carrier name come first, then
     * rules whose carrier name equals getCarrier(), and within a pass a later rule for a field
     * overrides an earlier one.
     */
    public Set<String> getClaimRequiredFields(String carrierName) {
        String carrier = getCarrier();
        List<ClaimValidationRule> rules = getClaimValidationRules();
        Set<String> requredFields = new HashSet<String>(rules.size());

        // skip carrier rules
        for (ClaimValidationRule rule : rules) {
            // A general rule adds its field only when required and visible, and removes it when
            // not required; a required but invisible rule leaves the set as it is.
            if (rule.getCarrierName() == null) {
                if (rule.isRequired() && rule.isVisible()) {
                    requredFields.add(rule.getFieldId());
                }
                if (!rule.isRequired() && requredFields.contains(rule.getFieldId())) {
                    requredFields.remove(rule.getFieldId());
                }
            }
        }

        // apply only carrier rules
        for (ClaimValidationRule rule : rules) {
            // A matching carrier rule decides its field outright. Required puts it in the set even
            // when invisible, because the removal just above is undone by the add; not required
            // takes it out. For example, a general rule requiring ClaimNumber is cancelled by a
            // carrier rule marking it not required.
            if (carrier != null && carrier.equals(rule.getCarrierName())) {
                if (!rule.isRequired() || !rule.isVisible()) {
                    if (requredFields.contains(rule.getFieldId())) {
                        requredFields.remove(rule.getFieldId());
                    }
                }
                if (rule.isRequired()) {
                    if (!requredFields.contains(rule.getFieldId())) {
                        requredFields.add(rule.getFieldId());
                    }
                } else {
                    if (requredFields.contains(rule.getFieldId())) {
                        requredFields.remove(rule.getFieldId());
                    }
                }
            }
        }

        return requredFields;
    }

    /**
     * Computes the ids of hidden fields. Adjusters use no carrier in the first pass, so every
     * invisible rule counts for them; other users count invisible rules that have no carrier or
     * match getCarrier(). The second pass applies rules for the carrierName argument.
     */
    public Set<String> getClaimUnvisibleFields(String carrierName) {

        ItelApplication.from(getContext());
        User user = ItelApplication.getUserProfile().getUser();
        String carrier;
        if (user.isAdjuster()) {
            carrier = null;
        } else {
            carrier = getCarrier();
        }
        List<ClaimValidationRule> rules = getClaimValidationRules();
        Set<String> unvisibleFields = new HashSet<>(rules.size());

        // apply rules only for the right user type
        for (ClaimValidationRule rule : rules) {
            final boolean ruleWithCarrier = rule != null && rule.getCarrierName() != null
                    && rule.getCarrierName().length() > 0;
            // Skips visible rules, and rules tied to some other carrier when a carrier is set.
            // With carrier null, an invisible rule for any carrier hides its field.
            if ((carrier != null && ruleWithCarrier && !carrier.equals(rule.getCarrierName()))
                    || rule.isVisible()) {
                continue;
            }
            unvisibleFields.add(rule.getFieldId());
        }

        // apply only carrier rules
        for (ClaimValidationRule rule : rules) {
            final boolean ruleWithCarrier = rule != null && rule.getCarrierName() != null
                    && rule.getCarrierName().length() > 0;
            // Only rules naming carrierName change the set here: visible ones unhide their field,
            // invisible ones hide it, so this pass overrides the first.
            if (ruleWithCarrier && carrierName != null && carrierName.equals(rule.getCarrierName())) {
                if (rule.isVisible()) {
                    if (unvisibleFields.contains(rule.getFieldId())) {
                        unvisibleFields.remove(rule.getFieldId());
                    }
                } else {
                    if (!unvisibleFields.contains(rule.getFieldId())) {
                        unvisibleFields.add(rule.getFieldId());
                    }
                }
            }
        }

        return unvisibleFields;
    }

    /**
     * Rebuilds the hidden set on every call from the claim's own carrier, then does a linear
     * check; callers testing many fields repeat the rule scan each time.
     */
    public boolean isFieldVisible(String fieldName) {
        final Set<String> unvisibleFields = getClaimUnvisibleFields(carrier);

        for (String field : unvisibleFields) {
            if (field.equals(fieldName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only for vendor users on claims not billed to the carrier.
     */
    public boolean skipVendorFlowValidation() {
        ItelApplication.from(getContext());
        User user = ItelApplication.getUserProfile().getUser();
        return user.isVendor() && !isBillToCarrier;
    }

    /**
     * Collects one result per screen. Recipients add one result each, in the order of the
     * non-deleted list.
     */
    @Override
    public List<ScreenInputValidationResult> validateInputForAllScreens(InputValidationIssueType issueType) {

        if (issueType != InputValidationIssueType.ERROR) {
            throw new IllegalArgumentException("Only input validation for errors supported");
        }

        List<ScreenInputValidationResult> listValidationResult = new ArrayList<>();

        // skip all validations for vendor flow
        if (!skipVendorFlowValidation()) {
            // Claim info, carrier, adjuster and recipient checks run only when
            // skipVendorFlowValidation returns false.
            ScreenInputValidationResult claimInfoValidationResult = validateClaimInfo();
            if (claimInfoValidationResult != null) {
                listValidationResult.add(claimInfoValidationResult);
            }
            ScreenInputValidationResult carrierValidationResult = validateCarrier();
            if (carrierValidationResult != null) {
                listValidationResult.add(carrierValidationResult);
            }

            ScreenInputValidationResult adjusterValidationResult = validateAdjuster();
            if (adjusterValidationResult != null) {
                listValidationResult.add(adjusterValidationResult);
            }

            List<ScreenInputValidationResult> recipientsValidationResults = validateRecipients();
            if (recipientsValidationResults != null) {
                listValidationResult.addAll(recipientsValidationResults);
            }
        }

        // The insured screen is checked for every user and claim, including the vendor case above.
        ScreenInputValidationResult insuredValidationResult = validateInsured();
        if (insuredValidationResult != null) {
            listValidationResult.add(insuredValidationResult);
        }

        return listValidationResult;
    }

    /**
     * Checks the required carrier-screen fields from getCarrierRequiredFields; an empty name or
     * office adds one error each.
     */
    private ScreenInputValidationResult validateCarrier() {

        SimpleInputValidationScreenDescriptor carrierScreenDescriptor = new SimpleInputValidationScreenDescriptor(
                "CarrierScreenIdentifier", "Carrier", CarrierActivity.class, null, null);
        List<InputValidationIssue> errors = new ArrayList<InputValidationIssue>(2);

        for (String requredField : getCarrierRequiredFields()) {
            log.d("Carrier requred field: " + requredField);
            if (ADJUSTER_CARRIER.equals(requredField) && TextUtils.isEmpty(getCarrier())) {
                errors.add(new ClaimValidationError("Carrier is missing", "CarrierScreenCarrierIdentifier"));
            } else if (CLAIM_OFFICE.equals(requredField) && TextUtils.isEmpty(getCarrierClaimOffice())) {
                errors.add(new ClaimValidationError("Office is missing", "CarrierScreenOfficeIdentifier"));
            }
        }

        return (!errors.isEmpty()) ? ScreenInputValidationResult.failed(carrierScreenDescriptor,
                errors) : ScreenInputValidationResult.succeeded(carrierScreenDescriptor);
    }

    /**
     * Validates each non-deleted recipient and returns a result for each one, whether it passed or
     * failed.
     */
    public List<ScreenInputValidationResult> validateRecipients() {
        List<ScreenInputValidationResult> listValidationResult = new ArrayList<>();

        List<ReportRecipient> recipientList = getFilteredReportRecipients();
        for (ReportRecipient currentRecipient : recipientList) {
            ScreenInputValidationResult recipientValidationResult = validateRecipient(currentRecipient);
            listValidationResult.add(recipientValidationResult);
        }

        return listValidationResult;
    }

    /**
     * Checks a recipient's format first, then its required fields, both under one descriptor.
     */
    private ScreenInputValidationResult validateRecipient(ReportRecipient currentRecipient) {
        // The recipient's local id goes into the extras so that validateInputForScreen can find
        // the same recipient again from the descriptor.
        Bundle activityExtra = new Bundle(1);
        activityExtra.putLong(ReportRecipientActivity.EXTRA_RECIPIENT_ID, currentRecipient.getId());
        RecipientInputValidationScreenDescriptor reportRecipientScreenDescriptor = new RecipientInputValidationScreenDescriptor(
                "ReportRecipientIdentifier", "Addtl. Rpt. Recipients", ReportRecipientActivity.class, activityExtra, null);
        // Email, phone and fax are checked for format only when filled in; emptiness is left to
        // the required-field loop, so one field can get both an invalid error and a missing error
        // only if it is non-empty, which it never is for the missing check.
        List<InputValidationIssue> errors = new ArrayList<>();

        // check field data
        if (!TextUtils.isEmpty(currentRecipient.getEmail())
                && !ValidationUtils.isEmailValid(currentRecipient.getEmail())) {
            errors.add(new ClaimValidationError("Email is invalid", "ReportRecipientScreenEmailIdentifier"));
        }

        if (!TextUtils.isEmpty(currentRecipient.getPhone())
                && !ValidationUtils.isPhoneValid(currentRecipient.getPhone())) {
            errors.add(new ClaimValidationError("Phone is invalid", "ReportRecipientScreenPhoneIdentifier"));
        }

        if (!TextUtils.isEmpty(currentRecipient.getFax())
                && !ValidationUtils.isFaxValid(currentRecipient.getFax())) {
            errors.add(new ClaimValidationError("Fax is invalid", "ReportRecipientScreenFaxIdentifier"));
        }

        // check required fields
        for (String requiredField : getAdditionalReportRecipientRequredFields()) {
            // At most one error per required id, because the else-if chain stops at the first
            // field id that matches.
            log.d("Current recipient requred field: " + requiredField);

            if (COMPANY.equalsIgnoreCase(requiredField)
                    && TextUtils.isEmpty(currentRecipient.getCompany())) {
                errors.add(new ClaimValidationError("Company is missing",
                        "ReportRecipientScreenCompanyIdentifier"));
            } else if (EMAIL.equalsIgnoreCase(requiredField)
                    && TextUtils.isEmpty(currentRecipient.getEmail())) {
                errors.add(new ClaimValidationError("Email is missing",
                        "ReportRecipientScreenEmailIdentifier"));
            } else if (FAX.equalsIgnoreCase(requiredField)
                    && TextUtils.isEmpty(currentRecipient.getFax())) {
                errors.add(new ClaimValidationError("Fax is missing", "ReportRecipientScreenFaxIdentifier"));
            } else if (PHONE.equalsIgnoreCase(requiredField)
                    && TextUtils.isEmpty(currentRecipient.getPhone())) {
                errors.add(new ClaimValidationError("Phone is missing",
                        "ReportRecipientScreenPhoneIdentifier"));
            } else if (FIRST_NAME.equalsIgnoreCase(requiredField)
                    && TextUtils.isEmpty(currentRecipient.getFirstName())) {
                errors.add(new ClaimValidationError("First name is missing",
                        "ReportRecipientScreenFirstNameIdentifier"));
            } else if (LAST_NAME.equalsIgnoreCase(requiredField)
                    && TextUtils.isEmpty(currentRecipient.getLastName())) {
                errors.add(new ClaimValidationError("Last name is missing",
                        "ReportRecipientScreenLastNameIdentifier"));
            }
        }

        return (!errors.isEmpty()) ? ScreenInputValidationResult.failed(reportRecipientScreenDescriptor,
                errors) : ScreenInputValidationResult.succeeded(reportRecipientScreenDescriptor);
    }

    /**
     * Reports missing claim-info fields for each required id in CLAIM_FIELDS, in the iteration
     * order of the required set.
     */
    private ScreenInputValidationResult validateClaimInfo() {

        SimpleInputValidationScreenDescriptor claimInfoScreenDescriptor = new SimpleInputValidationScreenDescriptor(
                "ClaimInfoScreenIdentifier", "Claim Info", ClaimInfoActivity.class, null, null);
        List<InputValidationIssue> errors = new ArrayList<InputValidationIssue>(6);

        for (String requredField : getClaimInfoRequredFields()) {
            log.d("Current claim requred field: " + requredField);

            // Loss date is checked for null instead of emptiness, because it is a Date.
            if (LOSS_DATE.equalsIgnoreCase(requredField) && getClaimLossDate() == null) {
                errors.add(new ClaimValidationError("Claim Loss Date is missing",
                        "ClaimInfoScreenLossDateIdentifier"));

            } else if (CLAIM_TYPE.equalsIgnoreCase(requredField)
                    && TextUtils.isEmpty(getClaimType())) {
                errors.add(new ClaimValidationError("Claim Type is missing",
                        "ClaimInfoScreenClaimTypeIdentifier"));

            } else if (CAT_CODE.equalsIgnoreCase(requredField)
                    && TextUtils.isEmpty(getClaimCatCode())) {
                errors.add(new ClaimValidationError("Claim Cat Code is missing",
                        "ClaimInfoScreenCatCodeIdentifier"));

            } else if (CLAIM_TYPE_OTHER_DESCRIPTION.equalsIgnoreCase(requredField)
                    && TextUtils.isEmpty(getClaimTypeOtherDescription())
                    && claimType != null && claimType.equalsIgnoreCase("999")) {
                // The other-description field only counts as missing when the claim type equals
                // the code "999"; with any other type it never produces an error.
                errors.add(new ClaimValidationError("Other Description is missing",
                        "ClaimInfoScreenOtherDescriptionIdentifier"));

            } else if (CLAIM_NUMBER.equalsIgnoreCase(requredField)
                    && TextUtils.isEmpty(getClaimNumber())) {
                errors.add(new ClaimValidationError("Claim Number is missing",
                        "ClaimInfoScreenNumberIdentifier"));
            } else if (BILL_TYPE_ID.equalsIgnoreCase(requredField)
                    && TextUtils.isEmpty(getClaimBillTo())) {
            	// A missing bill-to is only reported for adjuster users. For other users the
            	// branch still matches, so later branches are not tried for this id either.
            	ItelApplication.from(context);
        		if(ItelApplication.getUserProfile().getUser().isAdjuster()) {
            		errors.add(new ClaimValidationError("Claim BillTo is missing",
                            "ClaimInfoScreenBillingIdentifier"));
                }

            }

        }

        return (!errors.isEmpty()) ? ScreenInputValidationResult.failed(claimInfoScreenDescriptor,
                errors) : ScreenInputValidationResult.succeeded(claimInfoScreenDescriptor);
    }

    /**
     * Checks adjuster email, phone and fax formats, then the required adjuster fields.
     */
    private ScreenInputValidationResult validateAdjuster() {
        SimpleInputValidationScreenDescriptor adjusterScreenDescriptor = new SimpleInputValidationScreenDescriptor(
                "AdjusterScreenIdentifier", "Adjuster Info", AdjusterActivity.class, null, null);
        List<InputValidationIssue> errors = new ArrayList<InputValidationIssue>(3);

        // The list includes AdjusterCarrier because it starts with "Adjuster", but the chain below
        // has no branch for it; validateCarrier reports that field.
        List<String> adjusterRequredFields = getAjusterRequredFields();

        // check field data
        if (!TextUtils.isEmpty(getAdjusterEmail())
                && !ValidationUtils.isEmailValid(getAdjusterEmail())) {
            errors.add(new ClaimValidationError("Email is invalid", "AdjusterScreenEmailIdentifier"));
        }

        if (!TextUtils.isEmpty(getAdjusterPhone())
                && !ValidationUtils.isPhoneValid(getAdjusterPhone())) {
            errors.add(new ClaimValidationError("Phone is invalid", "AdjusterScreenPhoneIdentifier"));
        }

        if (!TextUtils.isEmpty(getAdjusterFax())
                && !ValidationUtils.isFaxValid(getAdjusterFax())) {
            errors.add(new ClaimValidationError("Fax is invalid", "AdjusterScreenFaxIdentifier"));
        }

        // check required fields
        for (String requredField : adjusterRequredFields) {
            log.d("Current adjuster requred field: " + requredField);

            if (ADJUSTER_EMAIL.equals(requredField)
                    && TextUtils.isEmpty(getAdjusterEmail())) {
                errors.add(new ClaimValidationError("Email is missing", "AdjusterScreenEmailIdentifier"));
            } else if (ADJUSTER_FAX.equals(requredField)
                    && TextUtils.isEmpty(getAdjusterFax())) {
                errors.add(new ClaimValidationError("Fax is missing", "AdjusterScreenFaxIdentifier"));
            } else if (ADJUSTER_LAST_NAME.equals(requredField)
                    && TextUtils.isEmpty(getAdjusterLastName())) {
                errors.add(new ClaimValidationError("Last Name is missing",
                        "AdjusterScreenLastNameIdentifier"));
            } else if (ADJUSTER_FIRST_NAME.equals(requredField)
                    && TextUtils.isEmpty(getAdjusterFirstName())) {
                errors.add(new ClaimValidationError("First Name is missing",
                        "AdjusterScreenFirstNameIdentifier"));
            } else if (ADJUSTER_PHONE.equals(requredField)
                    && TextUtils.isEmpty(getAdjusterPhone())) {
                errors.add(new ClaimValidationError("Phone is missing", "AdjusterScreenPhoneIdentifier"));
            }
        }

        return (!errors.isEmpty()) ? ScreenInputValidationResult.failed(adjusterScreenDescriptor,
                errors) : ScreenInputValidationResult.succeeded(adjusterScreenDescriptor);
    }

    /**
     * Picks required ids by the "Adjuster" prefix, not from a fixed list, so any new Adjuster* id
     * also lands here.
     */
    private List<String> getAjusterRequredFields() {
        Set<String> allRequredFields = getClaimRequiredFields();
        List<String> adjusterRequredFields = new ArrayList<String>(allRequredFields.size());
        for (String requredField : allRequredFields) {
            if (requredField.startsWith("Adjuster")) {
                adjusterRequredFields.add(requredField);
            }
        }

        return adjusterRequredFields;
    }

    /**
     * Picks ids with the "II" prefix plus "Type", in any letter case.
     */
    private List<String> getInsuredRequredFields() {
        Set<String> allRequredFields = getClaimRequiredFields();
        List<String> insuredRequredFields = new ArrayList<String>(allRequredFields.size());
        for (String requredField : allRequredFields) {
            if (requredField.startsWith("II") || requredField.equalsIgnoreCase("Type")) {
                insuredRequredFields.add(requredField);
            }
        }

        return insuredRequredFields;
    }

    /**
     * Exact membership in RECIPIENT_FIELDS; the checks in validateRecipient then compare ignoring
     * case.
     */
    private List<String> getAdditionalReportRecipientRequredFields() {
        Set<String> allRequredFields = getClaimRequiredFields();
        List<String> ardditionalReportRecipientRequredFields = new ArrayList<String>(allRequredFields.size());
        for (String requredField : allRequredFields) {
            if (RECIPIENT_FIELDS.contains(requredField)) {
                ardditionalReportRecipientRequredFields.add(requredField);
            }
        }

        return ardditionalReportRecipientRequredFields;
    }

    /**
     * Public because it keeps only the ADJUSTER_FIELDS ids, carrier name and office, which
     * validateCarrier uses.
     */
    public List<String> getCarrierRequiredFields() {
        Set<String> allRequredFields = getClaimRequiredFields();
        List<String> carrierRequredFields = new ArrayList<String>(allRequredFields.size());
        for (String requredField : allRequredFields) {
            if (ADJUSTER_FIELDS.contains(requredField)) {
                carrierRequredFields.add(requredField);
            }
        }

        return carrierRequredFields;
    }

    /**
     * Each of these subset methods recomputes the full required set, so a single validation pass
     * scans the rules once per screen.
     */
    private List<String> getClaimInfoRequredFields() {
        Set<String> allRequredFields = getClaimRequiredFields();
        List<String> claimInfoRequredFields = new ArrayList<String>(allRequredFields.size());
        for (String requredField : allRequredFields) {
            if (CLAIM_FIELDS.contains(requredField)) {
                claimInfoRequredFields.add(requredField);
            }
        }

        return claimInfoRequredFields;
    }

    /**
     * Compares with the country code "U"; the callers test for an empty insuredCountry first,
     * because this method dereferences it.
     */
    private boolean isUSA() {
        return insuredCountry.equalsIgnoreCase("U");
    }

    /**
     * Checks the zip or postal format and the state or province against the country, then the
     * required insured fields. Messages call the field a ZipCode when isUSA() holds and a Postal
     * Code otherwise.
     */
    private ScreenInputValidationResult validateInsured() {

        SimpleInputValidationScreenDescriptor insuredScreenDescriptor = new SimpleInputValidationScreenDescriptor(
                "InsuredScreenIdentifier", "Insured", InsuredActivity.class, null, null);
        List<InputValidationIssue> errors = new ArrayList<InputValidationIssue>(6);

        // check field data
        if (!TextUtils.isEmpty(getInsuredZipCode())
                && !ValidationUtils.isZipValid(getInsuredZipCode(), getInsuredCountry())) {
            // The country-based branch only chooses the wording; the format test itself is
            // ValidationUtils.isZipValid with the country passed in.
            if (!TextUtils.isEmpty(insuredCountry) && isUSA()) {
                errors.add(new ClaimValidationError("Insured ZipCode is not correct",
                        "InsuredScreenZipIdentifier"));
            } else {
                errors.add(new ClaimValidationError("Insured Postal Code is not correct",
                        "InsuredScreenZipIdentifier"));
            }
        }

        // state check
        if (!TextUtils.isEmpty(insuredCountry)) {
            // Country codes "C" and "E" need a province and "U" needs a state; an empty or other
            // country needs neither.
            if ((insuredCountry.equalsIgnoreCase("C") || insuredCountry.equalsIgnoreCase("E"))
                    && TextUtils.isEmpty(insuredProvince)) {
                errors.add(new ClaimValidationError("Insured Province is missing",
                        "InsuredScreenStateIdentifier"));
            } else if (insuredCountry.equalsIgnoreCase("U") && TextUtils.isEmpty(insuredState)) {
                errors.add(new ClaimValidationError("Insured State is missing",
                        "InsuredScreenStateIdentifier"));
            }
        }

        // check required fields
        for (String requredField : getInsuredRequredFields()) {
            // The else-if chain gives at most one error per required id. The insured ids with no
            // branch here, such as province, state and street fields, add no error.
            log.d("Current insured requred field: " + requredField);

            if (IIFIRST_NAME.equals(requredField) && TextUtils.isEmpty(insuredFirstName)) {
                errors.add(new ClaimValidationError("Insured First Name is missing",
                        "InsuredScreenFirstNameIdentifier"));
            } else if (TYPE.equals(requredField) && TextUtils.isEmpty(getInsuredType())) {
                errors.add(new ClaimValidationError("Insured Type is missing",
                        "InsuredScreenTypeIdentifier"));
            } else if (IILAST_NAME.equals(requredField) && TextUtils.isEmpty(getInsuredLastName())) {
                errors.add(new ClaimValidationError("Insured Last Name is missing",
                        "InsuredScreenLastNameIdentifier"));
            } else if (IIZIP_CODE.equals(requredField) && TextUtils.isEmpty(getInsuredZipCode())) {
                // Same wording choice as the format check above: the country decides between
                // ZipCode and Postal Code text.
                if (!TextUtils.isEmpty(insuredCountry) && isUSA()) {
                    errors.add(new ClaimValidationError("Insured ZipCode Code is missing",
                            "InsuredScreenZipIdentifier"));
                } else {
                    errors.add(new ClaimValidationError("Insured Postal Code is missing",
                            "InsuredScreenZipIdentifier"));
                }
            } else if (IICITY.equals(requredField) && TextUtils.isEmpty(getInsuredCity())) {
                errors.add(new ClaimValidationError("Insured City is missing",
                        "InsuredScreenCityIdentifier"));
            } else if (IICOUNTRY.equals(requredField) && TextUtils.isEmpty(getInsuredCountry())) {
                errors.add(new ClaimValidationError("Insured Country is missing",
                        "InsuredScreenCountryIdentifier"));
            }

        }

        return (!errors.isEmpty()) ? ScreenInputValidationResult.failed(insuredScreenDescriptor,
                errors) : ScreenInputValidationResult.succeeded(insuredScreenDescriptor);
    }

	public String getClaimCatCode() {
		return claimCatCode;
	}

	public void setClaimCatCode(String claimCatCode) {
		this.claimCatCode = claimCatCode;
	}

	public void setClaimTypeOtherDescription(String claimTypeOtherDescription) {
		this.claimTypeOtherDescription = claimTypeOtherDescription;
	}

	public void setClaimDateCreated(Date claimDateCreated) {
		this.claimDateCreated = claimDateCreated;
	}

	public void setClaimUserId(long claimUserId) {
		this.claimUserId = claimUserId;
	}

	public void setInsuredProvince(String insuredProvince) {
		this.insuredProvince = insuredProvince;
	}

	/**
	 * Replaces the list as given and sets no back-references, unlike load and reload.
	 */
	public void setSampleTests(List<SampleTest> sampleTests) {
		this.sampleTests = sampleTests;
	}

	public void setReportRecipients(List<ReportRecipient> reportRecipients) {
		this.reportRecipients = reportRecipients;
	}

	/**
	 * Setting this changes the temporary-id lookups that match against this claim, and the next
	 * save writes it, since getContentValues includes any non-null value.
	 */
	public void setClaimTemporaryId(String claimTemporaryId) {
		mClaimTemporaryId = claimTemporaryId;
	}

	public String getPolicyNumber() {
		return policyNumber;
	}

	public void setPolicyNumber(String policyNumber) {
		this.policyNumber = policyNumber;
	}

	public int getBillToCarrierId() {
		return billToCarrierId;
	}

	public void setBillToCarrierId(int billToCarrierId) {
		this.billToCarrierId = billToCarrierId;
	}

	public boolean isBillToCarrier() {
		return isBillToCarrier;
	}

	public void setBillToCarrier(boolean isBillToCarrier) {
		this.isBillToCarrier = isBillToCarrier;
	}

	/**
	 * Returns the stored int id despite the "is" prefix.
	 */
	public int isSelectedCarrierID() {
		return selectedCarrierID;
	}

	public void setSelectedCarrierID(int selectedCarrierID) {
		this.selectedCarrierID = selectedCarrierID;
	}
	
}
