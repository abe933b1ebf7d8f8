/*
 * Lets the user view and edit the adjuster's first name, last name, phone, fax and email on the
 * current claim, building on BaseClaimActivity. onCreate binds the fields, hides the rows the
 * claim marks invisible and fills the fields from the claim. Edits are copied back into the claim
 * when a field loses focus, on the keyboard's Done action, and in onPause. reloadScreenData
 * switches between two modes. In normal mode, the navigation panel's left button closes the
 * screen. In validation mode, failing fields get an error background and the panel steps through
 * screens that still have validation failures.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.PhoneNumberFormattingTextWatcher;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.List;

public class AdjusterActivity extends BaseClaimActivity {
    public static final String SCREEN_TITLE = "Adjuster Info";

    public static final String FIRST_NAME_ERROR_MESSAGE = "First Name is invalid";
    public static final String LAST_NAME_ERROR_MESSAGE = "Last Name is invalid";
    public static final String PHONE_ERROR_MESSAGE = "Phone is invalid";
    public static final String FAX_ERROR_MESSAGE = "Fax is invalid";
    public static final String EMAIL_ERROR_MESSAGE = "Email is invalid";

    public static final String FIRST_NAME_MISSING_ERROR_MESSAGE = "First Name is missing";
    public static final String LAST_NAME_MISSING_ERROR_MESSAGE = "Last Name is missing";
    public static final String PHONE_MISSING_ERROR_MESSAGE = "Phone is missing";
    public static final String FAX_MISSING_ERROR_MESSAGE = "Fax is missing";
    public static final String EMAIL_MISSING_ERROR_MESSAGE = "Email is missing";

    /**
     * These identifiers are matched against each validation issue's control identifier in
     * markInputsWithValidationErrors to find the field to highlight; an issue carrying any other
     * identifier makes that method throw.
     */
    public static final String FIRST_NAME_CONTROL_IDENTIFIER = "AdjusterScreenFirstNameIdentifier";
    public static final String LAST_NAME_CONTROL_IDENTIFIER = "AdjusterScreenLastNameIdentifier";
    public static final String PHONE_CONTROL_IDENTIFIER = "AdjusterScreenPhoneIdentifier";
    public static final String FAX_CONTROL_IDENTIFIER = "AdjusterScreenFaxIdentifier";
    public static final String EMAIL_CONTROL_IDENTIFIER = "AdjusterScreenEmailIdentifier";

    public static final String VALIDATED_SCREEN_IDENTIFIER = "AdjusterScreenIdentifier";

    /**
     * Field widgets, bound once in onCreate and read back each time their values are copied into
     * the claim.
     */
    private SafeEditText mFirstNameEditText;
    private SafeEditText mLastNameEditText;
    private SafeEditText mPhoneEditText;
    private SafeEditText mFaxEditText;
    private SafeEditText mEmailEditText;

    private TextView mErrorTextView;

    /**
     * Table rows wrapping each field, hidden or shown per claim through isFieldVisible.
     */
    private TableRow mFirstNameRow;
    private TableRow mLastNameRow;
    private TableRow mPhoneRow;
    private TableRow mFaxRow;
    private TableRow mEmailRow;

    /**
     * Launches the screen with a plain intent and no extras; the claim comes from the
     * application's claim controller in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AdjusterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_claim_info_adjuster);

        // The header must be set before setUpDefaultHeaderView, which uses it to wire the drawer
        // button.
        setHeaderView((HeaderView) findViewById(R.id.activity_adjuster_header_view));
        setUpDefaultHeaderView();

        // The panel likewise must be set before setUpNavigationPanel and reloadScreenData use it.
        setNavigationPanel((NavigationPanel) findViewById(R.id.activity_claim_info_adjuster_navigation_panel));

        this.mFirstNameEditText = (SafeEditText) findViewById(R.id.activity_claim_info_adjuster_first_name_edittext);
        mFirstNameEditText.setOnEditorActionListener(editorActionListener);
        mFirstNameEditText.setOnFocusChangeListener(focusChangeListener);

        this.mLastNameEditText = (SafeEditText) findViewById(R.id.activity_claim_info_adjuster_last_name_edittext);
        mLastNameEditText.setOnEditorActionListener(editorActionListener);
        mLastNameEditText.setOnFocusChangeListener(focusChangeListener);

        this.mPhoneEditText = (SafeEditText) findViewById(R.id.activity_claim_info_adjuster_phone_edittext);
        mPhoneEditText.setOnEditorActionListener(editorActionListener);
        mPhoneEditText.setOnFocusChangeListener(focusChangeListener);
        // Phone and fax each get a formatting watcher bound to their own field.
        mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mPhoneEditText));

        this.mFaxEditText = (SafeEditText) findViewById(R.id.activity_claim_info_adjuster_fax_edittext);
        mFaxEditText.setOnEditorActionListener(editorActionListener);
        mFaxEditText.setOnFocusChangeListener(focusChangeListener);
        mFaxEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mFaxEditText));

        this.mEmailEditText = (SafeEditText) findViewById(R.id.activity_claim_info_adjuster_email_edittext);
        mEmailEditText.setOnEditorActionListener(editorActionListener);
        mEmailEditText.setOnFocusChangeListener(focusChangeListener);

        mErrorTextView = (TextView) findViewById(R.id.activity_adjuster_validation_errors_text_view);

        // Must come before every getCurrentClaim call below, since those read the claim stored
        // here.
        setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());

        mFirstNameRow = (TableRow) findViewById(R.id.activity_claim_info_adjuster_first_name_row);
        mLastNameRow = (TableRow) findViewById(R.id.activity_claim_info_adjuster_last_name_row);
        mPhoneRow = (TableRow) findViewById(R.id.activity_claim_info_adjuster_phone_row);
        mFaxRow = (TableRow) findViewById(R.id.activity_claim_info_adjuster_fax_row);
        mEmailRow = (TableRow) findViewById(R.id.activity_claim_info_adjuster_email_row);

        // Each row is shown only when the claim reports its field key as visible. Hidden fields
        // are still filled here and copied back in onPause, like visible ones.
        mFirstNameRow.setVisibility(
                getCurrentClaim().isFieldVisible("AdjusterFirstName") ?
                        View.VISIBLE : View.GONE);

        mLastNameRow.setVisibility(
                getCurrentClaim().isFieldVisible("AdjusterLastName") ?
                        View.VISIBLE : View.GONE);

        mPhoneRow.setVisibility(
                getCurrentClaim().isFieldVisible("AdjusterPhone") ?
                        View.VISIBLE : View.GONE);

        mFaxRow.setVisibility(
                getCurrentClaim().isFieldVisible("AdjusterFax") ?
                        View.VISIBLE : View.GONE);

        mEmailRow.setVisibility(
                getCurrentClaim().isFieldVisible("AdjusterEmail") ?
                        View.VISIBLE : View.GONE);

        mFirstNameEditText.setText(getCurrentClaim().getAdjusterFirstName());

        mLastNameEditText.setText(getCurrentClaim().getAdjusterLastName());

        mPhoneEditText.setText(getCurrentClaim().getAdjusterPhone());
        // Phone and fax use the phone input type, set here after their text is loaded.
        mPhoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        mFaxEditText.setText(getCurrentClaim().getAdjusterFax());
        mFaxEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        mEmailEditText.setText(getCurrentClaim().getAdjusterEmail());


        // The title is stored for getPanelTitle. The panel starts with the default listener, which
        // closes the screen on left navigation.
        setPanelTitle(getResources().getString(R.string.activity_adjuster_navigation_panel_title));
        setUpNavigationPanel(getPanelTitle());

        ClipboardUtils.preventCopy(mFirstNameEditText, mLastNameEditText, mPhoneEditText, mFaxEditText, mEmailEditText);
    }

    @Override
    protected TextView getValidationErrorsView() {
        return mErrorTextView;
    }

    @Override
    protected void onResume() {
        // Screen state is refreshed before super.onResume, so read-only mode and validation marks
        // are brought up to date each time the screen returns, not only when it is created.
        reloadScreenData(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Copies all five fields into the in-memory claim before pausing; BaseClaimActivity.onStop
        // then saves the claim.
        getCurrentClaim().setAdjusterFirstName(mFirstNameEditText.getText().toString());
        getCurrentClaim().setAdjusterLastName(mLastNameEditText.getText().toString());
        getCurrentClaim().setAdjusterPhone(mPhoneEditText.getText().toString());
        getCurrentClaim().setAdjusterFax(mFaxEditText.getText().toString());
        getCurrentClaim().setAdjusterEmail(mEmailEditText.getText().toString());
        super.onPause();
    }

    /**
     * Performs the same copy as onPause and is used on focus loss and Done, so validation sees the
     * latest text before the screen is redrawn.
     */
    private void setCurrentValuesToClaim() {
        getCurrentClaim().setAdjusterPhone(mPhoneEditText.getText().toString());
        getCurrentClaim().setAdjusterFax(mFaxEditText.getText().toString());
        getCurrentClaim().setAdjusterEmail(mEmailEditText.getText().toString());
        getCurrentClaim().setAdjusterLastName(mLastNameEditText.getText().toString());
        getCurrentClaim().setAdjusterFirstName(mFirstNameEditText.getText().toString());
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only the Done action copies values. Returning false leaves the action unconsumed, so
            // the editor's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setCurrentValuesToClaim();
                if (isDisplayingValidationIssues()) {
                    reloadScreenData(true);
                }
            }
            return false;
        }
    };

    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focus loss is the usual trigger when the user moves to another field; the screen
            // data is only reloaded when validation issues are already shown.
            if (!hasFocus) {
                log.d("TextField lost focus");
                setCurrentValuesToClaim();
                if (isDisplayingValidationIssues()) {
                    reloadScreenData(true);
                }
            } else {
                log.d("TextField gain focus");
            }
        }
    };

    /**
     * reloadScreenData installs this listener only while validation issues are displayed,
     * replacing the default one. The back button also reaches onNavigateLeft here, through
     * BaseClaimActivity.onBackPressed.
     */
    private final NavigationListener navigationListener = new NavigationListener() {
        @Override
        public void onNavigateRight() {
            // Moving right jumps to the next screen after this one that still has failures. When
            // none is left, input is validated again and the result is displayed.
            if (isDisplayingValidationIssues()) {
                InputValidationScreenDescriptor screan = getInputValidationController().
                        getNextScreenWithValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());
                if (screan != null) {
                    displayValidationIssuesForScreen(screan);
                } else {
                    revalidateInputAndDisplayResult();
                }
            }
        }

        @Override
        public void onNavigateLeft() {
            // In validation mode, left navigation doesn't close the screen; it re-runs validation
            // instead.
            if (isDisplayingValidationIssues()) {
                revalidateInputAndDisplayResult();
            }
        }
    };

    /**
     * Read-only mode disables all five fields; on each reload the flag is taken from
     * isReadOnlyMode.
     */
    private void setReadonly(boolean isReadOnlyMode) {
        boolean isEditable = !isReadOnlyMode;
        this.mFirstNameEditText.setEnabled(isEditable);
        this.mLastNameEditText.setEnabled(isEditable);
        this.mPhoneEditText.setEnabled(isEditable);
        this.mFaxEditText.setEnabled(isEditable);
        this.mEmailEditText.setEnabled(isEditable);
    }

    /**
     * In validation mode, backgrounds are reset before marking, so a field fixed since the last
     * pass loses its error background. Otherwise the panel goes back to the default title and
     * listener. isAnimated is only passed on to showValidationIssues.
     */
    private void reloadScreenData(boolean isAnimated) {
        setReadonly(isReadOnlyMode());

        if (isDisplayingValidationIssues()) {
            showValidationIssues(isAnimated);
            clearInputValidationErrors();
            markInputsWithValidationErrors();
            // setUpNavigationPanel hides the right button, so it is turned on here to let the user
            // step on to the next screen with failures.
            getNavigationPanel().setRightButtonVisible(true);
            getNavigationPanel().setNavigationListener(navigationListener);
        } else {
            setUpNavigationPanel(getResources().getString(R.string.activity_adjuster_navigation_panel_title));
        }
    }

    private void clearInputValidationErrors() {
        this.mFaxEditText.setBackgroundResource(R.drawable.input_bg);
        this.mPhoneEditText.setBackgroundResource(R.drawable.input_bg);
        this.mEmailEditText.setBackgroundResource(R.drawable.input_bg);
        this.mFirstNameEditText.setBackgroundResource(R.drawable.input_bg);
        this.mLastNameEditText.setBackgroundResource(R.drawable.input_bg);
    }

    private void markInputsWithValidationErrors() {
        // Issues are fetched for this screen's descriptor; a null result leaves every field
        // unmarked.
        List<InputValidationIssue> inputValidationErrors = getInputValidationController().
                getInputValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());

        if (inputValidationErrors != null) {
            for (InputValidationIssue error : inputValidationErrors) {
                InputValidationControlDescriptor descriptor = error.getValidatedControlDescriptor();
                if(PHONE_CONTROL_IDENTIFIER.equals(descriptor.getValidatedControlIdentifier())){
                    this.mPhoneEditText.setBackgroundResource(R.drawable.input_error_bg);
                }else if(FAX_CONTROL_IDENTIFIER.equals(descriptor.getValidatedControlIdentifier())) {
                    this.mFaxEditText.setBackgroundResource(R.drawable.input_error_bg);
                }else if(EMAIL_CONTROL_IDENTIFIER.equals(descriptor.getValidatedControlIdentifier())) {
                    this.mEmailEditText.setBackgroundResource(R.drawable.input_error_bg);
                }else if(FIRST_NAME_CONTROL_IDENTIFIER.equals(descriptor.getValidatedControlIdentifier())) {
                    this.mFirstNameEditText.setBackgroundResource(R.drawable.input_error_bg);
                }else if(LAST_NAME_CONTROL_IDENTIFIER.equals(descriptor.getValidatedControlIdentifier())) {
                    this.mLastNameEditText.setBackgroundResource(R.drawable.input_error_bg);
                }else{
                    // Any identifier outside the five fields throws, so a new control on this
                    // screen needs its own branch here.
                    throw new IllegalStateException(" InputValidationControlDescriptor");
                }
            }
        }
    }
}
