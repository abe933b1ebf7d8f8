/*
 * Fills in a Roof Shingle / Mail In test through the UI and submits it four ways. These are:
 * online; offline and later synced from Home; paid after a first unpaid drop-in result; and with a
 * payment the server refuses. Each case compares the server calls made after a recorded count,
 * then checks the current test's state and the values the server store holds for it. A lifecycle
 * listener registered in setUp collects destroyed drop-in payment activities, which is how the
 * tests know the drop-in has closed. The helpers find buttons and text only among the shown views
 * of the top activity.
 */
package com.dorrovia.android.itelmobile.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.claim.ClaimInfoActivity;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.widget.ComboBox;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Submitting a test, paying and submitting; the pending and failed-payment rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest {

    /**
     * Extra under which the drop-in returns the payment method nonce. The tests put their nonces
     * in the results they deliver under this key.
     */
    private static final String NONCE_EXTRA = "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE";

    private AppHost host;

    /**
     * Drop-in activities destroyed so far. A size of 1 signals that the first drop-in has closed.
     */
    private final List<Activity> dropInsClosed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Registered in setUp, before any test starts an activity, so no drop-in destruction is
        // missed.
        host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof BraintreePaymentActivity) {
                    dropInsClosed.add(activity);
                }
            }
        });
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void submitsTestWithItsPhoto() throws Exception {
        SubmissionActivity submission = fillInTest("adjuster", "adjuster1", "Same Day");
        // Counting calls here keeps sign-in and filling in out of the comparison below.
        int before = host.server.calls.size();
        click("Submit");
        host.until(() -> test().isSent());

        // Exactly two calls are expected: the photo upload, then the claim update.
        assertEquals(Arrays.asList("UploadPhoto", "UpdateClaim"), host.server.calls.subList(before, host.server.calls.size()));
        assertEquals("Sent", held("SampleSystemStatus"));
        // The ShinglePhoto value held for the test is the key under which the server stored the
        // uploaded photo.
        assertTrue(host.server.store.photos.containsKey(held("ShinglePhoto")));
        submission.findViewById(R.id.header_left_action_button).performClick();
        host.until(() -> host.top() instanceof HomeActivity && shownText("Roof Shingle - Sent"));
    }

    @Test
    public void pendingTestIsSentByNextSyncBeforeClaimsAreFetched() throws Exception {
        SubmissionActivity submission = fillInTest("adjuster", "adjuster1", "Same Day");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the submit run offline. The original info is kept so
        // it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = host.server.calls.size();
        click("Submit");
        host.until(() -> submission.findViewById(R.id.activity_submittion_connection_warning_text_view).isShown());
        // Offline, the test stays Pending and the submission screen shows the connection warning.
        assertEquals("Pending", test().getSampleStatus());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        submission.findViewById(R.id.header_left_action_button).performClick();
        host.until(() -> host.top() instanceof HomeActivity);
        // Returning to Home after reconnecting makes no call by itself. Only the pull-to-refresh
        // below starts the sync.
        assertEquals(before, host.server.calls.size());
        ((PullToRefreshListView) ((Activity) host.top()).findViewById(R.id.activity_home_claims_list_view)).setRefreshing();
        host.until(() -> shownText("Roof Shingle - Sent"));
        // The pending test's photo and updates go out before GetClaims, so the refreshed list
        // already shows it Sent.
        assertEquals(Arrays.asList("UploadPhoto", "UpdateClaim", "UpdateClaim", "GetClaims"),
                host.server.calls.subList(before, host.server.calls.size()));
        assertEquals("Sent", held("SampleSystemStatus"));
    }

    @Test
    public void paysAndSubmits() throws Exception {
        SubmissionActivity submission = fillInTest("vendor", "vendor1", "30 Minutes");
        // For this vendor at this service level, the Submit button is hidden and only Pay and
        // Submit is offered.
        assertFalse(submission.findViewById(R.id.activity_submit_button).isShown());
        int before = host.server.calls.size();
        click("Pay and Submit");
        // the drop-in stand-in answers unpaid
        host.until(() -> dropInsClosed.size() == 1);
        // Only the payment token was fetched; nothing was uploaded or updated before a nonce
        // arrived.
        assertEquals(Arrays.asList("GetPaymentToken"), host.server.calls.subList(before, host.server.calls.size()));
        assertEquals(SampleTest.PaymentStatus.PAYMENT_FAILD, test().getPaymentStatus());

        // Listing the nonce as paid in the store lets PayBill accept it, unlike nonce-unpaid in
        // the next test.
        host.server.store.paidNonces.add("nonce-paid");
        shadowOf(submission).receiveResult(new Intent(submission, BraintreePaymentActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(NONCE_EXTRA, "nonce-paid"));
        host.until(() -> shownText("Test Submitted"));
        // The test is uploaded and updated before it is paid. Only the first four calls after
        // before are compared, so later calls don't matter.
        assertEquals(Arrays.asList("GetPaymentToken", "UploadPhoto", "UpdateClaim", "PayBill"),
                host.server.calls.subList(before, before + 4));
        assertEquals("SentPaid", held("SampleSystemStatus"));
    }

    @Test
    public void failedPaymentIsKeptAsFailed() throws Exception {
        SubmissionActivity submission = fillInTest("vendor", "vendor1", "30 Minutes");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = host.server.calls.size();
        click("Pay and Submit");
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Offline, Pay and Submit only shows a dialog and makes no server call. The dialog is
        // dismissed so the next tap can reach the drop-in.
        assertEquals(before, host.server.calls.size());
        ShadowDialog.getLatestDialog().dismiss();

        // online, a payment method nonce that paid nothing: the test is sent, the payment refused
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click("Pay and Submit");
        host.until(() -> dropInsClosed.size() == 1);
        shadowOf(submission).receiveResult(new Intent(submission, BraintreePaymentActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(NONCE_EXTRA, "nonce-unpaid"));
        // PayBill is called and the status ends as PaymentFailed. The server never holds SentPaid
        // for the test, so only the payment was refused.
        host.until(() -> "PaymentFailed".equals(test().getSampleStatus()));
        assertTrue(host.server.calls.contains("PayBill"));
        assertEquals(SampleTest.PaymentStatus.PAYMENT_FAILD, test().getPaymentStatus());
        assertNotEquals("SentPaid", held("SampleSystemStatus"));
        assertNotEquals("3", held("PaymentStatus"));
        // Pay and Submit shows again after the refusal.
        assertTrue(submission.findViewById(R.id.activity_pay_and_submit_button).isShown());
    }

    /**
     * Reads the app's shared current test on each call, so it reflects whatever the screens have
     * changed.
     */
    private static SampleTest test() {
        return ItelApplication.getClaimController().getCurrentTest();
    }

    /**
     * Signs in, begins a test for the current claim and fills in a Roof Shingle / Mail In test (sample "2"/"2") at the
     * service level shown as level: the claim's cat code (which its carrier requires), a shingle count and a photo
     * picked in the gallery; then Submit, which opens the submission screen.
     */
    private SubmissionActivity fillInTest(String login, String password, String level) throws Exception {
        host.signIn(login, password).findViewById(R.id.activity_home_new_test_for_current_claim_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        click("Claim Info");
        host.until(() -> host.top() instanceof ClaimInfoActivity);
        Activity info = host.top();
        ((EditText) info.findViewById(R.id.activity_claim_info_claim_cat_code_edittext)).setText("CAT-7");
        info.onBackPressed();
        host.until(() -> host.top() instanceof ScreenActivity);
        choose(0, "Roof Shingle");
        choose(1, "Mail In");
        choose(2, level);
        // Only some service levels raise the fee dialog, so it is accepted only when one is
        // showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // the vendor's upgrade fee, accepted
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Kept so the wait below can tell when the Shingle screen has replaced it.
        Activity landing = host.top();
        click("Shingle");
        host.until(() -> host.top() != landing);
        Activity shingle = host.top();
        ((EditText) shingle.findViewById(R.id.input_item_text_field_edit_text)).setText("12");
        click("Browse");
        host.until(() -> !host.external.isEmpty());
        // A real 40 by 30 PNG written to the cache dir becomes the gallery pick's data URI.
        File picture = new File(host.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(shingle).receiveResult(host.external.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TextView missing = shingle.findViewById(R.id.photo_section_photo_missing_text_view);
        // The missing-photo text empties once the picked photo has been taken in.
        host.until(() -> missing.getText().length() == 0);
        shingle.onBackPressed();
        host.until(() -> host.top() != shingle);
        click("Submit");
        host.until(() -> host.top() instanceof SubmissionActivity);
        return host.top();
    }

    /** Picks the item shown as text in the screen's n-th combo box; the screen is rebuilt for the new metadata. */
    private void choose(int n, String text) {
        ComboBox box = shown(ComboBox.class).get(n);
        // Starts at 1, so the box's first entry is never picked. With several equal entries the
        // last one wins.
        for (int i = 1; i < box.getAdapter().getCount(); i++) {
            if (box.getAdapter().getItem(i).toString().equals(text)) {
                box.setSelection(i);
            }
        }
        // The old box detaching shows that the screen was rebuilt for the new choice.
        host.until(() -> !box.isAttachedToWindow());
        // the rebuilt boxes report their first selection when laid out, before a user could touch them
        host.until(() -> shown(ComboBox.class).stream().noneMatch(View::isLayoutRequested));
    }

    private void click(String text) {
        // Clicks the first shown button whose text matches exactly, in layout order. With no match
        // it throws, so the test fails at this step.
        for (Button button : shown(Button.class)) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * An exact text match, unlike the endsWith search in ReportTest.
     */
    private boolean shownText(String text) {
        return shown(TextView.class).stream().anyMatch(view -> view.getText().toString().equals(text));
    }

    /** The shown views of a type on the top screen, in layout order. */
    private <T extends View> List<T> shown(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(((Activity) host.top()).getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isShown also checks ancestors, so views inside a hidden parent are left out, though the
        // walk still visits them.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** A value of the current test as the server holds it, or null. */
    private String held(String key) {
        // Searches every claim's Samples for the entry keyed by the current test's id, then that
        // entry's Value list for key, and returns the first match.
        for (JsonObject claim : host.server.store.claims.values()) {
            for (JsonElement test : claim.getAsJsonArray("Samples")) {
                if (test.getAsJsonObject().get("Key").getAsString().equals(test().getTestId())) {
                    for (JsonElement value : test.getAsJsonObject().getAsJsonArray("Value")) {
                        if (value.getAsJsonObject().get("Key").getAsString().equals(key)) {
                            return value.getAsJsonObject().get("Value").getAsString();
                        }
                    }
                }
            }
        }
        return null;
    }
}
