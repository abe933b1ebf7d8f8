/*
 * Stand-in for Google Cloud Messaging (Play services), which no registry serves here. register
 * gives a registration id made from the package and the sender ids, the same on every call, so
 * the app's own registration with its server runs. A push reaches the app as the
 * "com.google.android.c2dm.intent.RECEIVE" broadcast that gcm.GcmBroadcastReceiver handles; its
 * extras are the message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    /**
     * A message from the server. Other types ("deleted_messages", "send_error") come in the
     * "message_type" extra.
     */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
