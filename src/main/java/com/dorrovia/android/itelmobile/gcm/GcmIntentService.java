package com.dorrovia.android.itelmobile.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * This is a pre-incremented process-wide counter, so the first notification uses id 2. Each
     * push posts a new notification instead of replacing an earlier one, and numbering restarts
     * when the process does.
     */
    private static int notificationId = 1;
    /**
     * This holds the push GUIDs already handled in this process and is never cleared, so a
     * repeated delivery is dropped until restart. A missing PushGUID is stored as null, so only
     * the first push without one is shown.
     */
    private static Set<String> checkSet = new HashSet<String>();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            log.i("GCM received in background: " + intent.toString());

            if (!extras.isEmpty()) {
                /*
                 * Only regular messages are handled; other message types are ignored.
                 */
                logIntentExtra(extras);

                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    String pushType = extras.getString("PushType");
                    String sampleId = extras.getString("SampleId");
                    String alert = extras.getString("alert");
                    String pushId = intent.getStringExtra("PushGUID");
                    log.d("Push GUID from server: " + pushId);
                    // The wake lock must be released here because the early return skips the
                    // release at the end of the method.
                    if (checkSet.contains(pushId)){
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    checkSet.add(pushId);
                    log.d("Received: push type = " + pushType + " sampleId  = "+sampleId + " alert = " + alert);
                    // The sample is looked up by its server id in local storage. If no matching
                    // test exists, no notification is posted.
                    SampleTest test = SampleTest.loadBySampleTestId(getApplicationContext(), sampleId);
                    if (test != null){
                        log.d("send notification to testLocalId = " + test.getId());
                        sendNotification(alert, test.getId(), pushType);
                    } else {
                        log.e("test " + sampleId +" wasn't found");
                    }
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void logIntentExtra(Bundle intentExtras) {
        Set<String> keys = intentExtras.keySet();
        for (String key : keys) {
            Object obj = intentExtras.get(key);
            log.d("GCM Intent Extra:" + String.format("%s %s (%s)", key, obj.toString(), obj.getClass().getName()));
        }
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(final String msg, final long testLocalId, final String pushType) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent;

        // "Questions" opens the sample and "Reports" opens the report. Any other type, including a
        // missing one, is ignored.
        if ("Questions".equals(pushType)) {
            Intent intent = HomeActivity.startSampleIntent(this, testLocalId);
            contentIntent = PendingIntent.getActivity(this, (int) testLocalId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if ("Reports".equals(pushType)) {
            contentIntent = PendingIntent.getActivity(this, (int) testLocalId, HomeActivity.startReportIntent(GcmIntentService.this, testLocalId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            log.e("Unknown push notification type: " + pushType);
            return;
        }

        final String notificationTitle = getResources().getString(R.string.notification_title);

        // Auto-cancel removes the notification once it is tapped. The big-text style shows the
        // whole message instead of one truncated line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setAutoCancel(true)
                .setContentTitle(notificationTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setTicker(notificationTitle + ". " + msg)
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(++notificationId, mBuilder.build());
    }
}
