package com.dorrovia.android.itelmobile.user;

/**
 * All events that are related to working with <b>UserProfile</b> and occurred during its work are
 * passed to instances of <b>UserProfileEventListener</b> in the form of <b>UserProfileEvent</b>.
 *
 * @see com.dorrovia.android.itelmobile.user.UserProfile.UserProfileEventListener
 * @see com.dorrovia.android.itelmobile.user.UserProfileEvent
 * @see com.dorrovia.android.itelmobile.user.UserProfileError
 */
public class UserProfileEvent {

    /**
     * Event code for successful logging in
     */
    public static final int EVENT_LOGGED_IN = 1;
    /**
     * Event code for successful logging out
     */
    public static final int EVENT_LOGOUT = 2;
    /**
     * Event code for successful reset password
     */
    public static final int EVENT_RESET_PASSWORD = 3;
    /**
     * Event code for successful change password
     */
    public static final int EVENT_CHANGE_PASSWORD = 4;
    /**
     * Event code for successful set new password
     */
    public static final int EVENT_SET_NEW_PASSWORD = 5;
    /**
     * Event code for successful update
     */
    public static final int EVENT_UPDATE = 6;
    /**
     * One of the event codes defined in the <b>UserProfileEvent</b>
     */
    public final int code;
    /**
     * Field which contains an error that was occurred during working with <b>UserProfile</b>
     */
    public final UserProfileError error;
    /**
     * Field which contains data received as a result of completion of the a specific operation.
     * Can be empty
     */
    public final Object data;

    UserProfileEvent(int code) {
        this(code, null, null);
    }

    /**
     * The same code is used for success and failure. A null error means the operation completed,
     * but for reset, change, set-new-password and update data holds the command's Boolean result,
     * which can still be false. For EVENT_LOGOUT data tells whether the user asked to log out.
     */
    UserProfileEvent(int code, UserProfileError error, Object data) {
        this.code = code;
        this.error = error;
        this.data = data;
    }

    static UserProfileEvent succeeded(int code) {
        return new UserProfileEvent(code, null, null);
    }

    static UserProfileEvent succeeded(int code, Object data) {
        return new UserProfileEvent(code, null, data);
    }

    static UserProfileEvent failed(int code, String message) {
        return new UserProfileEvent(code, UserProfileError.with(message), null);
    }

    static UserProfileEvent failed(int code, String message, Throwable exception) {
        return new UserProfileEvent(code, UserProfileError.with(message, exception), null);
    }

    @Override
    public String toString() {
        // data is left out of the text.
        return "UserProfileEvent [code=" + code + ", error=" + error + "]";
    }
}
