/*
 * Handles push-registration bookkeeping: it requires a non-empty sender id from resources, keeps
 * the registration id and the app version it was stored under in ItelPreferences, and reports when
 * registration must be redone. It listens for logout events from the user profile and, on a
 * user-driven logout, starts an UnregisterDeviceCommand with the stored registration id. The
 * static getRegistrationId and storeRegistrationId work as a pair: the version written by the
 * second is checked by the first.
 */
package com.dorrovia.android.itelmobile.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.network.api.UnregisterDeviceCommand;
import com.dorrovia.android.itelmobile.user.UserProfile;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

/**
 * Responsible for device registration in GCM
 */
public class GcmController {

    private static final ItelLogger log = ItelLogger.getLogger();

    private final ItelApplication context;
    private final String senderId;

    public GcmController(ItelApplication context){
        this.context = context;
        senderId = context.getResources().getString(R.string.itel_gcm_sender_id);
        if (TextUtils.isEmpty(senderId)) {
            throw new IllegalStateException("Sender id can't be empty. Get project number from Google Developer Console and " +
                    "set this parameter in config file.");
        }
        ItelApplication.getUserProfile().addEventListener(userProfileEventListener);
    }

    /**
     * Builds a new config on each call, carrying the client app token read from preferences at
     * that moment.
     */
    private NetworkCommandConfig getNetworkCommandConfig() {
        ItelPreferences prefs = new ItelPreferences(context);
        String appToken = prefs.getItelClientAppToken();
        NetworkCommandConfig config = new NetworkCommandConfig(null, false);
        config.setAppToken(appToken);
        return config;
    }

    private final UserProfile.UserProfileEventListener userProfileEventListener = new UserProfile.UserProfileEventListener() {
        @Override
        public void onUserProfileEvent(UserProfileEvent event) {
            switch (event.code){
                case UserProfileEvent.EVENT_LOGOUT:{
                    // The event data is unboxed as a Boolean, and unregistering happens only when
                    // it is true.
                    Boolean userAction = (Boolean) event.data;
                    if (userAction) {
                        startCommand(new UnregisterDeviceCommand(ItelPreferences.from(context).getGCMRegistrationId()));
                    }
                    break;
                }
            }
        }
    };

    /**
     * True when the backend registration flag is false or the stored id is empty. It reads the raw
     * stored id, so it does not apply the version check done by getRegistrationId.
     */
    public boolean shouldReloadGcmRegistration(){
        return !ItelPreferences.from(context).isRegisteredToBackend() ||
                ItelPreferences.from(context).getGCMRegistrationId().isEmpty();
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Returns the stored id only if it is non-empty and was stored under the current versionName.
     * In every other case it returns an empty string. For example, an id stored under "1.2" is
     * rejected once the app reports "1.3".
     */
    public static String getRegistrationId(Context context){
        String registrationId = ItelPreferences.from(context).getGCMRegistrationId();
        log.e("Get Registration Id: " + registrationId);
        if (TextUtils.isEmpty(registrationId)) {
            log.d("Registration not found.");
            return "";
        }

        // If the app version changed since registration, the stored registration ID is discarded.
        String registeredVersion = ItelPreferences.from(context).getApplicationVersion();
        String currentVersion = getApplicationVersion(context);
        if (!TextUtils.equals(registeredVersion, currentVersion)) {
            log.e("Application version was changed from " + registeredVersion + " to " + currentVersion);
            return "";
        }
        return registrationId;
    }

    /**
     * Writes the current versionName together with the id, each committed synchronously, so that
     * getRegistrationId can later detect an app upgrade.
     */
    public static void storeRegistrationId(Context context, String registrationId) {
        String applicationVersion = getApplicationVersion(context);
        ItelPreferences.from(context).edit().setApplicationVersion(applicationVersion).commitSync();
        ItelPreferences.from(context).edit().setGCMRegistrationId(registrationId).commitSync();
    }

    /**
     * Reads the versionName of this app's own package and wraps a lookup failure in a
     * RuntimeException.
     */
    private static String getApplicationVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Starts the given command with a config built fresh from current preferences.
     */
    private final <T extends NetworkCommand> void startCommand(T command){
        command.start(context, getNetworkCommandConfig());
    }
}
