/*
 * Each of the five log levels (d, e, i, v, w) is forwarded to android.util.Log under the shared
 * tag. Every level has four shapes: a plain message, a message with a Throwable, a format string
 * with arguments, and both together. The formatted shapes build the text with String.format under
 * Locale.US, and every method returns the value of its Log call. A nested holder creates one
 * instance tagged "Itel".
 */
package com.dorrovia.android.itelmobile.util.log;

import android.util.Log;

import java.util.Locale;

public class DebugLogger extends ItelLogger {

    protected DebugLogger(final String tag) {
        super(tag);
    }

    @Override
    public int d(final String msg) {
        return Log.d(tag, msg);
    }

    @Override
    public int d(final Throwable t, final String msg) {
        // The Throwable goes in as Log's third argument, which appends its stack trace to the
        // entry.
        return Log.d(tag, msg, t);
    }

    @Override
    public int d(final String fmt, final Object... args) {
        // Locale.US keeps number rendering the same on every device, e.g. "%.1f" with 1.5 gives
        // "1.5" and not "1,5". Formatting runs before Log is called, so a bad format string throws
        // IllegalFormatException here.
        return Log.d(tag, String.format(Locale.US, fmt, args));
    }

    @Override
    public int d(final Throwable t, final String fmt, final Object... args) {
        return Log.d(tag, String.format(Locale.US, fmt, args), t);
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
        return Log.e(tag, String.format(Locale.US, fmt, args));
    }

    @Override
    public int e(final Throwable t, final String fmt, final Object... args) {
        return Log.e(tag, String.format(Locale.US, fmt, args), t);
    }

    @Override
    public int i(final String msg) {
        return Log.i(tag, msg);
    }

    @Override
    public int i(final Throwable t, final String msg) {
        return Log.i(tag, msg, t);
    }

    @Override
    public int i(final String fmt, final Object... args) {
        return Log.i(tag, String.format(Locale.US, fmt, args));
    }

    @Override
    public int i(final Throwable t, final String fmt, final Object... args) {
        return Log.i(tag, String.format(Locale.US, fmt, args), t);
    }

    @Override
    public int v(final String msg) {
        return Log.v(tag, msg);
    }

    @Override
    public int v(final Throwable t, final String msg) {
        return Log.v(tag, msg, t);
    }

    @Override
    public int v(final String fmt, final Object... args) {
        return Log.v(tag, String.format(Locale.US, fmt, args));
    }

    @Override
    public int v(final Throwable t, final String fmt, final Object... args) {
        return Log.v(tag, String.format(Locale.US, fmt, args), t);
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

    /**
     * INSTANCE is built when Holder is first accessed, and JVM class initialization makes that
     * creation thread-safe without locking.
     */
    static class Holder {

        static final ItelLogger INSTANCE = new DebugLogger("Itel");
    }
}
