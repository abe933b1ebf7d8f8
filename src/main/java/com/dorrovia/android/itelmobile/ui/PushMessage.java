package com.dorrovia.android.itelmobile.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notification waiting to be shown: its text, its type ("Questions" or "Reports") and the
 * local id of the test it is about. Parcelable so it survives the activity's recreation.
 */
public class PushMessage implements Parcelable {

    private final String message;
    private final String pushType;
    private final long testId;

    public PushMessage(String message, String pushType, long testId) {
        this.message = message;
        this.pushType = pushType;
        this.testId = testId;
    }

    public String getMessage() {
        return message;
    }

    public String getPushType() {
        return pushType;
    }

    public long getTestId() {
        return testId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(pushType);
        dest.writeLong(testId);
    }

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }

        @Override
        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source.readString(), source.readString(), source.readLong());
        }
    };
}
