/*
 * Signs a user in with a POST of username and password, then rebuilds local state from the LogOn
 * response. parseJsonEntity first handles a user who is already logged on: a different user's data
 * is cleared, while the same user's row is deleted so it can be inserted fresh. It then
 * initialises encryption from the password and the returned SDEK, inserts the user row, and merges
 * that user's camera configs by position. Finally it stores the app token, user id and login in
 * preferences and copies id, SDEK, login and password into the result bundle for the static
 * getters.
 */
package com.dorrovia.android.itelmobile.network.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.db.utils.ContentUtils;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.model.UserCameraConfig;
import com.dorrovia.android.itelmobile.network.JsonNetworkCommand;
import com.dorrovia.android.itelmobile.network.NetworkCommand;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;
import com.dorrovia.android.itelmobile.user.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SignInCommand extends JsonNetworkCommand {

    private static final String METHOD_PATH = "LogOn";

    private static final String NAMESPACE = SignInCommand.class.getName();

    /**
     * Class-name prefixes keep these keys distinct from keys that other commands put in a result
     * bundle.
     */
    private static final String USER_ID = NAMESPACE + ".USER_ID";
    private static final String USER_SDEK = NAMESPACE + ".USER_SDEK";
    private static final String USER_LOGIN = NAMESPACE + ".USER_LOGIN";
    private static final String USER_PASSWORD = NAMESPACE + ".USER_PASSWORD";

    private String username;
    private String password;

    public SignInCommand(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected NetworkCommand.RequestType getRequestType() {
        return NetworkCommand.RequestType.POST;
    }

    @Override
    protected String getRequestPath() {
        return METHOD_PATH;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Username is written first, then password, matching the two reads in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(password);
    }

    public static final Parcelable.Creator<SignInCommand> CREATOR
    = new Parcelable.Creator<SignInCommand>() {

        @Override
        public SignInCommand[] newArray(int size) {
            return new SignInCommand[size];
        }

        @Override
        public SignInCommand createFromParcel(Parcel source) {
            return new SignInCommand(source.readString(), source.readString());
        }
    };

    @Override
    protected void toJsonEntityNameValueParameters(Map<String, Object> params) {
        params.put("username", username);
        params.put("password", password);
    }

    /**
     * Returns 18 only when the body yields a LogOnResult object. Gson returns null for an empty
     * body, and a missing LogOnResult leaves user null. Either case returns 20 without touching
     * preferences, the database or the bundle.
     */
    @Override
    protected int parseJsonEntity(Context context, String json, Bundle result) {
        // the response carries the user's data encryption key and app token, so it is not logged
        log.d("Login result received");
        SignInResult loginResult = GsonHolder.GSON.fromJson(json, SignInResult.class);
        int responseCode = 18;
        if (loginResult != null && loginResult.user != null) {
            ItelPreferences preferences = ItelPreferences.from(context);
            ContentResolver contentResolver = context.getContentResolver();

            // Only runs when a user was logged on before; a first sign-in skips both branches.
            if (preferences.isUserLoggedOn()) {
                log.d("App has previously logged in user");
                final long lastUserId = preferences.getLoggedInUserId();
                // Compares the server's user id with the stored one. For example, stored 42 and
                // incoming 57 clears all user data, while stored 42 and incoming 42 deletes only
                // that user's row.
                if (loginResult.user.getUserId() != lastUserId) {
                    log.d("Previously logged in user is different, clearing");
                    UserProfile.clearUserData(context);
                } else {
                    log.d("Logging in with the same one");
                    // A failed delete is only logged, and sign-in continues to the insert below.
                    try {
                        int deleted = contentResolver.delete(ItelContract.content("user"), "user_id=?", new String[]{ String.valueOf(loginResult.user.getUserId()) });
                        log.d("deleted " + deleted + " user record (id=" + loginResult.user.getUserId() + ")");
                    } catch (Exception e) {
                        log.e(e.getMessage());
                    }

                }
            }

            final ItelApplication application = ItelApplication.from(context);
            application.getUserProfile().initEncryption(password, loginResult.user.sdek);

            ContentValues userCV = loginResult.user.getContentValues();

            // The local row id is taken from the last path segment of the returned URI. This row
            // id, not the server user id, is what links the camera configs to the user.
            Uri userUri = contentResolver.insert(ItelContract.content("user"), userCV);
            long userId = Long.parseLong(userUri.getLastPathSegment());

            insertOrUpdateUserCameraConfigValues(context, loginResult.user, userId);

            // The three setters are chained on one editor and written together by a single
            // commitSync.
            ItelPreferences.Editor ourEditor = new ItelPreferences(context).edit();
            ourEditor.setItelClientAppToken(loginResult.user.getAppToken())
                .setLoggedInUserId(loginResult.user.getUserId())
                .setLoggedInUserLogin(loginResult.user.getLogin());
            ourEditor.commitSync();

            // The bundle carries the server user id, the SDEK, and the login and password as
            // entered. The static getters below read them back.
            result.putLong(USER_ID, loginResult.user.getUserId());
            result.putString(USER_SDEK, loginResult.user.sdek);
            result.putString(USER_LOGIN, username);
            result.putString(USER_PASSWORD, password);
        } else {
            responseCode = 20;
        }
        return responseCode;
    }

    /**
     * Gson target for the response. The user is read from the "LogOnResult" key.
     */
    private static class SignInResult {
        @SerializedName("LogOnResult")
        UserWithSdek user;
    }

    /**
     * Adds to User the SDEK value read from the "SDEK" key. Only sign-in uses it, to initialise
     * encryption and fill the result bundle.
     */
    private static class UserWithSdek extends User {
        @SerializedName("SDEK")
        String sdek;
    }

    /**
     * Merges configs by position for one user row. Each config is tagged with the local user row
     * id and mapped by its position. Stored configs of that user whose position is in the map get
     * an update and are removed from the map, and the remainder are bulk-inserted. Example:
     * incoming positions "A" and "B" with stored "A" give an update for A and an insert for B.
     * With repeated positions, the last config wins.
     */
    private static void insertOrUpdateUserCameraConfigValues(Context context, User user, long rowUserId) {
        if (user.getCameraConfigs() != null) {

            List<ContentValues> cameraConfigsCV = new ArrayList<ContentValues>(user.getCameraConfigs().size());
            Map<String, ContentValues> tmpUserCameraConfigsCV = new HashMap<String, ContentValues>(user.getCameraConfigs().size());
            for (UserCameraConfig config : user.getCameraConfigs()) {
                ContentValues configCV = config.getContentValues();
                configCV.put("user_camera_config_user_id", rowUserId);
                cameraConfigsCV.add(configCV);
                tmpUserCameraConfigsCV.put(config.getPosition(), configCV);
            }

            ContentResolver contentResolver = context.getContentResolver();
            Uri userCameraConfigsTable = ItelContract.contentNoNotify("user_camera_config");
            Cursor c = contentResolver.query(ItelContract.content("user_camera_config"),
                    new String[] { "user_camera_config_position", "user_camera_config_user_id" },
                    "user_camera_config_user_id = ?", new String[] { rowUserId + "" }, null);
            // With a null cursor no updates are queued and every config is inserted.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(c != null ? c.getCount() : 0);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String pos = c.getString(c.getColumnIndex("user_camera_config_position"));
                        if (tmpUserCameraConfigsCV.containsKey(pos)) {
                            ops.add(ContentProviderOperation.newUpdate(userCameraConfigsTable)
                                    .withValues(tmpUserCameraConfigsCV.get(pos))
                                    .withSelection("user_camera_config_user_id = ? and user_camera_config_position = ?",
                                            new String[]{ rowUserId + "", pos }).build());
                            // Removing the matched position keeps it out of the bulk insert that
                            // follows.
                            tmpUserCameraConfigsCV.remove(pos);
                        }
                        c.moveToNext();
                    }
                }
                c.close();
            }
            if (tmpUserCameraConfigsCV.size() > 0) {
                // new records
                contentResolver.bulkInsert(userCameraConfigsTable,
                        tmpUserCameraConfigsCV.values().toArray(new ContentValues[tmpUserCameraConfigsCV.size()]));
            }
            // apply batch for updates
            ContentUtils.applyBatch(contentResolver, "com.dorrovia.android.itelmobile.provider", ops, 0);

        }
    }

    /**
     * An expired-token reply during sign-in goes through the same handling as any other failed
     * reply, not the base class's token-expired path.
     */
    @Override
	protected int handleTokenExpiredHttpResponse(Context context, HttpResponse httpResponse, Bundle result
			) throws IOException {
    	return handleFailedHttpResponse(context, httpResponse, result);
	}

	/**
	 * Returns -1 when the bundle holds no user id, as after a failed sign-in. The string getters
	 * below return null in that case.
	 */
	public static final long getUserId(Bundle resultBundle) {
        return resultBundle.getLong(USER_ID, -1);
    }

    public static final String getUserSdek(Bundle resultBundle) {
        return resultBundle.getString(USER_SDEK);
    }

    public static final String getUserLogin(Bundle resultBundle) {
        return resultBundle.getString(USER_LOGIN);
    }

    public static final String getUserPassword(Bundle resultBundle) {
        return resultBundle.getString(USER_PASSWORD);
    }

}
