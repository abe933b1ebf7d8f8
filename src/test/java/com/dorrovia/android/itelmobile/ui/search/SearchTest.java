/*
 * Runs the claim search screen against the host's server. openSearch signs in, opens Search and
 * waits for its two initial PaginatedSearch calls and for the progress dialog to close. searched
 * then wraps any action, waiting for a new server call and an idle screen before reading the
 * result count. One test narrows by a name pattern, widens to all periods and opens the found
 * claim's test. The other seeds thirty extra claims and checks period buttons, paging and page
 * size.
 */
package com.dorrovia.android.itelmobile.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.dorrovia.android.itelmobile.widget.ProgressDialogFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Claims searched on the server by period, page and page size; a found claim's test opened. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private AppHost host;
    /**
     * Set by openSearch, which each test calls before using searched or click.
     */
    private SearchActivity search;
    private ListView results;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens Search from Home; it searches the last day, then again as its page size is laid out. */
    private void openSearch() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        home.findViewById(R.id.activity_home_search_button).performClick();
        // Waits for exactly two PaginatedSearch calls and no progress dialog, so results are read
        // only after the second search has landed.
        host.until(() -> host.top() instanceof SearchActivity
                && host.server.calls.stream().filter("PaginatedSearch"::equals).count() == 2 && idle((SearchActivity) host.top()));
        search = host.top();
        results = (ListView) search.findViewById(R.id.activity_search_result_list_view);
    }

    /** No search in progress on the screen. */
    private static boolean idle(SearchActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null;
    }

    /** Does what starts a search and returns the rows shown once its answer is in. */
    private int searched(Runnable action) {
        // The call count taken before the action lets the wait tell a new request from the ones
        // already made.
        int calls = host.server.calls.size();
        action.run();
        // Both conditions matter: a new call has reached the server, and its progress dialog is
        // gone, so the adapter holds that answer.
        host.until(() -> host.server.calls.size() > calls && idle(search));
        return results.getAdapter().getCount();
    }

    private Runnable click(int button) {
        return () -> search.findViewById(button).performClick();
    }

    @Test
    public void foundClaimsTestOpened() {
        openSearch();
        EditText pattern = (EditText) search.findViewById(R.id.activity_search_search_edit_text);
        pattern.setText("Nolan");
        // The Done key submits the pattern; under the period in effect it finds nothing, and
        // switching to All finds one claim.
        assertEquals(0, searched(() -> pattern.onEditorAction(EditorInfo.IME_ACTION_DONE)));
        assertEquals(1, searched(click(R.id.activity_search_all_button)));

        // A null view still passes position 0 to the list's item click handling.
        results.performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof SearchSampleListActivity);
        ListView tests = (ListView) host.top().findViewById(R.id.searching_claim_list_view);
        assertEquals(1, tests.getCount());
        // The test's row text ends with its status, Reported here.
        assertTrue(tests.getItemAtPosition(0).toString().endsWith(" - Reported"));
        tests.performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof ScreenActivity);
        assertEquals("CLM-1999", ItelApplication.getClaimController().getCurrentClaim().getClaimNumber());
        assertEquals("3004", ItelApplication.getClaimController().getCurrentTest().getTestId());
    }

    @Test
    public void periodsAndPagesSentToServer() {
        // 30 claims changed now, Baker's claim three days ago, Nolan's inactive.
        JsonObject baker = host.server.store.claims.get(2001L);
        for (long id = 9001; id <= 9030; id++) {
            // Each copy of claim 2001 gets its own ID and claim number, empty Samples and
            // AdditionalRecipients, and touch marks it as changed now.
            JsonObject claim = baker.deepCopy();
            claim.addProperty("ID", id);
            claim.addProperty("ClaimNumber", "CLM-" + id);
            claim.add("Samples", new JsonArray());
            claim.add("AdditionalRecipients", new JsonArray());
            host.server.store.claims.put(id, claim);
            host.server.store.touch(id);
        }
        // 3 * 24 * 3600 * 1000 ms is three days, which puts claim 2001 inside the week but outside
        // the day.
        host.server.store.changed.put(2001L, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        openSearch();

        // Week matches 31 claims, the 30 copies plus 2001; with pages of 25, page one shows 25 and
        // Next stays enabled.
        assertEquals(25, searched(click(R.id.activity_search_week_button)));
        assertTrue(search.findViewById(R.id.search_bottom_panel_next_image_button).isEnabled());
        // Page two holds the remaining 31 - 25 = 6, and Next is disabled there.
        assertEquals(6, searched(click(R.id.search_bottom_panel_next_image_button)));
        assertFalse(search.findViewById(R.id.search_bottom_panel_next_image_button).isEnabled());
        assertEquals(25, searched(click(R.id.search_bottom_panel_previous_image_button)));
        Spinner pageSize = (Spinner) search.findViewById(R.id.search_bottom_panel_page_size_spinner);
        // Page size option 1 shows all 31 matches on one page.
        assertEquals(31, searched(() -> pageSize.setSelection(1)));
        // Day drops claim 2001, which leaves the 30 copies.
        assertEquals(30, searched(click(R.id.activity_search_day_button)));
        // All adds one more claim beyond the week's 31, giving 32.
        assertEquals(32, searched(click(R.id.activity_search_all_button)));
    }
}
