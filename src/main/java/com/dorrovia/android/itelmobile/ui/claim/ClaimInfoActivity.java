/*
 * Shows and edits the current claim's number, policy number, cat code, bill-to, claim type,
 * other-type description and loss date, and links to the carrier, insured, adjuster and report
 * recipient screens. onCreate binds views, loads three dictionaries and wires listeners. onResume
 * copies the claim into the views and refreshes the sub-screen buttons. Text changes, focus loss,
 * the done action and combo selections write edits back to the shared current claim, and onStop
 * writes every field back once more. While validation issues are displayed, each change calls
 * reloadScreenData to re-mark failing inputs, and the sub-screen buttons show a locked alert
 * instead of navigating.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.dict.DictionaryDataProvider;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.search.SearchActivity;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.utils.DateUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.validation.ScreenInputValidationResult;
import com.dorrovia.android.itelmobile.validation.SimpleInputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.DatePickerDialogFragment;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Claim state is not held here but in the controller's current claim, reached through
 * BaseClaimActivity's setCurrentClaim and getCurrentClaim.
 */
public class ClaimInfoActivity extends BaseClaimActivity {

	public static final String SCREEN_TITLE = "Claim Info";
	public static final String VALIDATED_SCREEN_IDENTIFIER = "ClaimInfoScreenIdentifier";
	/**
	 * The control identifiers below are compared with each issue's control identifier in
	 * markInputsWithValidationErrors; an issue carrying an identifier outside that set makes that
	 * method throw.
	 */
	public static final String BILLING_CONTROL_IDENTIFIER = "ClaimInfoScreenBillingIdentifier";
	public static final String NUMBER_CONTROL_IDENTIFIER = "ClaimInfoScreenNumberIdentifier";
	public static final String CAT_CODE_CONTROL_IDENTIFIER = "ClaimInfoScreenCatCodeIdentifier";
	public static final String CLAIM_TYPE_CONTROL_IDENTIFIER = "ClaimInfoScreenClaimTypeIdentifier";
	public static final String LOSS_DATE_CONTROL_IDENTIFIER = "ClaimInfoScreenLossDateIdentifier";
	public static final String OTHER_DESCRIPTION_CONTROL_IDENTIFIER = "ClaimInfoScreenOtherDescriptionIdentifier";

	public static final String BILLING_ERROR_MESSAGE = "Claim BillTo is missing";
	public static final String NUMBER_ERROR_MESSAGE = "Claim Number is missing";
	public static final String CAT_CODE_ERROR_MESSAGE = "Claim Cat Code is missing";
	public static final String CLAIM_TYPE_ERROR_MESSAGE = "Claim Type is missing";
	public static final String LOSS_DATE_ERROR_MESSAGE = "Claim Loss Date is missing";
	public static final String OTHER_DESCRIPTION_ERROR_MESSAGE = "Other Description is missing";

	public static final String CLAIM_TYPE_OTHER = "999";

	/**
	 * Keys into the carrier service-level JSON parsed by warnUserOfFees, which expects an object
	 * holding a configurations array whose entries carry contact type, service level, sample type
	 * id, payment source, a free flag and an acknowledgement message.
	 */
	private static final String TAG_CONFIGURATIONS = "configurations";
	private static final String TAG_CONTACTTYPE = "contactType";
	private static final String TAG_SERVICELEVEL = "serviceLevel";
	private static final String TAG_SAMPLETYPEID = "sampleTypeID";
	private static final String TAG_PAYMENTSOURCE = "paymentSource";
	private static final String TAG_ISFREE = "IsFree";
	private static final String TAG_ACKNOWLEDGEMENTMESSAGE = "AcknowledgementMessage";
	private static final String TAG_FEE = "fee";

	private TextView mErrorTextView;
	private SafeEditText mClaimNoEditText;
	private SafeEditText mClaimPolicyNumberEditText;
	private TableRow mPolicyTableRow;
	private SafeEditText mClaimCatCodeEditText;
	private TextView mLossDateTextView;
	private SafeEditText mTypeDescriptionEditText;
	private TextView mTypeDescriptionTextView;
	private TextView mMultilineTextView;

	private ComboBox mClaimTypeComboBox;
	private ComboBox mBillToComboBox;
	private DictionaryData mClaimTypeData;
	private DictionaryData mBillToData;
	private DictionaryData mSampleTypeData;
	private DictionaryDataProvider mDictionaryProvider;
	/**
	 * Set from the claim in onResume or from the date picker, and copied back into the claim in
	 * onStop.
	 */
	private Date mLossDate;
	private Button mStartTestButton;
	private Button mPopulateFomPreviousClaimButton;
	private ClaimInfoButtonView mCarrierButton;
	private ClaimInfoButtonView mInsuredButton;
	private ClaimInfoButtonView mAdjusterButton;
	private ClaimInfoButtonView mAdditionalReportButton;

	/**
	 * Uses a plain intent with no extras; everything shown comes from the claim controller.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ClaimInfoActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume so that edits made on the sub-screens started from here appear
		// in the fields, button subtitles and check marks.
		setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());
		mClaimNoEditText.setText(getCurrentClaim().getClaimNumber());

		// ICC has ClaimPolicyNumber field that needs to be populated.
		flavorOnResume();
		
		mClaimCatCodeEditText.setText(getCurrentClaim().getClaimCatCode());

		// Only copied when the claim has a date; otherwise mLossDate and the text view keep what
		// they held before.
		if (getCurrentClaim().getClaimLossDate() != null) {
			mLossDate = getCurrentClaim().getClaimLossDate();
			mLossDateTextView.setText(DateUtils.getDefaultShortDateFormat()
					.format(mLossDate));
		}

		// Passes each combo box its dictionary and the claim's stored key so the matching entry
		// can be selected.
		setUpComboBox(mBillToComboBox, mBillToData, getCurrentClaim()
				.getClaimBillTo());
		setUpComboBox(mClaimTypeComboBox, mClaimTypeData, getCurrentClaim()
				.getClaimType());
		mMultilineTextView.setText(getSimilarTestsText());

		mCarrierButton.setButtonTitle(R.string.activity_claim_info_carrier_button);
		mCarrierButton.setButtonSubtitle(getCurrentClaim().getCarrier());
		mCarrierButton.setCheckMarkVisible(isCarrierValid());

		mInsuredButton.setButtonTitle(R.string.activity_claim_info_insured_button);
		mInsuredButton.setButtonSubtitle(getCurrentClaim().getInsuredFirstName(), getCurrentClaim().getInsuredLastName());
		mInsuredButton.setCheckMarkVisible(isInsuredValid());
		
		mAdjusterButton.setButtonTitle(R.string.activity_claim_info_adjuster_button);
		mAdjusterButton.setButtonSubtitle(getCurrentClaim().getAdjusterFirstName(), getCurrentClaim().getAdjusterLastName());
		mAdjusterButton.setCheckMarkVisible(isAdjusterValid());
		
		mAdditionalReportButton.setButtonTitle(R.string.activity_claim_info_additional_report_button);
		
		// The subtitle names the first filtered recipient and counts the rest.
		List<ReportRecipient> reportRecipientList = ItelApplication.getClaimController().getCurrentClaim().getFilteredReportRecipients();
		
		if (reportRecipientList.isEmpty()) {
			
			mAdditionalReportButton.setButtonSubtitle(getResources().getString(R.string.activity_claim_info_additional_report_button_empty_subtitle));
			mAdditionalReportButton.setCheckMarkVisible(false);
			
		} else {
			
			mAdditionalReportButton.setCheckMarkVisible(isRecipientsValid());
			
			ReportRecipient displayReportRecipient = reportRecipientList.get(0);
			
			// The name is built last name first. With only a first name there is no leading space;
			// with only a last name a trailing space remains; with neither it is empty.
			String displayName = "";
			
			if (!TextUtils.isEmpty(displayReportRecipient.getLastName())) {
				displayName = displayReportRecipient.getLastName() + " ";
			}
			
			if (!TextUtils.isEmpty(displayReportRecipient.getFirstName())) {
				displayName += displayReportRecipient.getFirstName();
			}
			
			// Example: four recipients whose first has last name L and first name F give "L F and
			// 3 others"; two give "L F and 1 other".
			if (reportRecipientList.size() == 1) {
				mAdditionalReportButton.setButtonSubtitle(displayName);
			}
			else if (reportRecipientList.size() == 2) {
				mAdditionalReportButton.setButtonSubtitle(displayName + " and 1 other");
			}
			else if (reportRecipientList.size() > 2) {
				mAdditionalReportButton.setButtonSubtitle(displayName + " and " + (reportRecipientList.size()-1) + " others");
			}
			
		}
				
		reloadScreenData(true);
	}

	// -----------------------------------------------------------------------------//
	//
	// Flavored Methods
	//
	// -----------------------------------------------------------------------------//

	private void flavorOnResume() {
		// Only the ICC flavor shows the policy row, so only it fills the policy field; other
		// flavors leave it untouched.
		switch (ItelApplication.FLAVOR) {
		case ICC:
			mClaimPolicyNumberEditText.setText(getCurrentClaim().getPolicyNumber());
			break;
		case ITEL:
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		// Writes every field back before stopping, covering edits no listener has saved yet, such
		// as a combo selection made without a later text event.
		getCurrentClaim().setClaimBillTo(
				getKeyByValuePosition(
						mBillToComboBox.getComboBoxSelection(), mBillToData));
		getCurrentClaim().setClaimType(
				getKeyByValuePosition(
						mClaimTypeComboBox.getComboBoxSelection(),
						mClaimTypeData));

		int claimTypeIndex = mClaimTypeComboBox.getComboBoxSelection();

		// The description is kept only when the selected type's display value is "Other"; any
		// other type blanks it so a stale description is not saved with the claim.
		if ("Other".equals(getValueByKeyPosition(claimTypeIndex, mClaimTypeData))) {
			getCurrentClaim().setClaimTypeOtherDescription(
					mTypeDescriptionEditText.getText().toString());
		} else {
			// Clear typeDescription.
			getCurrentClaim().setClaimTypeOtherDescription("");
		}
		getCurrentClaim().setClaimNumber(mClaimNoEditText.getText().toString());
		
		flavorSetPolicyNumberForClaim();

		getCurrentClaim().setClaimCatCode(
				mClaimCatCodeEditText.getText().toString());
		getCurrentClaim().setClaimLossDate(mLossDate);

		// The bill-type and claim-type caches are dropped only when the activity is finishing, so
		// a stop caused by opening a sub-screen keeps them.
		if (isFinishing()) {
			mDictionaryProvider.clearDictionaryDataCache(
					"Mobile_BillType", "Claim Types");
		}

		super.onStop();
	}

	// -----------------------------------------------------------------------------//
	//
	// Flavored Methods
	//
	// -----------------------------------------------------------------------------//

	private void flavorSetPolicyNumberForClaim() {
		// Called from onStop, focus loss and the done action; only ICC copies the policy field
		// into the claim.
		switch (ItelApplication.FLAVOR) {
		case ICC:
			getCurrentClaim().setPolicyNumber(mClaimPolicyNumberEditText.getText().toString());
			break;
		case ITEL:
			break;
		default:
			break;
		}
	}
	
	// -----------------------------------------------------------------------------//
	//
	// All functions below are used to listen to various listeners
	//
	// -----------------------------------------------------------------------------//
	private final View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On losing focus, every text field is copied into the claim, not just the one that
			// lost focus, then the validation display is refreshed if it is showing.
			if (hasFocus == false) {

				log.d("TextField lost focus");

				getCurrentClaim().setClaimNumber(
						mClaimNoEditText.getText().toString());
				
				flavorSetPolicyNumberForClaim();
				
				getCurrentClaim().setClaimCatCode(
						mClaimCatCodeEditText.getText().toString());
				getCurrentClaim().setClaimTypeOtherDescription(
						mTypeDescriptionEditText.getText().toString());

				if (isDisplayingValidationIssues()) {
					reloadScreenData(true);
				}
			} else {
				log.d("TextField gain focus");
			}

		}
	};

	/**
	 * Same save as focus loss, but triggered by the keyboard's done action. Returning false leaves
	 * the action unconsumed so its default handling still runs.
	 */
	private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				log.d("TextField action done");

				getCurrentClaim().setClaimNumber(
						mClaimNoEditText.getText().toString());
				
				flavorSetPolicyNumberForClaim();
				
				getCurrentClaim().setClaimCatCode(
						mClaimCatCodeEditText.getText().toString());
				getCurrentClaim().setClaimTypeOtherDescription(
						mTypeDescriptionEditText.getText().toString());
				if (isDisplayingValidationIssues()) {
					reloadScreenData(true);
				}
			}
			return false;
		}
	};

	private final View.OnClickListener mLossDateOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			showTimePickerDialog();
			
		}
	};

	/**
	 * Each sub-screen button shows the navigation-locked alert while validation issues are
	 * displayed; otherwise it starts its screen with a right-to-left slide.
	 */
	private final View.OnClickListener mCarrierButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isDisplayingValidationIssues()) {
				showNavigationLockedAlertDialog();
			} else {
				CarrierActivity.start(ClaimInfoActivity.this);
				overridePendingTransition(R.anim.swipe_in_right,
						R.anim.swipe_out_left);
			}
		}
	};

	private final View.OnClickListener mInsuredButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isDisplayingValidationIssues()) {
				showNavigationLockedAlertDialog();
			} else {
				InsuredActivity.start(ClaimInfoActivity.this);
				overridePendingTransition(R.anim.swipe_in_right,
						R.anim.swipe_out_left);
			}
		}
	};
	
	private final View.OnClickListener mAdjusterButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isDisplayingValidationIssues()) {
				showNavigationLockedAlertDialog();
			} else {
				AdjusterActivity.start(ClaimInfoActivity.this);
				overridePendingTransition(R.anim.swipe_in_right,
						R.anim.swipe_out_left);
			}
		}
	};
	
	private final View.OnClickListener mReportRecipientClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isDisplayingValidationIssues()) {
				showNavigationLockedAlertDialog();
			} else {
				ReportRecipientsActivity.start(ClaimInfoActivity.this);
				overridePendingTransition(R.anim.swipe_in_right,
						R.anim.swipe_out_left);
			}
		}
	};

	/**
	 * Moves to the landing screen from the sample metadata and finishes this activity, so Back
	 * does not return here.
	 */
	private final View.OnClickListener mStartTestOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Screen landingScreen = ItelApplication.getClaimController()
					.getSampleMetadataController().getLandingScreen();
			navigateToScreen(landingScreen);

			finish();

		}
	};

	/**
	 * The second argument is passed as true; setReadonly enables this button only on an editable
	 * screen while a test for a new claim is being started.
	 */
	private final View.OnClickListener mPupulateButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SearchActivity.start(ClaimInfoActivity.this, true);
		}
	};

	private final DateChangeListener mDateChangeListener = new DateChangeListener() {

		@Override
		public void onDateChange(int year, int monthOfYear, int dayOfMonth) {
			mLossDate = null;
			int correctMonth = monthOfYear + 1;
			try {
				String birthDate = year + "-" + correctMonth + "-" + dayOfMonth;
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				mLossDate = format.parse(birthDate);
				getCurrentClaim().setClaimLossDate(mLossDate);

			} catch (ParseException e) {
				log.e("Error parsing date from datePicker: " + e.toString());
			}

			mLossDateTextView.setText(DateUtils.getDefaultShortDateFormat()
					.format(mLossDate));
			getCurrentClaim().setClaimLossDate(mLossDate);
		}
	};

	/**
	 * Right moves to the next screen that still has validation failures after this one, or
	 * revalidates and shows the result when none remain; Left only revalidates. Both do nothing
	 * unless issues are displayed.
	 */
	private final NavigationListener mNavigationListener = new NavigationListener() {

		@Override
		public void onNavigateRight() {

			if (isDisplayingValidationIssues()) {

				InputValidationScreenDescriptor screen = getInputValidationController()
						.getNextScreenWithValidationFailureReasonsForScreen(
								getInputValidationScreenDescriptor());

				if (screen != null) {
					displayValidationIssuesForScreen(screen);
				} else {
					revalidateInputAndDisplayResult();
				}

			}

		}

		@Override
		public void onNavigateLeft() {

			if (isDisplayingValidationIssues()) {
				revalidateInputAndDisplayResult();
			}

		}

	};

	/**
	 * Routes the edited field to the matching claim property by comparing it with each field, so
	 * each change updates the claim at once.
	 */
	@Override
	public void onClaimTextChanged(EditText editText) {
		if (editText.equals(mClaimNoEditText)) {
			getCurrentClaim().setClaimNumber(editText.getText().toString());
		} else if (editText.equals(mClaimPolicyNumberEditText)) {
			getCurrentClaim().setPolicyNumber(editText.getText().toString());
		} else if (editText.equals(mClaimCatCodeEditText)) {
			getCurrentClaim().setClaimCatCode(editText.getText().toString());
		} else if (editText.equals(mTypeDescriptionEditText)) {
			getCurrentClaim().setClaimTypeOtherDescription(editText.getText()
					.toString());
		}

		// While issues are displayed, each change re-marks the inputs so error backgrounds follow
		// the typing.
		if (isDisplayingValidationIssues()) {
			reloadScreenData(true);
		}
	}

	// -----------------------------------------------------------------------------//
	//
	// Bundle up all on create
	//
	// -----------------------------------------------------------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_claim_info);

		setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());

		// Both a current claim and a current test must exist in the controller here; both are
		// dereferenced.
		log.i("Current claim id = " + getCurrentClaim().getClaimId()
				+ " testId = "
				+ ItelApplication.getClaimController().getCurrentTest().getTestId());

		setHeaderView((HeaderView) findViewById(R.id.activity_claim_info_header_view));
		setUpDefaultHeaderView();

		setNavigationPanel((NavigationPanel) findViewById(R.id.activity_claim_info_navigation_panel));
		setUpNavigationPanel(getResources().getString(R.string.activity_claim_info_navigation_panel_title));

		mErrorTextView = (TextView) findViewById(R.id.activity_claim_info_validation_errors_text_view);
		
		// The policy views are bound before flavorOnCreate because ICC setup attaches listeners to
		// them.
		mClaimPolicyNumberEditText = (SafeEditText) findViewById(R.id.activity_claim_info_claim_policy_number_edittext);
		
		mPolicyTableRow = (TableRow) findViewById(R.id.activity_claim_info_claim_policy_number_row);
		
		flavorOnCreate();

		mClaimNoEditText = (SafeEditText) findViewById(R.id.activity_claim_info_claim_no_edittext);
		mClaimNoEditText.setOnEditorActionListener(mEditorActionListener);
		mClaimNoEditText.setOnFocusChangeListener(mFocusChangeListener);

		mClaimCatCodeEditText = (SafeEditText) findViewById(R.id.activity_claim_info_claim_cat_code_edittext);
		mClaimCatCodeEditText.setOnFocusChangeListener(mFocusChangeListener);

		// Non-adjusters have the bill-to row hidden, but the combo box is still bound below and
		// its selection is still saved in onStop.
		if (!ItelApplication.getUserProfile().getUser().isAdjuster()) {
			View billToRaw = findViewById(R.id.activity_claim_info_bill_to_raw);
			billToRaw.setVisibility(View.GONE);
		}
		mBillToComboBox = (ComboBox) findViewById(R.id.activity_claim_info_bill_to_combobox);
		mBillToComboBox
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Old and new keys are compared so warnUserOfFees runs only when the
						// stored bill-to actually changes; a missing old value becomes "" so the
						// equals call cannot hit null.
						String oldBillTo = "";
						if (getCurrentClaim().getClaimBillTo() != null) {
							oldBillTo = getCurrentClaim().getClaimBillTo();
						}
						getCurrentClaim()
								.setClaimBillTo(
										getKeyByValuePosition(
												mBillToComboBox
														.getComboBoxSelection(),
												mBillToData));

						if ((getCurrentClaim().getClaimBillTo() != null)
								&& !oldBillTo.equals(getCurrentClaim()
										.getClaimBillTo())) {
							warnUserOfFees();
						}

						reloadScreenData(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		mClaimTypeComboBox = (ComboBox) findViewById(R.id.activity_claim_info_claim_type_combobox);
		mTypeDescriptionEditText = (SafeEditText) findViewById(R.id.activity_claim_info_type_description_edittext);
		mTypeDescriptionEditText.setOnFocusChangeListener(mFocusChangeListener);
		mTypeDescriptionTextView = (TextView) findViewById(R.id.activity_claim_info_type_description_textview);
		mLossDateTextView = (TextView) findViewById(R.id.activity_claim_info_loss_date_textview);
		mMultilineTextView = (TextView) findViewById(R.id.activity_claim_info_multiline_text_view);
		
		mCarrierButton = (ClaimInfoButtonView) findViewById(R.id.activity_claim_info_carrier_button);
		mInsuredButton = (ClaimInfoButtonView) findViewById(R.id.activity_claim_info_insured_button);
		mAdjusterButton = (ClaimInfoButtonView) findViewById(R.id.activity_claim_info_adjuster_button);
		mAdditionalReportButton = (ClaimInfoButtonView) findViewById(R.id.activity_claim_info_additionalreport_recipients_button);
		
		mPopulateFomPreviousClaimButton = (Button) findViewById(R.id.activity_claim_info_populate_button);
		mPopulateFomPreviousClaimButton.setOnClickListener(mPupulateButtonClickListener);

		mLossDateTextView.setOnClickListener(mLossDateOnClickListener);
		
		mCarrierButton.setOnClickListener(mCarrierButtonClickListener);
		mInsuredButton.setOnClickListener(mInsuredButtonClickListener);
		mAdjusterButton.setOnClickListener(mAdjusterButtonClickListener);
		mAdditionalReportButton.setOnClickListener(mReportRecipientClickListener);

		// Bill types and claim types feed the two combo boxes; sample types translate sample type
		// ids in getSimilarTestsText.
		mDictionaryProvider = ItelApplication.getDictionaryDataProvider();
		mBillToData = mDictionaryProvider
				.getDictionaryData("Mobile_BillType");
		mClaimTypeData = mDictionaryProvider
				.getDictionaryData("Claim Types");
		mSampleTypeData = mDictionaryProvider
				.getDictionaryData("Mobile_SampleType");

		mClaimTypeComboBox
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Stores the chosen type's key. The description row appears only for the
						// "Other" display value, and is prefilled only when the claim holds a
						// non-empty description; otherwise the field keeps its current text.
						getCurrentClaim().setClaimType(
								getKeyByValuePosition(position, mClaimTypeData));
						if (getValueByKeyPosition(position, mClaimTypeData)
								.equals("Other")) {
							mTypeDescriptionEditText.setVisibility(View.VISIBLE);
							mTypeDescriptionTextView.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(getCurrentClaim()
									.getClaimTypeOtherDescription())) {
								mTypeDescriptionEditText
										.setText(getCurrentClaim()
												.getClaimTypeOtherDescription());
							}
						} else {
							mTypeDescriptionEditText.setVisibility(View.GONE);
							mTypeDescriptionTextView.setVisibility(View.GONE);
						}

						reloadScreenData(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mStartTestButton = (Button) findViewById(R.id.activity_claim_info_start_test_button);
		mStartTestButton.setOnClickListener(mStartTestOnClickListener);

		// Determine if test exists.
		SampleTest sampleTest = ItelApplication.getClaimController()
				.getCurrentTest();

		// Test exists if either its sample type or its test type was specified.
		if (!sampleTest.sampleTypeSpecified()
				&& !sampleTest.testTypeSpecified()) {
			mStartTestButton.setVisibility(View.VISIBLE);
		} else {
			mStartTestButton.setVisibility(View.GONE);
		}

		// The policy field is watched only for ICC, in ICCOnCreate.
		watchTextChanges(mClaimNoEditText);
		watchTextChanges(mClaimCatCodeEditText);
		watchTextChanges(mTypeDescriptionEditText);

		// Covers the policy field too, even when its row is hidden.
		ClipboardUtils.preventCopy(mClaimNoEditText,
				mClaimPolicyNumberEditText,
				mClaimCatCodeEditText,
				mTypeDescriptionEditText);
	}

	// -----------------------------------------------------------------------------//
	//
	// Flavored Methods
	//
	// -----------------------------------------------------------------------------//

	private void flavorOnCreate() {
		// Any flavor other than ICC or ITEL leaves the policy row as the layout defines it.
		switch (ItelApplication.FLAVOR) {
		case ICC:
			ICCOnCreate();
			break;
		case ITEL:
			ITELOnCreate();
			break;
		default:
			break;
		}
	}

	private void ITELOnCreate() {
		mPolicyTableRow.setVisibility(View.GONE);
	}

	/**
	 * Gives the policy field the same done, focus and text-change handling as the claim number
	 * field.
	 */
	private void ICCOnCreate() {
		mPolicyTableRow.setVisibility(View.VISIBLE);
		
		mClaimPolicyNumberEditText.setOnEditorActionListener(mEditorActionListener);
		mClaimPolicyNumberEditText.setOnFocusChangeListener(mFocusChangeListener);
		watchTextChanges(mClaimPolicyNumberEditText);
	}
	
	@Override
	public TextView getValidationErrorsView() {
		return mErrorTextView;
	}

	/**
	 * Swipe gestures behave exactly like the navigation panel's buttons.
	 */
	@Override
	public void onRightNavigationGesture() {
		mNavigationListener.onNavigateRight();
	}

	@Override
	public void onLeftNavigationGesture() {
		mNavigationListener.onNavigateLeft();
	}

	// -----------------------------------------------------------------------------//
	//
	// Any other functions
	//
	// -----------------------------------------------------------------------------//

	private void setReadonly(boolean readonly) {
		// The populate button needs both an editable screen and a new-claim test start; every
		// other input follows readonly alone.
		boolean enabled = !readonly;
		mPopulateFomPreviousClaimButton
				.setEnabled(enabled
						&& ItelApplication.getClaimController()
								.isBeginningTestForNewClaim());
		mBillToComboBox.setEnabled(enabled);
		mLossDateTextView.setEnabled(enabled);
		mClaimTypeComboBox.setEnabled(enabled);
		mClaimNoEditText.setEnabled(enabled);
		mClaimPolicyNumberEditText.setEnabled(enabled);
		mClaimCatCodeEditText.setEnabled(enabled);
		mTypeDescriptionEditText.setEnabled(enabled);
	}

	/**
	 * Builds a bulleted list headed by the title string and a "(Current Test)" line, followed by
	 * one line per other test of the claim whose sample type id is found in the sample type
	 * dictionary; tests with unknown ids are skipped. An empty string is returned when the claim
	 * has no tests or only the current one. Example: tests A (current) and B with known sample
	 * type X yield the title, "• (Current Test)" and "• X".
	 */
	private String getSimilarTestsText() {

		List<SampleTest> testList = SampleTest.forClaim(this, getCurrentClaim()
				.getId());

		String similarText = getResources().getString(
				R.string.activity_claim_info_multiline_title)
				+ "\n" + "\u2022" + " (Current Test)\n";

		SampleTest currentTest = ItelApplication.getClaimController()
				.getCurrentTest();

		if (testList == null
				|| testList.size() == 0
				|| (testList.size() == 1 && testList.get(0).getId() == currentTest
						.getId())) {

			similarText = "";

		} else if (testList != null || testList.size() != 0) {
			for (SampleTest test : testList) {
				if (test.getId() != currentTest.getId()) {

					String sampleTypeId = test.getSampleType();
					String sampleType = "";
					int position = getKeyPosition(sampleTypeId, mSampleTypeData);

					if (position >= 0) {
						sampleType = mSampleTypeData.getDictionaryValues().get(
								position);
						similarText += "\u2022" + " " + sampleType + "\n";
					}

				}
			}
		}
		return similarText;
	}

	/**
	 * Always reapplies read-only state. When issues are displayed, it shows them, resets all six
	 * input backgrounds and then marks the failing ones; clearing first keeps fixed inputs from
	 * staying red.
	 */
	private void reloadScreenData(boolean revalidateInputs) {
		setReadonly(isReadOnlyMode());

		if (isDisplayingValidationIssues()) {
			showValidationIssues(revalidateInputs);
			clearInputValidationErrors();
			markInputsWithValidationErrors();
			getNavigationPanel().setRightButtonVisible(true);
			getNavigationPanel().setNavigationListener(
					mNavigationListener);
		}
	}

	/**
	 * The policy field is not among the inputs reset here.
	 */
	private void clearInputValidationErrors() {

		mBillToComboBox.setBackgroundResource(R.drawable.combobox_bg);
		mClaimNoEditText.setBackgroundResource(R.drawable.input_bg);
		mClaimCatCodeEditText.setBackgroundResource(R.drawable.input_bg);

		mClaimTypeComboBox.setBackgroundResource(R.drawable.combobox_bg);
		mLossDateTextView.setBackgroundResource(R.drawable.combobox_bg);
		mTypeDescriptionEditText.setBackgroundResource(R.drawable.input_bg);
	}

	/**
	 * Each issue's control identifier picks the input to paint with an error background. Any other
	 * identifier throws IllegalStateException, so a validation rule for a new control needs a
	 * branch here.
	 */
	private void markInputsWithValidationErrors() {
		List<InputValidationIssue> validationErrors = getInputValidationController()
				.getInputValidationFailureReasonsForScreen(
						getInputValidationScreenDescriptor());
		if (validationErrors != null) {
			for (InputValidationIssue error : validationErrors) {

				InputValidationControlDescriptor controlDescriptor = error
						.getValidatedControlDescriptor();

				if (BILLING_CONTROL_IDENTIFIER.equals(controlDescriptor
						.getValidatedControlIdentifier())) {
					mBillToComboBox
							.setBackgroundResource(R.drawable.combobox_error_bg);
				} else if (NUMBER_CONTROL_IDENTIFIER
						.equals(controlDescriptor.getValidatedControlIdentifier())) {
					mClaimNoEditText
							.setBackgroundResource(R.drawable.input_error_bg);
				} else if (CAT_CODE_CONTROL_IDENTIFIER
						.equals(controlDescriptor.getValidatedControlIdentifier())) {
					mClaimCatCodeEditText
							.setBackgroundResource(R.drawable.input_error_bg);
				} else if (CLAIM_TYPE_CONTROL_IDENTIFIER
						.equals(controlDescriptor.getValidatedControlIdentifier())) {
					mClaimTypeComboBox
							.setBackgroundResource(R.drawable.combobox_error_bg);
				} else if (LOSS_DATE_CONTROL_IDENTIFIER
						.equals(controlDescriptor.getValidatedControlIdentifier())) {
					mLossDateTextView
							.setBackgroundResource(R.drawable.combobox_error_bg);
				} else if (OTHER_DESCRIPTION_CONTROL_IDENTIFIER
						.equals(controlDescriptor.getValidatedControlIdentifier())) {
					mTypeDescriptionEditText
							.setBackgroundResource(R.drawable.input_error_bg);
				} else {
					throw new IllegalStateException(
							" InputValidationControlDescriptor");
				}
			}
		}
	}
	
	/**
	 * Validates the claim against an ad-hoc descriptor for the adjuster screen, counting only
	 * ERROR issues; the carrier and insured checks below work the same way.
	 */
	private boolean isAdjusterValid() {
		SimpleInputValidationScreenDescriptor adjusterScreenDescriptor = new SimpleInputValidationScreenDescriptor("AdjusterScreenIdentifier",
				"Adjuster Info", AdjusterActivity.class, null, null);

		ScreenInputValidationResult validationResult = getCurrentClaim()
				.validateInputForScreen(
						adjusterScreenDescriptor,
						InputValidationIssueType.ERROR);

		return !validationResult.hasValidationIssues();

	}

	private boolean isInsuredValid() {
		SimpleInputValidationScreenDescriptor insuredScreenDescriptor = new SimpleInputValidationScreenDescriptor(
				"InsuredScreenIdentifier", "Insured",
				InsuredActivity.class, null, null);

		ScreenInputValidationResult validationResult = getCurrentClaim()
				.validateInputForScreen(
						insuredScreenDescriptor,
						InputValidationIssueType.ERROR);

		return !validationResult.hasValidationIssues();
	}

	private boolean isCarrierValid() {
		SimpleInputValidationScreenDescriptor carrierScreenDescriptor = new SimpleInputValidationScreenDescriptor(
				"CarrierScreenIdentifier", "Carrier", CarrierActivity.class,
				null, null);

		ScreenInputValidationResult validationResult = getCurrentClaim()
				.validateInputForScreen(
						carrierScreenDescriptor,
						InputValidationIssueType.ERROR);

		return !validationResult.hasValidationIssues();
	}
	
	/**
	 * Returns false on the first result with issues; an empty result list counts as valid.
	 */
	private boolean isRecipientsValid() {

		List<ScreenInputValidationResult> validationResult = getCurrentClaim().validateRecipients();
		
		for (ScreenInputValidationResult result : validationResult) {
			if (result.hasValidationIssues()) {				
				return false;				
			}
		}
				
		return true;
		
	}

	/**
	 * Returns early unless carrier, service level, the carrier's service-level JSON, user type,
	 * bill-to and sample type are all present. The alert applies only to a VENDOR user (ignoring
	 * case) billing BILL_TO_INSURANCE_CARRIER at service level "3".
	 */
	private void warnUserOfFees() {

		if (ItelApplication.getClaimController().getCurrentTest()
				.getTestCarrier() == null
				|| ItelApplication.getClaimController().getCurrentTest()
						.getServiceLevel() == null
				|| ItelApplication.getClaimController().getCurrentTest()
						.getTestCarrier().getServiceLevels() == null) {

			return;
		}

		final SampleTest currentTest = ItelApplication.getClaimController()
				.getCurrentTest();
		String billTo = ItelApplication.getClaimController().getCurrentClaim()
				.getClaimBillTo();
		String serviceLevels = currentTest.getTestCarrier()
				.getServiceLevels();
		String userType = ItelApplication.getUserProfile().getUser()
				.getUserType().getTitle();

		if (currentTest.getServiceLevel() == null || userType == null
				|| billTo == null || currentTest.getSampleType() == null
				|| serviceLevels == null) {
			return;
		}

		if (userType.equalsIgnoreCase(SampleTest.VENDOR)
				&& billTo.equals(SampleTest.BILL_TO_INSURANCE_CARRIER)
				&& currentTest.getServiceLevel().equals("3")) {

			try {
				JSONObject servLevels = new JSONObject(serviceLevels);
				JSONArray configurations = servLevels
						.getJSONArray(TAG_CONFIGURATIONS);

				// Each entry matching user type, level "3", the test's sample type and a VENDOR
				// payment source sets IsFree and shows its own dialog. A missing key makes
				// getString throw JSONException, which ends the loop and is only logged.
				for (int i = 0; i < configurations.length(); i++) {
					JSONObject temp = configurations.getJSONObject(i);
					if (temp.getString(TAG_CONTACTTYPE).equalsIgnoreCase(userType)
							&& temp.getString(TAG_SERVICELEVEL).equalsIgnoreCase(
									"3")
							&& temp.getString(TAG_SAMPLETYPEID)
									.equalsIgnoreCase(currentTest.getSampleType())
							&& temp.getString(TAG_PAYMENTSOURCE)
									.equalsIgnoreCase(SampleTest.VENDOR)) {

						String message = temp.getString(TAG_ACKNOWLEDGEMENTMESSAGE);
						String cancelMessage = getResources().getString(
								R.string.activity_vendor_pays_upgrade_fee_cancel_message);
						// A base level of "-1" is treated as "4". The cancel string resource is
						// then used as a format pattern, filled with "Same Day" for "4" and "24
						// Hour" for anything else.
						String baseLevel = currentTest.getBaseServiceLevel();
						
						// Default to Same Day
						if (baseLevel.equals("-1")) {
							baseLevel = "4";
						}							

						// Determine whether to say 'Same Day' or '24 Hour'
						// within message
						// based off the base service level of the test.
						if (baseLevel.equalsIgnoreCase("4")) {
							cancelMessage = String.format(cancelMessage,
									"Same Day");

						} else {
							cancelMessage = String.format(cancelMessage,
									"24 Hour");
						}

						// IsFree is stored on the test before the dialog is shown, whatever the
						// user later answers.
						boolean isFree = temp
								.getBoolean(TAG_ISFREE);
						String acceptMessage;

						currentTest.setIsFree(isFree);

						if (isFree) {
							acceptMessage = "Accept Free Upgrade";
						} else {
							acceptMessage = getResources()
									.getString(
											R.string.activity_vendor_pays_upgrade_fee_accept_message);
						}

						final String finalMessage = message;

						log.d("Showing upgrade fee alert to user: "
								+ finalMessage);

						// The Handler is created on this thread, so onReceiveResult runs there.
						// Code 1 records now as the fee-acknowledged date, code 2 sets
						// ServiceLevelID to "4", and other codes change nothing.
						showAlertDialog(getResources().getString(
								R.string.activity_vendor_pays_upgrade_fee_title),
								finalMessage, acceptMessage, cancelMessage,
								new ResultReceiver(new Handler()) {

									@Override
									protected void onReceiveResult(
											int resultCode, Bundle resultData) {
										switch (resultCode) {
										case 1:
											currentTest
													.setUpgradeFeeAcknowledgedDate(new Date());
											break;

										case 2:
											// User has cancelled the upgrade,
											// so revert back to normal level.
											currentTest.setInputValue(
													"ServiceLevelID",
													"4");

											break;
										}
									}
								});

					}
				}

			} catch (JSONException e) {
				log.e("Error parsing carrier service levels: " + e.toString());
			}

		}
	}

	/**
	 * Opens a date picker seeded with the claim's stored loss date; the chosen date comes back
	 * through mDateChangeListener.
	 */
	private void showTimePickerDialog() {
	
		DatePickerDialogFragment
				.newInstanse(getCurrentClaim()
						.getClaimLossDate(), mDateChangeListener)
				.show(getSupportFragmentManager(),
						DatePickerDialogFragment.FRAGMENT_TAG);
	}
}
