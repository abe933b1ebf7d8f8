/*
 * Edits one additional report recipient of the current claim, chosen by the id passed through
 * start. onCreate looks the recipient up, fills six fields from it and hides the rows the claim
 * marks invisible. After that, each edit path (Done key, focus loss, watched text changes) copies
 * all six fields back into the same ReportRecipient object through setValuesToClaim, and onPause
 * stamps the recipient and saves it. While validation issues are displayed, each of these edits
 * also reruns reloadScreenData, which resets field backgrounds, marks the controls named by
 * current issues and routes the panel buttons and swipes to navigationListener. The remove button
 * flags the recipient deleted and finishes, which leads into that same onPause save.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.ui.home.HeaderView;
import com.dorrovia.android.itelmobile.ui.test.NavigationListener;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.validation.InputValidationControlDescriptor;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.PhoneNumberFormattingTextWatcher;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.util.Date;
import java.util.List;

public class ReportRecipientActivity extends BaseClaimActivity {

    /**
     * The *_CONTROL_IDENTIFIER values are what markInputsWithValidationErrors compares against
     * each issue's validated control identifier to pick the field to highlight; an issue carrying
     * any other identifier makes it throw.
     */
    public static final String COMPANY_CONTROL_IDENTIFIER = "ReportRecipientScreenCompanyIdentifier";
    public static final String COMPANY_ERROR_MESSAGE = "Company is missing";
    public static final String EMAIL_CONTROL_IDENTIFIER = "ReportRecipientScreenEmailIdentifier";
    public static final String EMAIL_ERROR_MESSAGE = "Email is invalid";
    public static final String EMAIL_MISSING_ERROR_MESSAGE = "Email is missing";
    public static final String FAX_CONTROL_IDENTIFIER = "ReportRecipientScreenFaxIdentifier";
    public static final String FAX_ERROR_MESSAGE = "Fax is invalid";
    public static final String FAX_MISSING_ERROR_MESSAGE = "Fax is missing";
    public static final String FIRST_NAME_CONTROL_IDENTIFIER = "ReportRecipientScreenFirstNameIdentifier";
    public static final String FIRST_NAME_ERROR_MESSAGE = "First name is missing";
    public static final String LAST_NAME_CONTROL_IDENTIFIER = "ReportRecipientScreenLastNameIdentifier";
    public static final String LAST_NAME_ERROR_MESSAGE = "Last name is missing";
    public static final String PHONE_CONTROL_IDENTIFIER = "ReportRecipientScreenPhoneIdentifier";
    public static final String PHONE_ERROR_MESSAGE = "Phone is invalid";
    public static final String PHONE_MISSING_ERROR_MESSAGE = "Phone is missing";
    public static final String SCREEN_TITLE = "Addtl. Rpt. Recipients";
    public static final String VALIDATED_SCREEN_IDENTIFIER = "ReportRecipientIdentifier";

    /**
     * The extra key is prefixed with this class's fully qualified name so it stays distinct from
     * keys other components put on the same intent.
     */
    private static final String NAMESPACE = ReportRecipientActivity.class.getName();
    public static final String EXTRA_RECIPIENT_ID = NAMESPACE.concat(".recipient_id");

    /**
     * Loaded in onCreate from the current claim and mutated in place by setValuesToClaim; the
     * listeners and onPause dereference it, so the activity needs to be launched with
     * EXTRA_RECIPIENT_ID, as start does.
     */
    private ReportRecipient reportRecipient;
    private long recipientId;
    private TextView errorTextView;
    private SafeEditText lastNameEditText;
    private SafeEditText faxEditText;
    private SafeEditText companyEditText;
    private SafeEditText emailEditText;
    private SafeEditText firstNameEditText;
    private SafeEditText phoneEditText;
    private TableRow firstNameRow;
    private TableRow lastNameRow;
    private TableRow companyRow;
    private TableRow phoneRow;
    private TableRow faxRow;
    private TableRow emailRow;

    private Button removeButton;

    /**
     * The id must belong to a recipient of the current claim, since onCreate resolves it there.
     */
    public static void start(Context context, long reportRecipientId) {
        Intent intent = new Intent(context, ReportRecipientActivity.class);
        intent.putExtra(EXTRA_RECIPIENT_ID, reportRecipientId);
        context.startActivity(intent);
    }

    /**
     * Asks for confirmation first; only result code 1 acts, and any other code leaves the
     * recipient untouched. Deletion is only a flag here: finish() leads to onPause, which still
     * copies the fields and calls saveAsync, so the flag goes out with that save.
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showAlertDialog(R.string.activity_report_recipient_remove_message_title, R.string.activity_report_recipient_remove_message,
                    R.string.activity_report_recipient_remove_message_remove, R.string.activity_report_recipient_remove_message_cancel, new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            switch (resultCode) {
                                case 1: {
                                    reportRecipient.setDeleted(true);
                                    finish();
                                    break;
                                }
                            }
                        }
                    });
        }
    };

    /**
     * Pressing the keyboard's Done action commits all fields to the recipient and, when validation
     * issues are on screen, refreshes them so highlights follow the new values. Returning false
     * leaves the event unconsumed, so the platform's default Done handling still runs.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                log.d("TextField action done");
                setValuesToClaim();
                if(isDisplayingValidationIssues()){
                    reloadScreenData(true);
                }
            }
            return false;
        }
    };

    /**
     * Leaving a field commits the form the same way as Done; this is how phone, fax and email
     * reach the recipient while typing, since they are not passed to watchTextChanges.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                log.d("TextField lost focus");
                setValuesToClaim();
                if(isDisplayingValidationIssues()){
                    reloadScreenData(true);
                }
            } else {
               log.d("TextField gain focus");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_recipient);


        setHeaderView((HeaderView) findViewById(R.id.activity_report_recipient_header_view));
        setUpDefaultHeaderView();

        // The claim must be set before the visibility checks below, which read getCurrentClaim().
        setCurrentClaim(ItelApplication.getClaimController().getCurrentClaim());

        setNavigationPanel((NavigationPanel) findViewById(R.id.activity_report_recipient_navigation_panel));
        setUpNavigationPanel(getResources().getString(R.string.activity_report_recipient_navigation_panel_title));

        removeButton = (Button) findViewById(R.id.activity_report_recipient_remove_button);
        removeButton.setOnClickListener(removeClickListener);

        firstNameEditText = (SafeEditText) findViewById(R.id.activity_report_recipient_first_name_edittext);
        firstNameEditText.setOnEditorActionListener(editorActionListener);
        firstNameEditText.setOnFocusChangeListener(focusChangeListener);
        lastNameEditText = (SafeEditText) findViewById(R.id.activity_report_recipient_last_name_edittext);
        lastNameEditText.setOnEditorActionListener(editorActionListener);
        lastNameEditText.setOnFocusChangeListener(focusChangeListener);
        companyEditText = (SafeEditText) findViewById(R.id.activity_report_recipient_company_edittext);
        companyEditText.setOnEditorActionListener(editorActionListener);
        companyEditText.setOnFocusChangeListener(focusChangeListener);
        phoneEditText = (SafeEditText) findViewById(R.id.activity_report_recipient_phone_edittext);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditText.setOnEditorActionListener(editorActionListener);
        phoneEditText.setOnFocusChangeListener(focusChangeListener);
        PhoneNumberFormattingTextWatcher phoneFormattingTextWatcher = new PhoneNumberFormattingTextWatcher(phoneEditText);
        phoneEditText.addTextChangedListener(phoneFormattingTextWatcher);
        faxEditText = (SafeEditText) findViewById(R.id.activity_report_recipient_fax_edittext);
        faxEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        faxEditText.setOnEditorActionListener(editorActionListener);
        faxEditText.setOnFocusChangeListener(focusChangeListener);
        PhoneNumberFormattingTextWatcher faxFormattingTextWatcher = new PhoneNumberFormattingTextWatcher(faxEditText);
        faxEditText.addTextChangedListener(faxFormattingTextWatcher);
        emailEditText = (SafeEditText) findViewById(R.id.activity_report_recipient_email_edittext);
        emailEditText.setOnEditorActionListener(editorActionListener);
        emailEditText.setOnFocusChangeListener(focusChangeListener);
        errorTextView = (TextView) findViewById(R.id.activity_adjuster_validation_errors_text_view);

        firstNameRow = (TableRow) findViewById(R.id.activity_report_recipient_first_name_row);
        lastNameRow = (TableRow) findViewById(R.id.activity_report_recipient_last_name_row);
        companyRow = (TableRow) findViewById(R.id.activity_report_recipient_company_row);
        phoneRow = (TableRow) findViewById(R.id.activity_report_recipient_phone_row);
        faxRow = (TableRow) findViewById(R.id.activity_report_recipient_fax_row);
        emailRow = (TableRow) findViewById(R.id.activity_report_recipient_email_row);

        // GONE removes a row from layout so hidden fields leave no gap; their edit texts still
        // receive values and are still copied back by setValuesToClaim.
        firstNameRow.setVisibility(getCurrentClaim().isFieldVisible("FirstName") ? View.VISIBLE: View.GONE);
        lastNameRow.setVisibility(getCurrentClaim().isFieldVisible("LastName") ? View.VISIBLE: View.GONE);
        companyRow.setVisibility(getCurrentClaim().isFieldVisible("Company") ? View.VISIBLE: View.GONE);
        phoneRow.setVisibility(getCurrentClaim().isFieldVisible("Phone") ? View.VISIBLE: View.GONE);
        faxRow.setVisibility(getCurrentClaim().isFieldVisible("Fax") ? View.VISIBLE: View.GONE);
        emailRow.setVisibility(getCurrentClaim().isFieldVisible("Email") ? View.VISIBLE: View.GONE);

        // getLong returns 0 when the key is absent from a non-null bundle, and the lookup result
        // is used without a null check, so the id has to match a recipient of this claim.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            recipientId = extra.getLong(EXTRA_RECIPIENT_ID);
            reportRecipient = ItelApplication.getClaimController().getCurrentClaim().getReportRecipientById(recipientId);
            firstNameEditText.setText(reportRecipient.getFirstName());
            lastNameEditText.setText(reportRecipient.getLastName());
            companyEditText.setText(reportRecipient.getCompany());
            phoneEditText.setText(reportRecipient.getPhone());
            faxEditText.setText(reportRecipient.getFax());
            emailEditText.setText(reportRecipient.getEmail());
        }

        // Registered after the fields are filled, so the setText calls above happen before these
        // watchers exist. Only these three fields are watched; the others reach the recipient on
        // Done or focus loss.
        watchTextChanges(companyEditText);
        watchTextChanges(firstNameEditText);
        watchTextChanges(lastNameEditText);

        ClipboardUtils.preventCopy(firstNameEditText, lastNameEditText, companyEditText, phoneEditText,
                faxEditText, emailEditText);
    }

    /**
     * Callback for the fields passed to watchTextChanges; it copies every field, not just
     * editText, so the recipient mirrors the whole form.
     */
    @Override
    protected void onClaimTextChanged(EditText editText) {
        setValuesToClaim();
        if(isDisplayingValidationIssues()){
            reloadScreenData(true);
        }
    }

    @Override
    protected TextView getValidationErrorsView() {
        return errorTextView;
    }

    /**
     * Fields are copied before the touch date and async save so the last edits are included, all
     * before super.onPause.
     */
    @Override
    protected void onPause() {
        setValuesToClaim();
        reportRecipient.setLastTouchedDate(new Date());
        reportRecipient.saveAsync();
        super.onPause();
    }

	
	/**
	 * Reapplies read-only state and validation display each time the screen comes back to the
	 * foreground.
	 */
	@Override
    protected void onResume() {
        reloadScreenData(true);
        super.onResume();
    }
	
	/**
	 * The local readOnly holds the inverse of the parameter and is what setEnabled receives, so
	 * controls are enabled only when readonly is false; setReadonly(true) disables all six fields
	 * and the remove button.
	 */
	private void setReadonly(boolean readonly) {
        boolean readOnly = !readonly;
		firstNameEditText.setEnabled(readOnly);
        lastNameEditText.setEnabled(readOnly);
        companyEditText.setEnabled(readOnly);
        phoneEditText.setEnabled(readOnly);
        faxEditText.setEnabled(readOnly);
        emailEditText.setEnabled(readOnly);
        removeButton.setEnabled(readOnly);
    }

    /**
     * Copies the text as displayed, so phone and fax carry whatever the formatting watchers left
     * in those fields.
     */
    private void setValuesToClaim() {
        reportRecipient.setLastName(lastNameEditText.getText().toString());
        reportRecipient.setFirstName(firstNameEditText.getText().toString());
        reportRecipient.setCompany(companyEditText.getText().toString());
        reportRecipient.setPhone(phoneEditText.getText().toString());
        reportRecipient.setFax(faxEditText.getText().toString());
        reportRecipient.setEmail(emailEditText.getText().toString());
    }

    /**
     * Read-only is applied first, then stale error backgrounds are cleared before current issues
     * are marked, so a field whose issue was fixed goes back to input_bg. revalidateInputs is only
     * passed on to showValidationIssues. Outside validation display the default navigation panel
     * is set up again.
     */
    private void reloadScreenData(boolean revalidateInputs){
        setReadonly(isReadOnlyMode());
        if(isDisplayingValidationIssues()){
            showValidationIssues(revalidateInputs);
            clearInputValidationErrors();
            markInputsWithValidationErrors();
            getNavigationPanel().setRightButtonVisible(true);
            getNavigationPanel().setNavigationListener(navigationListener);
        }else{
            setUpNavigationPanel(getResources().getString(R.string.activity_report_recipient_navigation_panel_title));
        }
    }

    private void clearInputValidationErrors(){
        faxEditText.setBackgroundResource(R.drawable.input_bg);
        phoneEditText.setBackgroundResource(R.drawable.input_bg);
        emailEditText.setBackgroundResource(R.drawable.input_bg);
        firstNameEditText.setBackgroundResource(R.drawable.input_bg);
        lastNameEditText.setBackgroundResource(R.drawable.input_bg);
        companyEditText.setBackgroundResource(R.drawable.input_bg);
    }

    /**
     * A null list leaves every field on input_bg, and several issues on one control just set the
     * same background again. An issue whose identifier is none of the six constants throws
     * IllegalStateException, so a new validated control needs its own branch here.
     */
    private void markInputsWithValidationErrors(){
        List<InputValidationIssue> validationErrors = getInputValidationController().getInputValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());
        if(validationErrors != null) {
            for (InputValidationIssue error : validationErrors) {
                InputValidationControlDescriptor controlDescriptor = error.getValidatedControlDescriptor();
                if (PHONE_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    phoneEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (FAX_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    faxEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (EMAIL_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    emailEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (FIRST_NAME_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    firstNameEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (LAST_NAME_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    lastNameEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else if (COMPANY_CONTROL_IDENTIFIER.equals(controlDescriptor.getValidatedControlIdentifier())) {
                    companyEditText.setBackgroundResource(R.drawable.input_error_bg);
                } else {
                    throw new IllegalStateException("InputValidationControlDescriptor");
                }
            }
        }
    }

    /**
     * Acts only while validation issues are shown. Right jumps to the next screen that still has
     * issues; when there is none, and on left, the input is revalidated and the result displayed.
     */
    private final NavigationListener navigationListener = new NavigationListener() {

        @Override
        public void onNavigateRight() {
            if(isDisplayingValidationIssues()) {
                InputValidationScreenDescriptor screen = getInputValidationController().getNextScreenWithValidationFailureReasonsForScreen(getInputValidationScreenDescriptor());
                if (screen != null) {
                    displayValidationIssuesForScreen(screen);
                } else {
                    revalidateInputAndDisplayResult();
                }
            }
        }

        @Override
        public void onNavigateLeft() {
            if(isDisplayingValidationIssues()) {
                revalidateInputAndDisplayResult();
            }
        }
    };

    /**
     * Swipes go through the same listener, so gestures and panel buttons behave alike.
     */
    @Override
    protected void onRightNavigationGesture() {
        navigationListener.onNavigateRight();
    }

    @Override
    protected void onLeftNavigationGesture() {
        navigationListener.onNavigateLeft();
    }
}
