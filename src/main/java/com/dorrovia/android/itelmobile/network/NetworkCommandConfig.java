/*
 * Carries the settings for a network command through a Parcel: a ResultReceiver for replies, a
 * debug-logging flag and a changeable app token. writeToParcel and CREATOR must keep the same
 * field order (receiver, flag as an int, token), or unparcelled values land in the wrong fields.
 */
package com.dorrovia.android.itelmobile.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class NetworkCommandConfig implements Parcelable {
    private static final ClassLoader CLASS_LOADER = NetworkCommandConfig.class.getClassLoader();
    public static final Creator<NetworkCommandConfig> CREATOR = new Creator<NetworkCommandConfig>() {
        @Override
        public NetworkCommandConfig createFromParcel(Parcel source) {
            // Reads in the order writeToParcel writes; any positive int becomes true, so a written
            // 1 gives true and 0 gives false.
            return new NetworkCommandConfig((ResultReceiver) source.readParcelable(CLASS_LOADER),
                    source.readInt() > 0, source.readString());
        }

        @Override
        public NetworkCommandConfig[] newArray(int size) {
            return new NetworkCommandConfig[size];
        }
    };

    public final ResultReceiver resultReceiver;
    public final boolean isDebugLoggingEnabled;

    protected String appToken;

    /**
     * Takes a plain ResultReceiver because unparcelling yields that base type, while the public
     * constructors require ItelResultReceiver.
     */
    NetworkCommandConfig(ResultReceiver resultReceiver, boolean isDebugLoggingEnabled, String appToken) {
        this.resultReceiver = resultReceiver;
        this.isDebugLoggingEnabled = isDebugLoggingEnabled;
        this.appToken = appToken;
    }

    public NetworkCommandConfig(ItelResultReceiver resultReceiver, boolean isDebugLoggingEnabled) {
        // The token stays null until setAppToken is called.
        this(resultReceiver, isDebugLoggingEnabled, null);
    }

    public NetworkCommandConfig(ItelResultReceiver resultReceiver) {
        this(resultReceiver, false);
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getAppToken() {
        return appToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(resultReceiver, 0);
        dest.writeInt(isDebugLoggingEnabled ? 1 : 0);
        dest.writeString(appToken);
    }
}
