/*
 * Drives the claim party screens through AppHost as a signed-in adjuster, with every test starting
 * on ClaimInfoActivity after Home's new-or-other-claim button. Each test opens a party screen with
 * open, edits its fields, then leaves it with back. back polls the database through Claim.load
 * until the edit appears, so each save is checked when it lands. typeZip sends a zip and waits for
 * the server call it causes. errors runs the claim controller's submission validation and flattens
 * its per-screen issues into message strings for the assertions.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.ReportRecipient;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.validation.InputValidationController;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.widget.ComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The insured, adjuster, carrier and report recipients of a new claim, reached from Home
 * through the claim info buttons, each kept in the database; the zip, country and e-mail rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimPartiesTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so no app or server state carries from one
     * test to the next.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        home.findViewById(R.id.activity_home_new_test_for_new_or_other_claim_button).performClick();
        // Clicks take effect asynchronously in the host, so each screen change is awaited with
        // host.until before the next screen's views are touched.
        host.until(() -> host.top() instanceof ClaimInfoActivity);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens a screen from the one on top by its button. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        // Clicks on whatever screen is on top, so the caller must already be on the screen holding
        // the button; the isInstance wait ensures the returned top screen is of the requested
        // class.
        host.top().findViewById(button).performClick();
        host.until(() -> screen.isInstance(host.top()));
        return host.top();
    }

    private EditText field(int id) {
        // Looks the id up on the current top screen at each call, so a field fetched before
        // navigating still refers to the earlier screen's view.
        return (EditText) host.top().findViewById(id);
    }

    /** Back to the previous screen, then the claim as the database holds it once saved. */
    private Claim back(Class<? extends Activity> to, Predicate<Claim> saved) {
        // Leaving the screen is what leads to the save checked below; the predicate is polled
        // because the database write can finish after the screen change.
        host.top().onBackPressed();
        host.until(() -> to.isInstance(host.top()));
        // The claim's database id, which differs from its claim number; HomeTest shows the claim
        // number is zero for a new claim.
        long id = ItelApplication.getClaimController().getCurrentClaim().getId();
        host.until(() -> saved.test(Claim.load(host.app, id)));
        // Loads again rather than keeping the polled copy; the predicate has matched at least once
        // by then.
        return Claim.load(host.app, id);
    }

    private void typeZip(String zip) {
        EditText field = field(R.id.activity_claim_info_insured_zip_edittext);
        // Counts server calls before typing, so the wait can tell this lookup apart from earlier
        // ones.
        int calls = host.server.calls.size();
        field.setText(zip);
        // The Done editor action, not the text change, starts the lookup; the wait also requires
        // the field to be enabled, so the test goes on only once the screen takes input.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.until(() -> host.server.calls.size() > calls && field.isEnabled());
    }

    private int selection(int comboBox) {
        // Returns the ComboBox's selected index; the tests treat -1 as nothing selected after the
        // country changes.
        return ((ComboBox) host.top().findViewById(comboBox)).getComboBoxSelection();
    }

    /** The messages of the claim's failing screens, as the submission's validation finds them. */
    private List<String> errors() {
        // Only ERROR-level issues are collected, so lower-level issues never reach the returned
        // list.
        InputValidationController validation = ItelApplication.getClaimController().validateInput(InputValidationIssueType.ERROR);
        List<String> messages = new ArrayList<>();
        // Walks the screens by index because the controller offers only a count and a per-index
        // lookup; messages from all screens go into one flat list, duplicates kept, so repeated
        // errors can be counted.
        for (int i = 0; i < validation.getNumberOfScreensWithValidationFailureReasons(); i++) {
            for (InputValidationIssue issue : validation.getInputValidationFailureReasonsForScreen(
                    validation.getScreenWithValidationFailureReasonsAtIndex(i))) {
                messages.add(issue.getIssueMessage());
            }
        }
        return messages;
    }

    @Test
    public void insuredCityAndStateFilledByZip() {
        open(R.id.activity_claim_info_insured_button, InsuredActivity.class);
        field(R.id.activity_claim_info_insured_last_name_edittext).setText("Baker");
        // Typing the zip and pressing Done calls GetInfoByZipcode, whose reply fills the city,
        // state and country.
        typeZip("78701");

        // The lookup must be the newest server call, which ties the filled city to this zip.
        assertEquals("GetInfoByZipcode", host.server.calls.get(host.server.calls.size() - 1));
        assertEquals("Austin", field(R.id.activity_claim_info_insured_city_edittext).getText().toString());
        // Waits on the server-filled city; the joined string then checks the typed last name and
        // zip plus the derived country and state in one assertion.
        Claim saved = back(ClaimInfoActivity.class, c -> "Austin".equals(c.getInsuredCity()));
        assertEquals("Baker 78701 U TX", saved.getInsuredLastName() + " " + saved.getInsuredZipCode() + " "
                + saved.getInsuredCountry() + " " + saved.getInsuredState());
    }

    @Test
    public void zipLookupAndValidationFollowTheCountry() {
        open(R.id.activity_claim_info_insured_button, InsuredActivity.class);
        // A letter-digit postal code makes the lookup set the country combo to index 1 and the
        // state combo to index 0, and the region is saved as a province instead of a state.
        typeZip("M5V 2T6");
        assertEquals("Toronto", field(R.id.activity_claim_info_insured_city_edittext).getText().toString());
        assertEquals(1, selection(R.id.activity_claim_info_insured_country_spinner));
        assertEquals(0, selection(R.id.activity_claim_info_insured_state_spinner));
        typeZip("99999"); // unknown to the server: the field is usable again, the city kept
        assertEquals("Toronto", field(R.id.activity_claim_info_insured_city_edittext).getText().toString());
        back(ClaimInfoActivity.class, c -> "ON".equals(c.getInsuredProvince()));
        // The country is still at index 1, so the five-digit 99999 fails the postal-code rule;
        // validation follows the selected country, not the lookup.
        assertTrue(errors().contains("Insured Postal Code is not correct"));

        open(R.id.activity_claim_info_insured_button, InsuredActivity.class);
        ((ComboBox) host.top().findViewById(R.id.activity_claim_info_insured_country_spinner)).setComboBoxSelection(0);
        host.until(() -> selection(R.id.activity_claim_info_insured_state_spinner) == -1);
        // With the country saved as U, the same 99999 passes the zip rule, while the now empty
        // state is reported as missing.
        back(ClaimInfoActivity.class, c -> "U".equals(c.getInsuredCountry()));
        List<String> errors = errors();
        // Passes the whole list as the failure message so a failing run shows every error found.
        assertFalse(errors.toString(), errors.contains("Insured ZipCode is not correct"));
        assertTrue(errors.contains("Insured State is missing"));

        open(R.id.activity_claim_info_insured_button, InsuredActivity.class);
        // Four digits under the same country fail the zip rule, the contrast to the five-digit
        // code that passed.
        typeZip("1234");
        back(ClaimInfoActivity.class, c -> "1234".equals(c.getInsuredZipCode()));
        assertTrue(errors().contains("Insured ZipCode is not correct"));
    }

    @Test
    public void adjusterPhoneAndFaxFormatted() {
        open(R.id.activity_claim_info_adjuster_button, AdjusterActivity.class);
        // The adjuster screen opens with its first name already filled in.
        assertEquals("Alex", field(R.id.activity_claim_info_adjuster_first_name_edittext).getText().toString());
        EditText phone = field(R.id.activity_claim_info_adjuster_phone_edittext);
        EditText fax = field(R.id.activity_claim_info_adjuster_fax_edittext);
        // Formatting is applied as text is set: ten digits become a parenthesised area code, a
        // space, three digits, a hyphen and four digits, and eight digits give the partial form
        // ending in two digits.
        phone.setText("5125550123");
        fax.setText("51255501");
        assertEquals("(512) 555-0123", phone.getText().toString());
        assertEquals("(512) 555-01", fax.getText().toString());
        // Digits past the tenth are dropped: of these 13 digits only 5125550124 is kept, shown as
        // (512) 555-0124.
        fax.setText("5125550124999");
        assertEquals("(512) 555-0124", fax.getText().toString());

        // Waits on the fax, the last edit, then checks that the phone was stored in the same
        // formatted form.
        Claim saved = back(ClaimInfoActivity.class, c -> "(512) 555-0124".equals(c.getAdjusterFax()));
        assertEquals("(512) 555-0123", saved.getAdjusterPhone());
    }

    @Test
    public void carrierAndClaimOfficeKept() {
        open(R.id.activity_claim_info_carrier_button, CarrierActivity.class);
        // The carrier field starts with a name already filled in, which the test overwrites.
        assertEquals("Northwind Mutual", field(R.id.activity_claim_carrier_carrier_edittext).getText().toString());
        field(R.id.activity_claim_carrier_carrier_edittext).setText("Contoso Insurance");
        field(R.id.activity_claim_carrier_office_edittext).setText("Austin");

        // Waits on the claim office, then reads the carrier name from the same loaded claim to
        // show both edits were stored.
        Claim saved = back(ClaimInfoActivity.class, c -> "Austin".equals(c.getCarrierClaimOffice()));
        assertEquals("Contoso Insurance", saved.getCarrier());
    }

    @Test
    public void recipientsListedAddedEditedRemoved() {
        ReportRecipientsActivity list = open(R.id.activity_claim_info_additionalreport_recipients_button, ReportRecipientsActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.additional_report_recipients_list_view);
        // A new claim starts with no report recipients.
        assertEquals(0, rows.getCount());

        // The right button of the navigation panel adds a recipient by opening an empty detail
        // screen.
        open(R.id.navigation_panel_right_button, ReportRecipientActivity.class);
        field(R.id.activity_report_recipient_first_name_edittext).setText("Robin");
        field(R.id.activity_report_recipient_last_name_edittext).setText("Reed");
        field(R.id.activity_report_recipient_email_edittext).setText("robin@example.com");
        field(R.id.activity_report_recipient_phone_edittext).setText("5125550199");
        // Back stores the recipient and returns to the same list instance, whose row shows the
        // last name, then the first name.
        host.top().onBackPressed();
        host.until(() -> host.top() == list && rows.getCount() == 1);
        assertEquals("Reed Robin", rows.getItemAtPosition(0));

        // Clicking row 0 reopens the stored recipient, whose phone comes back formatted.
        rows.performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof ReportRecipientActivity);
        assertEquals("(512) 555-0199", field(R.id.activity_report_recipient_phone_edittext).getText().toString());
        field(R.id.activity_report_recipient_first_name_edittext).setText("Robyn");
        host.top().onBackPressed();
        // The list row updates on return; the database is polled on its own because its write can
        // finish later.
        host.until(() -> host.top() == list && "Reed Robyn".equals(rows.getItemAtPosition(0)));
        long claimId = ItelApplication.getClaimController().getCurrentClaim().getId();
        host.until(() -> "Robyn".equals(ReportRecipient.forClaim(host.app, claimId).get(0).getFirstName()));

        rows.performItemClick(null, 0, 0);
        host.until(() -> host.top() instanceof ReportRecipientActivity);
        // Removal asks for confirmation in an AlertDialog, and the test confirms with the positive
        // button.
        host.top().findViewById(R.id.activity_report_recipient_remove_button).performClick();
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row leaves the list, but the record stays in the database marked deleted, so
        // forClaim still returns it at index 0.
        host.until(() -> host.top() == list && rows.getCount() == 0);
        host.until(() -> ReportRecipient.forClaim(host.app, claimId).get(0).isDeleted());
    }

    @Test
    public void recipientEmailValidated() {
        open(R.id.activity_claim_info_additionalreport_recipients_button, ReportRecipientsActivity.class);
        // Each address is saved as a separate new recipient, four in all, each going back to the
        // list before the next is added.
        for (String email : new String[] {"robin@example", "robin.example.com", "robin@example.com", ""}) {
            open(R.id.navigation_panel_right_button, ReportRecipientActivity.class);
            field(R.id.activity_report_recipient_email_edittext).setText(email);
            host.top().onBackPressed();
            host.until(() -> host.top() instanceof ReportRecipientsActivity);
        }
        List<String> errors = errors();
        // Exactly two of the four recipients must yield the message; errors keeps duplicates, so
        // each failing recipient adds one.
        assertEquals(2, errors.stream().filter("Email is invalid"::equals).count());
    }
}
