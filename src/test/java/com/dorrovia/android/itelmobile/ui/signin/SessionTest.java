/*
 * Covers sign-in and the session from launch. It checks error messages, offline sign-in, password
 * reset through an emailed link, and password changes from Settings and when the server requires
 * one. It also checks saving settings, logging off, an expired token and a different user's
 * sign-in. signIn, answer and alert find the AlertDialogFragment a screen shows, read its message
 * for comparison with a string resource and dismiss it. menu taps drawer entries by title and type
 * fills text fields by id. Server data is changed directly through host.server before the app acts
 * on it.
 */
package com.dorrovia.android.itelmobile.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.settings.ChangePasswordActivity;
import com.dorrovia.android.itelmobile.ui.settings.SettingsActivity;
import com.dorrovia.android.itelmobile.widget.AlertDialogFragment;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.itelstub.ItelServer;
import com.dorrovia.itelstub.Store;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Sign-in's error paths, the session's screens and their rules, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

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
    public void signInErrorsShowTheirMessageAndStayOnSignIn() {
        // the data chain breaks after LogOn; the failed sign-in leaves the screen's command receiver in place
        host.server.on("GetMessages", r -> {
            // Every GetMessages request is answered with status 500.
            throw new ItelServer.Status(500, "down");
        });
        SignInActivity signIn = (SignInActivity) host.launch();
        // Empty fields are refused first; the right credentials reach the failing GetMessages and
        // get the general error; a wrong password gets the invalid-credentials message. Each call
        // taps OK, so the next one runs on the same screen.
        assertEquals(signIn.getString(R.string.activity_sign_in_empty_credentials_message), signIn("", ""));
        assertEquals(signIn.getString(R.string.activity_sign_in_error_message), signIn("adjuster", "adjuster1"));
        assertEquals(signIn.getString(R.string.activity_sign_in_error_invalid_creds_message), signIn("adjuster", "wrong"));
        assertTrue(host.top() == signIn && !signIn.isFinishing());
    }

    @Test
    public void signsInOfflineWithTheStoredPasswordHash() {
        host.signIn("adjuster", "adjuster1").findViewById(R.id.activity_home_logout_button).performClick();
        // Logging out is complete once the server has received UnregisterDevice.
        host.until(() -> host.top() instanceof SignInActivity && host.server.calls.contains("UnregisterDevice"));
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so the last check shows that offline sign-in made no server call.
        host.server.calls.clear();
        SignInActivity signIn = host.top();

        // Offline, a wrong password is refused, vendor, who has not signed in during this test,
        // gets the offline-not-available message, and the right password opens Home.
        assertEquals(signIn.getString(R.string.activity_sign_in_error_invalid_creds_message), signIn("adjuster", "adjuster2"));
        assertEquals(signIn.getString(R.string.activity_sign_in_error_offline_login_is_not_available), signIn("vendor", "vendor1"));
        assertEquals(null, signIn("adjuster", "adjuster1"));
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(host.server.calls.isEmpty());
    }

    @Test
    public void resetsAForgottenPasswordFromTheEmailedLink() {
        host.launch().findViewById(R.id.activity_sign_in_forgot_password_textview).performClick();
        host.until(() -> host.top() instanceof ResetPasswordActivity);
        ResetPasswordActivity reset = host.top();
        ((EditText) reset.findViewById(R.id.activity_reset_password_login_edittext)).setText("vendor");
        reset.findViewById(R.id.activity_reset_password_reset_password_button).performClick();
        assertEquals(reset.getString(R.string.activity_reset_password_success_reset_description), answer());
        host.until(() -> host.top() instanceof SignInActivity);

        // Takes the first reset code the server has stored, with the PIN that belongs to it.
        Map.Entry<String, Store.ResetCode> code = host.server.store.resetCodes.entrySet().iterator().next();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("itelmobile://reset?resetcode=" + code.getKey() + "&needpincode=true"));
        // Resolving the link through the package manager sets the component the manifest maps this
        // itelmobile link to.
        link.setComponent(host.app.getPackageManager().resolveActivity(link, 0).activityInfo.getComponentName());
        ChangePasswordActivity change = host.start(link);
        // The PIN comes from the server's reset record, as the emailed link asks for it.
        type(change, R.id.activity_change_password_pin_code_edittext, code.getValue().pin);
        type(change, R.id.activity_change_password_new_password_edittext, "vendor2");
        type(change, R.id.activity_change_password_confirm_password_edittext, "vendor2");
        change.findViewById(R.id.activity_change_password_submit_button).performClick();
        assertEquals(change.getString(R.string.activity_change_password_success_change_description), answer());
        // Back from the change screen returns to sign-in, where the new password must work.
        change.onBackPressed();
        host.until(() -> host.top() instanceof SignInActivity);
        // The && evaluates signIn first, so Home is checked only after the sign-in has run.
        assertTrue(signIn("vendor", "vendor2") == null && host.top() instanceof HomeActivity);
    }

    /** Fills the change-password screen on top and submits it; the success message shows. */
    private void changePassword(String oldPassword, String newPassword) {
        // The caller must already have the change-password screen on top; host.top() is cast
        // without a check.
        ChangePasswordActivity change = host.top();
        type(change, R.id.activity_change_password_old_password_edittext, oldPassword);
        type(change, R.id.activity_change_password_new_password_edittext, newPassword);
        type(change, R.id.activity_change_password_confirm_password_edittext, newPassword);
        change.findViewById(R.id.activity_change_password_submit_button).performClick();
        assertEquals(change.getString(R.string.activity_change_password_success_change_description), answer());
    }

    @Test
    public void changesPasswordFromSettings() {
        menu(host.signIn("adjuster", "adjuster1"), "Settings");
        host.until(() -> host.top() instanceof SettingsActivity);
        host.top().findViewById(R.id.activity_settings_change_password_button).performClick();
        host.until(() -> host.top() instanceof ChangePasswordActivity);
        changePassword("adjuster1", "adjuster2");
        // After the change the app returns to sign-in, where the new password opens Home.
        host.until(() -> host.top() instanceof SignInActivity);
        assertTrue(signIn("adjuster", "adjuster2") == null && host.top() instanceof HomeActivity);
    }

    @Test
    public void changesPasswordWhenTheServerForcesIt() {
        // The flag on user 102 makes the server require a new password at sign-in.
        host.server.store.users.get(102L).json.addProperty("NeedChangePassword", true);
        SignInActivity signIn = (SignInActivity) host.launch();
        signIn("vendor", "vendor1");
        host.until(() -> host.top() instanceof ChangePasswordActivity);
        changePassword("vendor1", "vendor2");
        host.until(() -> host.top() instanceof HomeActivity);
        // The server's stored password is now the new one.
        assertEquals("vendor2", host.server.store.users.get(102L).get("Password"));
        // offline sign-in takes the new password
        host.top().findViewById(R.id.activity_home_logout_button).performClick();
        host.until(() -> host.top() instanceof SignInActivity && host.server.calls.contains("UnregisterDevice"));
        // With no network, the new password still opens Home after logging out.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(signIn("vendor", "vendor2") == null && host.top() instanceof HomeActivity);
    }

    @Test
    public void savesSettings() {
        // an older claim of the adjuster's, last touched 20 days ago: within 30 activity days ("3"), not 7 ("1")
        JsonObject older = host.server.store.claims.get(2003L);
        older.addProperty("Active", true);
        for (JsonElement test : older.getAsJsonArray("Samples")) {
            for (JsonElement item : test.getAsJsonObject().getAsJsonArray("Value")) {
                if (item.getAsJsonObject().get("Key").getAsString().equals("LastTouched")) {
                    // daysAgo formats the time in UTC with no zone suffix.
                    item.getAsJsonObject().addProperty("Value", daysAgo(20));
                }
            }
        }
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        // Two claims before the change, so the older claim counts under the current activity-days
        // setting.
        assertEquals(2, claimsShown(home));
        menu(home, "Settings");
        host.until(() -> host.top() instanceof SettingsActivity);
        SettingsActivity settings = host.top();
        // Digits are typed raw; the server receives them formatted as (214) 555-0199 and (214)
        // 555-0102.
        type(settings, R.id.activity_settings_phone_number_edittext, "2145550199");
        type(settings, R.id.activity_settings_fax_edittext, "2145550102");
        type(settings, R.id.activity_settings_alternative_email_edittext, "alex@example.org");
        ((RadioGroup) settings.findViewById(R.id.activity_settings_save_pictires_to_camera_roll_radiogroup))
                .check(R.id.activity_settings_save_pictires_to_camera_roll_yes_radiobutton);
        ((ComboBox) settings.findViewById(R.id.activity_settings_count_show_days_spinner)).setComboBoxSelection(0);
        // The combo selection at position 0 is saved with the rest; saving shows the success
        // alert.
        settings.findViewById(R.id.activity_settings_save_button).performClick();
        assertEquals(settings.getString(R.string.activity_settings_success_message_description), answer());

        Store.User user = host.server.store.users.get(101L);
        assertEquals("(214) 555-0199", user.get("Phone"));
        assertEquals("(214) 555-0102", user.get("Fax"));
        assertEquals("alex@example.org", user.get("AlternativeEmail"));
        assertTrue(user.is("SavePicturesCameraRoll"));
        // Combo position 0 reaches the server as "1".
        assertEquals("1", user.get("ActivityDays"));
        menu(settings, "Home");
        // Home now lists one claim, because the 20-day-old claim falls outside the shorter period.
        host.until(() -> host.top() instanceof HomeActivity && claimsShown(host.top()) == 1);
    }

    @Test
    public void logsOffFromTheDrawer() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        // Signing in registered one device for user 101; logging off must remove it.
        assertEquals(1, host.server.store.devices.get(101L).size());
        menu(home, "Logoff");
        host.until(() -> host.top() instanceof SignInActivity && host.server.calls.contains("UnregisterDevice"));
        assertTrue(host.server.store.devices.get(101L).isEmpty());
    }

    @Test
    public void anExpiredTokenSignsOut() {
        menu(host.signIn("adjuster", "adjuster1"), "Settings");
        host.until(() -> host.top() instanceof SettingsActivity);
        // Clearing the server's tokens makes the save's call fail, and the app returns to sign-in.
        host.server.store.tokens.clear();
        host.top().findViewById(R.id.activity_settings_save_button).performClick();
        host.until(() -> host.top() instanceof SignInActivity);
    }

    @Test
    public void anotherUsersSignInClearsThePreviousUsersData() {
        host.signIn("adjuster", "adjuster1").findViewById(R.id.activity_home_logout_button).performClick();
        host.until(() -> host.top() instanceof SignInActivity);
        assertEquals(null, signIn("vendor", "vendor1"));
        List<String> claims = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(ItelContract.content("claim"), new String[] {"claim_number"}, null, null, null)) {
            while (c.moveToNext()) {
                claims.add(c.getString(0));
            }
        }
        // Only the vendor's CLM-2002 remains in the local claim table; none of the adjuster's
        // claims survive.
        assertEquals(Arrays.asList("CLM-2002"), claims);
    }

    private static String daysAgo(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // days * 24 is int, then the long literal makes the rest long; for 20 days, 480 * 3600000
        // = 1,728,000,000 ms.
        return format.format(new Date(System.currentTimeMillis() - days * 24 * 3600_000L));
    }

    private static int claimsShown(Activity home) {
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.activity_home_claims_list_view)).getRefreshableView();
        // -1 tells a list with no adapter yet apart from an empty one.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in on the sign-in screen; returns the message shown (tapping OK), or null when Home opens. */
    private String signIn(String login, String password) {
        SignInActivity signIn = host.top();
        type(signIn, R.id.activity_sign_in_username_edittext, login);
        type(signIn, R.id.activity_sign_in_password_edittext, password);
        signIn.findViewById(R.id.activity_sign_in_sign_in_button).performClick();
        // Ends when sign-in leaves the screen or an alert shows, whichever happens first.
        host.until(() -> !(host.top() instanceof SignInActivity) || alert() != null);
        // Still on sign-in means an alert is showing; its message is read and dismissed.
        return host.top() instanceof SignInActivity ? answer() : null;
    }

    /** Waits for the top screen's alert, taps its first button and returns its message. */
    private String answer() {
        host.until(() -> alert() != null);
        AlertDialog dialog = alert();
        // String.valueOf turns a null message into "null" instead of throwing.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal and anything it starts run before the caller goes on.
        host.idle(100);
        return message;
    }

    private AlertDialog alert() {
        // Assumes the top screen is a FragmentActivity and finds the alert by
        // AlertDialogFragment's tag.
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.TAG);
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        // Only a showing dialog counts, so a dismissed fragment that is still attached is ignored.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps the drawer's menu item with the title. */
    private void menu(Activity activity, String title) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list_view);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Each group view is built from the adapter just to read its title.
            TextView item = (TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list);
            if (item.getText().toString().equals(title)) {
                // null is passed as the view and the group index as both position and id; the loop
                // does not stop at a match, so each group with the title is clicked.
                list.performItemClick(null, i, i);
            }
        }
    }
}
