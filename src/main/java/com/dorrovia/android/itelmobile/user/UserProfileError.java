package com.dorrovia.android.itelmobile.user;

/**
 * This class represents an error occurred while working with <b>UserProfile</b>.
 * To get full information about occurred error it is recommended to use <b>message</b> and
 * <b>exception</b> fields.
 *
 */
public class UserProfileError {

    /**
     * Error message for logging in which can be used for showing user friendly dialogs in case if
     * the occurred error is critical and can't be ignored by the user
     */
    public final String message;
    /**
     * HTTP status code of a executed network command which can be helpful for detecting specific
     * server-side errors related to executed network commands on server
     */
    public final int statusCode;
    /**
     * This field stores exception that was cased an error if any
     */
    public final Throwable exception;

    /**
     * -1 marks a missing status code. The with() factories never set one, so errors built by
     * UserProfileEvent.failed always carry -1.
     */
    UserProfileError(String message) {
        this(message, -1, null);
    }

    UserProfileError(String message, Throwable exception) {
        this(message, -1, exception);
    }

    UserProfileError(String message, int statusCode) {
        this(message, statusCode, null);
    }

    /**
     * All fields are final; message may be null, and exception is null unless one was passed.
     */
    UserProfileError(String message, int statusCode, Throwable exception) {
        this.message = message;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    static UserProfileError with(String message) {
        return new UserProfileError(message);
    }

    static UserProfileError with(String message, Throwable exception) {
        return new UserProfileError(message, exception);
    }

    @Override
    public String toString() {
        return "Error [message=" + message + ", statusCode=" + statusCode + ", exception="
                + exception + "]";
    }
}
