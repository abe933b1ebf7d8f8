/*
 * Checks two Home behaviours under AppHost. After sign-in, a system message is acknowledged
 * through its dialog and reported to the server. Connectivity broadcasts raise a dialog whose
 * message follows the connection state. Both tests find dialogs by title with the dialog helper
 * and wait with host.until because the app reacts asynchronously.
 */
package com.dorrovia.android.itelmobile.ui.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** System messages on Home, acknowledged and sent back; the connection lost and back. */
@RunWith(RobolectricTestRunner.class)
public class HomeMessagesTest {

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
    public void systemMessagesAreAcknowledgedAndSentBack() {
        host.signIn("adjuster", "adjuster1");
        // The message dialog appears some time after sign-in, so it is awaited before its positive
        // button is clicked.
        host.until(() -> dialog("New system message") != null);
        dialog("New system message").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes only once the acknowledgement call has reached the server and the controller
        // holds no unsent message.
        host.until(() -> host.server.calls.contains("ReportAcknowledgement")
                && ItelApplication.getSystemMessageController().getNotSentSystemMessages().isEmpty());
        assertTrue(ItelApplication.getSystemMessageController().isSystemMessagesProcessed());
    }

    @Test
    public void losingAndRegainingTheConnectionShowsItsDialog() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the original network can be restored when the connection comes back.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Both the active network and the broadcast's no-connectivity extra are set, so the two
        // sources of connection state agree.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.until(() -> dialog(home.getString(R.string.connectivity_change_title)) != null);
        AlertDialog lost = dialog(home.getString(R.string.connectivity_change_title));
        assertTrue(shadowOf(lost).getMessage().equals(home.getString(R.string.connectivity_change_not_connected_message)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // Regaining the connection closes the earlier dialog and shows a new one with the same
        // title, so the wait needs both conditions.
        host.until(() -> !lost.isShowing() && dialog(home.getString(R.string.connectivity_change_title)) != null);
        assertTrue(shadowOf(dialog(home.getString(R.string.connectivity_change_title))).getMessage()
                .equals(home.getString(R.string.connectivity_change_connected_message)));
    }

    /** The dialog showing with the title, or null. */
    private static AlertDialog dialog(String title) {
        // Scans every dialog shown so far, including dismissed ones, so isShowing keeps only live
        // dialogs; String.valueOf turns a null title into the text null instead of failing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
