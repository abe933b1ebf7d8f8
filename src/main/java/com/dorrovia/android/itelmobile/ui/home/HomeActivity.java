/*
 * Home screen that lists recently touched active claims and routes the user into claim tests.
 * Static helpers build intents back to this activity with an action or extras, and
 * handlePendingNavigation reads them in onCreate: logout opens sign-in, a question or report
 * action starts a claim sync, and any other intent may forward to an activity class carried in
 * extras. A cursor loader fetches claims inside a per-user window of days, sets the first claim as
 * current when there is none, and feeds the list and drawer. Claim controller events and
 * onSyncFinished then open ScreenActivity variants, steered by the intent action, the
 * syncFromDialog fields and initialByBackNavigation, which is saved across recreation so a
 * notification's test is opened once.
 */
package com.dorrovia.android.itelmobile.ui.home;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimControllerEvent;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.messages.SystemMessage;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.sync.SyncError;
import com.dorrovia.android.itelmobile.sync.SyncService;
import com.dorrovia.android.itelmobile.ui.ItelActivity;
import com.dorrovia.android.itelmobile.ui.ItelDrawerActivity;
import com.dorrovia.android.itelmobile.ui.claim.BillingActivity;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.search.SearchActivity;
import com.dorrovia.android.itelmobile.ui.signin.SignInActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.util.Date;
import java.util.List;

public class HomeActivity extends ItelDrawerActivity implements LoaderManager.LoaderCallbacks<Cursor>  {

    /**
     * Last fallback for the claims loader's day window, used when neither the user's setting nor
     * dictionary key "3" resolves; parsed with Long.parseLong, so "5" gives 5*24*60*60*1000 =
     * 432,000,000 ms.
     */
    private static final String DEFAULT_ACTIVITY_DAYS_VALUE = "5";

    /**
     * Returns to the home screen; FLAG_ACTIVITY_CLEAR_TOP makes activities above an existing home
     * instance in the task close rather than a new home being stacked on top.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Extra shared with other activities in order to display arbitrary activity from home menu.
     */
    private static final String NAMESPACE = HomeActivity.class.getName();
    /**
     * Extra keys are prefixed with this class name so they cannot clash with extras other code
     * puts in the same intent.
     */
    private static final String EXTRA_ACTIVITY_CLASS = NAMESPACE.concat(".ACTIVITY_CLASS");
    private static final String EXTRA_ACTIVITY_EXTRAS = NAMESPACE.concat(".ACTIVITY_EXTRAS");
    /**
     * Routes through home: the target class and its extras ride in this intent, and
     * handlePendingNavigation in onCreate reads them and starts the target, so home sits beneath
     * it. Example: startActivity(ctx, X.class, b) opens home, which then starts X with b.
     */
    public static <T extends ItelActivity> void startActivity(Context context, Class<T> activityClass,
                                                              Bundle activityExtras) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ACTIVITY_CLASS, activityClass);
        intent.putExtra(EXTRA_ACTIVITY_EXTRAS, activityExtras);
        context.startActivity(intent);
    }

    /**
     * Read in handlePendingNavigation, which opens sign-in and finishes this activity before
     * anything else is decided.
     */
    private static final String ACTION_LOGOUT = NAMESPACE.concat(".ACTION_LOGOUT");
    public static void logout(Context context) {

        // Logs an Answers custom event carrying attribute LogOut=1 before navigating.
        Answers.getInstance().logCustom(new CustomEvent("LoggedIn")
                .putCustomAttribute("LogOut", 1));

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(ACTION_LOGOUT);
        context.startActivity(intent);
    }

    /**
    * Extras shared with calling activity in order to handle push notifications
    */
    private static final String EXTRA_SAMPLE_ID = NAMESPACE.concat(".EXTRA_SAMPLE_ID");
    /**
     * Together with ACTION_START_REPORT this marks a launch from a notification: onCreate starts a
     * claim sync, and onSyncFinished then makes the test under EXTRA_SAMPLE_ID current.
     */
    private static final String ACTION_START_QUESTION = NAMESPACE.concat(".START_SAMPLE");
    /**
     * Returns the intent without starting it, so the caller decides how to launch it; the flags
     * combine clear-top, single-top and clear-task.
     */
    public static Intent startSampleIntent(Context context, long sampleId) {
        Intent intent = new Intent(context, HomeActivity.class);

        log.d("Start with sample intent. SampleId: " + sampleId);

        intent.putExtra(EXTRA_SAMPLE_ID, sampleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(ACTION_START_QUESTION);
        return intent;
    }

    /**
     * Never put on an outgoing intent here; the sample click listener sets it on this activity's
     * own intent so EVENT_SET_CURRENT_TEST opens the questions list.
     */
    private static final String ACTION_START_QUESTION_LIST = NAMESPACE.concat(".START_SAMPLE_LIST");

    private static final String ACTION_START_REPORT = NAMESPACE.concat(".START_REPORT");

    /**
     * Same as startSampleIntent but with the report action, and it logs a ViewReport event with
     * attribute InApp=1.
     */
    public static Intent startReportIntent(Context context, long sampleId) {

        Answers.getInstance().logCustom(new CustomEvent("ViewReport")
                .putCustomAttribute("InApp", 1));

        Intent intent = new Intent(context, HomeActivity.class);

        log.d("Start with report intent. SampleId: " + sampleId);

        intent.putExtra(EXTRA_SAMPLE_ID, sampleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(ACTION_START_REPORT);
        return intent;
    }

    /**
     * Extras for use with push notification dialogs
     */
    public static Intent startQuestionFromNotificationDialogIntent(Context context, long sampleId) {
        // Dialog variant of startSampleIntent: same extra and question action, but without
        // FLAG_ACTIVITY_SINGLE_TOP.
        Intent intent = new Intent(context, HomeActivity.class);

        log.d("Start with question from notification dialog intent. SampleId: " + sampleId);

        intent.putExtra(EXTRA_SAMPLE_ID, sampleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(ACTION_START_QUESTION);
        return intent;
    }


    /**
     * Dialog variant of startReportIntent; it logs ViewReport with attribute Notification=1
     * instead of InApp.
     */
    public static Intent startReportFromNotificationDialogIntent(Context context, long sampleId) {

        Answers.getInstance().logCustom(new CustomEvent("ViewReport")
                .putCustomAttribute("Notification", 1));

        Intent intent = new Intent(context, HomeActivity.class);

        log.d("Start with report from notification dialog intent. SampleId: " + sampleId);

        intent.putExtra(EXTRA_SAMPLE_ID, sampleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(ACTION_START_REPORT);
        return intent;
    }

    /**
     * Bundle key under which initialByBackNavigation is saved and restored.
     */
    private final static String KEY_INITIAL_BY_SAMPLE = NAMESPACE.concat(".EXTRA_INITIAL_BY_NOTIFICATION");
    /**
     * Set once a notification-started sync has made its test current; from then on
     * handlePendingNavigation and startFromNotification treat the question or report action as
     * spent, so a later sync or a recreated activity does not reopen the test.
     */
    private boolean initialByBackNavigation;

    /**
     * Double-tap guard: set by the current-claim button and by sample clicks, cleared in onResume,
     * so only the first tap before the screen resumes again starts navigation.
     */
    private boolean somethingWasClicked;

    private PullToRefreshListView claimsListView;
    private Button newTestForCurrentClaimButton;
    private Button newTestForNewOrOtherClaimButton;

    /**
     * Loader id; onCreateLoader and onLoadFinished switch on it, and any other id makes
     * onCreateLoader return null.
     */
    private static final int LOADER_CLAIMS = 1;

    /**
     * Created on the first finished load; later loads only swap its cursor.
     */
    private CursorAdapter claimsAdapter;

    /**
     * Chosen in onCreate from a string resource picked by ItelApplication.isICC(); dialed by the
     * call button.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before handlePendingNavigation because that method reads the flag; on a fresh
        // launch it stays false.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INITIAL_BY_SAMPLE)) {
            initialByBackNavigation = savedInstanceState.getBoolean(KEY_INITIAL_BY_SAMPLE);
        }

        // Runs before setContentView; the logout branch calls finish(), yet the rest of onCreate
        // still builds the views.
        handlePendingNavigation();

        setContentView(R.layout.activity_home);

        initDrawer();

        if (ItelApplication.isICC()) {
            phoneNumber = getResources().getString(R.string.icc_api_phone_number);
        }else{
            phoneNumber = getResources().getString(R.string.itel_api_phone_number);
        }

        HeaderView headerView = (HeaderView) findViewById(R.id.activity_home_header_view);
        headerView.setLeftButtonVisible(false);
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left header button is hidden; the right one opens the navigation drawer.
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });

        newTestForCurrentClaimButton = (Button) findViewById(R.id.activity_home_new_test_for_current_claim_button);
        newTestForCurrentClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a current claim and no earlier tap; navigation for the new test is done in
                // onClaimControllerEvent on EVENT_START_TEST_FOR_CURRENT_CLAIM, not here.
                if (ItelApplication.getClaimController().getCurrentClaim() != null
                        && !somethingWasClicked) {
                    ItelApplication.getClaimController().beginNewTestForCurrentClaim();
                    somethingWasClicked = true;
                }
            }
        });

        newTestForNewOrOtherClaimButton = (Button) findViewById(R.id.activity_home_new_test_for_new_or_other_claim_button);
        newTestForNewOrOtherClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the current-claim button, this one has no somethingWasClicked guard.
                ItelApplication.getClaimController().beginNewTestForNewClaim();
            }
        });

        Button searchButton = (Button) findViewById(R.id.activity_home_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchActivity.start(HomeActivity.this, false);
            }
        });

        Button callItelButton = (Button) findViewById(R.id.activity_home_call_button);

        // Hidden when no SIM is ready; the click handler checks again because the SIM state can
        // change after onCreate.
        if (!isTelephonyEnabled()) {
            callItelButton.setVisibility(View.GONE);
        }

        callItelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isTelephonyEnabled()) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    final String url = "tel:" + phoneNumber;
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));

                } else {
                    showAlertDialog(R.string.activity_home_call_itel_error_message_title, R.string.activity_home_call_itel_error_message);
                }


            }
        });

        Button logoutButton = (Button) findViewById(R.id.activity_home_logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Logout goes through the user profile; this screen reacts in onUserProfileEvent
                // on EVENT_LOGOUT by opening sign-in.
                ItelApplication.getUserProfile().logoutByUser();
            }
        });

        ItelPreferences prefs = new ItelPreferences(this);

        claimsListView = (PullToRefreshListView) findViewById(R.id.activity_home_claims_list_view);
        claimsListView.setShowIndicator(false);

        // Starts the label from the last stored sync date; see updatePullToRefreshDateLabel for
        // the null case.
        updatePullToRefreshDateLabel(prefs.getClaimsLastSyncDate());

        // Pulling starts syncClaims and stamps the label with the current time at once; the
        // spinner is stopped later by onSyncFinished or onLoadFinished via onRefreshComplete.
        claimsListView.setScrollingWhileRefreshingEnabled(true);
        claimsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                ItelApplication.getClaimController().syncClaims();
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("Updated: " + DateUtils.formatDateTime(new Date()));
            }
        });
    }

    private boolean isTelephonyEnabled() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; a missing service or any other SIM state reads as no
        // telephony.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private void updatePullToRefreshDateLabel(Date date) {
        // A null result from DateUtils.formatDateTime empties the label rather than showing
        // "Updated: null".
        String lastDate = DateUtils.formatDateTime(date);

        if (lastDate != null) {
            claimsListView.getLoadingLayoutProxy().setLastUpdatedLabel("Updated: " + lastDate);
        } else {
            claimsListView.getLoadingLayoutProxy().setLastUpdatedLabel("");
        }
    }

    private void handlePendingNavigation() {
        String action = getIntent().getAction();

        if (ACTION_LOGOUT.equals(action)) {
            // Handle logout before the rest
            startLoginActivity();
        } else if (!(ACTION_START_QUESTION.equals(action) || ACTION_START_REPORT.equals(action)) || initialByBackNavigation) {
            // Reached for intents without a notification action, or when that action was already
            // handled; forwards to the activity class in the extras only if one is present.
            Intent sourceIntent = getIntent();

            if (hasPendingNavigation(sourceIntent)) {
                Bundle extras = getIntent().getExtras();

                Bundle activityExtras = extras.getBundle(EXTRA_ACTIVITY_EXTRAS);
                Class<?> acivityClass = (Class<?>) extras.getSerializable(EXTRA_ACTIVITY_CLASS);

                Intent intent = new Intent(this, acivityClass);
                intent.putExtras(activityExtras);

                startActivity(intent);
            }
        } else {
            // Notification launch not yet handled: the progress shown here is hidden in
            // onClaimControllerEvent or, on sync error, in onSyncFinished.
            showProgress(0, R.string.notification_progress_message);
            ItelApplication.getClaimController().syncClaims();
        }
    }

    /**
     * True only when the extras hold a non-null class under EXTRA_ACTIVITY_CLASS; an intent with
     * no extras gives false.
     */
    private static boolean hasPendingNavigation(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            Class<?> activityClass = (Class<?>) extras.getSerializable(EXTRA_ACTIVITY_CLASS);
            return activityClass != null;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms the double-tap guard each time the screen returns to the front.
        somethingWasClicked = false;

        // Claims are reloaded only for a logged-in user, and the drawer adapter is reset when a
        // current claim exists.
        if (ItelApplication.getUserProfile().isLoggedIn()) {
            reloadClaims();
            if (ItelApplication.getClaimController().getCurrentClaim() != null) {
                getDrawerList().setAdapter(getDrawerListAdapter());
            }
        }


        // The processed flag is set by systemMessagesProcessingComplete inside the dialog
        // callback, so until that happens every resume shows the pending messages again.
        if (!ItelApplication.getSystemMessageController().isSystemMessagesProcessed()){
            handleSystemMessages();
        }
    }

    /**
     * Shows one dialog per unacknowledged message, all queued in one pass; result code 1 marks
     * that message acknowledged and saves it, and code 3 on the first message submits all messages
     * and ends processing.
     */
    private void handleSystemMessages() {
        List<SystemMessage> notAcknowledgedMessages = ItelApplication.getSystemMessageController().getNotAcknowledgedSystemMessages();

        if (notAcknowledgedMessages != null && notAcknowledgedMessages.size() > 0) {
            // Created in onResume on the main thread, so the ResultReceiver callbacks run on that
            // thread.
            Handler uiHandler = new Handler();

            for (int i = 0; i < notAcknowledgedMessages.size(); i++) {
                final SystemMessage currentMessage = notAcknowledgedMessages.get(i);
                // Copied into a final local so the anonymous receiver can capture the index.
                final int messageNumber = i;
                showAlertDialog("New system message", currentMessage.getText(), "Acknowledge", "Cancel", new ResultReceiver(uiHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 1:
                                currentMessage.setAcknowledged(true);
                                currentMessage.save();
                                break;
                            case 3:
                                // Only the dialog at index 0 ends processing. Example: with three
                                // messages, code 3 from dialogs 1 or 2 does nothing, and code 1
                                // from any of them only saves its acknowledgement.
                                if (messageNumber == 0) {
                                    ItelApplication.getSystemMessageController().submitAllSystemMessages
                                            (getNetworkCommandConfig());
                                    ItelApplication.getSystemMessageController().systemMessagesProcessingComplete();
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    private void reloadClaims() {
        // restartLoader drops the old query and runs a new one, so changed settings or deleted
        // claims show; the button is updated now from the controller and again in onLoadFinished.
        getSupportLoaderManager().restartLoader(LOADER_CLAIMS, null, this);
        updateNewTestForCurrentClaimButton();
    }


    private void updateNewTestForCurrentClaimButton() {
        // The title carries the current claim's title, and the button is disabled while no claim
        // is current.
        String testForCurrentClaimTitle = "Add Test for\n" + ItelApplication.getClaimController().getCurrentClaimTitle();
        newTestForCurrentClaimButton.setText(testForCurrentClaimTitle);
        newTestForCurrentClaimButton.setEnabled(ItelApplication.getClaimController().getCurrentClaim() != null);
    }

    /**
     * Remember a push handled by handleMessage while this screen is open; syncFromDialog stays
     * true until EVENT_SET_CURRENT_TEST consumes it or the sync fails.
     */
    private boolean syncFromDialog = false;
    private long syncNotificationTestId;
    private String syncNotidicationPushType;

    @Override
    protected void handleMessage(String pushType, long sampleId) {

        showProgress(0, R.string.notification_progress_message);

        syncFromDialog = true;
        // Clearing the action keeps the notification-action branches in onClaimControllerEvent and
        // startFromNotification from firing, so the syncFromDialog path is taken.
        getIntent().setAction("");
        syncNotificationTestId = sampleId;
        syncNotidicationPushType = pushType;

        ItelApplication.getClaimController().syncClaims();
    }

    /**
     * True when the claim bills a carrier with an id above 0, or bills no carrier but the user
     * company. Example: bill-to-carrier with id 0 gives false; not bill-to-carrier with user
     * company set gives true.
     */
    public static boolean isBillingScreenShown() {
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();

        boolean isBillToCarrier = claim.isBillToCarrier();
        int billToCarrierId = claim.getBillToCarrierId();
        boolean isBillCarrierSelected = false;
        if(billToCarrierId>0){
            isBillCarrierSelected = true;
        }
        boolean isBillToCompany = false;
        if(isBillToCarrier == false){
            isBillToCompany = true;
        }

        boolean isBillToUserCompany = claim.isBillToUserCompany();

        boolean isShownForCarrier = isBillToCarrier && isBillCarrierSelected ? true : false;
        boolean isShownForCompany = isBillToCompany && isBillToUserCompany ? true : false;
        boolean isShownForUserCompany = isShownForCompany;

        if(isShownForCarrier || isShownForUserCompany) return true;

        return false;
    }



    /**
     * Routes by role: an adjuster on a new claim goes to ClaimInfoActivity, any other adjuster to
     * the landing screen, and a vendor or indadj to the landing screen when isBillingScreenShown
     * is true, else to BillingActivity; any other role opens nothing.
     */
    public static void onStartNewTest(Context context, boolean isNewClaim) {
        log.d("EVENT_START_TEST_FOR_CURRENT_CLAIM");

        ItelApplication.getClaimController().getCurrentClaim();
        // Fetched before branching but used only by the ScreenActivity branches.
        Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();

        // Handling different user roles.
        if (ItelApplication.getUserProfile().getUser().isAdjuster() && isNewClaim) {
            ClaimInfoActivity.start(context);
        } else if (ItelApplication.getUserProfile().getUser().isAdjuster()) {
            ScreenActivity.start(context, landingScreen.getScreenId());
        } else if (ItelApplication.getUserProfile().getUser().isVendor() || ItelApplication.getUserProfile().getUser().isIndadj()) {
            // Show bill/accept screen if bill to is not set to user company or carrier
            if(isBillingScreenShown()){
                ScreenActivity.start(context, landingScreen.getScreenId());
            }else{
                BillingActivity.start(context);
            }
        }
    }

    /**
     * Adjusters, and claims billed to a carrier or the user company, go to the landing screen; any
     * other claim goes to BillingActivity. Unlike isBillingScreenShown, the carrier id is not
     * checked.
     */
    public static void onOpenSample1(Context context) {
        log.d("Default screen activity's starting...");

        Claim claim = ItelApplication.getClaimController().getCurrentClaim();

        Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();

        // Handling different user roles.
        if (ItelApplication.getUserProfile().getUser().isAdjuster()) {
            ScreenActivity.start(context, landingScreen.getScreenId());
        } else if ((!claim.isBillToCarrier() && !claim.isBillToUserCompany())) {
            BillingActivity.start(context);
        } else {
            ScreenActivity.start(context, landingScreen.getScreenId());
        }
    }

    @Override
    protected void onClaimControllerEvent(ClaimControllerEvent event) {
        log.d("ClaimControllerEvent:" + event);

        // Dispatches on event.code; codes not listed are ignored.
        switch (event.code) {
            case ClaimControllerEvent.EVENT_START_TEST_FOR_CURRENT_CLAIM: {
                onStartNewTest(this, false);
                break;
            }

            case ClaimControllerEvent.EVENT_START_TEST_FOR_NEW_CLAIM: {
                onStartNewTest(this, true);
                break;
            }

            // Order matters: the intent action is checked first (notification or sample click),
            // then syncFromDialog, and only then the default landing screen. Example: a sample
            // with questions sets START_SAMPLE_LIST, so startWithQuestionsList runs.
            case ClaimControllerEvent.EVENT_SET_CURRENT_TEST: {
                log.d("EVENT_SET_CURRENT_TEST");

                Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController().getLandingScreen();

                log.d("Current test id: " + ItelApplication.getClaimController().getCurrentTest().getId());
                log.d("Landing screen id: " + landingScreen.getScreenId());

                String action = getIntent().getAction();

                if (ACTION_START_QUESTION.equals(getIntent().getAction())) {
                    log.d("ScreenActivity.startWithQuestions");

                    hideProgress();

                    ScreenActivity.startWithQuestions(this, landingScreen.getScreenId());
                } else if (ACTION_START_QUESTION_LIST.equals(action)) {
                    log.d("ScreenActivity.startWithQuestionsList");

                    hideProgress();

                    ScreenActivity.startWithQuestionsList(this, landingScreen.getScreenId());
                } else if (ACTION_START_REPORT.equals(action)) {
                    log.d("ScreenActivity.startWithReport");

                    hideProgress();

                    ScreenActivity.startWithReport(this, landingScreen.getScreenId());
                } else if (syncFromDialog) {
                    hideProgress();

                    // A push type other than "Questions" or "Reports" opens nothing, but the flag
                    // is still cleared.
                    if ("Questions".equals(syncNotidicationPushType)) {
                        ScreenActivity.startWithQuestions(this, landingScreen.getScreenId());
                    } else if ("Reports".equals(syncNotidicationPushType)) {
                        ScreenActivity.startWithReport(this, landingScreen.getScreenId());
                    }

                    syncFromDialog = false;
                } else {
                    log.d("Default screen activity's starting...");
                    ScreenActivity.start(this, landingScreen.getScreenId());
                }

                break;
            }

            // Both deletions fall through to a reload so the list and the current-claim button
            // follow the controller.
            case ClaimControllerEvent.EVENT_DELETE_CURRENT_TEST:
            case ClaimControllerEvent.EVENT_DELETE_CURRENT_CLAIM: {
                reloadClaims();
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {

            case LOADER_CLAIMS: {
                User user = ItelApplication.getUserProfile().getUser();

                DictionaryData activityDaysDict = ItelApplication.getDictionaryDataProvider().getDictionaryData("Activity");

                String activityDaysValue = null;

                // The user's HistoryActivityDays is a key into the "Activity" dictionary; an empty
                // key or a missing value falls back to key "3", and then to
                // DEFAULT_ACTIVITY_DAYS_VALUE. The value must parse as a long.
                if (!TextUtils.isEmpty(user.getHistoryActivityDays())) {
                    activityDaysValue = activityDaysDict.getDictionaryValueForKey(user.getHistoryActivityDays());
                }

                if (activityDaysValue == null) {
                    activityDaysValue = activityDaysDict.getDictionaryValueForKey("3");
                }

                if (activityDaysValue == null) {
                    activityDaysValue = DEFAULT_ACTIVITY_DAYS_VALUE;
                }

                // parseLong yields a long, so the whole product is long arithmetic. Example: "7"
                // gives 7*86,400,000 = 604,800,000 ms before now.
                long activityHistoryTimeInterval = (Long.parseLong(activityDaysValue) /*days*/ * 24 /*hours*/ * 60 /*minutes*/ * 60 /*sec*/ * 1000 /*milli*/);
                Date startHistoryActivityPeriodDate = new Date(new Date().getTime() - activityHistoryTimeInterval);

                // Active, not deleted claims touched on or after the start date, formatted with
                // the default date format; newest first, which onLoadFinished relies on.
                loader = new CursorLoader(this,
                        ItelContract.content("claim_last_touched_date_filtered_view"),
                        null,
                        "claim_is_active=1 and claim_is_deleted=0 and claim_last_touched_date>= ?",
                        new String[] {DateUtils.getDefaultDateFormat().format(startHistoryActivityPeriodDate)},
                        "claim_last_touched_date DESC");

                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CLAIMS: {
                log.d("Got claims: " + cursor.getCount());

                // The first row, the most recently touched claim, becomes current only when none
                // is set; an empty result resets the controller.
                if (cursor.moveToFirst()) {
                    long claimId = cursor.getLong(cursor.getColumnIndex("_id"));
                    if (ItelApplication.getClaimController().getCurrentClaim() == null) {
                        ItelApplication.getClaimController().setInitialCurrentClaim(claimId);
                    }
                } else {
                    ItelApplication.getClaimController().reset();
                }

                // Built once with the click listener; afterwards swapCursor hands over the new
                // cursor and leaves the old one to the loader.
                if (claimsAdapter == null) {
                    claimsAdapter = new ClaimsAdapter(this, this, cursor, sampleTestClickedListener);
                    claimsListView.setAdapter(claimsAdapter);
                } else {
                    claimsAdapter.swapCursor(cursor);
                }

                updateNewTestForCurrentClaimButton();

                // Stops the pull-to-refresh spinner only when a pull started this load.
                if (claimsListView.isRefreshing()) {
                    claimsListView.onRefreshComplete();
                    updatePullToRefreshDateLabel(new Date());
                }

                // The drawer adapter is reset after every load.
                getDrawerList().setAdapter(getDrawerListAdapter());

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor when the loader releases its data, so the list stops reading
        // from it.
        if (claimsAdapter != null) {
            claimsAdapter.swapCursor(null);
        }
    }

    /**
     * Tags this activity's intent with the questions-list action when the test has questions,
     * otherwise clears it, then makes the test current; the screen opened is chosen in
     * EVENT_SET_CURRENT_TEST from that action.
     */
    private final ClaimView.OnSampleTestClickedListener sampleTestClickedListener = new ClaimView.OnSampleTestClickedListener() {

        @Override
        public void onSampleTestClicked(long sampleTestId) {
            log.d("Sample clicked: " + sampleTestId);

            if (!somethingWasClicked) {
                if (ItelApplication.getClaimController().testHasQuestions(sampleTestId)) {
                    getIntent().setAction(HomeActivity.ACTION_START_QUESTION_LIST);
                } else {
                    getIntent().setAction("");
                }

                ItelApplication.getClaimController().setCurrentTest(sampleTestId);
                somethingWasClicked = true;
            }
        }
    };

    /**
     * True while a question or report action is present and its test has not yet been opened.
     */
    private boolean startFromNotification() {

        String action = getIntent().getAction();

        return (ACTION_START_QUESTION.equals(action) || ACTION_START_REPORT.equals(action))
                && !initialByBackNavigation;
    }

    /**
     * On success it ends the refresh and reloads, then sets the current test from EXTRA_SAMPLE_ID
     * for a notification launch or from syncNotificationTestId for a dialog push. On error it
     * hides progress only where a notification or dialog path showed it, then shows error.message
     * or a fallback text.
     */
    @Override
    protected void onSyncFinished(Bundle resultData) {
        SyncError error = SyncService.getSyncError(resultData);

        if (error == null) {
            claimsListView.onRefreshComplete();
            updatePullToRefreshDateLabel(new Date());
            reloadClaims();

            if (startFromNotification()) {
                Bundle extras = getIntent().getExtras();

                // getLong returns 0 when the extra is absent.
                long sampleId = extras.getLong(EXTRA_SAMPLE_ID);

                log.d("Setting current test to  " + sampleId);

                ItelApplication.getClaimController().setCurrentTest(sampleId);

                // Marks the notification as handled; saved in onSaveInstanceState so a recreated
                // activity does not sync and open it again.
                initialByBackNavigation = true;
            } else if (syncFromDialog) {
                ItelApplication.getClaimController().setCurrentTest(syncNotificationTestId);
            }
        } else {
            log.e("Error syncing claims.");
            if (startFromNotification() || syncFromDialog) {
                hideProgress();
            }
            syncFromDialog = false;
            claimsListView.onRefreshComplete();
            showAlertDialog("Claim Sync Error",
                    !TextUtils.isEmpty(error.message) ? error.message : "Failed to sync claims" );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved before calling super so the flag joins the state bundle the framework keeps.
        outState.putBoolean(KEY_INITIAL_BY_SAMPLE, initialByBackNavigation);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserProfileEvent(UserProfileEvent event) {
        if (event.code == UserProfileEvent.EVENT_LOGOUT) {
            startLoginActivity();
        }
    }

    /**
     * finish() removes home from the stack, so back from sign-in does not return here.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back asks for confirmation; the positive button finishes the activity and the negative one
     * only closes the dialog. The dialog theme is a Lollipop Material style.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Leave ITEL?")
                .setMessage("Are you sure you want to leave ITEL?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
