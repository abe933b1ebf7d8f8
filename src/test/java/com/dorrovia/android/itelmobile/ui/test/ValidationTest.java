/*
 * Drives the app under Robolectric through an AppHost made for each test and stopped after it. The
 * first test fills the landing screen of a new test and submits while required inputs are still
 * empty. It then follows the error list into fix mode, which opens Claim Info and then Shingle,
 * the two screens with errors, and ends on the submission screen once both are fixed. The second
 * test calls validation directly: validateInput on layout items of the served sample metadata, and
 * ValidationRule objects parsed from JSON, checking which values give an issue and that only rules
 * flagged as errors fail a screen.
 */
package com.dorrovia.android.itelmobile.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.attribute.ValidationError;
import com.dorrovia.android.itelmobile.metadata.attribute.ValidationRule;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.network.json.GsonHolder;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.ScreenInputValidationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The error list, fix mode and the submission screen; the validation rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    /**
     * setUp makes a new host for every test, so each test starts on a host of its own.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test failed, so a failed test still stops its host.
        host.stop();
    }

    @Test
    public void errorListThenFixModeThenSubmission() throws Exception {
        ScreenActivity landing = ScreenTest.newTest(host, "adjuster", "adjuster1");
        ScreenTest.select(ScreenTest.item(landing, "SampleType"), R.id.input_item_combobox_value_combobox, "Roof Shingle");
        // Gives the app time to act on the sample type choice before the service type is chosen.
        host.idle(200);
        ScreenTest.select(ScreenTest.item(landing, "ServiceType"), R.id.input_item_combobox_value_combobox, "Mail In");
        // Waits until the metadata controller exists and holds the chosen sample type, so the
        // later item and error lookups run against that metadata.
        host.until(() -> ItelApplication.getClaimController().getSampleMetadataController() != null
                && "2".equals(ItelApplication.getClaimController().getSampleMetadataController().getSampleMetadata().getSampleType()));

        // Claim Cat Code, ShingleCount and ShinglePhoto are still empty here, so Submit opens the
        // error list instead of submitting.
        ErrorListActivity errors = ScreenTest.leave(host, landing, ScreenTest.text(landing, "Submit"));
        // Three errors over two screens: one on Claim Info and two on Shingle, each under its
        // screen's header.
        assertEquals("3 errors", ((TextView) errors.findViewById(R.id.activity_error_list_title_text_view)).getText().toString());
        String list = ((TextView) errors.findViewById(R.id.activity_error_list_errors_text_view)).getText().toString();
        // Only containment is checked, so the order of headers and messages in the list is not
        // pinned down.
        for (String line : new String[] {"Claim Info", "Claim Cat Code is missing", "Shingle", "Shingle count is missing", "Shingle photo is missing"}) {
            assertTrue(list, list.contains(line));
        }

        // Fix mode opens the first screen with an error, Claim Info; setting the code there clears
        // that screen's only error.
        Activity claimInfo = ScreenTest.leave(host, errors, errors.findViewById(R.id.activity_errors_view_fix_button));
        ((EditText) claimInfo.findViewById(R.id.activity_claim_info_claim_cat_code_edittext)).setText("CAT-7");
        // The right button moves on to the next screen with errors, Shingle, which shows its two
        // messages one per line.
        ScreenActivity shingle = ScreenTest.leave(host, claimInfo, claimInfo.findViewById(R.id.navigation_panel_right_button));
        assertEquals("Shingle", ScreenTest.title(shingle));
        assertEquals("Shingle count is missing\nShingle photo is missing",
                ((TextView) shingle.findViewById(R.id.activity_screen_validation_errors_text_view)).getText().toString());
        ((EditText) ScreenTest.item(shingle, "ShingleCount").findViewById(R.id.input_item_text_field_edit_text)).setText("12");
        // Browse starts an outside picker; the test waits for its intent to show up in
        // host.external and then answers that intent.
        ScreenTest.text(shingle, "Browse").performClick();
        host.until(() -> !host.external.isEmpty());
        // A real 40x30 PNG in the cache dir, so whatever reads the picked Uri finds a decodable
        // image.
        File picked = new File(host.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the answer to the activity as if the picker had returned the file's Uri with
        // RESULT_OK.
        shadowOf(shingle).receiveResult(host.external.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waits until the picked image is stored as the primary photo of ShinglePhoto, so Shingle
        // has no errors left when the test leaves it.
        host.until(() -> ItelApplication.getClaimController().getCurrentTest().getPrimarySamplePhotoForInputItemWithKey("ShinglePhoto") != null);

        // With no errors left, the right button leads to the submission screen rather than to
        // another screen.
        Activity last = ScreenTest.leave(host, shingle, shingle.findViewById(R.id.navigation_panel_right_button));
        assertTrue(last.toString(), last instanceof SubmissionActivity);
    }

    /**
     * Parses a rule from JSON through the shared Gson instance.
     */
    private static ValidationRule rule(String json) {
        return GsonHolder.GSON.fromJson(json, ValidationRule.class);
    }

    /**
     * Validates one item against the current test's input values and gives the messages of its
     * error-level issues; the list is empty when the item passes.
     */
    private static List<String> messages(String itemId) {
        LayoutItem item = ItelApplication.getClaimController().getSampleMetadataController().getLayoutItemById(itemId);
        List<String> result = new ArrayList<>();
        for (InputValidationIssue issue : item.validateInput(InputValidationIssueType.ERROR)) {
            result.add(issue.getIssueMessage());
        }
        return result;
    }

    @Test
    public void eachRuleKindPassesAndFails() {
        ScreenTest.newTest(host, "adjuster", "adjuster1");
        // the served metadata's rules: Required, and StartWithAndLength (any case, exact length; empty passes)
        assertEquals(Arrays.asList("Area damaged is missing"), messages("SampleAreaDamaged"));
        ItelApplication.getClaimController().getCurrentTest().setInputValue("SampleAreaDamaged", "Basement");
        assertEquals(Arrays.asList(), messages("SampleAreaDamaged"));
        String barcode = "The barcode is 8 characters starting with IT";
        // Traced: "" passes, "it123456" passes although lower case, "IT1234567" fails on its
        // length of 9, and "XT123456" fails on its prefix.
        for (String value : new String[] {"", "it123456", "IT1234567", "XT123456"}) {
            ItelApplication.getClaimController().getCurrentTest().setInputValue("SampleBarcode", value);
            // The value is also the assertion message, so a failure names the value that broke.
            assertEquals(value, value.length() == 9 || value.startsWith("X") ? Arrays.asList(barcode) : Arrays.asList(), messages("SampleBarcode"));
        }

        // the kinds the code knows and the sample metadata does not use
        ValidationRule numeric = rule("{\"ruleName\": \"Numeric\", \"message\": \"digits\"}");
        assertNull(numeric.validateValue("123"));
        assertNull(numeric.validateValue(""));
        // A decimal point is not a digit, so 12.5 fails Numeric.
        assertEquals("digits", numeric.validateValue("12.5").getIssueMessage());
        ValidationRule notEqual = rule("{\"ruleName\": \"NotEqual\", \"value\": \"0\", \"message\": \"not zero\"}");
        assertNull(notEqual.validateValue("1"));
        // NotEqual fails only on input equal to its value, here "0".
        assertTrue(notEqual.validateValue("0") instanceof ValidationError);
        ValidationRule regExp = rule("{\"ruleName\": \"RegExp\", \"value\": \"[0-9]{5}\", \"message\": \"zip\"}");
        assertNull(regExp.validateValue("75201"));
        assertNull(regExp.validateValue(""));
        // Four digits fall short of the five the pattern asks for.
        assertEquals("zip", regExp.validateValue("7520").getIssueMessage());
        ValidationRule required = rule("{\"ruleName\": \"Required\", \"message\": \"photo\"}");
        // Required takes any object, not only text: a non-null object passes and null fails, as a
        // missing photo would.
        assertNull(required.validateValue(new Object()));
        assertEquals("photo", required.validateValue(null).getIssueMessage());
        // a rule whose error flag is false warns: its issue is listed, and fails no screen
        ValidationError error = rule("{\"ruleName\": \"Required\", \"message\": \"photo\", \"error\": true}").validateValue(null);
        // The earlier Required rule sets no error flag, so it acts as a false one and its issue is
        // a warning.
        ValidationError warning = required.validateValue(null);
        // The first argument is null; here the issue list alone decides whether failure reasons
        // are reported.
        assertTrue(ScreenInputValidationResult.failed(null, Arrays.<InputValidationIssue>asList(error)).hasValidationFailureReasons());
        assertFalse(ScreenInputValidationResult.failed(null, Arrays.<InputValidationIssue>asList(warning)).hasValidationFailureReasons());
    }
}
