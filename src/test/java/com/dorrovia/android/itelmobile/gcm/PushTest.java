/*
 * Drives push handling from start to finish under Robolectric. Each test signs in through the
 * shared AppHost, and push() hands the app a GCM-style RECEIVE broadcast carrying an alert, a
 * sample id, an optional push type and a push id. The first test checks that sign-in stores a
 * registration id and that the server records it for the signed-in user. The second test
 * backgrounds the app, then checks which pushes become notifications and that a notification opens
 * its own report. The third keeps the app open and expects an alert dialog whose positive button
 * opens the questions screen. notificationDialog() and shows() are the probes the waits poll.
 */
package com.dorrovia.android.itelmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.dorrovia.android.itelmobile.utils.PDFPagerAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Push registration after sign-in, and pushes received in the background and with the app open. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Created before each test and stopped after it. Every test reaches the app, its server's
     * store and call log, and the top activity through this one object.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void registersTheDeviceAfterSignIn() {
        host.signIn("adjuster", "adjuster1");
        String registrationId = ItelPreferences.from(host.app).getGCMRegistrationId();
        // The id is read from preferences straight after signIn returns, so registration has to be
        // stored by then.
        assertFalse(registrationId.isEmpty());
        // The server keys registered devices by user id, and 101 is the signed-in adjuster's. The
        // set must hold exactly the one id the app kept.
        assertEquals(Collections.singleton(registrationId), host.server.store.devices.get(101L));
    }

    @Test
    public void pushesInTheBackgroundNotifyAndEachOpensItsOwnReport() throws Exception {
        host.signIn("adjuster", "adjuster1");
        host.background();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a push of another type, or of none, is ignored
        push("An invoice is ready", "3002", "Invoices", "push-4");
        // Gives each ignored push time to be handled before the next is sent, so the count awaited
        // below can only come from a push that does notify.
        host.idle(100);
        push("Something happened", "3002", null, "push-5");
        host.idle(100);
        push("Another report is ready", "3002", "Reports", "push-3");
        // A count of one here shows that the Invoices push and the untyped push added no
        // notification; only the Reports push did.
        host.until(() -> shadowOf(notifications).size() == 1);
        push("Your report is ready", "3001", "Reports", "push-1");
        host.until(() -> shadowOf(notifications).size() == 2);
        Notification notification = null;
        // Two notifications are up. The one for sample 3001 is picked by its content text, so the
        // check below cannot pass by opening the report for 3002.
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            if ("Your report is ready".equals(shadowOf(shown).getContentText().toString())) {
                notification = shown;
            }
        }

        // Fires the notification's PendingIntent as a tap would. The current test afterwards must
        // be 3001, not the 3002 of the earlier push.
        notification.contentIntent.send();
        host.until(() -> host.top() instanceof PDFPagerAct);
        assertEquals("3001", ItelApplication.getClaimController().getCurrentTest().getTestId());
    }

    @Test
    public void aPushWithTheAppOpenShowsItsDialogAndOpensTheQuestions() {
        host.signIn("adjuster", "adjuster1");
        // The app is not backgrounded in this test, so the push is expected to appear as an in-app
        // dialog.
        push("A question about your sample", "3002", "Questions", "push-2");
        host.until(() -> notificationDialog() != null);
        AlertDialog dialog = notificationDialog();
        assertEquals("A question about your sample", shadowOf(dialog).getMessage());
        assertEquals("View questions", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The text of the first question the server holds for sample 3002. The wait below passes
        // once a shown TextView on the ScreenActivity contains it.
        String question = host.server.store.questions.get("3002").get(0).get("Text").getAsString();
        host.until(() -> host.top() instanceof ScreenActivity
                && shows(host.top().getWindow().getDecorView(), question));
        assertEquals("3002", ItelApplication.getClaimController().getCurrentTest().getTestId());
    }

    /** A push as the GCM service delivers it; a null type is left out. */
    private void push(String alert, String sampleId, String pushType, String pushId) {
        // The category is the app's package name, and the extras carry the alert text, the sample
        // id and the push id.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName())
                .putExtra("alert", alert).putExtra("SampleId", sampleId).putExtra("PushGUID", pushId);
        if (pushType != null) {
            push.putExtra("PushType", pushType);
        }
        // the test sends it in the GCM service's place, which holds the permission the app's receivers ask of it
        shadowOf(host.app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The permission argument limits delivery to receivers that hold the app's C2D_MESSAGE
        // permission. The ordered form delivers to those receivers one at a time.
        host.app.sendOrderedBroadcast(push, "com.dorrovia.android.itelmobile.permission.C2D_MESSAGE");
    }

    /**
     * Returns the first dialog that is an AlertDialog, is still showing and has the title New
     * Notification, or null if there is none, so it can serve as a polling condition.
     * String.valueOf turns a missing title into the text "null" instead of throwing.
     */
    private static AlertDialog notificationDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && "New Notification".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Searches the view tree depth first for a TextView whose text contains the given text. A view
     * counts only if isShown is true, and isShown also requires every ancestor to be visible.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
