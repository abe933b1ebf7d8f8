/*
 * Covers starting a test for a new or other claim from Home, and the claim screens that follow:
 * billing and carrier search for vendors, claim info edits, filling a claim from a search result,
 * and claim validation. newClaim() signs in, presses Home's new-claim button and waits for the
 * expected screen. Vendors reach BillingActivity, while adjusters reach ClaimInfoActivity.
 * stored() reloads the current claim from the database by id until a predicate shows the screens'
 * save has landed. Validation is checked twice: through the error list and its fix button, and by
 * validating the claim's screen directly after its carrier changes.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.claim.ClaimController;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.search.CarrierSearchActivity;
import com.dorrovia.android.itelmobile.ui.search.SearchActivity;
import com.dorrovia.android.itelmobile.ui.test.ErrorListActivity;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.SimpleInputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.widget.AlertDialogFragment;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.dorrovia.android.itelmobile.widget.DatePickerDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Billing, carrier search, claim info and filling from a previous claim; claim validation rules. */
@RunWith(RobolectricTestRunner.class)
public class ClaimInfoTest {

    /**
     * Created before each test and stopped after it, so each test signs in again as the user it
     * needs.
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

    /** Signs in and starts a test for a new claim from Home; returns the screen that opens. */
    private <T extends Activity> T newClaim(String login, String password, Class<T> screen) {
        HomeActivity home = host.signIn(login, password);
        // The new-claim button is pressed only after sign-in has set a current claim.
        host.until(() -> ItelApplication.getClaimController().getCurrentClaim() != null);
        home.findViewById(R.id.activity_home_new_test_for_new_or_other_claim_button).performClick();
        host.until(() -> screen.isInstance(host.top()));
        // host.top() is returned as T; the wait above has already checked that it is that screen's
        // type.
        return host.top();
    }

    /** A vendor's new claim billed to a carrier picked in the carrier search after typing the prefix. */
    private ClaimInfoActivity vendorClaimBilledTo(String prefix) {
        newClaim("vendor", "vendor1", BillingActivity.class);
        // The navigation button sits inside the carrier row, so it is looked up within that row's
        // view.
        host.top().findViewById(R.id.activity_billing_carrier_button).findViewById(R.id.navigation_item_button).performClick();
        host.until(() -> host.top() instanceof CarrierSearchActivity);
        ((EditText) host.top().findViewById(R.id.activity_carrier_search_search_edit_text)).setText(prefix);
        // Gives the typed prefix time to filter the list before the first item is picked.
        host.idle(100);
        ((ListView) host.top().findViewById(R.id.activity_carrier_search_result_list_view)).performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof ClaimInfoActivity);
        return host.top();
    }

    /**
     * Reads items from the adapter rather than from row views, so items whose rows are not laid
     * out are still counted.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The claim as the database holds it, once the claim screens have saved it. */
    private Claim stored(Predicate<Claim> saved) {
        // The id is read once. Each poll loads a fresh Claim from the database, and after the
        // predicate holds, the claim is loaded once more and returned.
        long id = ItelApplication.getClaimController().getCurrentClaim().getId();
        host.until(() -> saved.test(Claim.load(host.app, id)));
        return Claim.load(host.app, id);
    }

    @Test
    public void billingToTheUsersCompanyLeadsThroughInsuredToTheTest() {
        newClaim("vendor", "vendor1", BillingActivity.class);
        Button company = host.top().findViewById(R.id.activity_billing_button).findViewById(R.id.navigation_item_button);
        // For a vendor, the billing button names the user's own company.
        assertEquals("Bill to Vance Flooring", company.getText().toString());
        company.performClick();
        host.until(() -> host.top() instanceof InsuredActivity);

        // Waits until the saved claim no longer bills to a carrier. The stored carrier id is still
        // 3, and the bill-to-company flag is set.
        Claim claim = stored(c -> !c.isBillToCarrier());
        assertEquals(3, claim.getBillToCarrierId());
        assertTrue(claim.isBillToUserCompany());
        // The company also becomes the test's sample carrier.
        assertEquals("Vance Flooring", ItelApplication.getClaimController().getCurrentTest().getSampleCarrier());
        host.top().findViewById(R.id.activity_claim_info_insured_start_test_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
    }

    @Test
    public void carrierSearchFiltersTheLocalListByPrefixAndPicks() {
        newClaim("vendor", "vendor1", BillingActivity.class);
        host.top().findViewById(R.id.activity_billing_carrier_button).findViewById(R.id.navigation_item_button).performClick();
        host.until(() -> host.top() instanceof CarrierSearchActivity);
        ListView carriers = host.top().findViewById(R.id.activity_carrier_search_result_list_view);
        assertEquals(Arrays.asList("Northwind Mutual", "Harbor Insurance"), items(carriers)); // not the company master

        ((EditText) host.top().findViewById(R.id.activity_carrier_search_search_edit_text)).setText("har");
        host.idle(100);
        assertEquals(Arrays.asList("Harbor Insurance"), items(carriers));
        carriers.performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof ClaimInfoActivity);

        // Harbor Insurance is saved as carrier id 2, and the wait ends once that id is stored.
        Claim claim = stored(c -> c.getBillToCarrierId() == 2);
        assertTrue(claim.isBillToCarrier());
        assertEquals("Harbor Insurance", ItelApplication.getClaimController().getCurrentTest().getSampleCarrier());
    }

    @Test
    public void claimInfoEditsAreKeptInTheDatabase() {
        ClaimInfoActivity info = newClaim("adjuster", "adjuster1", ClaimInfoActivity.class);
        assertEquals(View.GONE, info.findViewById(R.id.activity_claim_info_claim_policy_number_row).getVisibility()); // ICC only
        ((ComboBox) info.findViewById(R.id.activity_claim_info_bill_to_combobox)).setComboBoxSelection(1);
        ((EditText) info.findViewById(R.id.activity_claim_info_claim_no_edittext)).setText("N-77");
        ((EditText) info.findViewById(R.id.activity_claim_info_claim_cat_code_edittext)).setText("CAT9");
        ((ComboBox) info.findViewById(R.id.activity_claim_info_claim_type_combobox)).setComboBoxSelection(3);
        // The selections above are saved as codes: bill-to index 1 as 2, and claim type index 3 as
        // 999. Index 3 is also the choice that shows the Other description field, which this pause
        // lets appear.
        host.idle(100);
        EditText other = (EditText) info.findViewById(R.id.activity_claim_info_type_description_edittext);
        assertEquals(View.VISIBLE, other.getVisibility());
        other.setText("Hail");
        // Tapping the loss date opens a DatePickerDialogFragment, found by its tag once the app is
        // idle.
        info.findViewById(R.id.activity_claim_info_loss_date_textview).performClick();
        host.idle(100);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) info.getSupportFragmentManager()
                .findFragmentByTag(DatePickerDialogFragment.FRAGMENT_TAG)).getDialog();
        // DatePicker months count from zero, so 4 is the fifth month. The label then shows the
        // month by name with a two-digit day.
        picker.updateDate(2025, 4, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertEquals("May 09, 2025", ((TextView) info.findViewById(R.id.activity_claim_info_loss_date_textview)).getText().toString());
        // Leaving with Back comes before the database checks. The wait that follows keys on the
        // Other description.
        info.onBackPressed();

        Claim claim = stored(c -> "Hail".equals(c.getClaimTypeOtherDescription()));
        assertEquals("2", claim.getClaimBillTo());
        assertEquals("N-77", claim.getClaimNumber());
        assertEquals("CAT9", claim.getClaimCatCode());
        assertEquals("999", claim.getClaimType());
        // The date is formatted with an explicit pattern and Locale.US, so the comparison does not
        // depend on the device's locale.
        assertEquals("2025-05-09", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(claim.getClaimLossDate()));
    }

    /** The bill-to row is hidden for vendors, so the pick is made on its combo box directly. */
    @Test
    public void vendorIsWarnedOfTheUpgradeFeeAndMayKeepTheBaseLevel() {
        // A vendor's new claim, billed to the first carrier the search shows for the prefix Nor.
        ClaimInfoActivity info = vendorClaimBilledTo("Nor");
        ClaimController claims = ItelApplication.getClaimController();
        SampleTest test = claims.getCurrentTest();
        // Each value is set on the test, and the loop then waits for a different metadata
        // controller instance. The old instance is captured before the change so the wait can tell
        // the two apart.
        for (String[] value : new String[][] {{"SampleType", "2"}, {"ServiceLevelID", "3"}}) { // as the test's screens set them
            Object metadata = claims.getSampleMetadataController();
            test.setInputValue(value[0], value[1]);
            host.until(() -> claims.getSampleMetadataController() != metadata);
        }

        ComboBox billTo = (ComboBox) info.findViewById(R.id.activity_claim_info_bill_to_combobox);
        // The combo box is set to index 0, then its listener is called by hand at position 1, as a
        // user's pick would call it.
        billTo.setComboBoxSelection(0);
        billTo.getOnItemSelectedListener().onItemSelected(billTo, null, 1, 1);
        host.idle(100);
        // The warning is shown by an AlertDialogFragment, found through its tag.
        AlertDialog warning = (AlertDialog) ((DialogFragment) info.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.TAG)).getDialog();
        assertEquals("A 30 minute test costs $25.00, paid by the vendor.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the base service level, and its label must mention Same Day.
        Button keep = warning.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(keep.getText().toString(), keep.getText().toString().contains("Same Day"));
        keep.performClick();
        host.idle(100);
        // After the negative button, the service level is 4 rather than the 3 set in the loop
        // above.
        assertEquals("4", test.getServiceLevel());
    }

    @Test
    public void newClaimIsFilledFromAPreviousOne() {
        ClaimInfoActivity info = newClaim("adjuster", "adjuster1", ClaimInfoActivity.class);
        SampleTest test = ItelApplication.getClaimController().getCurrentTest();
        // The populate button opens the search. A search for Baker returns a single claim, and
        // picking it returns to this same ClaimInfoActivity instance.
        info.findViewById(R.id.activity_claim_info_populate_button).performClick();
        host.until(() -> host.top() instanceof SearchActivity);
        ((EditText) host.top().findViewById(R.id.activity_search_search_edit_text)).setText("Baker");
        host.top().findViewById(R.id.activity_search_search_button).performClick();
        ListView results = host.top().findViewById(R.id.activity_search_result_list_view);
        host.until(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);
        host.until(() -> host.top() == info);

        assertEquals("CLM-2001", ((TextView) info.findViewById(R.id.activity_claim_info_claim_no_edittext)).getText().toString());
        // The current claim is now the one picked, with claim id 2001.
        assertEquals(2001, ItelApplication.getClaimController().getCurrentClaim().getClaimId());
        // The current test is still the one started for the new claim.
        assertEquals(test, ItelApplication.getClaimController().getCurrentTest());
        // the claim on the device, with its tests and its recipients
        Claim claim = ItelApplication.getClaimController().getCurrentClaim();
        // The claim arrives with its three tests and its report recipients. The final wait checks
        // that the database copy also holds three tests.
        assertEquals(3, claim.getSampleTests().size());
        assertEquals("Reed", claim.getFilteredReportRecipients().get(0).getLastName());
        stored(c -> c.getSampleTests().size() == 3);
    }

    /** Rules from GetClaimValidationRules: generic ones, then the claim carrier's, which add or drop fields. */
    @Test
    public void validationRulesMakeClaimInfoFieldsRequired() {
        ClaimInfoActivity info = newClaim("adjuster", "adjuster1", ClaimInfoActivity.class);
        ClaimController claims = ItelApplication.getClaimController();
        // Validation first runs at error level, so the error list opened next has issues to show.
        claims.validateInput(InputValidationIssueType.ERROR); // as submitting the test does
        ErrorListActivity.start(info);
        host.until(() -> host.top() instanceof ErrorListActivity);
        host.top().findViewById(R.id.activity_errors_view_fix_button).performClick();
        // The fix button opens a new ClaimInfoActivity, taken from the top rather than the earlier
        // instance.
        host.until(() -> host.top() instanceof ClaimInfoActivity);
        ClaimInfoActivity fix = host.top();
        // The errors are shown one per line and compared as sets, so their order does not matter.
        TextView errors = (TextView) fix.findViewById(R.id.activity_claim_info_validation_errors_text_view);
        // Northwind Mutual, the adjuster's carrier, adds the cat code
        assertEquals(new HashSet<>(Arrays.asList("Claim Number is missing", "Claim Loss Date is missing", "Claim Cat Code is missing")),
                new HashSet<>(Arrays.asList(errors.getText().toString().split("\n"))));

        ((EditText) fix.findViewById(R.id.activity_claim_info_claim_no_edittext)).setText("N-1");
        ((ComboBox) fix.findViewById(R.id.activity_claim_info_claim_type_combobox)).setComboBoxSelection(3);
        // With the number filled and the claim type set to the Other choice, Claim Number drops
        // out and Other Description is added.
        host.idle(100);
        assertEquals(new HashSet<>(Arrays.asList("Claim Loss Date is missing", "Claim Cat Code is missing", "Other Description is missing")),
                new HashSet<>(Arrays.asList(errors.getText().toString().split("\n"))));

        Claim claim = claims.getCurrentClaim();
        claim.setCarrier("Harbor Insurance"); // drops the cat code and, overriding the generic rule, the loss date
        List<String> issues = new ArrayList<>();
        // The claim's screen is validated directly with a descriptor under ClaimInfoActivity's
        // validated screen id, at error level.
        for (InputValidationIssue issue : claim.validateInputForScreen(new SimpleInputValidationScreenDescriptor(
                ClaimInfoActivity.VALIDATED_SCREEN_IDENTIFIER, "", ClaimInfoActivity.class, null, null), InputValidationIssueType.ERROR)
                .getValidationIssues()) {
            issues.add(issue.getIssueMessage());
        }
        // Under Harbor Insurance's rules only Other Description remains: the claim number is set,
        // and the cat code and loss date are no longer required.
        assertEquals(Arrays.asList("Other Description is missing"), issues);
    }
}
