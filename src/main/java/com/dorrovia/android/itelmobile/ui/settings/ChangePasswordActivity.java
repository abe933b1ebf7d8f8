/*
 * Lets the user set a new password in one of two request modes and reacts to the server's answer.
 * onCreate parses an optional view link whose query may carry a reset code and a pin flag, then
 * reads the launch extras, then shows either the old-password row or the pin row. The visible row
 * decides which fields isInputComplete requires. Submitting validates the fields, shows progress
 * and sends either a reset-code-plus-pin request or an old-to-new change through the user profile.
 * The answer arrives in onUserProfileEvent, which hides progress and shows an alert whose result
 * code 1 leads to the home screen or to logout.
 */
package com.dorrovia.android.itelmobile.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.ItelActivity;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.test.NavigationPanel;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ChangePasswordActivity extends ItelActivity {

    // class members
    private static final String NAMESPACE = ChangePasswordActivity.class.getName();
    /**
     * Set by startForceChange; after a successful change it sends the user to HomeActivity instead
     * of taking the logout path.
     */
    private static final String EXTRA_FORCE_CHANGE = NAMESPACE.concat(".FORCE_CHANGE");
    private static final String EXTRA_RESET_FROM_EMAIL = NAMESPACE.concat(".FROM_EMAIL");
    // instance variables
    private boolean forceChangePassword;
    /**
     * Defaults to true and stays true unless the launch extras carry false under
     * EXTRA_RESET_FROM_EMAIL, as startForceChange does.
     */
    private boolean isResetedFromEmail = true;

    // view variables
    private SafeEditText oldPasswordEditText;
    private SafeEditText newPasswordEditText;
    private SafeEditText confirmPasswordEditText;
    private SafeEditText pinCodeEditText;
    private TableRow oldPasswordTableRow;
    private TableRow pinCodeTableRow;
    /**
     * needPinCode, resetCode and pinCode are set only by parseQueryParams; pinCode holds the raw
     * needpincode text, not a pin.
     */
    private boolean needPinCode;
    private String resetCode;
    private String pinCode;

    /**
     * Starts a forced change with the force flag on and the from-email flag off; there is no data
     * URI, so there is no reset code and the old-password row is used.
     */
    public static void startForceChange(Context context){
        Intent startIntent = new Intent(context, ChangePasswordActivity.class);
        startIntent.putExtra(EXTRA_FORCE_CHANGE, true);
        startIntent.putExtra(EXTRA_RESET_FROM_EMAIL, false);
        context.startActivity(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        NavigationPanel navigationPanel = (NavigationPanel) findViewById(R.id.activity_change_password_navigationPanel);
        navigationPanel.setLeftButtonVisible(false);
        navigationPanel.setRightButtonVisible(false);

        navigationPanel.setTitle(getResources().getString(R.string.activity_change_password_navigation_panel_title));

        Intent launcherIntent = getIntent();
        // The query is parsed before the extras are read, and the parsed resetCode and needPinCode
        // decide which row is shown below.
        if (Intent.ACTION_VIEW.equals(launcherIntent.getAction())) {
            parseQueryParams(launcherIntent);
        }
        Bundle extras = launcherIntent.getExtras();
        if (extras != null){
            forceChangePassword = extras.getBoolean(EXTRA_FORCE_CHANGE, false);
            isResetedFromEmail = extras.getBoolean(EXTRA_RESET_FROM_EMAIL, true);
            log.d("From email (must equals to false): "+isResetedFromEmail);
        }

        log.d("From email: "+isResetedFromEmail);
        oldPasswordEditText = (SafeEditText) findViewById(R.id.activity_change_password_old_password_edittext);
        newPasswordEditText = (SafeEditText) findViewById(R.id.activity_change_password_new_password_edittext);
        confirmPasswordEditText = (SafeEditText) findViewById(R.id.activity_change_password_confirm_password_edittext);
        pinCodeEditText = (SafeEditText) findViewById(R.id.activity_change_password_pin_code_edittext);
        pinCodeTableRow = (TableRow) findViewById(R.id.activity_change_password_pin_code_table_row);
        oldPasswordTableRow = (TableRow) findViewById(R.id.activity_change_password_old_password_table_row);
        // There are three cases: a reset code with the pin flag shows the pin row; no reset code
        // shows the old-password row; a reset code without the pin flag makes neither row visible
        // here, so only the new and confirm fields are required.
        if(resetCode != null && needPinCode){
            pinCodeTableRow.setVisibility(View.VISIBLE);
        } else if(resetCode ==  null){
            oldPasswordTableRow.setVisibility(View.VISIBLE);
        }

        Button changePasswordButton = (Button) findViewById(R.id.activity_change_password_submit_button);
        changePasswordButton.setOnClickListener(changePasswordClickListener);
        ClipboardUtils.preventCopy(oldPasswordEditText, newPasswordEditText, confirmPasswordEditText, pinCodeEditText);
    }

    /**
     * The parameters are matched by key, in any order. A missing parameter keeps its default. Key
     * names match case-insensitively, but values keep their case.
     */
    private void parseQueryParams(Intent launcherIntent) {
        List<String> queryParams = getQueryParams(launcherIntent);
        for (String queryParam : queryParams) {
            // Prefixes are compared in lowercase with Locale.US, and 10 and 12 are the lengths of
            // "resetcode=" and "needpincode=". A repeated key overwrites the earlier value. For
            // example, "resetCode=Ab12&needPinCode=TRUE" gives resetCode "Ab12" and needPinCode
            // true.
            if(queryParam.toLowerCase(Locale.US).startsWith("resetcode=")){
                resetCode = queryParam.substring(10);
            }
            if(queryParam.toLowerCase(Locale.US).startsWith("needpincode=")){
                pinCode =  queryParam.substring(12);
                // Boolean.valueOf is true only for "true" in any case; any other text, including
                // an empty value, gives false.
                needPinCode =  Boolean.valueOf(pinCode.toLowerCase(Locale.US));
            }
        }
    }

    /**
     * Returns the raw name=value pieces of the data URI's query. The list is empty when there is
     * no data string, when URI.create throws IllegalArgumentException for an invalid URI, or when
     * there is no query. getQuery returns the decoded query, and StringTokenizer skips empty
     * pieces, so "a=1&&b=2" yields two entries.
     */
    private static List<String> getQueryParams(Intent launcherIntent) {
        String dataString = launcherIntent.getDataString();
        if (dataString == null) {
            return new ArrayList<String>();
        }
        URI uri;
        try {
            uri = URI.create(dataString);
        } catch (IllegalArgumentException e) {
            return new ArrayList<String>();
        }
        String query = uri.getQuery();
        if (query == null) {
            return new ArrayList<String>();
        }

        StringTokenizer tokenizer = new StringTokenizer(query, "&");
        List<String> queryParams = new ArrayList<String>();
        while(tokenizer.hasMoreTokens()){
            queryParams.add(tokenizer.nextToken());
        }
        return queryParams;
    }

    /**
     * Completeness is checked first, so an empty form gets the empty-credentials alert rather than
     * the mismatch alert. Progress is shown and a request sent only after both checks pass;
     * onUserProfileEvent receives the result and hides the progress.
     */
    private void validateInputAndChange(){
        // validate input
        if(isInputComplete()){
            if(isInputValid()){
                showProgress(-1, R.string.activity_change_password_progress_message);
                // do request
                if(resetCode != null){
                    ItelApplication.getUserProfile().changePasswordUsingPinCode(newPasswordEditText.getText().toString(),
                            resetCode, pinCodeEditText.getText().toString());
                }else{
                    ItelApplication.getUserProfile().changePassword(oldPasswordEditText.getText().toString(),
                            newPasswordEditText.getText().toString());
                }

            } else {
                showAlertDialog(R.string.activity_change_password_error_title, R.string.activity_change_password_error_input_message);
            }
        } else {
            showAlertDialog(R.string.activity_change_password_invalid_credentials_title, R.string.activity_change_password_empty_credentials_message);
        }

    }

    /**
     * The required fields follow the visible row, with the old-password row checked first; new and
     * confirm are required in every case. TextUtils.isEmpty treats null and zero-length text as
     * empty, so whitespace counts as input.
     */
    private boolean isInputComplete(){
        boolean inputComplete;
        if(oldPasswordTableRow.getVisibility() == View.VISIBLE){
            inputComplete = !(TextUtils.isEmpty(oldPasswordEditText.getText()) ||
                    TextUtils.isEmpty(newPasswordEditText.getText()) ||
                    TextUtils.isEmpty(confirmPasswordEditText.getText()));
        }else if(pinCodeTableRow.getVisibility() == View.VISIBLE){
            inputComplete = !(TextUtils.isEmpty(pinCodeEditText.getText())||
                    TextUtils.isEmpty(newPasswordEditText.getText()) ||
                    TextUtils.isEmpty(confirmPasswordEditText.getText()));
        }else{
            inputComplete = !(TextUtils.isEmpty(newPasswordEditText.getText()) ||
                    TextUtils.isEmpty(confirmPasswordEditText.getText()));
        }
        return inputComplete;
    }

    private boolean isInputValid(){
        // check the equality of new password and confirmation
        boolean inputValid = newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString());

        return inputValid;
    }

    @Override
    public void onUserProfileEvent(UserProfileEvent event) {
        // Progress is hidden for every event, including unrecognized ones.
        super.onUserProfileEvent(event);
        hideProgress();
        switch (event.code){
            // Both event codes share one handler. With no error, event.data must be a Boolean, and
            // the unboxing throws if it is null.
            case UserProfileEvent.EVENT_CHANGE_PASSWORD:
            case UserProfileEvent.EVENT_SET_NEW_PASSWORD:
                if(event.error == null){
                    boolean isSuccessful = (Boolean) event.data;
                    if(isSuccessful){
                        // show alert
                        showAlertDialog(R.string.activity_change_password_success_change_title,
                                R.string.activity_change_password_success_change_description, new ResultReceiver(new Handler()){
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        // Only result code 1 acts: a forced change opens
                                        // HomeActivity, otherwise a reset from an email link logs
                                        // the user out. Any other case just leaves the alert
                                        // closed.
                                        switch (resultCode) {
                                            case 1:
                                                if(forceChangePassword){
                                                    startActivity(new Intent(ChangePasswordActivity.this, HomeActivity.class));
                                                }else{
                                                    if(isResetedFromEmail){
                                                        log.d("ResetPassword was started from email link");
                                                        ItelApplication.getUserProfile().logoutByUser();
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                });

                    }else{
                        // please, logout
                        showAlertDialog(R.string.activity_change_password_invalid_credentials_title,
                                R.string.activity_change_password_error_message, new ResultReceiver(new Handler()){
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        switch (resultCode) {
                                            case 1:
                                                // A false result means the change was refused; the
                                                // alert's result code 1 logs the user out.
                                                ItelApplication.getUserProfile().logoutByUser();
                                                break;
                                        }
                                    }
                                });
                    }
                }else{
                    // The server's error message is shown as is, and without one the generic error
                    // string is used. Result code 1 then logs the user out, as in the
                    // refused-change case.
                    String message = event.error.message;
                    if(message == null){
                        message = getString(R.string.activity_change_password_error_message);
                    }
                    showAlertDialog(getString(R.string.activity_change_password_error_title),
                            message, new ResultReceiver(new Handler()){
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    switch (resultCode) {
                                        case 1:
                                            ItelApplication.getUserProfile().logoutByUser();
                                            break;
                                    }
                                }
                            }

                    );
                }

                break;
            default:
                // Other event codes are only logged, since progress was already hidden above.
                log.e("Unrecognized user profile event: "+event);
        }

    }

    /**
     * Kept as a field so onCreate can attach this listener to the submit button.
     */
    private final View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateInputAndChange();
        }
    };
}
