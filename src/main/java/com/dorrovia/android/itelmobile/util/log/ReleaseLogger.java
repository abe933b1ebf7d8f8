/*
 * Has the same shape as the debug logger, but the twelve debug, info and verbose overloads return
 * 0 at once without calling android.util.Log. Error and warning calls go to Log with the shared
 * tag, formatting under Locale.US, and return Log's result. Holder builds the single "Itel"-tagged
 * instance that ItelLogger.getLogger returns.
 */
package com.dorrovia.android.itelmobile.util.log;

import android.util.Log;

import java.util.Locale;

public class ReleaseLogger extends ItelLogger {

    protected ReleaseLogger(final String tag) {
        super(tag);
    }

    @Override
    public int d(final String msg) {
        // Returns 0 where Log would return the bytes written, so callers cannot tell a dropped
        // message from an empty write.
        return 0;
    }

    @Override
    public int d(final Throwable t, final String msg) {
        return 0;
    }

    @Override
    public int d(final String fmt, final Object... args) {
        // Nothing is formatted here, so a malformed format string given to d, i or v never throws,
        // while the same string given to e or w does.
        return 0;
    }

    @Override
    public int d(final Throwable t, final String fmt, final Object... args) {
        return 0;
    }

    @Override
    public int e(final String msg) {
        return Log.e(tag, msg);
    }

    @Override
    public int e(final Throwable t, final String msg) {
        return Log.e(tag, msg, t);
    }

    @Override
    public int e(final String fmt, final Object... args) {
        // String.format runs before Log.e, so formatting errors surface as exceptions from this
        // call.
        return Log.e(tag, String.format(Locale.US, fmt, args));
    }

    @Override
    public int e(final Throwable t, final String fmt, final Object... args) {
        return Log.e(tag, String.format(Locale.US, fmt, args), t);
    }

    @Override
    public int i(final String msg) {
        return 0;
    }

    @Override
    public int i(final Throwable t, final String msg) {
        return 0;
    }

    @Override
    public int i(final String fmt, final Object... args) {
        return 0;
    }

    @Override
    public int i(final Throwable t, final String fmt, final Object... args) {
        return 0;
    }

    @Override
    public int v(final String msg) {
        return 0;
    }

    @Override
    public int v(final Throwable t, final String msg) {
        return 0;
    }

    @Override
    public int v(final String fmt, final Object... args) {
        return 0;
    }

    @Override
    public int v(final Throwable t, final String fmt, final Object... args) {
        return 0;
    }

    @Override
    public int w(final String msg) {
        return Log.w(tag, msg);
    }

    @Override
    public int w(final Throwable t, final String msg) {
        return Log.w(tag, msg, t);
    }

    @Override
    public int w(final String fmt, final Object... args) {
        return Log.w(tag, String.format(Locale.US, fmt, args));
    }

    @Override
    public int w(final Throwable t, final String fmt, final Object... args) {
        return Log.w(tag, String.format(Locale.US, fmt, args), t);
    }

    static class Holder {

        /**
         * Created on first access to Holder, which ItelLogger.getLogger triggers; class
         * initialization makes this thread-safe.
         */
        static final ItelLogger INSTANCE = new ReleaseLogger("Itel");
    }
}
