/*
 * Abstract logging front that keeps the tag given by a subclass and declares four overloads for
 * each of five levels, each returning an int. getLogger hands every caller the shared
 * ReleaseLogger instance.
 */
package com.dorrovia.android.itelmobile.util.log;

public abstract class ItelLogger {

    /**
     * Set once in the constructor and passed by subclasses as the tag of each android.util.Log
     * call.
     */
    protected final String tag;

    protected ItelLogger(final String tag) {
        this.tag = tag;
    }

    /**
     * Returns ReleaseLogger.Holder.INSTANCE, so each call yields the same object, created on first
     * use with tag "Itel".
     */
    public static ItelLogger getLogger() {
        return ReleaseLogger.Holder.INSTANCE;
    }

    public abstract int d(final String msg);

    public abstract int d(final Throwable t, final String msg);

    /**
     * A single-String call such as d("50%") resolves to d(String), not to this varargs form, so a
     * "%" in a plain message is never parsed as a format.
     */
    public abstract int d(final String fmt, final Object... args);

    public abstract int d(final Throwable t, final String fmt,
                          final Object... args);

    public abstract int e(final String msg);

    public abstract int e(final Throwable t, final String msg);

    public abstract int e(final String fmt, final Object... args);

    public abstract int e(final Throwable t, final String fmt,
                          final Object... args);

    public abstract int i(final String msg);

    public abstract int i(final Throwable t, final String msg);

    public abstract int i(final String fmt, final Object... args);

    public abstract int i(final Throwable t, final String fmt,
                          final Object... args);

    public abstract int v(final String msg);

    public abstract int v(final Throwable t, final String msg);

    public abstract int v(final String fmt, final Object... args);

    public abstract int v(final Throwable t, final String fmt,
                          final Object... args);

    public abstract int w(final String msg);

    public abstract int w(final Throwable t, final String msg);

    public abstract int w(final String fmt, final Object... args);

    public abstract int w(final Throwable t, final String fmt,
                          final Object... args);
}
