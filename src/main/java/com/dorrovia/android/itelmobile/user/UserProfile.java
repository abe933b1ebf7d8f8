/*
 * Keeps the signed-in user's session. It starts sign-in, password and settings network commands,
 * turns their results into UserProfileEvents posted to listeners through a main-thread Handler,
 * and holds the loaded User along with its key material. Online login sends a SignInCommand; its
 * result comes back through resultListener, which loads the User on a background AsyncTask.
 * Offline login instead checks the password against a salted hash in ItelPreferences and derives
 * the master key locally. initEncryption writes the hash, the salts and the encrypted SDEK that
 * offline login, password change and getUserSdekKey later read, and each user load starts a timer
 * that calls logout when it runs out.
 */
package com.dorrovia.android.itelmobile.user;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.model.SamplePhotoController;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.network.ItelResultReceiver;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.network.api.ChangePasswordCommand;
import com.dorrovia.android.itelmobile.network.api.ResetPasswordCommand;
import com.dorrovia.android.itelmobile.network.api.SetNewPasswordCommand;
import com.dorrovia.android.itelmobile.network.api.SignInCommand;
import com.dorrovia.android.itelmobile.network.api.UpdateUserSettingsCommand;
import com.dorrovia.android.itelmobile.network.api.braintree.GetPaymentTokenCommand;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import static com.dorrovia.android.itelmobile.user.UserProfileEvent.EVENT_CHANGE_PASSWORD;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.EVENT_LOGGED_IN;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.EVENT_LOGOUT;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.EVENT_RESET_PASSWORD;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.EVENT_SET_NEW_PASSWORD;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.EVENT_UPDATE;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.failed;
import static com.dorrovia.android.itelmobile.user.UserProfileEvent.succeeded;
import static com.dorrovia.android.itelmobile.utils.EncryptionUtils.decrypt;
import static com.dorrovia.android.itelmobile.utils.EncryptionUtils.encrypt;
import static com.dorrovia.android.itelmobile.utils.EncryptionUtils.generateSalt;
import static com.dorrovia.android.itelmobile.utils.EncryptionUtils.getHash;
import static com.dorrovia.android.itelmobile.utils.EncryptionUtils.getSecretKey;

public class UserProfile {

    @SuppressWarnings("UnusedDeclaration")
    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * Listeners to user profile events
     */
    private final List<UserProfileEventListener> userProfileEventListeners = new LinkedList<UserProfileEventListener>();
    /**
     * UI thread handler to post events
     */
    private static final Handler uiHandler = new Handler();
    /**
     * Separate static Handler used only for the session timer, so stopUserSessionDurationTracking
     * can remove the timer runnable without touching posted events. Both handlers use the
     * no-argument constructor, so they bind to the Looper of the thread that initializes this
     * class.
     */
    private static final Handler userSessionTrackingHandler = new Handler();
    /**
     * Held in a single field because removeCallbacks matches by identity; a new Runnable built on
     * each call could not be cancelled later.
     */
    private final Runnable userSessionDurationTrackingRunnable = new Runnable() {
        @Override
        public void run() {
            userSessionDurationExpired();
        }
    };
    /**
     * Tag ids for commands
     */
    private static final int TAG_SIGN_IN = getTagId(SignInCommand.class);
    /**
     * Each tag is the id ItelResultReceiver.getIdForTag gives for a command's class name, and
     * onReceiveResult compares the incoming tag with these fields to tell which command a result
     * belongs to.
     */
    private static final int TAG_RESET_PASSWORD = getTagId(ResetPasswordCommand.class);
    private static final int TAG_CHANGE_PASSWORD = getTagId(ChangePasswordCommand.class);
    private static final int TAG_SET_NEW_PASSWORD = getTagId(SetNewPasswordCommand.class);
    private static final int TAG_UPDATE_USER_SETTINGS = getTagId(UpdateUserSettingsCommand.class);
    /**
     * Application context
     */
    private final Context context;
    /**
     * Result receiver to handle network commands
     */
    private ItelResultReceiver resultReceiver = null;

    /**
     * Result listener for user profile commands
     */
    private final ItelResultReceiver.ResultListener resultListener = new ItelResultReceiver.ResultListener() {
        @Override
        public void onReceiveResult(int resultCode, int tag, Bundle data) {
            // Dispatches on resultCode first and then on tag. A code not listed here, or a tag
            // matching none of the five fields, posts no event, so any listener waiting for it
            // hears nothing.
            switch (resultCode) {
                // For code 18, each command's result is read back from data through that command
                // class's static helpers.
                case 18:
                    if (tag == TAG_SIGN_IN) {
                        log.d("Signed in successfuly");
                        // Sign-in yields only a user id; the User is read on a background task,
                        // and EVENT_LOGGED_IN is posted only after that task finishes in
                        // onPostExecute.
                        long userId = SignInCommand.getUserId(data);
                        AsyncUtils.execute(new LoadUserAsyncTask(), userId);
                    } else if (tag == TAG_RESET_PASSWORD) {
                        boolean isSuccessful = ResetPasswordCommand.isSuccessful(data);
                        // The boolean is sent as the event data on a succeeded event, so a false
                        // result still reaches listeners with a null error, and they must check
                        // data.
                        postEvent(succeeded(EVENT_RESET_PASSWORD, isSuccessful));

                    } else if (tag == TAG_CHANGE_PASSWORD) {
                        boolean isSuccessful = ChangePasswordCommand.isSuccessful(data);
                        // On success the password hash is recomputed with the existing password
                        // salt, and the master key is derived again from the new password and the
                        // unchanged master key salt. The in-memory SDEK is then encrypted again
                        // under that key. Without this step, offline login with the new password
                        // would pass the hash check but derive a key that does not match the
                        // stored SDEK.
                        if (isSuccessful) {
                            String newPassword = ChangePasswordCommand.getNewPassword(data);
                            ItelPreferences prefs = ItelPreferences.from(context);
                            prefs.edit()
                                    .setUserPasswordHash(getHash(newPassword, prefs.getUserPasswordSalt()))
                                    .commitSync();
                            String masterKeySalt = prefs.getUserMasterKeySalt();
                            userMasterKey = getSecretKey(newPassword, masterKeySalt);
                            saveEncryptedUserSdekKey(context, userMasterKey, userSdekKey);
                            // Clears the forced-change flag on the loaded user and saves it
                            // through saveAsync before the event is posted.
                            user.setShouldForceChangePassword(false);
                            user.saveAsync();
                            postEvent(succeeded(EVENT_CHANGE_PASSWORD, isSuccessful));
                        } else {
                            // Here a false result becomes a failed event with the generic message,
                            // unlike reset and set-new-password, which post a succeeded event
                            // carrying false.
                            postEvent(failed(EVENT_CHANGE_PASSWORD,
                                    context.getString(R.string.activity_change_password_error_message)));
                        }
                    } else if (tag == TAG_SET_NEW_PASSWORD) {
                        boolean isSuccessful = SetNewPasswordCommand.isSuccessful(data);
                        postEvent(succeeded(EVENT_SET_NEW_PASSWORD, isSuccessful));

                    } else if (tag == TAG_UPDATE_USER_SETTINGS) {
                        boolean isSuccessful = UpdateUserSettingsCommand.isSuccessful(data);
                        postEvent(succeeded(EVENT_UPDATE, isSuccessful));
                    }
                    break;

                // For code 19, the server status code read from data picks the message: 401
                // selects the invalid-credentials or input text, and any other status selects the
                // generic text. Example: a sign-in answered with 401 posts a failed
                // EVENT_LOGGED_IN with activity_sign_in_error_invalid_creds_message.
                case 19: {
                    int statusCode = NetworkCommand.getStatusCode(data);
                    log.e("Failed to execute network command. Server returned status code: "
                            + statusCode);

                    if (tag == TAG_SIGN_IN) {
                        int messageResId;
                        if (statusCode == 401) {
                            messageResId = R.string.activity_sign_in_error_invalid_creds_message;
                        } else {
                            messageResId = R.string.activity_sign_in_error_message;
                        }
                        postEvent(failed(EVENT_LOGGED_IN, context.getString(messageResId)));

                    } else if (tag == TAG_RESET_PASSWORD) {
                        int messageResId;
                        if (statusCode == 401) {
                            messageResId = R.string.activity_reset_password_error_invalid_creds_message;
                        } else {
                            messageResId = R.string.activity_reset_password_error_message;
                        }
                        postEvent(failed(EVENT_RESET_PASSWORD, context.getString(messageResId)));

                    } else if (tag == TAG_CHANGE_PASSWORD) {
                        int messageResId;
                        if (statusCode == 401) {
                            // Change password and set new password share both message resources,
                            // so listeners can tell them apart only by event code.
                            messageResId = R.string.activity_change_password_error_input;
                        } else {
                            messageResId = R.string.activity_change_password_error_message;
                        }
                        postEvent(failed(EVENT_CHANGE_PASSWORD, context.getString(messageResId)));

                    } else if (tag == TAG_SET_NEW_PASSWORD) {
                        int messageResId;
                        if (statusCode == 401) {
                            messageResId = R.string.activity_change_password_error_input;
                        } else {
                            messageResId = R.string.activity_change_password_error_message;
                        }
                        postEvent(failed(EVENT_SET_NEW_PASSWORD, context.getString(messageResId)));

                    } else if (tag == TAG_UPDATE_USER_SETTINGS) {
                        // A settings update ignores the status code and always uses the same
                        // description text.
                        postEvent(failed(EVENT_UPDATE,
                                context.getString(R.string.activity_settings_error_message_description)));
                    }
                }
                break;

                // Code 20 posts the same per-tag failures with no status check, each using the
                // generic message for its command.
                case 20: {
                    log.d("UserProfile: received failed to handle response status");
                    if (tag == TAG_SIGN_IN) {
                        postEvent(failed(EVENT_LOGGED_IN, context.getString(R.string.activity_sign_in_error_message)));
                    } else if (tag == TAG_RESET_PASSWORD) {
                        postEvent(failed(EVENT_RESET_PASSWORD, context.getString(R.string.activity_reset_password_error_message)));
                    } else if (tag == TAG_CHANGE_PASSWORD) {
                        postEvent(failed(EVENT_CHANGE_PASSWORD, context.getString(R.string.activity_change_password_error_message)));
                    } else if (tag == TAG_SET_NEW_PASSWORD) {
                        postEvent(failed(EVENT_SET_NEW_PASSWORD, context.getString(R.string.activity_change_password_error_message)));
                    } else if (tag == TAG_UPDATE_USER_SETTINGS) {
                        postEvent(failed(EVENT_UPDATE,
                                context.getString(R.string.activity_settings_error_message_description)));
                    }
                }
                break;

                // Code 21 ends the session through the public logout, so the EVENT_LOGOUT it posts
                // carries false as isLogOutByUser; nothing is posted when no user is loaded.
                case 21:
                    logout();
                    break;

                // This code carries a Throwable in data. It is logged and attached to the failed
                // event, so listeners can reach it through error.exception.
                case 268435455:
                    Throwable exception = NetworkCommand.getThrowable(data);
                    log.e(exception, "Failed to execute network command");
                    if (tag == TAG_SIGN_IN) {
                        postEvent(failed(EVENT_LOGGED_IN,
                                context.getString(R.string.activity_sign_in_error_message), exception));
                    } else if (tag == TAG_RESET_PASSWORD) {
                        postEvent(failed(EVENT_RESET_PASSWORD,
                                context.getString(R.string.activity_reset_password_error_message),
                                exception));
                    } else if (tag == TAG_CHANGE_PASSWORD) {
                        postEvent(failed(EVENT_CHANGE_PASSWORD,
                                context.getString(R.string.activity_change_password_error_message),
                                exception));
                    } else if (tag == TAG_SET_NEW_PASSWORD) {
                        postEvent(failed(EVENT_SET_NEW_PASSWORD,
                                context.getString(R.string.activity_change_password_error_message),
                                exception));
                    } else if (tag == TAG_UPDATE_USER_SETTINGS) {
                        postEvent(failed(EVENT_UPDATE,
                                context.getString(R.string.activity_settings_error_message_description),
                                exception));
                    }
                    break;
            }
        }
    };
    /**
     * Currently logged in user
     */
    private User user;
    /**
     * Key derived from the password and the master key salt; it encrypts and decrypts the SDEK
     * stored in preferences. It is set by initEncryption, by offline login and by a successful
     * password change.
     */
    private SecretKey userMasterKey;

    /**
     * Plaintext SDEK held in memory. It is filled directly by initEncryption and offline login, or
     * lazily by getUserSdekKey from the encrypted copy in preferences.
     */
    private String userSdekKey;

    /**
     * Adds a <b>UserProfileEventListener</b> if it hasn't been added earlier
     *
     * @param listener A listener to add
     */
    public void addEventListener(UserProfileEventListener listener) {
        // contains uses equals, so a listener added twice stays in the list once and is called
        // once per event.
        if (!userProfileEventListeners.contains(listener)) {
            userProfileEventListeners.add(listener);
        }
    }

    /**
     * Removes a <b>UserProfileEventListener</b>
     *
     * @param listener A listener to remove
     */
    public void removeEventListener(UserProfileEventListener listener) {
        userProfileEventListeners.remove(listener);
    }

    /**
     * Removes all <b>UserProfileEventListener</b>s
     */
    public void clearEventListeners() {
        userProfileEventListeners.clear();
    }

    /**
     * Events are never delivered inline; they run later on uiHandler's thread, after the current
     * call has returned. If no listener is registered when the event is posted, it is dropped
     * rather than queued. The list is read again when the runnable runs, so a listener removed in
     * between is not called.
     */
    private void postEvent(final UserProfileEvent event) {

        if (!userProfileEventListeners.isEmpty()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    for (UserProfileEventListener listener : userProfileEventListeners) {
                        listener.onUserProfileEvent(event);
                    }
                }
            });
        }
    }

    public UserProfile(Context context) {
        this.context = context;
    }

    /**
     * The offline path is chosen only from the connectivity manager's report; the credentials play
     * no part in the choice.
     */
    private boolean shouldPerformOfflineLogin() {
        return !ItelApplication.from(context).getConnectivityManager().isInternetConnectionAvailable();
    }

    /**
     * Starts an async login task. As a result <b>UserProfileEventListener</b> should
     * handle the <b>UserProfileEvent.EVENT_LOGGED_IN</b> event
     *
     * @param username A user login
     * @param password A user password
     * @throws IllegalStateException if the current instance of <b>UserProfile</b> is in wrong state
     */
    public void login(String username, String password) {
        // Login requires that no user is loaded, so a caller must log out before signing in again.
        if (user != null) {
            throw new IllegalStateException("User should be null at this point");
        }

        if (shouldPerformOfflineLogin()) {
            log.d("There is no network connection available. Trying to perform offline login");
            performOfflineLogin(username, password);
        } else {
            log.d("There is a network connection available. Performing online login");
            // The outcome arrives later in resultListener under TAG_SIGN_IN rather than as a
            // return value.
            startCommand(new SignInCommand(username, password));
        }
    }

    /**
     * Uses the same shared result receiver, but resultListener has no branch for this command's
     * tag, so no UserProfileEvent follows from it.
     */
    public void getToken() {
        startCommand(new GetPaymentTokenCommand());
    }

    /**
     * Succeeds only for the last user who logged in on this device: the typed password is hashed
     * with the stored password salt and compared with the stored hash. Example: the same login
     * with a wrong password gives the invalid-credentials message, a different login gives the
     * offline-not-available message, and no stored logged-on user gives the generic error.
     */
    private void performOfflineLogin(String login, String password) {
        ItelPreferences prefs = ItelPreferences.from(context);
        if (prefs.isUserLoggedOn()) {
            String lastUserLogin = prefs.getLoggedInUserLogin();
            String lastUserPasswordHash = prefs.getUserPasswordHash();
            String lastUserPasswordSalt = prefs.getUserPasswordSalt();
            String userPasswordHash = getHash(password, lastUserPasswordSalt);
            if (lastUserLogin.equals(login) && lastUserPasswordHash.equals(userPasswordHash)) {
                log.d("This is the last logged in user. Logging in...");
                String masterKeySalt = prefs.getUserMasterKeySalt();
                String encryptedSdek = prefs.getUserSdekKey();
                // The master key is derived from the typed password, not read from storage, and it
                // then decrypts the stored SDEK into memory.
                userMasterKey = getSecretKey(password, masterKeySalt);
                userSdekKey = decrypt(userMasterKey, encryptedSdek);
                long userId = prefs.getLoggedInUserId();
                // From here on, offline login follows the same load path as online login, ending
                // in EVENT_LOGGED_IN from onPostExecute.
                AsyncUtils.execute(new LoadUserAsyncTask(), userId);
            } else {
                log.d("This is not the last logged in user. Offline login failed");
                if (lastUserLogin.equals(login)) {
                    postEvent(failed(EVENT_LOGGED_IN,
                            context.getString(R.string.activity_sign_in_error_invalid_creds_message)));
                } else {
                    postEvent(failed(EVENT_LOGGED_IN,
                            context.getString(R.string.activity_sign_in_error_offline_login_is_not_available)));
                }
            }
        } else {
            log.d("There is no users logged in so far. Offline login failed");
            postEvent(failed(EVENT_LOGGED_IN,
                    context.getString(R.string.activity_sign_in_error_message)));
        }
    }

    /**
     * Clears all user data including persisted user preferences, user related content in the
     * database and sample photos
     *
     * @param context The application context
     */
    public static void clearUserData(Context context) {
        log.d("UserProfile: Clearing user data...");
        // Resets the claim controller, deletes database content, clears user preferences, and then
        // starts asynchronous removal of sample photos, in that order.
        ItelApplication.from(context).getClaimController().reset();
        clearDatabase(context);
        ItelPreferences.clearUserData(context);
        SamplePhotoController.clearSamplePhotosAsync(context);
    }

    private void clearUserData() {
        clearUserData(context);
    }

    private static void clearDatabase(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Passes a null selection and null arguments, so the rows removed are whatever the
        // provider deletes for the clearContent URI.
        resolver.delete(ItelContract.clearContent(), null, null);
    }

    /**
     * Marks the logout as not started by the user; logoutByUser passes true, and the flag travels
     * as the event data.
     */
    public void logout() {
        logout(false);
    }

    /**
     * Does nothing when no user is loaded, so repeated triggers such as the timer and code 21 post
     * at most one EVENT_LOGOUT. It clears the user and cancels the session timer but does not call
     * clearUserData, so stored preferences remain available for a later offline login.
     */
    private void logout(boolean isLogOutByUser) {
        if (isLoggedIn()) {
            if (user == null) {
                throw new IllegalStateException("User shouldn't be null at this point");
            }

            user = null;
            finishUserSession();
            postEvent(new UserProfileEvent(EVENT_LOGOUT, null, isLogOutByUser));   //logout event
        }
    }

    public void logoutByUser() {
        logout(true);
    }

    /**
     * Starts an async reset password task. As a result <b>UserProfileEventListener</b> should
     * handle the <b>UserProfileEvent.EVENT_RESET_PASSWORD</b> event
     *
     * @param username A user login
     * @throws IllegalStateException if the current instance of <b>UserProfile</b> is in wrong state
     */
    public void resetPassword(String username) {
        // Reset is allowed only while no user is loaded.
        if (user != null) {
            throw new IllegalStateException("User should be null at this point");
        }
        startCommand(new ResetPasswordCommand(username));
    }

    /**
     * Starts an async change password task. As a result <b>UserProfileEventListener</b> should
     * handle the <b>UserProfileEvent.EVENT_CHANGE_PASSWORD</b> event
     *
     * @param oldPassword A current user password
     * @param newPassword A new user password
     * @throws IllegalStateException if the current instance of <b>UserProfile</b> is in wrong state
     */
    public void changePassword(String oldPassword, String newPassword) {
        // Requires a loaded user, because the success branch in resultListener updates and saves
        // that user.
        if (user == null) {
            throw new IllegalStateException("User should not be null at this point");
        }
        startCommand(new ChangePasswordCommand(oldPassword, newPassword));
    }

    /**
     * Starts an async set new password task. As a result <b>UserProfileEventListener</b> should
     * handle the <b>UserProfileEvent.EVENT_SET_NEW_PASSWORD</b> event
     *
     * @param newPassword A new user password
     * @param resetCode   A received reset code
     * @param pinCode     A PIN code
     * @throws IllegalStateException if the current instance of <b>UserProfile</b> is in wrong state
     */
    public void changePasswordUsingPinCode(String newPassword, String resetCode, String pinCode) {
        // Set-new-password by PIN is allowed only while no user is loaded, the same rule as reset.
        if (user != null) {
            throw new IllegalStateException("User should be null at this point");
        }
        startCommand(new SetNewPasswordCommand(newPassword, resetCode, pinCode));
    }

    /**
     * Sends the current user's id with the settings map; the result is reported as EVENT_UPDATE.
     */
    public void update(Map<String, Object> userSettings) {
        startCommand(new UpdateUserSettingsCommand(user.getId(), userSettings));
    }

    /**
     * @return Currently logged in user or <b>null</b> if no users are logged in
     */
    public User getUser() {
        return user;
    }

    private void setUser(User user) {
        this.user = user;
    }

    /**
     * @return <b>true</b> if there is a user logged in, <b>false</b> otherwise
     */
    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * Reads the stored login without needing a UserProfile instance or a loaded user.
     */
    public static String lastLoggedInUsername(Context context) {
        ItelPreferences preferences = new ItelPreferences(context);
        return preferences.getLoggedInUserLogin();
    }

    /**
     * Every command started here shares one result receiver, so all results come back through
     * resultListener.
     */
    private <T extends NetworkCommand> void startCommand(final T command) {
        command.start(context, getNetworkCommandConfig());
    }

    /**
     * A fresh config is built for each command, so the client app token is reread from preferences
     * and a newly stored token is used by later commands.
     */
    private NetworkCommandConfig getNetworkCommandConfig() {
        ItelPreferences prefs = new ItelPreferences(context);
        String appToken = prefs.getItelClientAppToken();
        NetworkCommandConfig config = new NetworkCommandConfig(getResultReceiver(), false);
        config.setAppToken(appToken);

        return config;
    }

    /**
     * On the first call after userSdekKey is null, the stored SDEK is decrypted with
     * userMasterKey. A null or empty result throws IllegalStateException. Synchronized with the
     * block in initEncryption, so the key and the SDEK are read together as a pair.
     */
    public synchronized String getUserSdekKey() {
        if (userSdekKey == null) {
            ItelPreferences preferences = ItelPreferences.from(context);
            userSdekKey = decrypt(userMasterKey, preferences.getUserSdekKey());
        }
        if (TextUtils.isEmpty(userSdekKey)) {
            throw new IllegalStateException("SDEK key should be initialized");
        }
        return userSdekKey;
    }

    /**
     * Creates two new salts with generateSalt(32): one for the password hash that offline login
     * compares against, and one for deriving the master key. Preferences are committed
     * synchronously before the keys are set, so later reads see the same salts.
     */
    public void initEncryption(String password, String userSdekKey) {
        String masterKeySalt = generateSalt(32);
        String passwordSalt = generateSalt(32);
        String passwordHash = getHash(password, passwordSalt);

        log.d("UserProfile:initEncryption");
        ItelPreferences preferences = ItelPreferences.from(context);
        preferences.edit()
                .setUserPasswordHash(passwordHash)
                .setUserPasswordSalt(passwordSalt)
                .setUserMasterKeySalt(masterKeySalt)
                .commitSync();

        // Locks on this, like getUserSdekKey, so a concurrent reader never sees the new master key
        // alongside an old SDEK.
        synchronized (this) {
            this.userMasterKey = getSecretKey(password, masterKeySalt);
            this.userSdekKey = userSdekKey;
            saveEncryptedUserSdekKey(context, userMasterKey, userSdekKey);
        }
    }

    /**
     * Shared by initEncryption and the password-change branch; the SDEK is encrypted and then
     * stored with a synchronous commit.
     */
    private static void saveEncryptedUserSdekKey(Context context, SecretKey encryptionKey, String sdekKey) {
        String encryptedSdek = encrypt(encryptionKey, sdekKey);
        ItelPreferences prefs = ItelPreferences.from(context);
        prefs.edit().setUserSdekKey(encryptedSdek).commitSync();
    }

    /**
     * Cancels any pending timer first, so only one expiry is ever scheduled. A duration of zero or
     * less schedules nothing, and the session then lasts until an explicit logout. Example:
     * 1800000 ms logs as 30.000000 minutes and calls logout after that delay.
     */
    @SuppressLint("DefaultLocale")
    private void startUserSessionWithDuration(long userSessionDurationMillis) {
        log.d(String.format("UserProfile: Setting user session duration timer minutes: %f",
                userSessionDurationMillis / (1000 * 60f)));
        stopUserSessionDurationTracking();
        if (userSessionDurationMillis > 0) {
            userSessionTrackingHandler.postDelayed(userSessionDurationTrackingRunnable,
                    userSessionDurationMillis);
        }
    }

    private void finishUserSession() {
        log.d("UserProfile: Finish user session.");
        stopUserSessionDurationTracking();
    }

    /**
     * Expiry goes through the public logout, so the posted EVENT_LOGOUT reports false for
     * isLogOutByUser.
     */
    private void userSessionDurationExpired() {
        log.d("UserProfile: User session duration expired.");
        logout();
    }

    private void stopUserSessionDurationTracking() {
        userSessionTrackingHandler.removeCallbacks(userSessionDurationTrackingRunnable);
    }

    /**
     * Created on first use and reused for every command, so one listener handles all of this
     * instance's results.
     */
    private ItelResultReceiver getResultReceiver() {
        if (resultReceiver == null) {
            resultReceiver = new ItelResultReceiver();
            resultReceiver.setResultListener(resultListener, true);
        }
        return resultReceiver;
    }

    /**
     * Uses the fully qualified class name, so each command class maps to a single id from
     * ItelResultReceiver.getIdForTag.
     */
    protected static final int getTagId(Class<?> tag) {
        return getTagId(tag.getName());
    }

    protected static final int getTagId(String tag) {
        return ItelResultReceiver.getIdForTag(tag);
    }

    /**
     * Loads the User by id off the main thread. onPostExecute then runs on the main thread to
     * store the user, start the session timer and post EVENT_LOGGED_IN, in that order.
     */
    final class LoadUserAsyncTask extends AsyncTask<Long, Void, User> {

        @Override
        protected User doInBackground(Long... params) {
            // params[0] is the single user id passed to AsyncUtils.execute by either login path.
            return User.loadByUserId(context, params[0]);
        }

        @Override
        protected void onPostExecute(User user) {
            setUser(user);

            // The user's app token expiration value is used unchanged as the timer delay in
            // milliseconds.
            startUserSessionWithDuration(user.getAppTokenExpirationMillis());
            postEvent(succeeded(EVENT_LOGGED_IN));
        }
    }

    /**
     * This listener provides access to all events that are related to working with
     * <b>UserProfile</b>
     */
    public interface UserProfileEventListener {

        /**
         * Notifies about specific events that occured in the <b>UserProfile</b>
         *
         * @param event An occured event
         */
        void onUserProfileEvent(UserProfileEvent event);
    }
}
