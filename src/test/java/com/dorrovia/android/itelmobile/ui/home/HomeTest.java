/*
 * Checks Home's recent-claims list and its two new-test buttons under AppHost, editing the
 * server's stored claims and users before or after sign-in and reading the rendered rows. rows
 * renders each adapter item as a claim title followed by its test titles. refresh pulls the list
 * and returns the server calls that this pull caused. setServerValue rewrites a test field in
 * every stored claim holding that test. daysAgo writes UTC timestamps relative to now, so the
 * activity-window rules can be exercised.
 */
package com.dorrovia.android.itelmobile.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimController;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.ui.claim.BillingActivity;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.search.CarrierSearchActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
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
import java.util.TimeZone;

/** Home's recent claims, pull to refresh and new tests; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Each claim row as its title, then its tests' titles. */
    private static List<String> rows(HomeActivity home) {
        // Builds each row through the adapter's getView instead of the list's visible children, so
        // every item is read whatever fits on screen.
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.activity_home_claims_list_view)).getRefreshableView();
        List<String> rows = new ArrayList<>();
        // A null adapter, before the first load, gives an empty list, which the tests poll on.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            StringBuilder row = new StringBuilder(((TextView) view.findViewById(R.id.claim_samples_view_claim_number_text_view)).getText());
            ViewGroup tests = view.findViewById(R.id.claim_samples_view_samples_container);
            for (int j = 0; j < tests.getChildCount(); j++) {
                TextView title = tests.getChildAt(j).findViewById(R.id.claim_sample_title_text_view);
                // Children without a title view are skipped, so only test titles are joined.
                if (title != null) {
                    row.append(" | ").append(title.getText());
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private List<String> refresh(HomeActivity home) {
        // Marks where the server's call log stands, so only calls caused by this refresh are
        // returned.
        int from = host.server.calls.size();
        ((PullToRefreshListView) home.findViewById(R.id.activity_home_claims_list_view)).setRefreshing();
        // Requires a GetClaims at or after the mark and the refreshing state to have ended, so the
        // list has been rebuilt before rows are read.
        host.until(() -> host.server.calls.contains("GetClaims") && host.server.calls.lastIndexOf("GetClaims") >= from
                && !((PullToRefreshListView) home.findViewById(R.id.activity_home_claims_list_view)).isRefreshing());
        return new ArrayList<>(host.server.calls.subList(from, host.server.calls.size()));
    }

    /** Sets a value of a test that the stand-in server holds. */
    private void setServerValue(String testId, String key, String value) {
        // Finds the test by its Key in each claim's Samples array, then sets the Value of every
        // entry with the given key; nothing changes when no test matches.
        for (JsonObject claim : host.server.store.claims.values()) {
            for (JsonElement test : claim.getAsJsonArray("Samples")) {
                if (test.getAsJsonObject().get("Key").getAsString().equals(testId)) {
                    for (JsonElement item : test.getAsJsonObject().getAsJsonArray("Value")) {
                        if (item.getAsJsonObject().get("Key").getAsString().equals(key)) {
                            item.getAsJsonObject().addProperty("Value", value);
                        }
                    }
                }
            }
        }
    }

    private static String daysAgo(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long constant makes the product long before it is subtracted: 2 days become
        // 172800000 ms before now, formatted in UTC.
        return format.format(new Date(System.currentTimeMillis() - days * 24 * 3600_000L));
    }

    @Test
    public void homeListsRecentClaimsAndTheirTests() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        host.until(() -> !rows(home).isEmpty());

        List<String> rows = rows(home);
        assertEquals(1, rows.size()); // CLM-1999 is not active
        // The row title joins the last name, the first name and the claim number, and the first
        // test title follows the separator.
        assertTrue(rows.get(0), rows.get(0).startsWith("Baker, Jordan - Claim #CLM-2001 | "));
        assertTrue(rows.get(0), rows.get(0).contains("Questions") && rows.get(0).contains("Reported"));
        // The listed claim also becomes the current claim.
        assertEquals(2001, ItelApplication.getClaimController().getCurrentClaim().getClaimId());
    }

    @Test
    public void pullToRefreshShowsAChangeMadeOnTheServer() {
        setServerValue("3004", "LastTouched", daysAgo(2)); // not touched since the sign-in's sync, so not sent back
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        host.until(() -> !rows(home).isEmpty());
        // Reactivating claim 2003 and touching it after the sign-in makes it a server change that
        // the next refresh must fetch.
        host.server.store.claims.get(2003L).addProperty("Active", true);
        host.server.store.touch(2003L);

        // The pull sends UpdateClaim, then GetClaims, and nothing else.
        assertEquals(Arrays.asList("UpdateClaim", "GetClaims"), refresh(home));
        host.until(() -> rows(home).size() == 2);
        // The reactivated claim appears as the second row, after the claim already listed.
        assertTrue(rows(home).toString(), rows(home).get(1).startsWith("Nolan, Casey - Claim #CLM-1999"));
    }

    @Test
    public void newTestForCurrentClaimOpensItsFirstScreen() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        host.until(() -> !rows(home).isEmpty());

        home.findViewById(R.id.activity_home_new_test_for_current_claim_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        ClaimController claims = ItelApplication.getClaimController();
        // The button keeps the listed claim as current and adds a test with status New, after
        // which the claim holds three tests.
        assertEquals(2001, claims.getCurrentClaim().getClaimId());
        assertEquals("New", claims.getCurrentTest().getSampleStatus());
        assertEquals(3, claims.getCurrentClaim().getSampleTests().size());
        // The screen opened is the landing screen from the sample metadata, passed in the intent
        // extra.
        assertEquals(claims.getSampleMetadataController().getLandingScreen().getScreenId(),
                host.top().getIntent().getStringExtra(ScreenActivity.EXTRA_SCREEN_ID));
    }

    @Test
    public void newTestForNewClaimAsAdjusterGoesThroughClaimInfo() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        host.until(() -> !rows(home).isEmpty());

        home.findViewById(R.id.activity_home_new_test_for_new_or_other_claim_button).performClick();
        host.until(() -> host.top() instanceof ClaimInfoActivity);
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        // A new claim has claim number zero and already carries an adjuster last name.
        assertEquals(0, claim.getClaimId());
        assertEquals("Adams", claim.getAdjusterLastName());
        host.top().findViewById(R.id.activity_claim_info_start_test_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        // Starting the test keeps a claim equal to the one shown on ClaimInfo as current.
        assertEquals(claim, ItelApplication.getClaimController().getCurrentClaim());
    }

    @Test
    public void newTestForNewClaimAsVendorGoesThroughBillingAndCarrierSearch() {
        HomeActivity home = host.signIn("vendor", "vendor1");
        host.until(() -> !rows(home).isEmpty());

        home.findViewById(R.id.activity_home_new_test_for_new_or_other_claim_button).performClick();
        host.until(() -> host.top() instanceof BillingActivity);
        // The click goes to the navigation_item_button nested inside the carrier button.
        host.top().findViewById(R.id.activity_billing_carrier_button).findViewById(R.id.navigation_item_button).performClick();
        host.until(() -> host.top() instanceof CarrierSearchActivity);
        ListView carriers = host.top().findViewById(R.id.activity_carrier_search_result_list_view);
        carriers.performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof ClaimInfoActivity);
        host.top().findViewById(R.id.activity_claim_info_start_test_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        // After the first carrier is picked and the test started, the new claim is billed to the
        // carrier and has a report recipient.
        assertEquals(0, claim.getClaimId());
        assertTrue(claim.isBillToCarrier());
        assertEquals("Vance", claim.getFilteredReportRecipients().get(0).getLastName());
    }

    /** Recent claims: those with a test touched within the user's activity days (key "1": 7 days). */
    @Test
    public void homeListsOnlyClaimsTouchedWithinTheActivityDays() {
        // Reactivates claim 2003 and dates tests 3004 and 3001 ten days back, outside the one-week
        // window the user's activity days allow.
        host.server.store.users.get(101L).json.addProperty("ActivityDays", "1");
        host.server.store.claims.get(2003L).addProperty("Active", true);
        setServerValue("3004", "LastTouched", daysAgo(10));
        setServerValue("3001", "LastTouched", daysAgo(10));

        HomeActivity home = host.signIn("adjuster", "adjuster1");
        host.until(() -> !rows(home).isEmpty());

        List<String> rows = rows(home);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("CLM-2001") && rows.get(0).contains("Questions"));
        // The only row is CLM-2001 with its Questions test; the Reported test is left out, as is
        // active claim 2003.
        assertTrue(rows.get(0), !rows.get(0).contains("Reported"));
    }
}
