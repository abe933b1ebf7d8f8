/*
 * Carries the outcome of a failed sync or submit step: a message, a server status code and an
 * optional throwable. The package-local constructors and the with() factories fill in -1 when no
 * status code is known and null when there is no throwable. The object is parcelled so it can
 * travel as an Intent extra.
 */
package com.dorrovia.android.itelmobile.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncError implements Parcelable {

    public final String message;
    public final int statusCode;
    public final Throwable exception;

    SyncError(String message) {
        this(message, -1, null);
    }

    SyncError(String message, Throwable exception) {
        this(message, -1, exception);
    }

    SyncError(String message, int statusCode) {
        this(message, statusCode, null);
    }

    /**
     * Every shorter constructor delegates here, passing -1 as the status code and null as the
     * throwable when they are not given.
     */
    SyncError(String message, int statusCode, Throwable exception) {
        this.message = message;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    static SyncError with(String message, int statusCode) {
        return new SyncError(message, statusCode);
    }

    static SyncError with(String message) {
        return new SyncError(message);
    }

    static SyncError with(String message, Throwable exception) {
        return new SyncError(message, exception);
    }

    @Override
    public String toString() {
        return "SyncError [message=" + message + ", statusCode=" + statusCode + ", exception=" + exception + "]";
    }


    /* Parcelable Implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel: string, then int, then
        // serializable. Reordering either side corrupts the restored object.
        dest.writeString(this.message);
        dest.writeInt(this.statusCode);
        // Throwable is Serializable, so the exception is written with Java serialization. A null
        // exception is written as null and read back as null.
        dest.writeSerializable(this.exception);
    }

    public static final Parcelable.Creator<SyncError> CREATOR = new Parcelable.Creator<SyncError>() {
        @Override
        public SyncError[] newArray(int size) {
            return new SyncError[size];
        }

        @Override
        public SyncError createFromParcel(Parcel source) {
            return new SyncError(source.readString(), source.readInt(), (Throwable)source.readSerializable());
        }
    };
}
