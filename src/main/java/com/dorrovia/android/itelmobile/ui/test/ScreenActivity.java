/*
 * Runs one step of a sample-test wizard described by metadata. It looks up a Screen by the id in
 * the launch intent, builds a view for each top-level layout item into a vertical content layout,
 * and keeps those views in step with the current SampleTest through an input-change listener that
 * is added in onResume and removed in onPause. Moving to another screen through
 * startActivityForScreen starts a new instance of this activity and finishes the current one.
 * While validation issues are shown, the arrows step through screens that have issues instead of
 * the normal screen order, and views with issues are marked again after each change. Results from
 * the gallery, camera, barcode scanner, carrier search and zip lookup return here and are sent to
 * the layout item whose id was stored in currentLayoutItemId before the outside flow began.
 */
package com.dorrovia.android.itelmobile.ui.test;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorrovia.android.itelmobile.AppAgnosticPref;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.carrier.CarrierConfigurationItem;
import com.dorrovia.android.itelmobile.claim.ClaimControllerEvent;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.metadata.SampleMetadataController;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.layout.ButtonTopLevelLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItemType;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.NavigationLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.TopLevelLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.InputSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.SectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.view.BarcodeSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.InputSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.PhotoSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.PrefillingTextFieldLayoutItemView;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.api.GetLocationByZipCodeCommand;
import com.dorrovia.android.itelmobile.questions.Question;
import com.dorrovia.android.itelmobile.ui.ItelValidationActivity;
import com.dorrovia.android.itelmobile.ui.OnQuestionClickListener;
import com.dorrovia.android.itelmobile.ui.QuestionsView;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.claim.InsuredActivity;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.photo.PhotoViewActivity;
import com.dorrovia.android.itelmobile.ui.photo.TakePhotoActivity;
import com.dorrovia.android.itelmobile.ui.search.CarrierSearchActivity;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.DotPageIndicator;

import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenActivity extends ItelValidationActivity {

    /**
     * Prefix taken from the fully qualified class name, so every intent extra and saved-state key
     * below is unique to this activity.
     */
    private static final String NAMESPACE = ScreenActivity.class.getName();

    public static final String EXTRA_SCREEN_ID = NAMESPACE + ".SCREEN_ID";
    /**
     * Used only as the saved-instance-state key for the screen id. Its string equals
     * EXTRA_SCREEN_ID, but the two are read from different bundles: the intent extras and the
     * saved state.
     */
    public static final String KEY_SCREEN_ID = NAMESPACE + ".SCREEN_ID";
    /**
     * onCreate reads this flag together with the report and questions-list flags below and acts on
     * at most one of them: questions first, then report, then questions list.
     */
    public static final String KEY_START_WITH_QUESTIONS = NAMESPACE + ".START_WITH_QUESTIONS";
    public static final String KEY_START_WITH_QUESTIONS_LIST = NAMESPACE + ".START_WITH_QUESTIONS_LIST";
    public static final String KEY_START_WITH_REPORT = NAMESPACE + ".START_WITH_REPORT";

    /**
     * Saves currentLayoutItemId across activity recreation, so a gallery, camera, scan or zip
     * result that arrives after a rotation can still find the layout item that requested it.
     */
    public static final String KEY_CURRENT_LAYOUT_ITEM_ID = NAMESPACE + ".CURRENT_LAYOUT_ITEM_ID";

    /**
     * Navigation tag that handleNavigationEvent sends to the claim-info or insured activity
     * instead of resolving it to another Screen.
     */
    public static final String CLAIM_INFO_TAG = "ClaimInfoTag";

    /**
     * Records TEST_START_TIME only while the stored value is 0, so the first screen opened sets
     * the start time and later screens keep it. For example, a first call at time T stores T, and
     * the next screen, started through startActivityForScreen and so through this method again,
     * finds a non-zero value and leaves T unchanged.
     */
    public static void start(Context context, String screenId) {
        final AppAgnosticPref settings = new AppAgnosticPref(context);
        long startTime = System.currentTimeMillis();

        if (settings.getPrefLong("TEST_START_TIME").equals(0l)) {
            settings.setPrefLong("TEST_START_TIME", startTime);
        }
        Intent intent = new Intent(context, ScreenActivity.class);
        intent.putExtra(EXTRA_SCREEN_ID, screenId);
        context.startActivity(intent);
    }

    /**
     * Unlike start, this does not touch TEST_START_TIME. It only adds the flag that makes onCreate
     * open validation with the questions list shown.
     */
    public static void startWithQuestionsList(Context context, String screenId) {
        Intent intent = new Intent(context, ScreenActivity.class);
        intent.putExtra(EXTRA_SCREEN_ID, screenId);
        intent.putExtra(KEY_START_WITH_QUESTIONS_LIST, true);
        context.startActivity(intent);
    }

    /**
     * Adds the flag that makes onCreate call beginQuestionsValidation right after the screen is
     * built.
     */
    public static void startWithQuestions(Context context, String screenId) {
        Intent intent = new Intent(context, ScreenActivity.class);
        intent.putExtra(EXTRA_SCREEN_ID, screenId);
        intent.putExtra(KEY_START_WITH_QUESTIONS, true);
        context.startActivity(intent);
    }

    /**
     * Adds the flag that makes onCreate open ReportViewerActivity with the current test's report
     * URL once this screen is built.
     */
    public static void startWithReport(Context context, String screenId) {
        Intent intent = new Intent(context, ScreenActivity.class);
        intent.putExtra(EXTRA_SCREEN_ID, screenId);
        intent.putExtra(KEY_START_WITH_REPORT, true);
        context.startActivity(intent);
    }

    /**
     * Hosts the left and right arrows and the title. Its listener is navigationListener, and
     * updateNavigationPanel decides which arrows are visible.
     */
    private NavigationPanel navigationPanel;

    /**
     * Parent of every top-level LayoutItemView. findItemView searches only its direct children, so
     * an item view is reachable only after buildScreen has added it here.
     */
    private LinearLayout screenContentLayout;

    private TextView validationErrorsTextView;

    private QuestionsView questionsView;

    private DotPageIndicator pageIndicator;

    /**
     * The screen currently shown. It is set in onCreate and replaced in place only when sample
     * metadata changes. Every lookup by layout item id or input key goes through it.
     */
    private Screen screen;

    /**
     * Id of the layout item that started an outside flow such as a gallery pick, photo, scan or
     * zip lookup. The matching result handler reads it and, for activity results, sets it back to
     * null.
     */
    private String currentLayoutItemId;

    /**
     * Read by getExcludedSampleTypesForServiceType. While it is null, that method returns an empty
     * list.
     */
    private List<CarrierConfigurationItem> carrierConfigurationItems;

    /**
     * Both clicks open the same answer editor and differ only in the dialog title: one edits an
     * existing answer, the other writes a new reply.
     */
    private final OnQuestionClickListener questionClickListener = new OnQuestionClickListener() {

        @Override
        public void onReviewClick(Question question) {
            showAnswerEditingFragment("Edit your answer", question);
        }

        @Override
        public void onAnswerClick(Question question) {
            showAnswerEditingFragment("Type a Reply to ITEL", question);
        }
    };

    /**
     * Receives the answer typed in QuestionAnswerEditingFragment, stores it on the matching
     * question in questionsView, and then marks the inputs on this screen again.
     */
    private final OnAnswerEditingFinishedListener answerEditingFinishedListener = new OnAnswerEditingFinishedListener() {
        @Override
        public void onAnswerEditingFinished(long questionId, String answer) {
            log.d("onAnswerEditingFinished: " + answer);
            questionsView.setQuestionAnswer(questionId, answer);

            // need to clear validation issues on current screen and revalidate.
            showInputsWithValidationIssues();
        }
    };

    /**
     * Serves both the panel arrows and the swipe gestures. The behaviour depends on whether
     * validation issues are being shown.
     */
    private final NavigationListener navigationListener = new NavigationListener() {

        @Override
        public void onNavigateRight() {
            // In validation mode, right moves to the next screen that still has failure reasons.
            // When none is left, the issue validation starts over instead of stopping.
            if (isDisplayingValidationIssues()) {
                InputValidationScreenDescriptor nextScreenToDisplayValidationIssues = getInputValidationController()
                        .getNextScreenWithValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());
                if (nextScreenToDisplayValidationIssues != null) {
                    displayValidationIssuesForScreen(nextScreenToDisplayValidationIssues);
                } else {
                    restartCurrentIssuesValidation();
                }
            } else {
                // In normal mode, right opens the next screen in metadata order. On the last
                // screen it revalidates and shows the result instead.
                Screen nextScreen = nextScreen();
                if (nextScreen != null) {
                    startActivityForScreen(nextScreen, true);
                } else {
                    revalidateCurrentIssuesAndDisplayResult();
                }
            }
        }

        @Override
        public void onNavigateLeft() {
            // In validation mode, left does not go back. It revalidates the current issues, so
            // both arrows act only on the issue list.
            if (isDisplayingValidationIssues()) {
                revalidateCurrentIssuesAndDisplayResult();
            } else {
                Screen previousScreen = previousScreen();
                if (previousScreen != null) {
                    startActivityForScreen(previousScreen, false);
                }
            }
        }
    };

    /**
     * Reacts to every value change in the current SampleTest while this activity is resumed and
     * dispatches on the input key. One key can trigger several of the branches below.
     */
    private final SampleTest.OnInputValueChangedListener inputValueChangedListener = new SampleTest.OnInputValueChangedListener() {

        @Override
        public void onInputValueChanged(String inputKey, String value) {
            // Visibility of dependent items is skipped for keys that have their own handling
            // below. See shouldProcessLayoutItemsVisibilityChanges.
            boolean shouldProcessLayoutItemsVisibilityChanges = shouldProcessLayoutItemsVisibilityChanges(inputKey,
                    value);
            if (shouldProcessLayoutItemsVisibilityChanges) {
                processLayoutItemsVisibilityChanges(inputKey, value);
            }

            if (SAMPLE_CARRIER_INPUT_KEY.equals(inputKey)) {
                processCarrierChange(value);
            }

            if ("ServiceLevelID".equals(inputKey)) {
                warnUserOfFees();
            }

            if ("SampleType".equals(inputKey) || "ServiceType".equals(inputKey)) {
                reloadSampleServiceTypeItemsVisibility();
            }

            // Only during question validation does a value change update the matching question and
            // mark the inputs again.
            if (isDisplayingValidationIssues()) {
                if (isQuestionInputValidation()) {
                    LayoutItem layoutItem = screen.getLayoutItemByInputKey(inputKey);
                    if (layoutItem != null) {
                        // Photo sections are left out because their changes arrive as
                        // EVENT_PHOTO_SECTION_ADD_PHOTO instead. Because of short-circuit
                        // evaluation, the cast to SectionLayoutItem runs only when the type is
                        // SECTION_ITEM.
                        if (layoutItem.getLayoutItemType() != LayoutItem.LayoutItemType.SECTION_ITEM
                                || ((SectionLayoutItem) layoutItem)
                                .getSectionType() != SectionLayoutItem.SectionLayoutItemType.PHOTO) {
                            questionsView.onLayoutItemValueChanged(layoutItem.getLayoutItemId());
                            showInputsWithValidationIssues();
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles UI events raised by layout item views. buildScreen attaches it to every top-level
     * view, and clearScreen detaches it.
     */
    private final LayoutItemView.LayoutItemEventListener layoutItemEventListener = new LayoutItemView.LayoutItemEventListener() {

        @Override
        public void onLayoutItemEvent(LayoutItemView layoutItemView, int eventCode, Object data) {

            log.d("onLayoutItemEvent: layoutItem = " + layoutItemView.getLayoutItem() + ". Event = " + eventCode
                    + ". Data = " + data);

            switch (eventCode) {

                // Ignored here. Reactions to values are handled by inputValueChangedListener on
                // the SampleTest.
                case LayoutItemView.EVENT_VALUE_CHANGED:
                    break;

                case LayoutItemView.EVENT_NAVIGATE: {
                    // Navigation through layout items is blocked while validation issues are
                    // shown. The user gets the locked-navigation alert instead.
                    if (isDisplayingValidationIssues()) {
                        showNavigationLockedAlertDialog();
                    } else {
                        handleNavigationEvent(layoutItemView);
                    }
                    break;
                }

                case LayoutItemView.EVENT_BUTTON_CLICKED: {
                    handleButtonClickedEvent(layoutItemView);
                    break;
                }

                // Launch product scanner
                case LayoutItemView.EVENT_SCAN_BARCODE: {
                    // Stores the requesting item before the scan, so the IntentIntegrator case in
                    // onActivityResult can find the barcode view to fill.
                    currentLayoutItemId = layoutItemView.getLayoutItem().getLayoutItemId();
                    scanProduct();
                    break;
                }

                case LayoutItemView.EVENT_GET_PHOTO_FROM_GALLERY: {
                    // A repeated tap on the same item is ignored while its gallery pick is still
                    // pending. currentLayoutItemId equals this item's id until onActivityResult
                    // sets it back to null, even when the pick is cancelled.
                    if (!layoutItemView.getLayoutItem().getLayoutItemId().equals(currentLayoutItemId)) {
                        currentLayoutItemId = layoutItemView.getLayoutItem().getLayoutItemId();
                        choosePhotoFromGallery();
                    }
                    break;
                }

                case LayoutItemView.EVENT_NEW_PHOTO_FROM_CAMERA: {
                    // The id is stored and also passed to takePhotoFromCamera, which keeps it
                    // again in pendingPhotoSectionLayoutItemId in case camera permission has to be
                    // requested first.
                    currentLayoutItemId = layoutItemView.getLayoutItem().getLayoutItemId();
                    takePhotoFromCamera(currentLayoutItemId);
                    break;
                }

                // Detect correct answer for questions list
                case LayoutItemView.EVENT_PHOTO_SECTION_ADD_PHOTO: {
                    // When a photo is added during question validation, the question bound to that
                    // photo section is updated. This is the photo-section counterpart of the
                    // branch in inputValueChangedListener.
                    if (isDisplayingValidationIssues()) {
                        if (isQuestionInputValidation()) {
                            LayoutItem layoutItem = layoutItemView.getLayoutItem();
                            questionsView.onLayoutItemValueChanged(layoutItem.getLayoutItemId());
                        }
                    }
                    break;
                }

                case LayoutItemView.EVENT_PHOTO_SECTION_REMOVE_PHOTO: {
                    // Removing a photo during validation reloads the whole screen with
                    // revalidation, so issues about the missing photo appear again.
                    if (isDisplayingValidationIssues()) {
                        reloadScreenData(true);
                    }
                    break;
                }

                // Show big image
                case LayoutItemView.EVENT_PHOTO_SECTION_PREVIEW_PHOTO: {
                    // Here data holds the image path. PhotoViewActivity also gets the section's
                    // encryption key so it can show the stored image.
                    if (!TextUtils.isEmpty(data.toString())) {
                        PhotoViewActivity.start(ScreenActivity.this, data.toString(), ((PhotoSectionLayoutItemView) layoutItemView).getPhotoEncryptionKey());
                    } else {
                        log.e("Invalid data: Image path is empty.");
                    }
                    break;
                }

                // Show search for carrier pop-up menu
                case LayoutItemView.EVENT_SEARCH_STARTED: {
                    // Only a SEARCH_TEXT_FIELD input may start a search. Any other input type that
                    // sends this event stops with a RuntimeException.
                    InputLayoutItem inputLayoutItem = (InputLayoutItem) layoutItemView.getLayoutItem();
                    if (inputLayoutItem.getInputType() == InputLayoutItemType.SEARCH_TEXT_FIELD) {
                        Intent intent = new Intent(ScreenActivity.this, CarrierSearchActivity.class);
                        // Opens the carrier search for an existing test. The result returns
                        // through CARRIER_SEARCH_INTENT_REQUEST_CODE in onActivityResult.
                        intent.putExtra("isNewTest", false);
                        startActivityForResult(intent, CARRIER_SEARCH_INTENT_REQUEST_CODE);
                    } else {
                        throw new RuntimeException("Invalid layout item to produce button click event");
                    }
                    break;
                }

                case LayoutItemView.EVENT_FIND_LOCATION_BY_ZIP: {
                    // The id is stored before the connectivity check, so it is set even when no
                    // lookup starts. The result returns as result code 18 in onReceiveResult.
                    currentLayoutItemId = layoutItemView.getLayoutItem().getLayoutItemId();
                    if (isInternetConnectionAvailable()) {
                        String address = data.toString();
                        // data must look like "zip,country" and contain a comma, because without
                        // one substring(0, -1) throws. For example, "123 45,XX" gives the zip
                        // "12345" with its spaces removed and the country key "XX".
                        String zipCode = address.substring(0, address.indexOf(",")).replace(" ", "");
                        String countryKey = address.substring((address.indexOf(",") + 1));
                        startCommand(new GetLocationByZipCodeCommand(zipCode, countryKey));
                    }
                    break;
                }
                default:
                    log.w("Unrecognized layout item event: " + eventCode);
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below. All views are looked up
        // before the screen is resolved.
        setContentView(R.layout.activity_screen);

        // init drawer list
        initDrawer();
        getDrawerList().setAdapter(getDrawerListAdapter());

        HeaderView headerView = (HeaderView) findViewById(R.id.activity_screen_header_view);
        headerView.setLeftButtonIcon(R.drawable.icon_microscope);

        // add left action listener
        headerView.setOnLeftActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left header button goes to the landing screen from any other screen and to
                // the home activity from the landing screen. The test compares object references.
                Screen landingScreen = ItelApplication.getClaimController().getSampleMetadataController()
                        .getLandingScreen();
                if (landingScreen != screen) {
                    startActivityForScreen(landingScreen, false);
                } else {
                    HomeActivity.start(ScreenActivity.this);
                }
            }
        });

        // add on right listener
        headerView.setOnRightActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDrawerLayout().openDrawer(getDrawerList());
            }
        });

        navigationPanel = (NavigationPanel) findViewById(R.id.activity_screen_navigation_panel);
        navigationPanel.setNavigationListener(navigationListener);
        navigationPanel.setTitle("New Test");

        screenContentLayout = (LinearLayout) findViewById(R.id.activity_screen_content_layout);

        validationErrorsTextView = (TextView) findViewById(R.id.activity_screen_validation_errors_text_view);

        questionsView = (QuestionsView) findViewById(R.id.activity_screen_validation_questions_view);
        questionsView.setOnQuestionClickListener(questionClickListener);

        Bundle extras = getIntent().getExtras();
        // Precondition: every launch must carry EXTRA_SCREEN_ID. The static start methods always
        // add it.
        if ((extras == null) || !extras.containsKey(EXTRA_SCREEN_ID)) {
            throw new IllegalArgumentException("Screen id should be passed when staring screen activity");
        }

        // When no user is logged in, screen stays null and nothing is built. onResume makes the
        // same check before it uses the screen.
        if (ItelApplication.getUserProfile().isLoggedIn()) {
            String screenId = extras.getString(EXTRA_SCREEN_ID);
            screen = ItelApplication.getClaimController().getSampleMetadataController().getScreenByScreenId(screenId);
            // If the id from the intent no longer resolves, the id saved in instance state is
            // tried as a fallback. If neither finds a screen, startup fails.
            if (screen == null) {
                if (savedInstanceState != null) {
                    String savedScreenId = savedInstanceState.getString(KEY_SCREEN_ID);
                    screen = ItelApplication.getClaimController().getSampleMetadataController()
                            .getScreenByScreenId(savedScreenId);
                }

                if (screen == null) {
                    throw new IllegalArgumentException("Failed to find screen for given id");
                }
            }

            // On the landing screen the left button goes home, so its icon changes to match.
            if (screen.isLanding()) {
                headerView.setLeftButtonIcon(R.drawable.icon_home);
            }

            // Must run after screen is set, because the indicator position comes from the screen's
            // index.
            setUpPageIndicator();

            if (savedInstanceState != null) {
                currentLayoutItemId = savedInstanceState.getString(KEY_CURRENT_LAYOUT_ITEM_ID);

                // Re-attaches the listener to the answer-editing dialog that the FragmentManager
                // restored, so answers finished in it reach this new activity instance.
                QuestionAnswerEditingFragment answerEditingFragment = (QuestionAnswerEditingFragment) getSupportFragmentManager()
                        .findFragmentByTag(QuestionAnswerEditingFragment.TAG);
                if (answerEditingFragment != null) {
                    answerEditingFragment.setOnAnswerEditingFinishedListener(answerEditingFinishedListener);
                }
            }

            // Runs after currentLayoutItemId is restored, so results delivered soon after
            // recreation can find their item among the views built here.
            buildScreen(screen);

            // Optionally open questions, the report or the questions list on start
            boolean isNeedStartWithQuestions = extras.getBoolean(KEY_START_WITH_QUESTIONS);
            if (isNeedStartWithQuestions) {
                beginQuestionsValidation();
            } else {
                if (extras.getBoolean(KEY_START_WITH_REPORT)) {
                    ReportViewerActivity.start(this, ItelApplication.getClaimController().getCurrentTest()
                            .getSampleReportUrl(this));
                } else {
                    if (extras.getBoolean(KEY_START_WITH_QUESTIONS_LIST)) {
                        beginQuestionsValidationWithDisplayingQuestions();
                    }
                }
            }

        }
    }

    /**
     * Request code for CarrierSearchActivity. It is handled in onActivityResult, where the sample
     * type, service type and service level items are refreshed.
     */
    private static final int CARRIER_SEARCH_INTENT_REQUEST_CODE = 1001;

    /**
     * Uses one dot per screen in the metadata, with the current screen's index selected. The
     * indicator is hidden for any index that is not above zero and while issues are shown. For
     * example, index 0 hides it, and index 2 of 5 shows it with the third dot selected.
     */
    private void setUpPageIndicator() {
        pageIndicator = (DotPageIndicator) findViewById(R.id.indicator);
        pageIndicator.setNumberOfDots(ItelApplication.getClaimController().getSampleMetadataController()
                .getScreenCount());
        int currentDot = ItelApplication.getClaimController().getSampleMetadataController().indexOfScreen(screen);
        pageIndicator.setCurrentDot(currentDot);

        if (currentDot > 0 && !isDisplayingValidationIssues()) {
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected TextView getValidationErrorsView() {
        return validationErrorsTextView;
    }

    @Override
    protected QuestionsView getValidationQuestionsView() {
        return questionsView;
    }

    /**
     * Gives the same values of the "Answer Templates" dictionary to every question, or null when
     * that dictionary is missing.
     */
    private List<String> getQuestionAnswerTemplates(Question question) {
        DictionaryData questionAnswerTemplatesDictionary = ItelApplication.getDictionaryDataProvider()
                .getDictionaryData("Answer Templates");
        return questionAnswerTemplatesDictionary != null ? questionAnswerTemplatesDictionary.getDictionaryValues()
                : null;
    }

    /**
     * The fragment is shown under QuestionAnswerEditingFragment.TAG, which is the tag onCreate
     * uses to find it again after recreation.
     */
    private void showAnswerEditingFragment(String title, Question question) {
        QuestionAnswerEditingFragment questionAnswerEditingFragment = QuestionAnswerEditingFragment.newInstance(title,
                question, getQuestionAnswerTemplates(question));
        questionAnswerEditingFragment.setOnAnswerEditingFinishedListener(answerEditingFinishedListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        questionAnswerEditingFragment.show(fragmentManager, QuestionAnswerEditingFragment.TAG);
    }

    /**
     * screen can be null when no user was logged in during onCreate. currentLayoutItemId is saved
     * even when it is null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (screen != null) {
            outState.putString(KEY_SCREEN_ID, screen.getScreenId());
        }
        outState.putString(KEY_CURRENT_LAYOUT_ITEM_ID, currentLayoutItemId);
    }

    /**
     * Swipe gestures go through the same listener as the panel arrows, so both follow the same
     * rules for validation mode.
     */
    @Override
    protected void onRightNavigationGesture() {
        navigationListener.onNavigateRight();
    }

    @Override
    protected void onLeftNavigationGesture() {
        navigationListener.onNavigateLeft();
    }

    /**
     * Swipes are ignored while the side drawer is open, so swiping inside the drawer does not
     * change screens.
     */
    @Override
    protected boolean shouldProcessNavigationGestures() {
        return !getDrawerLayout().isDrawerOpen(getDrawerList());
    }

    /**
     * Applies the flag to every top-level item on the screen. Each item's view must already have
     * been built by buildScreen so that findItemView can find it.
     */
    private void setReadonly(boolean readonly) {
        for (TopLevelLayoutItem layoutItem : screen.getItems()) {
            LayoutItemView layoutItemView = findItemView(layoutItem);
            layoutItemView.setReadonly(readonly);
        }
    }

    /**
     * Makes every top-level view read its value again from the model. It is used after the model
     * changes outside the views, for example when the service level is reset in showWarnDialog.
     */
    private void reloadLayoutItemData() {
        for (TopLevelLayoutItem layoutItem : screen.getItems()) {
            LayoutItemView layoutItemView = findItemView(layoutItem);
            layoutItemView.reloadData();
        }
    }

    /**
     * The order matters here. setReadonly first applies the test-wide editable state, and only
     * then do the landing-screen rules for sample type, service type and service level apply their
     * own read-only state, so they win over the general flag. Issues are marked last, on views
     * that have just been reloaded.
     */
    private void reloadScreenData(boolean shouldRevalidateInputs) {
        // reload navigation panel
        updateNavigationPanel();

        // reload layout items
        reloadLayoutItemData();

        setReadonly(!ItelApplication.getClaimController().getCurrentTest().isEditable());

        if (screen.isLanding()) {
            // reload service type visibility
            reloadSampleServiceTypeItemsVisibility();
            reloadSampleServiceLevelItemsVisibility();
        }

        if (isDisplayingValidationIssues()) {
            showValidationIssues(shouldRevalidateInputs);
            showInputsWithValidationIssues();
        }
    }

    /**
     * Clearing first removes marks left from an earlier pass, so only issues from the latest
     * validation stay marked.
     */
    private void showInputsWithValidationIssues() {
        clearInputValidationIssues();
        markInputsWithValidationIssues();
    }

    /**
     * Each issue's control identifier is treated as a layout item id on this screen. The matching
     * view shows the issue and gets the content layout, through which it can bring itself into
     * view.
     */
    private void markInputsWithValidationIssues() {
        List<InputValidationIssue> validationErrors = getInputValidationController()
                .getInputValidationIssuesForScreen(getInputValidationScreenDescriptor());
        if (validationErrors != null) {
            for (InputValidationIssue validationIssue : validationErrors) {
                InputValidationControlDescriptor controlDescriptor = validationIssue.getValidatedControlDescriptor();
                String layoutItemId = controlDescriptor.getValidatedControlIdentifier();

                LayoutItem layoutItem = screen.getLayoutItemById(layoutItemId);
                LayoutItemView layoutItemView = findItemView(layoutItem);
                layoutItemView.setValidationIssue(validationIssue, screenContentLayout);

            }
        }
    }

    /**
     * Passing null clears the issue shown on each top-level view.
     */
    private void clearInputValidationIssues() {
        for (TopLevelLayoutItem layoutItem : screen.getItems()) {
            findItemView(layoutItem).setValidationIssue(null);
        }
    }

    /**
     * Pairs with onResume. Only the resumed activity listens to the test, so a finished or
     * background screen no longer reacts to value changes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SampleTest test = ItelApplication.getClaimController().getCurrentTest();
        if (test != null) {
            test.removeOnInputValueChangedListener(inputValueChangedListener);
        }
    }

    /**
     * Adds the listener and reloads with revalidation on every resume, so changes made elsewhere,
     * such as on a claim-info screen, appear here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ItelApplication.getUserProfile().isLoggedIn()) {
            ItelApplication.getClaimController().getCurrentTest()
                    .addOnInputValueChangedListener(inputValueChangedListener);

            reloadScreenData(true);
        }
    }

    /**
     * Clears focus and then starts an asynchronous save of the current test whenever the activity
     * leaves the screen.
     */
    @Override
    protected void onStop() {
        if (screenContentLayout != null) {
            screenContentLayout.clearFocus();
        }

        SampleTest test = ItelApplication.getClaimController().getCurrentTest();
        if (test != null) {
            test.saveAsync();
        }

        super.onStop();
    }

    /**
     * When a previous screen exists, back acts like the left arrow, which in validation mode
     * revalidates instead of moving. On the first screen it opens the home activity.
     */
    @Override
    public void onBackPressed() {
        Screen previousScreen = previousScreen();
        if (previousScreen != null) {
            navigationListener.onNavigateLeft();
        } else {
            HomeActivity.start(this);
        }
    }

    /**
     * Check Sample/Carrier Info to see if this requires pay acknowledgement
     */
    private boolean isRequiresPaymentAcknowledgementPopup() {
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
        User user = ItelApplication.getUserProfile().getUser();
        boolean claimSubmittable = SubmissionActivity.isRequirePayment(sampleTest, claim, user);

        // True only when SubmissionActivity.isRequirePayment says payment is needed and the claim
        // is not billed to the user's company.
        return claimSubmittable && !claim.isBillToUserCompany();
    }

    /**
     * Reloads the sample type, service type and service level items after the carrier changed
     */
    private void processCarrierChange(String carrier) {
        InputLayoutItem itemSampleType = (InputLayoutItem) screen.getLayoutItemByInputKey("SampleType");
        InputLayoutItem itemServiceType = (InputLayoutItem) screen.getLayoutItemByInputKey("ServiceType");
        InputLayoutItem itemServiceLevel = (InputLayoutItem) screen.getLayoutItemByInputKey("ServiceLevelID");

        // update layout with carrier changes
        findItemView(itemSampleType).reloadData();
        findItemView(itemServiceType).reloadData();
        findItemView(itemServiceLevel).reloadData();
    }

    /**
     * Updates the visibility of the layout items that depend on the given input
     */
    private void processLayoutItemsVisibilityChanges(String barcodeInputKey, String barcode) {
        // Dependent items that are now visible reload their data before being shown. Hidden items
        // are only hidden.
        List<LayoutItem> dependentLayoutItems = screen.getDependentLayoutItems(barcodeInputKey);
        for (LayoutItem layoutItem : dependentLayoutItems) {

            LayoutItemView layoutItemView = findItemView(layoutItem);
            if (layoutItem.isVisible()) {
                layoutItemView.reloadData();
                layoutItemView.setVisibility(View.VISIBLE);
            } else {
                layoutItemView.setVisibility(View.GONE);
            }

        }

        // Visibility changes can add or remove validated inputs, so the screen is reloaded with
        // revalidation while issues are shown.
        if (isDisplayingValidationIssues()) {
            reloadScreenData(true);
        }
    }

    /**
     * Shows a warning about the upgrade fee to the user
     * when a Service Level has been set
     */
    private void warnUserOfFees() {
        // Only shown when payment acknowledgement is required
        if (isRequiresPaymentAcknowledgementPopup()) {
            SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();
            if (sampleTest != null) {
                final String selectedLevel = sampleTest.getServiceLevel();

                JSONObject json = null;

                json = sampleTest.getPaymentConfiguration();
                // Without a payment configuration no dialog is shown. The accepted-fee flag is
                // cleared unless the selected level is "3".
                if (json == null) {
                    if (!selectedLevel.equalsIgnoreCase("3")) {
                        sampleTest.setAcceptedFeeChange(false);
                    }

                    return;
                }

                String message = null;
                if (json != null) {
                    try {
                        // The acknowledgement message is optional. If it is missing or cannot be
                        // read, message stays null and is built from the string template further
                        // down.
                        message = json.getString("acknowledgementMessage");

                    } catch (Exception e) {
                        log.d("Failed to get acknowledgement message");
                    }
                }

                String cancelMessageTemplate = getResources().getString(
                        R.string.activity_vendor_pays_upgrade_fee_cancel_message);

                String baseServiceLevel = sampleTest.getBaseServiceLevel();
                String serviceLevel = "Same Day";
                // Maps the base service level to the label used in the cancel text. "3" gives "30
                // Minutes", "4" gives "Same Day", "5" gives "24 Hour", and any other value keeps
                // "Same Day".
                switch (baseServiceLevel) {
                    case "3": {
                        serviceLevel = "30 Minutes";
                        break;
                    }
                    case "4": {
                        serviceLevel = "Same Day";
                        break;
                    }
                    case "5": {
                        serviceLevel = "24 Hour";
                        break;
                    }
                }
                String cancelMessage = String.format(cancelMessageTemplate, serviceLevel);

                // The fee stays 0.00 when "fee" is missing or is not a number. Whatever it ends up
                // as is stored on the test as the service level price.
                Double fee = 0.00;
                try {
                    fee = Double.parseDouble(json.getString("fee"));
                } catch (NumberFormatException e) {
                    log.d("Failed to format TAG_FEE from string to double. 0.0 returned");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sampleTest.setServiceLevelPrice(fee);

                boolean isFree = false;
                try {
                    // isFree is true only when "isFree" reads as the integer 1. A missing or
                    // unreadable tag counts as not free.
                    isFree = (json.getInt("isFree") == 1);
                } catch (Exception e) {
                    log.d("Failed to get isFree tag from serviceLevel");
                }

                sampleTest.setIsFree(isFree);

                String acceptText = isFree ? "Accept Free Upgrade" : getResources().getString(
                        R.string.activity_vendor_pays_upgrade_fee_accept_message);

                // When no acknowledgement message came with the configuration, the fee is
                // formatted as US currency, so a fee of 12.5 becomes "$12.50" before it is put
                // into the text.
                if (TextUtils.isEmpty(message)) {
                    NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.US);
                    String feeStr = defaultFormat.format(fee);

                    if (!isFree) {
                        String messageTemplate = getResources().getString(
                                R.string.activity_vendor_pays_upgrade_fee_message);
                        message = String.format(messageTemplate, feeStr, sampleTest.getTestCarrier().getCarrierName(),
                                serviceLevel);
                    } else {
                        message = String.format(message, feeStr, sampleTest.getTestCarrier().getCarrierName(),
                                serviceLevel);
                    }
                }

                log.d("Showing upgrade fee alert to user: " + message);
                showWarnDialog(sampleTest, message, acceptText, cancelMessage);
            }
        }
    }

    /**
     * Handles the dialog result. Code 1 records the acknowledgement date and marks the fee as
     * accepted. Code 2 marks it as not accepted and, having no break, continues into code 3's
     * reset. The test is saved for every result code, including unhandled ones.
     */
    private void showWarnDialog(final SampleTest sampleTest, String message, String acceptMessage, String cancelMessage) {
        showAlertDialog(getResources().getString(R.string.activity_vendor_pays_upgrade_fee_title), message,
                acceptMessage,
                cancelMessage, new ResultReceiver(new Handler()) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {

                            case 1:
                                sampleTest.setUpgradeFeeAcknowledgedDate(new Date());
                                sampleTest.setAcceptedFeeChange(true);
                                break;

                            case 2:
                                sampleTest.setAcceptedFeeChange(false);
                            case 3:
                                // reset service level and undo selection if
                                // the fee was not accepted
                                if (sampleTest.acceptedFee() == false) {
                                    // A base level of "-1" is treated as having no base level, so
                                    // ServiceLevelID falls back to "4" instead. The views are then
                                    // reloaded so the reset value appears.
                                    if (!sampleTest.getBaseServiceLevel().equalsIgnoreCase("-1")) {
                                        sampleTest.setInputValue("ServiceLevelID",
                                                sampleTest.getBaseServiceLevel());
                                    } else {
                                        // fall back to the default service level
                                        sampleTest.setInputValue("ServiceLevelID", "4");
                                    }

                                    reloadLayoutItemData();
                                }
                                break;

                            default:
                                break;
                        }

                        sampleTest.save();
                    }
                });
    }

    /**
     * Makes the service level item read-only once the test has been sent
     */
    private void reloadSampleServiceLevelItemsVisibility() {
        // The service level is read-only once the test has been sent and editable otherwise. A
        // null view means the item is not on this screen.
        InputLayoutItem itemServiceLevel = (InputLayoutItem) screen.getLayoutItemByInputKey("ServiceLevelID");
        SampleTest currentTest = ItelApplication.getClaimController().getCurrentTest();
        boolean serviceLevelReadonly = currentTest.isSent();

        LayoutItemView layoutItemView = findItemView(itemServiceLevel);
        if (layoutItemView != null) {
            layoutItemView.setReadonly(serviceLevelReadonly);
        }
    }

    /**
     * Makes the sample type and service type items read-only once both are specified
     */
    private void reloadSampleServiceTypeItemsVisibility() {
        // Sample type and service type become read-only together once both are specified. Until
        // then both are set to editable, even if setReadonly made them read-only just before in
        // reloadScreenData.
        InputLayoutItem itemSampleType = (InputLayoutItem) screen.getLayoutItemByInputKey("SampleType");
        InputLayoutItem itemServiceType = (InputLayoutItem) screen.getLayoutItemByInputKey("ServiceType");

        SampleTest test = ItelApplication.getClaimController().getCurrentTest();
        boolean serviceTypeReadonly = false;
        if (test.testTypeSpecified() && test.sampleTypeSpecified()) {
            serviceTypeReadonly = true;
        }

        LayoutItemView layoutItemView = findItemView(itemSampleType);
        if (layoutItemView != null) {
            layoutItemView.setReadonly(serviceTypeReadonly);
        }

        layoutItemView = findItemView(itemServiceType);
        if (layoutItemView != null) {
            layoutItemView.setReadonly(serviceTypeReadonly);
        }
    }

    /**
     * Sample type, service type and carrier changes are handled separately;
     * service level changes are skipped for test type "1"
     */
    private boolean shouldProcessLayoutItemsVisibilityChanges(String inputKey, String inputValue) {
        SampleTest sampleTest = ItelApplication.getClaimController().getCurrentTest();

        // False for SampleType, ServiceType and the carrier key, which have their own handling.
        // ServiceLevelID is skipped only when the test type is "1". For example, ServiceLevelID
        // with test type "2" returns true, and any other key returns true.
        return (!"SampleType".equals(inputKey))
                &&
                (!"ServiceLevelID".equals(inputKey)
                        || !sampleTest.getTestType().equalsIgnoreCase("1"))
                &&
                (!"ServiceType".equals(inputKey))
                &&
                (!SAMPLE_CARRIER_INPUT_KEY.equals(inputKey));
    }

    @Override
    protected void onClaimControllerEvent(ClaimControllerEvent event) {
        log.d("ClaimControllerEvent:" + event);
        switch (event.code) {
            // A metadata change rebuilds this activity in place on the landing screen instead of
            // starting a new activity. clearScreen must run while screen still holds the old
            // screen, because it detaches listeners from the old screen's items.
            case ClaimControllerEvent.EVENT_SAMPLE_METADATA_CHANGED: {
                SampleMetadataController sampleMetadataController = ItelApplication.getClaimController()
                        .getSampleMetadataController();
                log.d("onSampleMetadataChanged: sampleType = "
                        + sampleMetadataController.getSampleMetadata().getSampleType() + ". serviceType = "
                        + sampleMetadataController.getSampleMetadata().getSampleServiceType());

                Screen landingScreen = sampleMetadataController.getLandingScreen();
                if (landingScreen == null) {
                    throw new IllegalArgumentException("Failed to find landing screen");
                }

                clearScreen();
                screen = landingScreen;

                buildScreen(landingScreen);

                // Reloads without revalidation, since the rebuilt screen has just been built from
                // the new metadata.
                reloadScreenData(false);
                break;
            }

            default: {
                super.onClaimControllerEvent(event);
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onReceiveResult(int resultCode, int tagId, Bundle data) {
        boolean processed = false;

        switch (resultCode) {
            case 17: {
                processed = true;
                break;
            }

            case 268435455: {
                Throwable error = NetworkCommand.getThrowable(data);
                log.e(error, "Failed to execute network command");
                processed = true;
                break;
            }

            case 18:
                log.d("Getting city from zipCode finished");
                if (GetLocationByZipCodeCommand.isSuccessful(data)) {
                    String cityTxt = GetLocationByZipCodeCommand.getCityFromZipCode(data);
                    String stateKey = GetLocationByZipCodeCommand.getStateKeyFromZipCode(data);
                    // Uses the item stored at EVENT_FIND_LOCATION_BY_ZIP. The cast assumes that
                    // view is a PrefillingTextFieldLayoutItemView, which fills city and state into
                    // the fields of the screen.
                    LayoutItem layoutItem = screen.getLayoutItemById(currentLayoutItemId);
                    LayoutItemView layoutItemView = findItemView(layoutItem);
                    ((PrefillingTextFieldLayoutItemView) layoutItemView).setPrefillingValues(cityTxt, stateKey, screen,
                            screenContentLayout);
                }
                processed = true;
                break;
        }

        if (!processed) {
            processed = super.onReceiveResult(resultCode, tagId, data);
        }
        return processed;
    }

    /**
     * Each result is sent to the item recorded in currentLayoutItemId. The photo and scan cases
     * reset it to null even when the result is a cancel, which also releases the repeat guard for
     * the gallery event.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = intent.getData();
                    log.d("Selected bitmap from gallery: " + selectedImageUri);

                    // set image data
                    LayoutItem layoutItem = screen.getLayoutItemById(currentLayoutItemId);
                    LayoutItemView layoutItemView = findItemView(layoutItem);
                    PhotoSectionLayoutItemView photoLayoutItemView = (PhotoSectionLayoutItemView) layoutItemView;
                    photoLayoutItemView.setSamplePhotoImageFromGallery(selectedImageUri);
                }

                currentLayoutItemId = null;
                break;
            }

            // Handled as the camera result: the photo path comes from
            // TakePhotoActivity.PHOTO_IMAGE_PATH. A successful result without that path throws.
            case 18: {
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String photoImagePath = extras.getString(TakePhotoActivity.PHOTO_IMAGE_PATH);
                        if (!TextUtils.isEmpty(photoImagePath)) {
                            log.d("Taken photo from camera path: " + photoImagePath);

                            LayoutItem layoutItem = screen.getLayoutItemById(currentLayoutItemId);
                            LayoutItemView layoutItemView = findItemView(layoutItem);
                            PhotoSectionLayoutItemView photoLayoutItemView = (PhotoSectionLayoutItemView) layoutItemView;
                            photoLayoutItemView.setSamplePhotoImageFromCamera(photoImagePath);
                        } else {
                            throw new RuntimeException("There is no image provided by camera activity");
                        }
                    } else {
                        throw new RuntimeException("There is no image provided by camera activity");
                    }
                }

                currentLayoutItemId = null;
                break;
            }

            // The three dependent items are reloaded whatever the result code was. Then, if the
            // current sample type is excluded for the claim's carrier and service type, both
            // SampleType and ServiceLevelID are cleared. For example, with an excluded list of
            // ["A","B"] and SampleType "B", both are cleared.
            case CARRIER_SEARCH_INTENT_REQUEST_CODE: {
                // refresh screen to account for options like No Carrier
                InputLayoutItem itemServiceType = (InputLayoutItem) screen.getLayoutItemByInputKey("ServiceType");
                InputLayoutItem itemSampleType = (InputLayoutItem) screen.getLayoutItemByInputKey("SampleType");
                InputLayoutItem itemServiceLevel = (InputLayoutItem) screen.getLayoutItemByInputKey("ServiceLevelID");

                findItemView(itemServiceType).reloadData();
                findItemView(itemSampleType).reloadData();
                findItemView(itemServiceLevel).reloadData();

                if (ItelApplication.getCarrierDataProvider() != null) {
                    if (ItelApplication.getClaimController().getCurrentTest() != null) {
                        if (ItelApplication.getClaimController().getCurrentClaim().getCarrier() != null) {
                            log.d("SampleKeyNote: Carrier is "
                                    + ItelApplication.getClaimController().getCurrentClaim().getCarrier());
                            if (ItelApplication.getClaimController().getCurrentTest()
                                    .getInputItemValueForKey("ServiceType") != null) {
                                List<String> excluded = ItelApplication.getCarrierDataProvider()
                                        .getExcludedSampleTypesForServiceType(
                                                ItelApplication.getClaimController().getCurrentClaim().getCarrier(),
                                                ItelApplication.getClaimController().getCurrentTest()
                                                        .getInputItemValueForKey("ServiceType"));
                                log.d("SampleKeyNote: Excluded list is " + excluded.toString());
                                if (ItelApplication.getClaimController().getCurrentTest()
                                        .getInputItemValueForKey("SampleType") != null) {
                                    if (excluded.contains(ItelApplication.getClaimController().getCurrentTest()
                                            .getInputItemValueForKey("SampleType"))) {
                                        ItelApplication.getClaimController().getCurrentTest()
                                                .setInputValue("SampleType", null);
                                        ItelApplication.getClaimController().getCurrentTest()
                                                .setInputValue("ServiceLevelID", null);
                                    } else {
                                        // The numbered log tags show which check failed. 1 means
                                        // the sample type is allowed and 6 means there is no
                                        // carrier data provider, counting outward from the
                                        // innermost check.
                                        log.d("SampleKeyFail: 1");
                                    }
                                } else {
                                    log.d("SampleKeyFail: 2");
                                }
                            } else {
                                log.d("SampleKeyFail: 3");
                            }
                        } else {
                            log.d("SampleKeyFail: 4");
                        }
                    } else {
                        log.d("SampleKeyFail: 5");
                    }
                } else {
                    log.d("SampleKeyFail: 6");
                }

                break;
            }

            case IntentIntegrator.REQUEST_CODE : {
                // A null result means the parser did not handle this result, and an alert is
                // shown. Null contents, which a cancelled scan gives, are ignored, and only a
                // BarcodeSectionLayoutItemView receives the code.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    String contents = result.getContents();
                    LayoutItem layoutItem = screen.getLayoutItemById(currentLayoutItemId);
                    LayoutItemView layoutItemView = findItemView(layoutItem);
                    if (contents != null && layoutItemView instanceof BarcodeSectionLayoutItemView) {
                        BarcodeSectionLayoutItemView barcodeSectionLayoutItemView = (BarcodeSectionLayoutItemView) layoutItemView;
                        barcodeSectionLayoutItemView.setBarcode(contents);
                    }
                } else {
                    showAlertDialog("Scanning error", "Barcode isn't got");
                }
                currentLayoutItemId = null;
                break;
            }

        }
    }

    /**
     * The claim-info tag opens a claim activity on top of this screen without finishing it. Any
     * other tag is resolved to a Screen and replaces this activity. A tag with no matching screen
     * does nothing.
     */
    private void handleNavigationEvent(LayoutItemView layoutItemView) {
        if (layoutItemView.getLayoutItem() instanceof NavigationLayoutItem) {
            NavigationLayoutItem navigationLayoutItem = (NavigationLayoutItem) layoutItemView.getLayoutItem();
            String navigationTag = navigationLayoutItem.getNavigationTag();

            if (CLAIM_INFO_TAG.equals(navigationTag)) {
                if (ItelApplication.getUserProfile().getUser().isVendor()) {
                    Claim claim = ItelApplication.getClaimController().getCurrentClaim();
                    // billToCompany is false only when the claim is billed to the carrier and not
                    // to the user's company. For example, carrier true and company false gives
                    // false, and a vendor then goes to ClaimInfoActivity rather than
                    // InsuredActivity.
                    boolean billToCompany = !(claim.isBillToCarrier() && !claim.isBillToUserCompany());
                    if (billToCompany) {
                        InsuredActivity.start(this);
                    } else {
                        ClaimInfoActivity.start(this);
                    }
                } else {
                    ClaimInfoActivity.start(this);
                }
                // Reloads the screen right after starting the claim activity, without
                // revalidation. onResume reloads it again when the user comes back.
                reloadScreenData(false);

                overridePendingTransition(R.anim.swipe_in_right, R.anim.swipe_out_left);

            } else {
                Screen screen = ItelApplication.getClaimController().getSampleMetadataController()
                        .getScreenForNavigationTag(navigationTag);
                if (screen != null) {
                    startActivityForScreen(screen, true);
                }
            }

        } else {
            throw new RuntimeException("Invalid layout item to produce navigation event");
        }
    }

    private static final int SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE = 17;

    public static final String IMAGE_MIME = "image/*";

    private static final int MY_CAMERA_REQUEST_CODE = 100;

    /**
     * Keeps the photo section id while camera permission is being requested, so
     * onRequestPermissionsResult can open the camera for that section once permission is granted.
     */
    private String pendingPhotoSectionLayoutItemId = "";

    /**
     * Starts the ZXing scan with a wide, short scan area and a result display time in
     * milliseconds. The result returns under IntentIntegrator.REQUEST_CODE.
     */
    private void scanProduct() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.addExtra("SCAN_WIDTH", 800);
        integrator.addExtra("SCAN_HEIGHT", 200);
        integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 3000L);
        integrator.initiateScan();
    }

    private void handleButtonClickedEvent(LayoutItemView layoutItemView) {
        // The cast assumes every item that raises a button event is a ButtonTopLevelLayoutItem.
        // REPAY and SUBMIT both start error validation.
        ButtonTopLevelLayoutItem layoutItem = (ButtonTopLevelLayoutItem) layoutItemView.getLayoutItem();

        switch (layoutItem.getButtonType()) {

            case REPAY: {
                beginErrorsValidation();
                break;
            }

            case SUBMIT: {
                beginErrorsValidation();
                break;
            }

            case VIEW_REPORT: {
                ReportViewerActivity.start(this, layoutItem.getSampleTest().getSampleReportUrl(this));
                break;
            }

            case QUESTIONS: {
                beginQuestionsValidation();
                break;
            }

            case MEASUREMENTS_WIZARD: {
                // The wizard button follows the same lock as navigation events: blocked while
                // issues are shown, otherwise it moves to the next screen if there is one.
                if (isDisplayingValidationIssues()) {
                    showNavigationLockedAlertDialog();
                } else {
                    Screen screen = nextScreen();
                    if (screen != null) {
                        startActivityForScreen(screen, true);
                    }
                }
                break;
            }
        }
    }

    /**
     * True only for a vendor user whose current claim is billed to the user's company. It needs
     * both a current user and a current claim.
     */
    public static boolean isVendorBillToCompany() {
        User user = ItelApplication.getUserProfile().getUser();
        boolean billToCompanyDefined = ItelApplication.getClaimController().getCurrentClaim().isBillToUserCompany();
        return user.isVendor() && billToCompanyDefined;
    }

    /**
     * An input section counts as carrier search when any of its child inputs uses
     * SAMPLE_CARRIER_INPUT_KEY. Other view types, or a section without children, return false.
     */
    private boolean isCarrierSearchSection(LayoutItemView layoutItemView) {
        // Check if current item is carrier search section
        if (layoutItemView instanceof InputSectionLayoutItemView) {
            InputSectionLayoutItem section = (InputSectionLayoutItem) layoutItemView.getLayoutItem();
            List<InputLayoutItem> children = section.getInputChildItems();
            if (children != null && !children.isEmpty()) {
                for (InputLayoutItem child : children) {
                    if (SAMPLE_CARRIER_INPUT_KEY.equals(child.getInputKey())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void buildScreen(Screen screen) {
        log.d("Building screen: " + screen.getScreenId());


        // For a vendor billed to the user's company, the carrier search section is hidden whatever
        // its own visibility says, because the check below runs after the visibility is set.
        boolean adjuster = isVendorBillToCompany();

        for (TopLevelLayoutItem layoutItem : screen.getItems()) {
            // Each view gets the shared event listener before it is added. Only visible items load
            // their data at build time.
            LayoutItemView layoutItemView = layoutItem.getItemView(this);
            layoutItemView.setLayoutItemEventListener(layoutItemEventListener);

            if (layoutItem.isVisible()) {
                layoutItemView.reloadData();
                layoutItemView.setVisibility(View.VISIBLE);
            } else {
                layoutItemView.setVisibility(View.GONE);
            }

            if (adjuster && isCarrierSearchSection(layoutItemView)) {
                layoutItemView.setVisibility(View.GONE);
            }

            screenContentLayout.addView(layoutItemView);
        }
    }

    private void clearScreen() {
        log.d("Clearing screen");

        // Detaches the event listener from every item view before the views are removed, so
        // removed views no longer call back into this activity.
        for (TopLevelLayoutItem layoutItem : screen.getItems()) {
            layoutItem.getItemView(this).setLayoutItemEventListener(null);
        }

        hideSoftKeyboard();

        screenContentLayout.clearFocus();
        screenContentLayout.removeAllViews();
    }

    /**
     * Searches depth-first: each top-level child is asked through its own findItemView, and the
     * first match wins. Returns null when no view on the screen belongs to the item, which some
     * callers check and others do not.
     */
    public LayoutItemView findItemView(LayoutItem layoutItem) {
        for (int i = 0, n = screenContentLayout.getChildCount(); i < n; i++) {
            View child = screenContentLayout.getChildAt(i);
            if (child instanceof LayoutItemView) {
                LayoutItemView topLevelView = (LayoutItemView) child;
                LayoutItemView itemView = topLevelView.findItemView(layoutItem);
                if (itemView != null) {
                    return itemView;
                }
            }
        }
        return null;
    }

    private Screen nextScreen() {
        return ItelApplication.getClaimController().getSampleMetadataController().getNextScreenForScreen(screen);
    }

    private Screen previousScreen() {
        return ItelApplication.getClaimController().getSampleMetadataController().getPreviousScreenForScreen(screen);
    }

    /**
     * The next screen is started through start, so TEST_START_TIME is set if it is still unset.
     * This instance is then finished. The direction only picks the swipe animation: next slides in
     * from the right, back from the left.
     */
    private void startActivityForScreen(Screen screen, boolean next) {
        start(this, screen.getScreenId());
        finish();

        if (next) {
            overridePendingTransition(R.anim.swipe_in_right, R.anim.swipe_out_left);
        } else {
            overridePendingTransition(R.anim.swipe_in_left, R.anim.swipe_out_right);
        }
    }

    private void updateNavigationPanel() {

        // In validation mode both arrows always show, because they step through issues rather than
        // screens.
        navigationPanel.setTitle(screen.getScreenTitle());

        if (isDisplayingValidationIssues()) {
            navigationPanel.setLeftButtonVisible(true);
            navigationPanel.setRightButtonVisible(true);
        } else {
            Screen previousScreen = previousScreen();
            Screen nextScreen = nextScreen();

            navigationPanel.setLeftButtonVisible(previousScreen != null);
            // Outside validation, the right arrow is hidden on the landing screen and on screens
            // that are not measurement screens. On the last screen it is also hidden when the test
            // is no longer editable.
            navigationPanel.setRightButtonVisible(!screen.isLanding() && !screen.isNotMeasurementsScreen());

            if (nextScreen == null && !ItelApplication.getClaimController().getCurrentTest().isEditable()) {
                navigationPanel.setRightButtonVisible(false);
            }
        }
    }

    /**
     * Logs an analytics event for the gallery source and opens a system chooser for any image
     * type. The pick returns under SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE.
     */
    private void choosePhotoFromGallery() {
        Intent intent = new Intent();
        intent.setType(IMAGE_MIME);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        Answers.getInstance().logCustom(new CustomEvent("Photos").putCustomAttribute(
                "GallerySource", Integer.valueOf(1)));
        startActivityForResult(Intent.createChooser(intent, getString(R.string.extract_resources)),
                SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE);
    }

    private void takePhotoFromCamera(String sectionLayoutItemId) {
        Answers.getInstance().logCustom(new CustomEvent("Photos").putCustomAttribute(
                "CameraSource", Integer.valueOf(1)));
        // Without camera permission, the section id is kept and permission is requested first.
        // Otherwise TakePhotoActivity starts at once for this screen and section.
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            pendingPhotoSectionLayoutItemId = sectionLayoutItemId;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_REQUEST_CODE);
        } else {
            TakePhotoActivity.startForResult(this, screen.getScreenId(), sectionLayoutItemId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only camera requests are handled. A grant opens the camera for the section kept in
        // pendingPhotoSectionLayoutItemId, and a denial offers to ask again.
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE: {
                // grantResults is empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String sectionLayoutItemId = pendingPhotoSectionLayoutItemId;
                    TakePhotoActivity.startForResult(this, screen.getScreenId(), sectionLayoutItemId);
                } else {
                    secondChancePermissions();
                }
            }
        }
    }

    private void secondChancePermissions() {
        // OK requests the camera permission again with request code 100, the value of
        // MY_CAMERA_REQUEST_CODE, so the answer comes back to the same case, and a second denial
        // shows this dialog again. Cancel only closes the dialog, which leaves gallery selection
        // as the only way to add a photo.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Can Not Take Photo")
                .setMessage("If you do not grant permission\nto take a photo in the App, you will\nbe limited to selecting " +
                        "from the gallery.\n\n" +
                        "Request permissions again?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ScreenActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                100);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Gathers the sample type of every configuration item whose service type equals the argument,
     * keeping their order and any duplicates. Returns an empty list when no configuration items
     * are loaded.
     */
    public List<String> getExcludedSampleTypesForServiceType(String serviceType) {
        List<String> excludedSampleTypeValues = new LinkedList<>();
        if (carrierConfigurationItems != null) {
            for (CarrierConfigurationItem item : carrierConfigurationItems) {
                if (serviceType.equals(item.getServiceType())) {
                    excludedSampleTypeValues.add(item.getSampleType());
                }
            }
        }
        return excludedSampleTypeValues;
    }

    /**
     * Input key of the carrier field. It selects the carrier-change branch of the input listener,
     * keeps carrier changes out of the visibility updates, and identifies carrier search sections.
     */
    public static final String SAMPLE_CARRIER_INPUT_KEY = "SampleCarrier";

}
