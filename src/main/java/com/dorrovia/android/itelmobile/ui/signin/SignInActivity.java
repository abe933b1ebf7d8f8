/*
 * Runs the sign-in screen. It checks the typed credentials, logs in through the user profile, then
 * drives a chain of network commands that refresh reference data before moving to the home or
 * forced password-change screen. After a successful login event, each command result in
 * onReceiveResult starts the next command, ending in a claim sync reported to onSyncFinished. That
 * step may add push registration before onAfterSuccessfulLogin. Failures in the chain go through
 * onAfterFailedLogin. onCreate may also schedule a once-a-day full-screen popup, and a long press
 * on the version label or logo shows build and endpoint info.
 */
package com.dorrovia.android.itelmobile.ui.signin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.carrier.CarrierDataProvider;
import com.dorrovia.android.itelmobile.claim.ClaimController;
import com.dorrovia.android.itelmobile.dict.DictionaryDataProvider;
import com.dorrovia.android.itelmobile.gcm.GcmController;
import com.dorrovia.android.itelmobile.metadata.MetadataProvider;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.api.GetCarrierExclusionsCommand;
import com.dorrovia.android.itelmobile.network.api.GetClaimValidationRulesCommand;
import com.dorrovia.android.itelmobile.network.api.GetDictionaryDataCommand;
import com.dorrovia.android.itelmobile.network.api.GetListOfHelpIndexItemsCommand;
import com.dorrovia.android.itelmobile.network.api.GetMetadataCommand;
import com.dorrovia.android.itelmobile.network.api.GetPhotoConfigurationMetadataCommand;
import com.dorrovia.android.itelmobile.network.api.GetScreenMetadataRestrictionsCommand;
import com.dorrovia.android.itelmobile.network.api.GetSystemMessagesCommand;
import com.dorrovia.android.itelmobile.network.api.RegisterDeviceCommand;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationController;
import com.dorrovia.android.itelmobile.sync.SyncError;
import com.dorrovia.android.itelmobile.sync.SyncService;
import com.dorrovia.android.itelmobile.ui.ItelActivity;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.photo.GuideAssetHelper;
import com.dorrovia.android.itelmobile.ui.settings.ChangePasswordActivity;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.ClipboardUtils;
import com.dorrovia.android.itelmobile.widget.SafeEditText;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class SignInActivity extends ItelActivity {

    private SafeEditText usernameEditText;
    private SafeEditText passwordEditText;

    private TextView appVersionTextView;
    private Button signInButton;



    //popup coding
    private PopupWindow sunset;
    /**
     * Carries the delayed popup post. onDestroy clears its queue so a pending popup never runs
     * after the activity is destroyed.
     */
    private final Handler sunsetHandler = new Handler();
    /**
     * Time the popup was last shown, loaded in onCreate. It stays null when no timestamp is
     * stored.
     */
    private Date sunsetSeen = null;
    private SharedPreferences prefs;
    /**
     * Holds the last popup time in epoch milliseconds. The default of 0 is read as never shown.
     */
    private final String SUNSET_SEEN_KEY = "ITEL.SUNSET_LAST_SEEN";


    /**
     * One detector serves both the version label and the logo, so a long press on either shows the
     * info dialog.
     */
    final GestureDetector gestureDetector;

    //GCM stuff
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Filled by setupGCM from the stored value, and overwritten by the background registration
     * task.
     */
    private String gcmRegistrationId;

    /**
     * One tag ID per command class lets onReceiveResult tell which command a result belongs to and
     * choose the next step.
     */
    private static final int TAG_GET_DICTIONARIES = getTagId(GetDictionaryDataCommand.class);
    private static final int TAG_GET_METADATA = getTagId(GetMetadataCommand.class);
    private static final int TAG_GET_CARRIER_EXCLUSIONS = getTagId(GetCarrierExclusionsCommand.class);
    private static final int TAG_GET_SCREEN_RESTRICTION = getTagId(GetScreenMetadataRestrictionsCommand.class);
    private static final int TAG_GET_PHOTO_CONFIGURATION_METADATA = getTagId(GetPhotoConfigurationMetadataCommand.class);
    private static final int TAG_GET_SYSTEM_MESSAGES = getTagId(GetSystemMessagesCommand.class);
    private static final int TAG_GET_CLAIM_VALIDATION_RULES = getTagId(GetClaimValidationRulesCommand.class);
    private static final int TAG_GET_HELP_FILES = getTagId(GetListOfHelpIndexItemsCommand.class);
    private static final int TAG_SEND_REGISTRATION_TO_BACKEND = getTagId(RegisterDeviceCommand.class);

    private ImageView imageView1;

    public SignInActivity() {

        super();

        // Built in the constructor, before the activity has resources. This works because
        // getResources is called only inside onLongPress, which cannot fire until onCreate
        // attaches the touch listeners.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {

                // The endpoint is built from format, host and port resources. Integer.parseInt
                // throws NumberFormatException if the port resource is not a plain integer.
                String finalMessage = String.format(getResources().getString(R.string.itel_api_server_endpoint_fmt),
                        getResources().getString(R.string.itel_api_server_host), Integer.parseInt(getResources().getString(R.string.itel_api_server_port)));
                showAlertDialog("App Info", "Version: v2.3.0 [43]\nEndpoint: " + finalMessage);

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);


        ItelPreferences prefernces = new ItelPreferences(this);

        usernameEditText = (SafeEditText) findViewById(R.id.activity_sign_in_username_edittext);
        passwordEditText = (SafeEditText) findViewById(R.id.activity_sign_in_password_edittext);
        appVersionTextView = (TextView) findViewById(R.id.activity_sign_in_appversion_textview);
        imageView1 = (ImageView)findViewById(R.id.imageView1);
        TextView notRegisteredTextView = (TextView) findViewById(R.id.activity_sign_in_not_registered_textview);
        notRegisteredTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        notRegisteredTextView.setOnClickListener(notRegisteredClickListener);
        appVersionTextView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        imageView1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The long press itself is detected by the gesture detector, not by an
        // OnLongClickListener.
        appVersionTextView.setLongClickable(true);

        appVersionTextView.setText("2.3.0 [43]");

        String lastUserLogin = prefernces.getLoggedInUserLogin();
        // A remembered login is filled in, and its presence hides the registration link.
        if (!TextUtils.isEmpty(lastUserLogin)) {
            usernameEditText.setText(lastUserLogin);
            notRegisteredTextView.setVisibility(View.GONE);
        }

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard acts like the sign-in button, except that the
                // button is not disabled first. Returning false lets the default IME handling
                // still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    validateInputAndSignIn();
                }
                return false;
            }
        });

        signInButton = (Button) findViewById(R.id.activity_sign_in_sign_in_button);
        signInButton.setOnClickListener(signInClickListener);

        TextView forgotPasswordTextView = (TextView) findViewById(R.id.activity_sign_in_forgot_password_textview);
        forgotPasswordTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordTextView.setOnClickListener(forgotPasswordClickListener);

        ClipboardUtils.preventCopy(usernameEditText, passwordEditText);




        // Popup bookkeeping uses its own private preferences file, separate from ItelPreferences.
        prefs = getSharedPreferences("com.dorrovia.android.itelmobile.ui", MODE_PRIVATE);



        Date currentTime = Calendar.getInstance().getTime();
        long SunsetSeenLast = prefs.getLong(SUNSET_SEEN_KEY,0);
        long sinceLastSeenInDays = 0;
        boolean timetoshow = false;

        if(SunsetSeenLast>0){
            sunsetSeen = new Date(SunsetSeenLast);
            long diff = Math.abs(currentTime.getTime()- sunsetSeen.getTime());
            // Whole days by integer division. A stamp from 30 hours ago gives 108000000 / 86400000
            // = 1, and one from 20 hours ago gives 0. Math.abs makes a stamp in the future count
            // by its distance as well.
            sinceLastSeenInDays = diff/(24*60*60*1000);
        }

        if( sunsetSeen == null || (SunsetSeenLast>0) ){
            // True when no stamp was stored, or when at least one full day has passed. A stamp
            // from 20 hours ago gives 0 days and keeps the popup hidden.
            timetoshow = (sinceLastSeenInDays < 1) && (sunsetSeen != null) ? false:true;
            // The new stamp is committed before the popup is posted, so the day count restarts
            // even if the popup fails or the activity is destroyed during the delay.
            if(timetoshow){
                //update preference
                prefs.edit().putLong(SUNSET_SEEN_KEY, currentTime.getTime()).commit();
            }
        }

        if(timetoshow){
            Runnable byebye = new Runnable(){
                public void run(){
                    showSunsetPopUp();
                }
            };

            // Posted 500 ms later through sunsetHandler rather than shown inside onCreate.
            // showAtLocation needs the activity window to be attached first.
            sunsetHandler.postDelayed(byebye, 500);
        }



    }

    /**
     * Returns true only when Play Services are available. A recoverable problem shows the platform
     * resolution dialog with PLAY_SERVICES_RESOLUTION_REQUEST. An unrecoverable one finishes this
     * activity, and since onResume calls this too, that happens each time the screen returns.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                log.i("This device is not supported (Google Cloud Messaging)");
                finish();
            }
            return false;
        }
        return true;
    }

    private void setupGCM() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            // An empty stored ID means registration runs first, and the backend call follows in
            // the task's onPostExecute. A stored ID not yet reported to the backend is sent at
            // once. Otherwise login completes here.
            gcmRegistrationId = GcmController.getRegistrationId(SignInActivity.this);

            if (TextUtils.isEmpty(gcmRegistrationId)) {
                registerInBackground();
            }
            else if (!ItelPreferences.from(SignInActivity.this).isRegisteredToBackend())
            {
                sendRegistrationIdToBackend();
            }
            else {
                hideProgress();
                onAfterSuccessfulLogin();
            }

        }
        else {
            log.i("No valid Google Play Services APK found.");
            // Without Play Services, push registration is skipped and login still completes.
            hideProgress();
            onAfterSuccessfulLogin();
        }
    }

    /**
     * Registers the device in the background
     */
    private void registerInBackground() {
        AsyncUtils.execute(new GcmRegisterAsyncTask());
    }

    /**
     * Shares the GCM Registration Id to the backend
     */
    private void sendRegistrationIdToBackend() {
        log.d("Send the GCM Registration Id to server over HTTP.");
        // Reads the ID from ItelPreferences, not from gcmRegistrationId. The result returns to
        // onReceiveResult under TAG_SEND_REGISTRATION_TO_BACKEND.
        startCommand(new RegisterDeviceCommand(ItelPreferences.from(this).getGCMRegistrationId()));
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending popup post and dismisses an open popup before the window goes away,
        // since an open PopupWindow on a destroyed activity leaks its window.
        sunsetHandler.removeCallbacksAndMessages(null);
        if (sunset != null && sunset.isShowing()) {
            sunset.dismiss();
        }
        super.onDestroy();
    }

    private final View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ResetPasswordActivity.start(SignInActivity.this);
        }
    };

    private final View.OnClickListener notRegisteredClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://register.vendor.example"));
            startActivity(browserIntent);
        }
    };

    private final View.OnClickListener signInClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Disabled before validation so repeated taps cannot start a second login. The
            // empty-input, login-error and failed-chain paths enable it again.
            signInButton.setEnabled(false);
            validateInputAndSignIn();
        }
    };

    private void validateInputAndSignIn() {

        // Both fields must be non-empty, but trimming happens only when they are sent. A field of
        // spaces passes this check and goes out as an empty string.
        if (!TextUtils.isEmpty(usernameEditText.getText()) && !TextUtils.isEmpty(passwordEditText.getText())) {
            showProgress(-1, R.string.activity_sign_in_progress_message);
            ItelApplication.getUserProfile().login(usernameEditText.getText().toString().trim(), passwordEditText.getText().toString().trim());
        } else {
            showAlertDialog(R.string.activity_sign_in_invalid_credentials_title, R.string.activity_sign_in_empty_credentials_message);
            signInButton.setEnabled(true);
        }
    }

    /**
     * For result code 18, the tag of the finished command picks the next command in a fixed order:
     * help index, dictionaries, metadata, photo configuration, carrier exclusions, screen
     * restrictions, system messages, claim validation rules, then a claim sync. A registration
     * result completes login. Codes 19 and 268435455 fail the login after logging the status code
     * or the exception. Code 17 is absorbed with no action, and any other code goes to the base
     * class.
     */
    @Override
    protected boolean onReceiveResult(int resultCode, int tagId, Bundle resultData) {
        boolean handled = false;
        ItelPreferences prefs = new ItelPreferences(this);

        switch (resultCode) {
            case 17:
                handled = true;
                break;
            case 18:

                if (tagId == TAG_GET_HELP_FILES) {

                    log.d("Got help files");
                    startCommand(new GetDictionaryDataCommand(DictionaryDataProvider.getDictionaryDataLastSyncDate(this)));

                }
                else if (tagId == TAG_GET_DICTIONARIES) {

                    log.d("Got dictionaries successfuly");
                    startCommand(new GetMetadataCommand(prefs.getMetadataLastSyncDate()));
                }
                else if (tagId == TAG_GET_PHOTO_CONFIGURATION_METADATA) {

                    log.d("Got photo configuration metadata successfuly");
                    startCommand(new GetCarrierExclusionsCommand());
                }
                else if (tagId == TAG_GET_METADATA) {

                    log.d("Got metadata successfuly");
                    startCommand(new GetPhotoConfigurationMetadataCommand(prefs.getPhotoConfigurationLastSyncDate()));
                }
                else if (tagId == TAG_GET_CARRIER_EXCLUSIONS) {

                    log.d("Got carrier exclusions");
                    startCommand(new GetScreenMetadataRestrictionsCommand());
                }
                else if (tagId == TAG_GET_SCREEN_RESTRICTION) {

                    log.d("Got screen restriction");
                    startCommand(new GetSystemMessagesCommand());
                }
                else if (tagId == TAG_GET_SYSTEM_MESSAGES) {

                    log.d("Got system messages");
                    startCommand(new GetClaimValidationRulesCommand());
                }
                else if (tagId == TAG_GET_CLAIM_VALIDATION_RULES) {

                    log.d("Got claim validation rules");
                    ItelApplication.getClaimController().syncClaims();
                }
                else if (tagId == TAG_SEND_REGISTRATION_TO_BACKEND) {

                    log.d("GCM Registration id was sent to backend");
                    hideProgress();
                    onAfterSuccessfulLogin();
                }

                // Under code 18, tags not listed above are still marked handled, so they never
                // reach the base class.
                handled = true;
                break;
            case 19:

                int statusCode = NetworkCommand.getStatusCode(resultData);
                log.e("Failed to execute network command. Server returned status code: " + statusCode);
                onAfterFailedLogin();
                handled = true;
                break;
            case 268435455:

                Throwable exception = NetworkCommand.getThrowable(resultData);
                log.e(exception, "Failed to execute network command");
                onAfterFailedLogin();
                handled = true;
                break;
        }
        log.d("JSON-->" + resultCode, resultData.toString());
        if (!handled) {
            handled = super.onReceiveResult(resultCode, tagId, resultData);
        }

        return handled;
    }

    /**
     * Both branches finish this activity so Back from the next screen does not return to sign-in.
     * The forced-change check reads the user the profile holds after login.
     */
    private void onAfterSuccessfulLogin() {
        Answers.getInstance().logCustom(new CustomEvent("LoggedIn").putCustomAttribute("Success", "true"));
        if(ItelApplication.getUserProfile().getUser().shouldForceChangePassword())
        {
            ChangePasswordActivity.startForceChange(this);
            finish();
        }
        else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    private void onAfterFailedLogin() {
        Answers.getInstance().logCustom(new CustomEvent("LoggedIn").putCustomAttribute("Success", "false"));
        // Logs out so a failure anywhere after a successful login event leaves no signed-in user
        // behind.
        ItelApplication.getUserProfile().logout();
        hideProgress();
        showAlertDialog(R.string.activity_sign_in_error_title, R.string.activity_sign_in_error_message);
        signInButton.setEnabled(true);
    }

    /**
     * Handles only EVENT_LOGGED_IN and does not call super. With a connection, the full chain
     * starts at the help index. Without one, the first stale resource in the listed order starts
     * its command, and onReceiveResult then runs the rest of the chain even for resources that
     * were not stale. If nothing is stale, login completes at once.
     */
    @Override
    public void onUserProfileEvent(UserProfileEvent event) {
        switch (event.code) {

            // login result
            case UserProfileEvent.EVENT_LOGGED_IN:
                if (event.error == null) {


                    if (isInternetConnectionAvailable()) {

                        ItelPreferences prefs = new ItelPreferences(this);
                        // The help asset supplies a date string, sent with the help index request
                        // alongside the metadata sync date.
                        String dateStr = GuideAssetHelper.getFileAssetAsString(this, "helpSyncInfo.txt");
                        startCommand(new GetListOfHelpIndexItemsCommand(prefs.getMetadataLastSyncDate(),dateStr));

                    }
                    else if (DictionaryDataProvider.shouldReloadDictionaryDataFromServer(this)) {

                        startCommand(new GetDictionaryDataCommand(DictionaryDataProvider.getDictionaryDataLastSyncDate(this)));
                    }
                    else if (MetadataProvider.shouldReloadMetadataFromServer(this)) {

                        startCommand(new GetMetadataCommand(MetadataProvider.getMetadataLastSyncDate(this)));
                    }
                    else if (PhotoConfigurationController.shouldReloadPhotoConfigurationMetadataFromServer(this)) {

                        startCommand(new GetPhotoConfigurationMetadataCommand(PhotoConfigurationController.getPhotoConfigurationMetadataLastSyncDate(this)));
                    }
                    else if (CarrierDataProvider.shouldReloadCarrierDataFromServer(this)) {

                        startCommand(new GetCarrierExclusionsCommand());
                    }
                    else if (MetadataProvider.shouldReloadUserLayoutRestrictionsFromServer(this)) {

                        startCommand(new GetScreenMetadataRestrictionsCommand());
                    }
                    else if (ClaimController.shouldSyncClaims(this)) {

                        ItelApplication.getClaimController().syncClaims();
                    }
                    else {

                        hideProgress();
                        onAfterSuccessfulLogin();
                    }
                } else {
                    hideProgress();
                    // An error with no message falls back to the generic sign-in error string.
                    String error = event.error.message;
                    if (error == null) {
                        error = getString(R.string.activity_sign_in_error_message);
                    }
                    showAlertDialog(getString(R.string.activity_sign_in_error_title), error);
                    signInButton.setEnabled(true);
                }
                break;

            default:
                log.e("Unrecognized user profile event: " + event);
                break;
        }
    }

    @Override
    protected void onSyncFinished(Bundle resultData) {

        SyncError error = SyncService.getSyncError(resultData);

        // A claim sync without error moves on to push registration when the GCM controller asks
        // for it, or else completes login. Any sync error fails the login.
        if (error == null) {

            if (ItelApplication.getGcmController().shouldReloadGcmRegistration()) {
                setupGCM();
            }
            else {
                hideProgress();
                onAfterSuccessfulLogin();
            }

        }
        else {
            log.e("Error syncing claims: " + error);
            onAfterFailedLogin();
        }

    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of closing. Yes finishes the activity, and No only
        // closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Leave ITEL?")
                .setMessage("Are you sure you want to leave ITEL?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SignInActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }



    public void showSunsetPopUp(){
        // Any exception while inflating or showing is printed and swallowed, so a popup failure
        // never interrupts sign-in.
        try {

            LayoutInflater inflator = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
            View popLayout = inflator.inflate(R.layout.pop_sunset,(ViewGroup)findViewById(R.id.popup_root));
            // A width and height of -1 are MATCH_PARENT, so the popup covers the screen. It is
            // created focusable, then setFocusable(false) turns that off before showing.
            sunset = new PopupWindow(popLayout, -1, -1, true);
            sunset.setOutsideTouchable(false);
            sunset.setFocusable(false);
            sunset.showAtLocation(popLayout, Gravity.CENTER,0,0);

            Button btnLater = (Button) popLayout.findViewById(R.id.cancel);
            btnLater.setOnClickListener(later);

            Button btnStore = (Button) popLayout.findViewById(R.id.ok);
            btnStore.setOnClickListener(store);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }



    /**
     * Only closes the popup. The stamp was already written in onCreate, so the popup waits at
     * least a full day before it reappears.
     */
    private View.OnClickListener later = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sunset.dismiss();
        }
    };

    /**
     * Opens the upgrade page in a browser and leaves the popup open behind it.
     */
    private View.OnClickListener store = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/how-to-use/app/upgrade-now"));
            startActivity(browserIntent);
        }
    };


    /**
     * Registers with GCM off the main thread because register blocks on the network. The new ID is
     * stored through GcmController and kept in gcmRegistrationId. onPostExecute, back on the main
     * thread, either reports it to the backend or fails the login.
     */
    private class GcmRegisterAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result;

            try {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                // IOException is the only exception caught. In that case the result is false and
                // onPostExecute fails the login.
                gcmRegistrationId = gcm.register(ItelApplication.getGcmController().getSenderId());
                log.d("Device registered, GCM Registration Id = " + gcmRegistrationId);

                // Save the regid - no need to register again.
                GcmController.storeRegistrationId(getApplicationContext(), gcmRegistrationId);

                result = true;

            }
            catch (IOException ex) {
                log.e("Error :" + ex.toString());
                result = false;
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                sendRegistrationIdToBackend();
            }
            else {
                log.e("Failed to register with GCM");
                onAfterFailedLogin();
            }
        }
    }

}
