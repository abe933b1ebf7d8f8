/*
 * Runs the final submission screen for the current sample test of the current claim, reading both
 * from the application's claim controller. onCreate picks one of four layouts: deferred (pending),
 * already sent, paid submission or free submission. Free paths submit or sync the test directly.
 * The paid path fetches a client token, opens the Braintree drop-in screen, submits or syncs the
 * test once a nonce comes back, and then posts that nonce. mSubmitState records which step is in
 * flight, so the shared submit, sync and command callbacks only act on results this screen is
 * waiting for, and it is kept across recreation through the saved instance state.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.dropin.Customization;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimControllerEvent;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.api.UpdateClaimCommand;
import com.dorrovia.android.itelmobile.network.api.braintree.GetPaymentTokenCommand;
import com.dorrovia.android.itelmobile.network.api.braintree.PostNonceCommand;
import com.dorrovia.android.itelmobile.sync.SyncError;
import com.dorrovia.android.itelmobile.sync.SyncService;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses inherited helpers (showProgress, hideProgress, showAlertDialog,
 * isInternetConnectionAvailable, getNetworkCommandConfig) and overrides the inherited
 * claim-controller, submit, sync and command-result callbacks.
 */
public class SubmissionActivity extends ItelDrawerActivity {

    private final static String TAG = SubmissionActivity.class.getSimpleName();
    /**
     * Bundle key under which the ordinal of mSubmitState is saved and restored.
     */
    private static final String SUBMIT_STATE = "SubmitState";

    private HeaderView mHeader;
    private NavigationPanel mPanel;
    private Button mSubmitButton;
    private TextView mConnectionWarningTextView;
    private Button mPayAndSubmitButton;
    private TextView mSameDayServiceLink;
    private TextView mTestTypeTextView;
    private TextView mInfoTextView;
    private DictionaryData mSampleTypeData;

    /**
     * Tags compared against commandTag in onReceiveResult to tell a token result from a nonce-post
     * result.
     */
    private static final int TAG_GET_PAYMENT_TOKEN = getTagId(GetPaymentTokenCommand.class);
    private static final int TAG_POST_NONCE = getTagId(PostNonceCommand.class);
    /**
     * Matched in onActivityResult to recognise the return from the drop-in payment screen.
     */
    private static final int REQUEST_CODE_BRAINTREE_PAYMENT = 100;
    private Button mAddTestButton;
    private TextView mTxtViewAdditionalDescription;
    /**
     * Token from GetPaymentTokenCommand, handed to the drop-in screen as an extra.
     */
    private String mClientToken;
    /**
     * Nonce returned by the drop-in screen. While it is non-null, a successful submit or sync goes
     * on to post it in sendNonce; every failure path and sendNonce itself set it back to null.
     */
    private String mPaymentMethodNonce;
    /**
     * Starts at NONE, so submit or sync results that arrive before any action here are ignored.
     */
    private SubmitState mSubmitState = SubmitState.NONE;


    /**
     * Adds no extras; the screen takes all of its data from the claim controller.
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, SubmissionActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission);

        mHeader = (HeaderView) findViewById(R.id.activity_submission_header_view);
        mHeader.setLeftButtonIcon(R.drawable.icon_microscope);
        mHeader.setOnLeftActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.d("SubmissionActivity: onCreate payment status is " + ItelApplication.getClaimController().getCurrentTest().getPaymentStatus());
                // Goes home only when the test is sent and either no payment is required or the
                // payment did not fail; a sent test whose payment failed, or an unsent one, goes
                // back to the landing screen of the sample metadata instead.
                if (ItelApplication.getClaimController().getCurrentTest().isSent() && (!isRequirePayment() || ItelApplication.getClaimController().getCurrentTest().getPaymentStatus() != SampleTest.PaymentStatus.PAYMENT_FAILD)) {
                    HomeActivity.start(SubmissionActivity.this);
                } else {
                    Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();
                    Bundle arguments = new Bundle(1);
                    arguments.putString(ScreenActivity.EXTRA_SCREEN_ID, landingScreen.getScreenId());
                    HomeActivity.startActivity(SubmissionActivity.this, ScreenActivity.class, arguments);
                }
            }
        });
        mHeader.setOnRightActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });

        //Setup Navigation Drawer
        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());

        mPanel = (NavigationPanel) findViewById(R.id.activity_submission_navigation_panel);
        mPanel.setTitle(R.string.activity_submission_navigation_panel_title);
        mPanel.setLeftButtonVisible(false);
        mPanel.setRightButtonVisible(false);

        mConnectionWarningTextView = (TextView) findViewById(R.id.activity_submittion_connection_warning_text_view);
        mConnectionWarningTextView.setVisibility(View.GONE);

        mSubmitButton = (Button) findViewById(R.id.activity_submit_button);
        // The submit button starts on the same-day listener; the free branch at the end of
        // onCreate replaces it with mSendFree.
        mSubmitButton.setOnClickListener(mSendWithSameDayServiceTextViewListener);

        mPayAndSubmitButton = (Button) findViewById(R.id.activity_pay_and_submit_button);
        mPayAndSubmitButton.setOnClickListener(mPayAndSendClickListener);

        mSameDayServiceLink = (TextView) findViewById(R.id.activity_submit_with_same_day_service);
        // Underlining makes the plain text view look like a link.
        mSameDayServiceLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        mSameDayServiceLink.setOnClickListener(mSendWithSameDayServiceTextViewListener);

        mAddTestButton = (Button) findViewById(R.id.activity_submission_additional_test_button);
        mAddTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No navigation here: the controller raises EVENT_START_TEST_FOR_CURRENT_CLAIM,
                // and onClaimControllerEvent opens the landing screen.
                ItelApplication.getClaimController().beginNewTestForCurrentClaim();
            }
        });

        mTxtViewAdditionalDescription = (TextView) findViewById(R.id.additionalDescription);

        mInfoTextView = (TextView) findViewById(R.id.activity_submission_text_view);
        mTestTypeTextView = (TextView) findViewById(R.id.activity_submission_test_type_text_view);

        mInfoTextView.setText(Html.fromHtml(getHtmlInfo()));
        mTestTypeTextView.setText(getSampleType() + " Test");
        // Clears any icon; updateScreenSuccesfully later puts the check mark in the left slot.
        mTestTypeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        SampleTest currentTest = ItelApplication.getClaimController().getCurrentTest();
        log.d("SubmissionActivity: onCreate payment status is " + ItelApplication.getClaimController().getCurrentTest().getPaymentStatus());
        // Order matters: a pending test wins first. A sent test is only shown as done if its
        // payment did not fail and no questions are unsent; otherwise it falls through to the paid
        // or free layout so it can be sent again.
        if (currentTest.isPendingForSubmission()) {
            updateScreenPending();
        } else if (currentTest.isSent() && currentTest.getPaymentStatus() != SampleTest.PaymentStatus.PAYMENT_FAILD && !currentTest.hasUnsentQuestions()) {
            updateScreenSuccesfully();
        } else if (isRequirePayment()) { //paid submission
            configViewForPaymentSubmission();
        } else { //free submission
            // Free layout: only the submit button stays, now wired to mSendFree.
            mSubmitButton.setOnClickListener(mSendFree);
            mSameDayServiceLink.setVisibility(View.GONE);
            mPayAndSubmitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the test as needing no payment, then submits it or syncs the update through
     * sendFreeSample.
     */
    private final View.OnClickListener mSendFree = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
            sampleTest.setNoPayment();
            sendFreeSample();
        }
    };


    /**
     * Both buttons start visible, then the layout depends on bill-to-company and base service
     * level. Bill-to-company with no base level, or already at the base level: link hidden, "Pay
     * and Submit". Bill-to-company above the base level: link offers the rollback, "Pay Upgrade
     * and Submit". Not bill-to-company: with a base level the link gets the rollback text; without
     * one, the link keeps its layout text.
     */
    private void configViewForPaymentSubmission() {
        mSubmitButton.setVisibility(View.GONE);
        mPayAndSubmitButton.setVisibility(View.VISIBLE);
        mSameDayServiceLink.setVisibility(View.VISIBLE); //show "no thanks link"
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();

        if (ItelApplication.getClaimController().getCurrentClaim().isBillToUserCompany()) {
            if (!TextUtils.isEmpty(sampleTest.getBaseServiceLevel())) { //base service level exist
                if (sampleTest.isBaseServiceLevel()) {
                    mSameDayServiceLink.setVisibility(View.GONE);
                    mPayAndSubmitButton.setText("Pay and Submit");
                } else {
                    configRollbackButtonTitle();
                    mPayAndSubmitButton.setText("Pay Upgrade and Submit");
                }

            } else {           //no base service level
                mSameDayServiceLink.setVisibility(View.GONE);
                mPayAndSubmitButton.setText("Pay and Submit");
            }
        } else {
            if (!TextUtils.isEmpty(sampleTest.getBaseServiceLevel())) {
                configRollbackButtonTitle();
            } else {
                mSubmitButton.setVisibility(View.GONE); //hide submit button
            }
        }

        setDesc(); //show additional text
    }

    /**
     * The link text always names "Same Day", whatever the base service level is.
     */
    private void configRollbackButtonTitle() {
        String baseServiceLevelDesc = "Same Day";
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();

        if (!TextUtils.isEmpty(sampleTest.getBaseServiceLevel())) {
            //do nothing, same day is the default value
        }

        mSameDayServiceLink.setText(String.format("No Thanks, Change to %s Service and Submit", baseServiceLevelDesc));
    }

    /**
     * A non-empty acknowledgementMessage from the payment configuration is shown as is. Otherwise
     * a default text is built: service level "5" names the "24 Hour" service, any other the "Same
     * Day" one, followed by the carrier and the price string. For example, level "3" with price
     * string "25.00" ends with "The upgrade fee for this service is $25.00". getServiceLevel must
     * be non-null here.
     */
    private void setDesc() {
        String message = null;
        JSONObject paymentConfiguration = ItelApplication.getClaimController().getCurrentTest().getPaymentConfiguration();
        if (paymentConfiguration != null) {
            try {
                // JSONObject.getString throws when the key is missing; the catch leaves message
                // null, so the default text is used.
                message = paymentConfiguration.getString("acknowledgementMessage");
            } catch (Exception e) {
                log.d("Failed to get acknowledgement message");
            }
        }

        String baseServiceLevelDesc;
        if (ItelApplication.getClaimController().getCurrentTest().getServiceLevel().equals("5")) {
            baseServiceLevelDesc = "24 Hour";
        } else {
            baseServiceLevelDesc = "Same Day";
        }

        mTxtViewAdditionalDescription.setText(TextUtils.isEmpty(message) ? "You requested 30 Minute turnaround service. " + ItelApplication.getClaimController().getCurrentTest().getSampleCarrier() + " only authorizes payment for ITEL's '" + baseServiceLevelDesc + "' service. The upgrade fee for this service is $" + ItelApplication.getClaimController().getCurrentTest().getServiceLevelPriceString() : message);
    }

    @Override
    public void onStop() {
        // Drops the Mobile_SampleType dictionary that getSampleType loads for the header text.
        ItelApplication.getDictionaryDataProvider().clearDictionaryDataCache("Mobile_SampleType");
        super.onStop();
    }

    /**
     * Only the ordinal is saved, so reordering these constants changes what a restored state
     * means.
     */
    private enum SubmitState {
        NONE, SEND_SAMPLE, SEND_NONCE, SENDED, FAIL, UPDATE_SAMPLE, GET_CLIENT_TOKEN
    }

    @Override
    public void onClaimControllerEvent(ClaimControllerEvent event) {
        log.d("ClaimControllerEvent:" + event);
        switch (event.code) {
            case ClaimControllerEvent.EVENT_START_TEST_FOR_CURRENT_CLAIM:
                Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();
                Bundle arguments = new Bundle(1);
                arguments.putString(ScreenActivity.EXTRA_SCREEN_ID, landingScreen.getScreenId());
                HomeActivity.startActivity(this, ScreenActivity.class, arguments);
                break;
            default:
                super.onClaimControllerEvent(event);
        }
    }

    @Override
    public void onSubmitFinished(Bundle resultData) {
        switch (mSubmitState) {
            case SEND_SAMPLE:
                onSendorUpdateFinish(resultData);
                break;
        }
    }

    @Override
    public void onSyncFinished(Bundle resultData) {
        switch (mSubmitState) {
            case UPDATE_SAMPLE:
                onSendorUpdateFinish(resultData);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BRAINTREE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                mPaymentMethodNonce = data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                log.d("onActivityResult: payment method nonce received");
                if (isInternetConnectionAvailable()) {
                    if (!ItelApplication.getClaimController().getCurrentTest().isSent()) {
                        submitCurrentTest();
                    } else {
                        updateCurrentTest();
                    }
                } else {
                    mPaymentMethodNonce = null;
                    mSubmitState = SubmitState.FAIL;
                    showAlertDialog("Payment cannot be processed in offline mode.", "Please try again when you have an internet connection available.");
                }
            } else {
                mSubmitState = SubmitState.FAIL;
            }
        } else {
            mSubmitState = SubmitState.FAIL;
        }

        mPayAndSubmitButton.setEnabled(true);
        mSameDayServiceLink.setEnabled(true);
    }

    /**
     * The state is set before the controller call so that onSubmitFinished accepts the result.
     */
    private void submitCurrentTest() {
        mSubmitState = SubmitState.SEND_SAMPLE;
        showProgress(-1, R.string.activity_submission_progress_message);

        // Sends a Crashlytics Answers custom event counting the submission.
        Answers.getInstance().logCustom(new CustomEvent("Submission")
                .putCustomAttribute("TestSubmitted", "true")
                .putCustomAttribute("SubmissionCount", 1));

        ItelApplication.getClaimController().submitCurrentTest();
    }

    /**
     * The state is set before the sync starts; its result is handled in onSyncFinished.
     */
    private void updateCurrentTest() {
        Answers.getInstance().logCustom(new CustomEvent("Submission")
                .putCustomAttribute("TestUpdated", 1));

        mSubmitState = SubmitState.UPDATE_SAMPLE;
        showProgress(-1, R.string.activity_updating_progress_message);
        SyncService.syncClaims(this);
    }

    @Override
    public boolean onReceiveResult(int resultCode, int commandTag, Bundle resultData) {
        switch (resultCode) {
            case 17:
                hideProgress();
                if(commandTag==TAG_GET_PAYMENT_TOKEN)
                    onGetPaymentTokenResult(resultData);
                else if(commandTag==TAG_POST_NONCE)
                    onPostNonceResult(resultData);
                break;
            case 19:
                hideProgress();
                showPaymentFail("Request failed with status " + NetworkCommand.getStatusCode(resultData));
                break;
            case 268435455:
                hideProgress();
                showPaymentFail("Request failed: " + NetworkCommand.getThrowable(resultData));
                break;
            case 20:
                hideProgress();
                break;
            case 21:
                hideProgress();
        }


        mPayAndSubmitButton.setEnabled(true);
        mSameDayServiceLink.setEnabled(true);
        return true;
    }

    /**
     * Payment is required only for a paid service level and a paid user type, unless the payment
     * configuration has a non-zero isFree, and then only for a non-null, non-zero price. For
     * example, level "3", a vendor user, isFree 0 and price 25.0 give true; the same with price
     * 0.0 gives false. A configuration without isFree throws JSONException, which is logged, and
     * the price check still decides.
     */
    public static boolean isRequirePayment(SampleTest sampleTest, Claim claim, User user) {

        boolean requirePayment = isPaidServiceLevel(sampleTest, claim) && isPaidUserType(user);

        if (requirePayment) {
            try {
                JSONObject jsonObject = sampleTest.getPaymentConfiguration();
                if (jsonObject != null && jsonObject.getInt("isFree") != 0) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                log.d(TAG, e.getMessage());
            }
            Double price = sampleTest.getServiceLevelPriceDouble();
            // The Double is unboxed for the comparison, so 0.0 counts as zero.
            requirePayment = price != null && price != 0;
        }

        return requirePayment;
    }

    /**
     * Applies the static rule to the controller's current test and claim and to the profile's
     * user.
     */
    private boolean isRequirePayment() {
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        User user = ItelApplication.getUserProfile().getUser();
        return isRequirePayment(sampleTest, claim, user);
    }

    /**
     * Service level "3" (any case) or a claim billed to the user's company counts as paid; a null
     * level relies only on the bill-to flag.
     */
    public static boolean isPaidServiceLevel(SampleTest sampleTest, Claim claim) {
        String serviceLevel = sampleTest.getServiceLevel();

        boolean isBillTo = claim.isBillToUserCompany();

        return "3".equalsIgnoreCase(serviceLevel) || isBillTo;
    }

    /**
     * Only vendor or independent-adjuster users count as paying.
     */
    public static boolean isPaidUserType(User user) {
        return user.isVendor() || user.isIndadj();
    }


    /**
     * A country starting with "U" uses the state, any other the province. For example, last name
     * "Smith", city "Austin", state "TX" and zip "12345" give "<b>Smith Claim:</b><br>Austin,
     * TX,<br>12345".
     */
    private String getHtmlInfo() {
        String infoText;
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        String address = claim.getInsuredCountry().startsWith("U") ?
                claim.getInsuredCity() + ", " + claim.getInsuredState() + ",<br>" + claim.getInsuredZipCode() :
                claim.getInsuredCity() + ", " + claim.getInsuredProvince() + ",<br>" + claim.getInsuredZipCode();
        infoText = "<b>" + getInsuredLastName()
                + " Claim:</b>" + "<br>" + address;
        return infoText;
    }

    /**
     * Turns the test's sample-type key into its display value by finding the key's position in the
     * Mobile_SampleType dictionary; onStop clears that cache.
     */
    private String getSampleType() {
        String sampleType = ItelApplication.getClaimController().getCurrentTest().getSampleType();
        mSampleTypeData = ItelApplication.getDictionaryDataProvider().getDictionaryData("Mobile_SampleType");
        int index = getKeyPosition(sampleType, mSampleTypeData);
        return getValueByKeyPosition(index, mSampleTypeData);
    }

    /**
     * A null last name becomes an empty string, so the header never shows "null".
     */
    private String getInsuredLastName() {
        String lastName;
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        lastName = claim.getInsuredLastName() != null ? claim.getInsuredLastName() : "";
        return lastName;
    }


    /**
     * The token result comes back through onReceiveResult with TAG_GET_PAYMENT_TOKEN and goes on
     * to onGetPaymentTokenResult.
     */
    private void getClientToken() {
        showProgress(-1, R.string.activity_client_token_progress_message);
        mSubmitState = SubmitState.GET_CLIENT_TOKEN;

        GetPaymentTokenCommand getPaymentTokenCommand = new GetPaymentTokenCommand();
        getPaymentTokenCommand.start(this, getNetworkCommandConfig());
    }

    /**
     * Hides every submit action and shows only the add-test button, labelled with the insured's
     * last name, plus a check mark next to the test type.
     */
    private void updateScreenSuccesfully() {
        mSubmitState = SubmitState.SENDED;
        mTxtViewAdditionalDescription.setText("");
        mHeader.setLeftButtonIcon(R.drawable.icon_home);
        mPanel.setTitle(R.string.activity_submission_navigation_panel_successful_title);
        mPayAndSubmitButton.setVisibility(View.GONE);
        mSameDayServiceLink.setVisibility(View.GONE);
        mSubmitButton.setVisibility(View.GONE);
        mAddTestButton.setText(getResources().getString(R.string.activity_submission_additional_test_button) + " " + ItelApplication.getClaimController().getCurrentClaim().getInsuredLastName());
        mAddTestButton.setVisibility(View.VISIBLE);
        mTestTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_mark, 0, 0, 0);
    }

    /**
     * Used both when onCreate finds a pending test and when sendFreeSample is offline. It stores
     * the Pending status in the background and leaves only the add-test button.
     */
    private void updateScreenPending() {
        //track the number of times a test submission had to be deferred
        Answers.getInstance().logCustom(new CustomEvent("Submission")
                .putCustomAttribute("SubmissionDeferred", 1));

        ItelApplication.getClaimController().getCurrentTest().setSampleStatus("Pending");
        ItelApplication.getClaimController().getCurrentTest().saveAsync();
        mConnectionWarningTextView.setVisibility(View.VISIBLE);
        mInfoTextView.setText("The test will be submitted the next time the app is open and there is an Internet connection");
        mTestTypeTextView.setVisibility(View.GONE);
        mHeader.setLeftButtonIcon(R.drawable.icon_home);
        mPanel.setVisibility(View.GONE);
        mPayAndSubmitButton.setVisibility(View.GONE);
        mSubmitButton.setVisibility(View.GONE);
        mSameDayServiceLink.setVisibility(View.GONE);
        mAddTestButton.setText(getResources().getString(R.string.activity_submission_additional_test_button) + " " + ItelApplication.getClaimController().getCurrentClaim().getInsuredLastName());
        mAddTestButton.setVisibility(View.VISIBLE);
        // Enables the pay button and link again in case a paid attempt had disabled them.
        mPayAndSubmitButton.setEnabled(true);
        mSameDayServiceLink.setEnabled(true);
        mTxtViewAdditionalDescription.setText("");
    }

    /**
     * Shared result handler for submit and sync. Service level "3" switches the default error text
     * to payment wording. A sync error or any sample error sets FAIL, drops the nonce and shows
     * the server message or the default. On success a waiting nonce is posted; with none, the test
     * is shown as sent and marked as needing no payment.
     */
    private void onSendorUpdateFinish(Bundle resultData) {
        hideProgress();
        SyncError error = SyncService.getSyncError(resultData);
        String serviceLevel = ItelApplication.getClaimController().getCurrentTest().getServiceLevel();

        String errorMessage = serviceLevel.equalsIgnoreCase("3") ? "Failed to submit test and the payment wasn't applied" : "Failed to submit test";
        String errorTitle = serviceLevel.equalsIgnoreCase("3") ? "Payment wasn't applied" : "Submit Error";

        if (error == null) {
            List<UpdateClaimCommand.SampleUpdateError> sampleErrors = SyncService.getSampleErrors(resultData);

            if (sampleErrors != null && !sampleErrors.isEmpty()) {
                mSubmitState = SubmitState.FAIL;
                mPaymentMethodNonce = null;

                // Only the first sample error's message is shown.
                String err = !TextUtils.isEmpty(sampleErrors.get(0).message) ? sampleErrors.get(0).message : errorMessage;

                showAlertDialog(errorTitle, err);
            } else {
                SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();

                // Refreshes the test before reading the ids passed to sendNonce.
                sampleTest.reload();

                if (mPaymentMethodNonce != null) {
                    String sampleCarrier = sampleTest.getSampleCarrier();
                    String testCarrier = sampleTest.getTestCarrier().getCarrierName();
                    String SampleTypeID = sampleTest.getSampleType();
                    String sampleID = sampleTest.getTestId();
                    // The command gets the test carrier's name, not the sample carrier.
                    sendNonce(testCarrier, SampleTypeID, sampleID);
                } else {
                    updateScreenSuccesfully();
                    mSubmitState = SubmitState.SENDED;

                    sampleTest.setSampleStatus("Sent");
                    sampleTest.setNoPayment(); // explicitly set pay status to no payment (e.g. free with same day)
                }
            }
        } else {
            mPaymentMethodNonce = null;
            mSubmitState = SubmitState.FAIL;
            showAlertDialog(errorTitle, !TextUtils.isEmpty(error.message) ? error.message : errorMessage);
        }

        // Enables all three actions again, since the submit paths disable them before starting.
        mPayAndSubmitButton.setEnabled(true);
        mSameDayServiceLink.setEnabled(true);
        mSubmitButton.setEnabled(true);
    }

    /**
     * The nonce is read into the command and then cleared, so a later submit or sync result cannot
     * post it a second time.
     */
    private void sendNonce(String carrierName, String SampleTypeID, String sampleID) {
        mSubmitState = SubmitState.SEND_NONCE;

        showProgress(-1, R.string.activity_finalize_payment);

        PostNonceCommand postNonceCommand = new PostNonceCommand(carrierName, SampleTypeID, sampleID, mPaymentMethodNonce);
        postNonceCommand.start(this, getNetworkCommandConfig());

        mPaymentMethodNonce = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SUBMIT_STATE, mSubmitState.ordinal());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Maps the saved ordinal back onto SubmitState; the token and nonce are not part of the
        // saved state.
        mSubmitState = SubmitState.values()[savedInstanceState.getInt(SUBMIT_STATE)];
    }


    /**
     * A null token opens nothing; onReceiveResult has already enabled the buttons again, so the
     * user can retry. Otherwise the drop-in screen is opened with the token and a customization
     * showing the service description and "$" plus the price string, for example "$25.00".
     */
    private void onGetPaymentTokenResult(Bundle resultData) {
        log.d("SubmissionActivity: onGetPaymentTokenResult entered");
        mClientToken = GetPaymentTokenCommand.getToken(resultData);

        // with a client token, open the Braintree drop-in payment screen
        if (mClientToken != null) {
            Intent payIntent = new Intent(this, BraintreePaymentActivity.class);
            payIntent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", mClientToken);

            String price = ItelApplication.getClaimController().getCurrentTest().getServiceLevelPriceString();
            Customization customization = new Customization.CustomizationBuilder()
                    .primaryDescription(getServiceLevelDescription())
                    .amount("$" + price)
                    .submitButtonText("Pay Now")
                    .build();

            payIntent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
            startActivityForResult(payIntent, REQUEST_CODE_BRAINTREE_PAYMENT);
        }
    }

    /**
     * Maps levels "3", "4" and "5" to their string resources and any other value to the default
     * one; a null level would make the string switch throw.
     */
    private String getServiceLevelDescription() {
        String srvcLvl = ItelApplication.getClaimController().getCurrentTest().getServiceLevel();
        String desc;
        switch (srvcLvl) {
            case "3": //30 Minute Turnaround
                desc = getString(R.string.service_level_upgrade_30_min);
                break;
            case "4": //Same Day
                desc = getString(R.string.service_level_upgrade_same_day);
                break;
            case "5": //24 Hour
                desc = getString(R.string.service_level_twenty_four_hour);
                break;
            default:
                desc = getString(R.string.service_level_upgrade_default);
                break;
        }

        return desc;
    }

    /**
     * Success marks the payment pending with the status "PendingPayment", shows the done layout
     * and starts a claims sync. Failure alerts the user and stores PAYMENT_FAILD with
     * "PaymentFailed", so onCreate and the header button later treat the test as not done.
     */
    private void onPostNonceResult(Bundle resultData) {
        hideProgress();
        log.d("SubmissionActivity: onPostNonceResult entered");

        mPaymentMethodNonce = null;

        String exception = PostNonceCommand.getException(resultData);
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();

        if (TextUtils.isEmpty(exception)) {
            sampleTest.setPaymentStatus(SampleTest.PaymentStatus.PAYMENT_PENDING);
            sampleTest.setSampleStatus("PendingPayment");
            sampleTest.save();
            updateScreenSuccesfully();
            SyncService.syncClaims(this);
        } else {
            showPaymentFail(exception);
            sampleTest.setPaymentStatus(SampleTest.PaymentStatus.PAYMENT_FAILD);
            sampleTest.setSampleStatus("PaymentFailed");
            sampleTest.save();
        }
    }

    /**
     * Sets FAIL before the alert so later submit or sync results are ignored.
     */
    private void showPaymentFail(String description) {
        mSubmitState = SubmitState.FAIL;
        showAlertDialog("Payment has failed", description);
    }

    /**
     * Switches ServiceLevelID back to the base level when that parses to a positive integer; a
     * null or non-numeric base level is logged and the current level is kept. If the claim is
     * billed to the company and payment is still required, the paid layout is rebuilt and the pay
     * button is clicked from code; otherwise the test is marked same day and sent free.
     */
    private final View.OnClickListener mSendWithSameDayServiceTextViewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Claim claim = ItelApplication.getClaimController().getCurrentClaim();
            SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
            String baseServiceLevel = sampleTest.getBaseServiceLevel();
            try {
                // Integer.valueOf throws NumberFormatException for null or non-numeric text, which
                // the catch below handles.
                int serviceLevel = Integer.valueOf(baseServiceLevel);
                if (serviceLevel > 0)
                    sampleTest.setInputValue("ServiceLevelID", sampleTest.getBaseServiceLevel());
            } catch (Exception e) {
                log.e(TAG, "baseServiceLevel is not valid. reason:" + e.getMessage());
            }
            if (claim.isBillToUserCompany() && isRequirePayment()) {
                configViewForPaymentSubmission();
                // performClick runs mPayAndSendClickListener, so this path goes through pay() and
                // the token request.
                mPayAndSubmitButton.performClick();
            } else {
                sameDay();
                sendFreeSample();
            }
        }
    };

    /**
     * pay() stores the failed status and the submit date before the token request starts.
     */
    private final View.OnClickListener mPayAndSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            pay();
            sendPaidSampleWithPay();
        }
    };


    /**
     * Marks no payment and stores the submit date; test type "1" is also forced to service level
     * "4". save() finishes before sendFreeSample reads the test.
     */
    private void sameDay() {
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
        sampleTest.setNoPayment();

        if ("1".equalsIgnoreCase(sampleTest.getTestType())) {
            sampleTest.setInputValue("ServiceLevelID", "4"); //same day
        }

        sampleTest.setDateSubmitted(new Date());
        sampleTest.save();
    }

    /**
     * The test is stored as PAYMENT_FAILD before any payment exists; only a successful nonce post
     * moves it to PAYMENT_PENDING. So a cancelled drop-in screen or a lost connection leaves it
     * failed, and it is offered for payment again.
     */
    private void pay() {
        log.d("SubmissionActivity: pay() entered");
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
        sampleTest.setPaymentStatus(SampleTest.PaymentStatus.PAYMENT_FAILD);
        sampleTest.setDateSubmitted(new Date());
        sampleTest.save();


    }

    /**
     * The pay button and link stay disabled until onReceiveResult or onActivityResult enables
     * them, which blocks a second token request. Offline, no request is made.
     */
    private void sendPaidSampleWithPay() {
        if (isInternetConnectionAvailable()) {
            mPayAndSubmitButton.setEnabled(false);
            mSameDayServiceLink.setEnabled(false);

            getClientToken();
        } else {
            mPaymentMethodNonce = null;
            paymentInOffline();
        }
    }

    private void paymentInOffline() {
        mSubmitState = SubmitState.FAIL;
        showAlertDialog("Pay Error", "Payment cannot be processed in offline mode");
    }


    /**
     * Online, a test already sent with no unsent questions is synced as an update, and any other
     * test is submitted; the submit button stays disabled until onSendorUpdateFinish. Offline, the
     * controller marks the test pending and the deferred layout is shown.
     */
    private void sendFreeSample() {
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
        if (isInternetConnectionAvailable()) {
            mSubmitButton.setEnabled(false);

            if (sampleTest.isSent() && !sampleTest.hasUnsentQuestions()) {
                // already sent: sync the update instead of submitting again
                updateCurrentTest();
            } else {
                submitCurrentTest();
            }
        } else {
            ItelApplication.getClaimController().setCurrentTestPending();
            updateScreenPending();
            // FAIL makes onSubmitFinished and onSyncFinished ignore any later results on this
            // screen.
            mSubmitState = SubmitState.FAIL;
        }
    }
}
