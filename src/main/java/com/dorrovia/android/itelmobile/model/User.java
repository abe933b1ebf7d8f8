/*
 * Holds one user's profile in two forms: the server's JSON field names, mapped through Gson
 * @SerializedName, and a row in the local "user" table, reached through a ContentResolver. The
 * static load and loadByUserId find a row by local _id or by server user_id, build the object in
 * fromCursor and then attach that user's camera configs from UserCameraConfig.forUser, keyed by
 * the local _id. save and delete address the row by local _id and then act on the attached camera
 * configs, so the db id must be set before either is called. Camera configs added or removed here
 * are inserted or deleted in the database at once, while profile field changes are stored only
 * when save is called.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationController;
import com.dorrovia.android.itelmobile.utils.ReflectionUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Persistence uses the id, context and log members inherited from ItelDatabaseEntity.
 * getContentValues and fromCursor must list the same column names for a field to round-trip
 * through the table.
 */
public class User extends ItelDatabaseEntity
{
    public static final String DEFAULT_HISTORY_ACTIVITY_DAYS_KEY = "3";

    /**
     * Server id of the user, stored in the user_id column and separate from the inherited local
     * row id.
     */
    @SerializedName("Id")
    private long userId;
    @SerializedName("Login")
    private String login;
    @SerializedName("FirstName")
    private String firstName;
    @SerializedName("LastName")
    private String lastName;
    @SerializedName("Carrier")
    private String company;
    @SerializedName("ClaimOffice")
    private String office;
    @SerializedName("Phone")
    private String phoneNumber;
    @SerializedName("Fax")
    private String fax;
    @SerializedName("Email")
    private String email;
    @SerializedName("AlternativeEmail")
    private String alternativeEmail;
    @SerializedName("Token")
    private String appToken;
    /**
     * getAppTokenExpirationMillis scales this by 60 and then by 1000, treating it as minutes.
     */
    @SerializedName("TokenExpiration")
    private float appTokenExpiration;
    @SerializedName("NeedChangePassword")
    private boolean shouldForceChangePassword;
    /**
     * Kept as the raw string. getUserType and the is... checks map it to UserType on every call,
     * so null or unknown text yields UNKNOWN rather than an error.
     */
    @SerializedName("Type")
    private String userType;
    @SerializedName("UsePinReset")
    private boolean usePinToResetPassword;
    @SerializedName("PinDestination")
    private String pinDestination;
    @SerializedName("PhoneProvider")
    private String phoneProvider;
    /**
     * Boxed so an absent value stays null: fromCursor checks isNull instead of reading 0, and
     * getContentValues writes the null back.
     */
    @SerializedName("SyncInterval")
    private Float claimSyncInterval;
    @SerializedName("ActivityDays")
    private String historyActivityDays;
    @SerializedName("SavePicturesCameraRoll")
    private boolean shouldSavePicturesToCameraRoll;
    @SerializedName("HelpUrl")
    private String instructionsURL;
    @SerializedName("DMIOptInStatus")
    private String dmiOptInStatus;
    @SerializedName("CarrierID")
    private int carrierId;
    /**
     * Not part of the user table. load and loadByUserId fill it from the camera config table. It
     * stays null on a User that neither JSON nor a load filled, until addUserCameraConfig creates
     * a list.
     */
    @SerializedName("CameraConfigs")
    private List<UserCameraConfig> cameraConfigs;

    /**
     * Transient, so Gson skips it. Built lazily by getUserLayoutRestrictions and then cached for
     * the life of this object, so later preference changes are not seen.
     */
    private transient Set<String> layoutRestrictions;
    
    /**
     * Null until beginPhotoStandConfiguration creates one; each call to that method replaces it.
     */
    private PhotoConfigurationController photoConfigurationController;

    public static enum UserType
    {
        ADJUSTER("ADJUSTER"), VENDOR("VENDOR"), INDADJ("INDADJ"), UNKNOWN("UNKNOWN");
        
        private final String title;
        
        UserType(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }
        
        /**
         * Compares case-insensitively against each title, so "vendor" gives VENDOR. Null or any
         * unmatched text gives UNKNOWN, because equalsIgnoreCase(null) is false.
         */
        public static UserType get(String type)
        {
            for (UserType userType : UserType.values())
            {
                if (userType.getTitle().equalsIgnoreCase(type))
                {
                    return userType;
                }
            }
            
            return UNKNOWN;
        }
    };

    /**
     * Builds a User with a null context. The methods that touch the database or preferences use
     * context, so they need an instance from load or loadByUserId.
     */
    public User()
    {
        this(null);
    }

    protected User(Context context)
    {
        super(context);
    }

    public long getUserId()
    {
        return userId;
    }
    
    /**
     * Splits the comma-separated preference once and caches the set. StringTokenizer drops empty
     * tokens and the set drops repeats, so "a,,b,a" gives {a, b}. Spaces are kept, so "a, b" gives
     * "a" and " b".
     */
    public Set<String> getUserLayoutRestrictions()
    {
        if (layoutRestrictions == null)
        {
            layoutRestrictions = new HashSet<String>();
            
            ItelPreferences prefs = new ItelPreferences(context);
            String restrictionsString = prefs.getUserLayoutRestrictions();
            
            if (!restrictionsString.isEmpty())
            {
                StringTokenizer tokens = new StringTokenizer(restrictionsString, ",");
                
                while (tokens.hasMoreElements())
                {
                    layoutRestrictions.add(tokens.nextElement().toString());
                }
            }
        }
        
        return layoutRestrictions;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getDmiOptInStatus()
    {
        return dmiOptInStatus;
    }   
    
    public void setDmiOptInStatus(String dmiOptInStatus)
    {
        this.dmiOptInStatus = dmiOptInStatus;
    }
    
    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public String getOffice()
    {
        return office;
    }

    public void setOffice(String office)
    {
        this.office = office;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getFax()
    {
        return fax;
    }

    public void setFax(String fax)
    {
        this.fax = fax;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getAlternativeEmail()
    {
        return alternativeEmail;
    }

    public void setAlternativeEmail(String alternativeEmail)
    {
        this.alternativeEmail = alternativeEmail;
    }

    public String getAppToken()
    {
        return appToken;
    }

    public void setAppToken(String appToken)
    {
        this.appToken = appToken;
    }

    public UserType getUserType()
    {
        return UserType.get(userType);
    }

    public void setUserType(String userType)
    {
        this.userType = userType;
    }

    public boolean getUsePinToResetPassword()
    {
        return usePinToResetPassword;
    }
    
    public boolean getSavePicturesToCameraRoll()
    {
        return shouldSavePicturesToCameraRoll;
    }

    public void setUsePinToResetPassword(boolean usePinToResetPassword)
    {
        this.usePinToResetPassword = usePinToResetPassword;
    }

    public String getPinDestination()
    {
        return pinDestination;
    }

    public void setPinDestination(String pinDestination)
    {
        this.pinDestination = pinDestination;
    }

    public String getPhoneProvider()
    {
        return phoneProvider;
    }

    public void setPhoneProvider(String phoneProvider)
    {
        this.phoneProvider = phoneProvider;
    }

    public Float getClaimSyncInterval()
    {
        return claimSyncInterval;
    }

    public void setClaimSyncInterval(float claimSyncInterval)
    {
        this.claimSyncInterval = claimSyncInterval;
    }

    public float getAppTokenExpiration()
    {
        return appTokenExpiration;
    }
    
    /**
     * @return The app token expiration in milliseconds
     */
    public long getAppTokenExpirationMillis()
    {
        // Truncates to whole seconds before scaling. 2.5 gives 150 s and then 150000 ms, while
        // 0.01 gives 0.6 s, which is cast to 0, so 0 ms.
        return (long)(getAppTokenExpiration() * 60f) * 1000L;
    }

    public void setAppTokenExpiration(float appTokenExpiration)
    {
        this.appTokenExpiration = appTokenExpiration;
    }

    public boolean shouldForceChangePassword()
    {
        return shouldForceChangePassword;
    }

    public void setShouldForceChangePassword(boolean shouldForceChangePassword)
    {
        this.shouldForceChangePassword = shouldForceChangePassword;
    }

    public String getHistoryActivityDays()
    {
        return historyActivityDays;
    }
    
    public void setHistoryActivityDays(String historyActivityDays)
    {
        this.historyActivityDays = historyActivityDays;
    }
    
    public boolean shouldSavePicturesToCameraRoll()
    {
        return shouldSavePicturesToCameraRoll;
    }
    
    public void setShouldSavePicturesToCameraRoll(boolean shouldSavePicturesToCameraRoll)
    {
        this.shouldSavePicturesToCameraRoll = shouldSavePicturesToCameraRoll;
    }
    
    public String getInstructionsURL()
    {
        return instructionsURL;
    }
    
    public void setInstructionsURL(String instructionsURL)
    {
        this.instructionsURL = instructionsURL;
    }

    public List<UserCameraConfig> getCameraConfigs()
    {
        return cameraConfigs;
    }
    
    /**
     * Each type check re-parses userType through UserType.get, so a change made with setUserType
     * shows at once.
     */
    public boolean isAdjuster()
    {
        return UserType.ADJUSTER == UserType.get(userType);
    }

    public boolean isVendor()
    {
        return UserType.VENDOR == UserType.get(userType);
    }

    public boolean isIndadj()
    {
        return UserType.INDADJ == UserType.get(userType);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("User [userId=").append(userId).append(", login=").append(login)
        .append(", firstName=").append(firstName).append(", lastName=").append(lastName)
        .append(", company=").append(company).append(", office=").append(office)
        .append(", phoneNumber=").append(phoneNumber).append(", fax=").append(fax)
        .append(", email=").append(email).append(", alternativeEmail=")
        .append(alternativeEmail).append(", appToken=").append(appToken)
        .append(", userType=").append(userType).append(", usePinToResetPassword=")
        .append(usePinToResetPassword).append(", pinDestination=").append(pinDestination)
        .append(", phoneProvider=").append(phoneProvider).append(", claimSyncInterval=")
        .append(claimSyncInterval).append(", appTokenExpiration=").append(appTokenExpiration)
        .append(", shouldForceChangePassword=").append(shouldForceChangePassword)
        .append(", historyActivityDays=").append(historyActivityDays)
        .append(", shouldSavePicturesToCameraRoll=").append(shouldSavePicturesToCameraRoll)
        .append(", instructionsURL=").append(instructionsURL)
        .append(", DMIOptInStatus=").append(dmiOptInStatus)
        .append("]");
        return builder.toString();
    }

    /**
     * Maps the cursor's current row into a new User bound to context. Integer flags become true
     * for any value above zero, and camera configs are not loaded here.
     */
    private static User fromCursor(Context context, Cursor cursor)
    {
        User user = new User(context);
        // The local row id goes into the inherited id, separate from the server userId below.
        user.id = cursor.getLong(cursor.getColumnIndex("_id"));
        user.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        user.login = cursor.getString(cursor.getColumnIndex("login"));
        user.firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        user.lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        user.company = cursor.getString(cursor.getColumnIndex("company"));
        user.office = cursor.getString(cursor.getColumnIndex("office"));
        user.phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        user.fax = cursor.getString(cursor.getColumnIndex("fax"));
        user.email = cursor.getString(cursor.getColumnIndex("email"));
        user.alternativeEmail = cursor.getString(cursor.getColumnIndex("alternative_email"));
        user.appToken = cursor.getString(cursor.getColumnIndex("app_token"));
        user.userType = cursor.getString(cursor.getColumnIndex("user_type"));
        user.usePinToResetPassword = cursor.getInt(cursor.getColumnIndex("use_pin_reset")) > 0;
        user.pinDestination = cursor.getString(cursor.getColumnIndex("pin_destination"));
        user.phoneProvider = cursor.getString(cursor.getColumnIndex("phone_provider"));
        int claimSyncIntervalIndex = cursor.getColumnIndex("claim_sync_interval");
        // A SQL NULL stays null instead of becoming 0 from getFloat.
        user.claimSyncInterval = cursor.isNull(claimSyncIntervalIndex) ? null : cursor.getFloat(claimSyncIntervalIndex);
        user.appTokenExpiration = cursor.getFloat(cursor.getColumnIndex("app_token_expiration"));
        user.shouldForceChangePassword = cursor.getInt(cursor.getColumnIndex("need_force_change_password")) > 0;
        user.historyActivityDays = cursor.getString(cursor.getColumnIndex("history_activity_days"));
        user.shouldSavePicturesToCameraRoll = cursor.getInt(cursor.getColumnIndex("save_pictures_to_camera_roll")) > 0;
        user.instructionsURL = cursor.getString(cursor.getColumnIndex("instructions_url"));
        user.dmiOptInStatus = cursor.getString(cursor.getColumnIndex("dmi_opt_in_status"));
        user.carrierId = cursor.getInt(cursor.getColumnIndex("carrier_id"));
        
        return user;
    }
    
    /**
     * Queries one row through the local _id URI. When the provider returns no cursor or no row, it
     * logs and returns null. On success it attaches the camera configs stored for that same local
     * id.
     */
    public static User load(Context context, long localUserId)
    {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ItelContract.content("user", localUserId), null, null, null, null);
        
        User user = null;
        
        if (cursor != null)
        {
            if (cursor.moveToFirst()) 
            {
                user = User.fromCursor(context, cursor);
                user.cameraConfigs = UserCameraConfig.forUser(context, localUserId);
            }
            else
            {
                log.e("Failed to find user with id: " + localUserId);
            }

            // Closed on both the found and the empty path.
            cursor.close();
        }
        else
        {
            log.e("Failed to find user with id: " + localUserId);
        }
        
        return user;
    }
    
    /**
     * Finds the row by server user_id through a selection argument; if several rows match, only
     * the first is used. Camera configs are then looked up by the row's local id, not by userId.
     */
    public static User loadByUserId(Context context, long userId)
    {
        ContentResolver resolver = context.getContentResolver();
        
        Cursor cursor = resolver.query(ItelContract.content("user"), null, 
                "user_id=?", new String[] { String.valueOf(userId) }, null);
        
        User user = null;
        
        if (cursor != null)
        {
            if (cursor.moveToFirst()) 
            {
                user = User.fromCursor(context, cursor);
                user.cameraConfigs = UserCameraConfig.forUser(context, user.id);
            }
            else
            {
                log.e("Failed to find user with id: " + userId);
            }

            cursor.close();
        }
        else
        {
            log.e("Failed to find user with id: " + userId);
        }
        
        return user;
    }
    
    /**
     * Updates the row addressed by the local id, so id must already be set, then saves each
     * attached camera config in turn. It inserts no new rows: configs get their rows when they are
     * created.
     */
    @Override
    public void save()
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("user", id.longValue());
        
        resolver.update(uri, getContentValues(), null, null);
        
        if (cameraConfigs != null)
        {
            for (UserCameraConfig cameraConfig : cameraConfigs)
            {
                cameraConfig.save();
            }
        }
    }
    
    /**
     * Throws IllegalStateException before any change when id is null. Otherwise it removes the
     * camera config rows owned by this local id first and the user row after them.
     */
    @Override
    public void delete()
    {       
        if (id == null)
        {
            throw new IllegalStateException("Entity doesn't have a db id");
        }
        
        UserCameraConfig.deleteForUser(context, id);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = ItelContract.content("user", id.longValue());
        resolver.delete(uri, null, null);
    }

    /**
     * Builds the column map for the user table, with _id included only when known. Booleans go in
     * as Boolean and claimSyncInterval may be null. cameraConfigs and layout restrictions are not
     * stored here.
     */
    @Override
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        
        if (id != null)
        {
            values.put("_id", id);
        }

        values.put("user_id", userId);
        values.put("alternative_email", alternativeEmail);
        values.put("app_token", appToken);
        values.put("app_token_expiration", appTokenExpiration);
        values.put("claim_sync_interval", claimSyncInterval);
        values.put("company", company);
        values.put("email", email);
        values.put("fax", fax);
        values.put("first_name", firstName);
        values.put("history_activity_days", historyActivityDays);
        values.put("instructions_url", instructionsURL);
        values.put("dmi_opt_in_status", dmiOptInStatus);
        values.put("last_name", lastName);
        values.put("login", login);
        values.put("office", office);
        values.put("phone_number", phoneNumber);
        values.put("phone_provider", phoneProvider);
        values.put("pin_destination", pinDestination);
        values.put("need_force_change_password", shouldForceChangePassword);
        values.put("save_pictures_to_camera_roll", shouldSavePicturesToCameraRoll);
        values.put("use_pin_reset", usePinToResetPassword);
        values.put("user_type", userType);
        values.put("carrier_id", carrierId);

        return values;
    }
    
    /**
     * Creates a new controller on context and loads its metadata before returning. It keeps the
     * controller, so getPhotoStandConfigurationController returns this same object.
     */
    public PhotoConfigurationController beginPhotoStandConfiguration()
    {
        photoConfigurationController = new PhotoConfigurationController(context);
        photoConfigurationController.loadPhotoConfigurationMetadata();
        
        return photoConfigurationController;
    }
    
    public PhotoConfigurationController getPhotoStandConfigurationController()
    {
        return photoConfigurationController;
    }
    
    /**
     * Returns the first config whose position equals the argument exactly. It returns null when
     * none matches or the list is null, and a null position throws IllegalArgumentException.
     */
    public UserCameraConfig getUserCameraConfig(String position)
    {
        if (position == null)
        {
            throw new IllegalArgumentException("configPosition should not be null");
        }
        
        if (cameraConfigs != null)
        {
            for (UserCameraConfig cameraConfig : cameraConfigs)
            {
                if (position.equals(cameraConfig.getPosition()))
                {
                    return cameraConfig;
                }
            }
        }
        
        return null;
    }

    /**
     * Inserts a new config row for this user's local id straight away through
     * UserCameraConfig.create, with the guide at the given point. It then appends the config to
     * the in-memory list, creating the list if needed.
     */
    public UserCameraConfig addUserCameraConfig(String position, Point initialGuidePosition)
    {
        UserCameraConfig cameraConfig = UserCameraConfig.create(context, id, position, initialGuidePosition.x, initialGuidePosition.y);
        
        if (cameraConfigs == null)
        {
            cameraConfigs = new LinkedList<>();
        }
        
        cameraConfigs.add(cameraConfig);
        
        return cameraConfig;
    }
    
    /**
     * Deletes the matching row from the database before dropping it from the list. It does nothing
     * if no config has that position.
     */
    public void removeUserCameraConfig(String position)
    {
        if (cameraConfigs != null)
        {
            UserCameraConfig existingUserCameraConfig = getUserCameraConfig(position);
            
            if (existingUserCameraConfig != null)
            {
                existingUserCameraConfig.delete();
                
                cameraConfigs.remove(existingUserCameraConfig);
            }
        }
    }
    
    /**
     * Puts the last name first, then one space, then the first name: first "Ann" and last "Lee"
     * give "Lee Ann". A first name alone gives "Ann", and both empty or null give an empty string.
     */
    public String getFullName()
    {
        StringBuilder sb = new StringBuilder();
        
        if (!TextUtils.isEmpty(lastName))
        {
            sb.append(lastName);
            
            if (!TextUtils.isEmpty(firstName))
            {
                sb.append(" ").append(firstName);
            }
        }
        else if (!TextUtils.isEmpty(firstName))
        {
            sb.append(firstName);
        }
        
        return sb.toString();
    }
    
    /**
     * Delegates the lookup to ReflectionUtils, with this user as the target object.
     */
    public String getAttributeByName(String attributeName)
    {
        return ReflectionUtils.getFieldBySerializedName(attributeName, this);
    }
    
    public int getCarrierId()
    {
        return carrierId;
    }
    
    public void setCarrierId(int carrierId)
    {
        this.carrierId = carrierId;
    }

}
