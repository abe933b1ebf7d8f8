/*
 * Exercises the side drawer of the signed-in app: its rows on Home and on other screens, where
 * each row leads, deleting the current test and then the current claim, and Home's call button.
 * Before each test, setUp signs in as the adjuster and waits until a sample metadata controller
 * exists. menu() reads the drawer's flat row list from its adapter, tap() opens the drawer and
 * clicks a row by its title, and dialog() waits for an alert by its message. go() and the deletion
 * steps are built from these three helpers.
 */
package com.dorrovia.android.itelmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.search.SearchActivity;
import com.dorrovia.android.itelmobile.ui.settings.SettingsActivity;
import com.dorrovia.android.itelmobile.ui.signin.SignInActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The drawer's items from Home and the screens, deleting the current test and claim, calling ITEL. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private AppHost host;
    /**
     * The Home screen that signIn returned. Later checks compare the top activity against this
     * same instance.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        home = host.signIn("adjuster", "adjuster1");
        host.until(() -> ItelApplication.getClaimController().getSampleMetadataController() != null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String title(View row) {
        return ((TextView) row).getText().toString();
    }

    /** The drawer's rows on the top screen: groups, and the children of an expanded group. */
    private List<String> menu() {
        // host.top() must be an ItelDrawerActivity at this point; on any other screen the cast
        // throws.
        ExpandableListView list = ((ItelDrawerActivity) host.top()).getDrawerList();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Rows are listed in flat order: a group, then its children if it is expanded, each child
        // indented by two spaces. The index of a title in this list is therefore its flat position
        // in the drawer.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            rows.add(title(adapter.getGroupView(g, false, null, list)));
            // Because the expansion test is in the loop condition, a collapsed group adds no child
            // rows.
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                rows.add("  " + title(adapter.getChildView(g, c, false, null, list)));
            }
        }
        return rows;
    }

    /** Opens the drawer from the header and taps the row with that title. */
    private void tap(String row) {
        ItelDrawerActivity screen = host.top();
        // The header's right action button opens the drawer before the row is looked up.
        screen.findViewById(R.id.header_right_action_button).performClick();
        // An index of -1 means no row has that title. The assertion message then prints the rows
        // that were present.
        int position = menu().indexOf(row);
        assertTrue(row + " in " + menu(), position >= 0);
        // The flat index is passed as both position and id, matching the way menu() counts groups
        // and expanded children.
        screen.getDrawerList().performItemClick(null, position, position);
    }

    private void go(String row, Class<?> screen) {
        tap(row);
        // Waits on the class rather than an instance, so any activity of that type on top
        // satisfies the wait.
        host.until(() -> screen.isInstance(host.top()));
    }

    /** Waits for the dialog with that message; true: taps its positive button. */
    private void dialog(String message, boolean confirm) {
        // Only the latest alert dialog is checked, and its message must match exactly. When
        // confirm is false, the dialog is left open.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void drawerItemsReachTheirScreens() {
        // Tapping the claim's group row expands it, so its children appear in menu(): one row per
        // test, then Add New Test.
        tap("Baker Claim");
        List<SampleTest> tests = ItelApplication.getClaimController().getCurrentClaim().getFilteredSampleTestsSortedByDate();
        // With n tests, the expanded drawer has n + 1 child rows plus 8 other rows. For example,
        // one test gives 10 rows, and Add New Test is the last child at index 3 + 1 = 4, right
        // after the test rows that start at index 3.
        assertEquals(tests.size() + 1, menu().size() - 8);
        assertEquals("  Add New Test", menu().get(3 + tests.size()));
        go("  Roof Shingle", ScreenActivity.class);
        // Opening the Roof Shingle child makes that test current, and the check reads its sample
        // type.
        assertEquals("2", ItelApplication.getClaimController().getCurrentTest().getSampleType());

        go("Find Claims, Tests, Reports", SearchActivity.class);
        go("Settings", SettingsActivity.class);
        go("Home", HomeActivity.class);
        go("New Test for New or Other Clm.", ClaimInfoActivity.class);
        // After starting a new claim, the group is tapped under the title Current Claim. Its first
        // child, at index 3, is the new claim's only test, shown as Not specified.
        tap("Current Claim");
        assertEquals("  Not specified", menu().get(3));
        go("  Add New Test", ScreenActivity.class);
        // Adding from the drawer gives the new claim its second test.
        assertEquals(2, ItelApplication.getClaimController().getCurrentClaim().getFilteredSampleTestsSortedByDate().size());
        go("Logoff", SignInActivity.class);
        // Logoff must reach the server: UnregisterDevice has to be among the call names the server
        // recorded.
        assertTrue(host.server.calls.contains("UnregisterDevice"));
    }

    @Test
    public void currentTestThenClaimDeleted() {
        // The claim and test are captured before deleting them, since the current ones change
        // afterwards; the current claim ends up null.
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        SampleTest test = ItelApplication.getClaimController().getCurrentTest();
        int tests = claim.getFilteredSampleTestsSortedByDate().size();
        tap("Delete Current Test");
        dialog("Delete the current test from this device?", true);
        // Reloads the test from the database by id until it is flagged as deleted. load still
        // returns it, with the flag set.
        host.until(() -> SampleTest.load(host.app, test.getId()).isDeleted());
        assertEquals(tests - 1, ItelApplication.getClaimController().getCurrentClaim().getFilteredSampleTestsSortedByDate().size());
        tap("Baker Claim");
        // Written as tests - 1 + 1: one test fewer plus the Add New Test row, with the 8 other
        // rows taken off the total.
        assertEquals(tests - 1 + 1, menu().size() - 8);

        tap("Delete Current Claim");
        dialog("Delete the current claim and all its tests from this device?", true);
        // As with the test, the claim is reloaded by id until its deleted flag is set. Only then
        // is the drawer polled for the group's removal.
        host.until(() -> Claim.load(host.app, claim.getId()).getClaimIsDeleted());
        host.until(() -> !menu().contains("Baker Claim"));
        // Deleting the claim lands on the same Home instance that setUp got, with no current claim
        // left.
        assertEquals(home, host.top());
        assertEquals(null, ItelApplication.getClaimController().getCurrentClaim());

        // its tests, the reported ones too, go back to the server, and the sync goes on to GetClaims
        int from = host.server.calls.size();
        ((PullToRefreshListView) home.findViewById(R.id.activity_home_claims_list_view)).setRefreshing();
        // lastIndexOf being at least from means a GetClaims call came after the refresh began.
        // UpdateClaim must appear within that same span.
        host.until(() -> host.server.calls.lastIndexOf("GetClaims") >= from);
        assertTrue(host.server.calls.subList(from, host.server.calls.size()).contains("UpdateClaim"));
    }

    @Test
    public void callButtonDialsItel() {
        home.findViewById(R.id.activity_home_call_button).performClick();
        // host.external collects intents sent to other apps, and pressing the call button must add
        // one.
        host.until(() -> !host.external.isEmpty());
        Intent dial = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-555-0100", dial.getDataString());

        TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, the button must show a dialog instead of dialling. The list of external
        // intents stays at the single dial intent from before.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        home.findViewById(R.id.activity_home_call_button).performClick();
        dialog("This device cannot make phone calls.", false);
        assertEquals(1, host.external.size());
    }
}
