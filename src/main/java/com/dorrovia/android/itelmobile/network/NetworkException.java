/*
 * Turns any Throwable into this checked exception, keeping only its message and stack trace, not
 * the cause itself.
 */
package com.dorrovia.android.itelmobile.network;

public class NetworkException extends Exception {
    private static final long serialVersionUID = -8805665571233389573L;

    public static NetworkException from(Throwable t) {
        // A null t throws NullPointerException here.
        return new NetworkException(t.getMessage(), t.getStackTrace());
    }

    private NetworkException(String message, StackTraceElement[] st) {
        super(message);
        setStackTrace(st);
    }
}
