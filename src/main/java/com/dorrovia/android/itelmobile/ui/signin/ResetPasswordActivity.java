/*
 * Takes a login name, asks the application's user profile to reset its password, and turns the
 * answer into a dialog. A click on the reset button runs the empty check, shows a progress
 * indicator and passes the text to resetPassword. The result arrives later through
 * onUserProfileEvent, which hides the progress and shows a success, refusal or error dialog. Only
 * a success closes the screen, and only after the user answers the dialog.
 */
package com.dorrovia.android.itelmobile.ui.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.ItelActivity;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

public class ResetPasswordActivity extends ItelActivity {

    /**
     * Opens this screen from any Context with no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        context.startActivity(intent);
    }

    private SafeEditText loginEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        loginEditText = (SafeEditText) findViewById(R.id.activity_reset_password_login_edittext);
        Button resetPasswordButton = (Button) findViewById(R.id.activity_reset_password_reset_password_button);
        resetPasswordButton.setOnClickListener(resetPasswordClickListener);

        ClipboardUtils.preventCopy(loginEditText);
    }

    private final View.OnClickListener resetPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            validateInputAndReset();
        }
    };

    private void validateInputAndReset() {

        // Only emptiness is checked. Unlike sign-in, the text is not trimmed, so a login made only
        // of spaces is sent as typed.
        if (!TextUtils.isEmpty(loginEditText.getText())) {
            showProgress(-1, R.string.activity_reset_password_progress_message);
            ItelApplication.getUserProfile().resetPassword(loginEditText.getText().toString());
        } else {
            showAlertDialog(R.string.activity_reset_password_invalid_credentials_title, R.string.activity_reset_password_empty_credentials_message);
        }
    }

    @Override
    public void onUserProfileEvent(UserProfileEvent event) {
        super.onUserProfileEvent(event);

        // Progress is hidden for every event, including ones the switch does not recognise, so
        // even an unexpected event dismisses the indicator.
        hideProgress();

        switch (event.code) {
            // password reset result
            case UserProfileEvent.EVENT_RESET_PASSWORD:
                if (event.error == null) {
                    // When there is no error, data holds the Boolean outcome: true shows the
                    // success dialog, and false shows the invalid-credentials dialog.
                    boolean isSuccessful = (Boolean) event.data;
                    if (isSuccessful) {
                        showAlertDialog(R.string.activity_reset_password_success_reset_title,
                                R.string.activity_reset_password_success_reset_description, new ResultReceiver(new Handler()) {

                                    // The dialog reports the user's choice through this receiver.
                                    // Only result code 1 finishes the activity; any other code
                                    // leaves the screen open for another try.
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        switch (resultCode) {
                                            case 1:
                                                ResetPasswordActivity.this.finish();
                                                break;
                                        }
                                    }
                                });
                    } else {
                        showAlertDialog(R.string.activity_reset_password_invalid_credentials_title, R.string.activity_reset_password_error_message);
                    }
                } else {
                    String error = event.error.message;
                    // An error with no message falls back to the generic reset error string, so
                    // the dialog body is never empty.
                    if (error == null) {
                        error = getString(R.string.activity_reset_password_error_message);
                    }
                    showAlertDialog(getString(R.string.activity_sign_in_error_title), error);
                }
                break;
            default:
                log.e("Unrecognized user profile event: " + event);
                break;
        }
    }
}
