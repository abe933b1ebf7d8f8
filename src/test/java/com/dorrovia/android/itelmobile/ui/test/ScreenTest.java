/*
 * Builds a new test's screens from served metadata and checks them through the UI. It covers
 * entered values and the form they are saved in, and items that hide or show with other answers.
 * It also covers a combo box whose entries follow another, moving by landing items, arrows and
 * swipes, a barcode scan result, and the help page refreshed from a downloaded update. The
 * package-visible static helpers (find, text, item, select, title, newTest, leave) are also used
 * by QuestionsTest. Helpers that navigate wait until the host's top activity changes, because the
 * next screen starts after the click.
 */
package com.dorrovia.android.itelmobile.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.search.CarrierSearchActivity;
import com.dorrovia.android.itelmobile.widget.ComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/** A new test's screens, built from the served metadata. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Depth-first in layout order, so a view is tested before its children and the outermost match
     * wins. It returns null when nothing under view matches. Views need not be shown unless the
     * predicate checks for it.
     */
    static View find(View view, Predicate<View> which) {
        if (which.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches the whole text exactly, hidden views included, and returns the first match in layout
     * order or null.
     */
    static View text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The view that shows a layout item of the current metadata. */
    static View item(ScreenActivity screen, String id) {
        return screen.findItemView(ItelApplication.getClaimController().getSampleMetadataController().getLayoutItemById(id));
    }

    /**
     * Every entry equal to value is selected in turn, so with duplicates the last one stays
     * selected. With no match the selection is left as it was. Callers idle afterwards so
     * dependent items can update.
     */
    static void select(View item, int comboId, String value) {
        ComboBox comboBox = item.findViewById(comboId);
        SpinnerAdapter adapter = comboBox.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (value.equals(adapter.getItem(i))) {
                comboBox.setSelection(i);
            }
        }
    }

    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.navigation_panel_title_text_view)).getText().toString();
    }

    /** Signs in and starts a new test for the current claim from Home; returns its landing screen. */
    static ScreenActivity newTest(AppHost host, String login, String password) {
        HomeActivity home = host.signIn(login, password);
        home.findViewById(R.id.activity_home_new_test_for_current_claim_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        return host.top();
    }

    /** Taps a button (navigation item or arrow) and returns the screen that replaces this one. */
    static <T extends Activity> T leave(AppHost host, Activity from, View button) {
        button.performClick();
        // The wait compares against from, so it ends on the first different top activity. That
        // activity is then returned as whatever T the caller expects.
        host.until(() -> host.top() != from);
        return host.top();
    }

    @Test
    public void fillsTheScreensAndKeepsTheValues() {
        ScreenActivity landing = newTest(host, "vendor", "vendor1");
        // Kept so the same test can be reloaded from storage by its id at the end.
        SampleTest test = ItelApplication.getClaimController().getCurrentTest();

        item(landing, "SampleCarrier").findViewById(R.id.input_item_search_text_field_button).performClick();
        host.until(() -> host.top() instanceof CarrierSearchActivity);
        ListView carriers = host.top().findViewById(R.id.activity_carrier_search_result_list_view);
        for (int i = 0; i < carriers.getAdapter().getCount(); i++) {
            if ("Harbor Insurance".equals(carriers.getAdapter().getItem(i))) {
                // Clicking the matching row closes the search; the wait below expects landing back
                // on top with the carrier filled in.
                carriers.performItemClick(null, i, i);
            }
        }
        host.until(() -> host.top() == landing);
        assertEquals("Harbor Insurance", ((EditText) item(landing, "SampleCarrier")
                .findViewById(R.id.input_item_search_text_field_edit_text)).getText().toString());

        ScreenActivity details = leave(host, landing, text(landing, "Sample Details"));
        assertNull(find(details.findViewById(R.id.activity_screen_content_layout),
                v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().startsWith("Layout item")));
        assertTrue(text(details, "Residential samples ship in the blue mailer.").isShown());
        ((EditText) item(details, "SampleAreaDamaged").findViewById(R.id.input_item_text_field_edit_text)).setText("Basement");
        // MoldNotes follows the room type: Living Room hides it and Bathroom shows it. WaterSource
        // stays hidden until Yes is tapped.
        select(item(details, "RoomType"), R.id.input_item_combobox_value_combobox, "Living Room");
        host.idle(100);
        assertEquals(View.GONE, item(details, "MoldNotes").getVisibility());
        select(item(details, "RoomType"), R.id.input_item_combobox_value_combobox, "Bathroom");
        host.idle(100);
        assertEquals(View.VISIBLE, item(details, "MoldNotes").getVisibility());
        assertEquals(View.GONE, item(details, "WaterSource").getVisibility());
        text(details, "Yes").performClick();
        assertEquals(View.VISIBLE, item(details, "WaterSource").getVisibility());
        ((EditText) item(details, "ContactPhone").findViewById(R.id.input_item_text_field_edit_text)).setText("5125550123");
        select(item(details, "PileHeight"), R.id.input_item_double_combobox_first, "1");
        host.idle(100);
        select(item(details, "PileHeight"), R.id.input_item_double_combobox_second, "1/2");
        host.idle(100);

        ScreenActivity product = leave(host, details, details.findViewById(R.id.navigation_panel_right_button));
        View style = item(product, "ProductStyle");
        // ProductStyle offers one entry until a manufacturer is picked and three after Mohawk, so
        // its entries follow the manufacturer choice.
        assertEquals(1, ((ComboBox) style.findViewById(R.id.input_item_combobox_value_combobox)).getAdapter().getCount());
        select(item(product, "Manufacturer"), R.id.input_item_combobox_value_combobox, "Mohawk");
        host.idle(200);
        assertEquals(3, ((ComboBox) style.findViewById(R.id.input_item_combobox_value_combobox)).getAdapter().getCount());
        select(style, R.id.input_item_combobox_value_combobox, "Frieze");
        host.idle(200);
        leave(host, product, product.findViewById(R.id.navigation_panel_left_button));

        // The saved copy may lag the screen, so the test is reloaded until the last value entered
        // is there. The other values are then read from that saved copy.
        host.until(() -> "Frieze".equals(SampleTest.load(host.app, test.getId()).getInputItemValueForKey("ProductStyle")));
        SampleTest saved = SampleTest.load(host.app, test.getId());
        assertEquals("Basement", saved.getInputItemValueForKey("SampleAreaDamaged"));
        // Values are saved in stored form, not shown form. Bathroom becomes BATH, the Yes answer
        // becomes Y under WaterDamage, and 5125550123 becomes (512) 555-0123. PileHeight 1 with
        // 1/2 becomes 1 + 0.5 = 1.500.
        assertEquals("BATH", saved.getInputItemValueForKey("RoomType"));
        assertEquals("Y", saved.getInputItemValueForKey("WaterDamage"));
        assertEquals("(512) 555-0123", saved.getInputItemValueForKey("ContactPhone"));
        assertEquals("1.500", saved.getInputItemValueForKey("PileHeight"));
        assertEquals("Mohawk", saved.getInputItemValueForKey("Manufacturer"));
    }

    /**
     * Reads the indicator's private currentDot by reflection. It returns -1 when the indicator is
     * not shown, as on the landing screen.
     */
    private static int dot(Activity screen) {
        View dots = screen.findViewById(R.id.indicator);
        return dots.isShown() ? ReflectionHelpers.<Integer>getField(dots, "currentDot") : -1;
    }

    /**
     * Sends a down, a halfway move and an up, 20 ms apart, at y=400. As the test below shows, 100
     * to 600 goes back a screen and 600 to 100 goes forward.
     */
    private static void swipe(Activity screen, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    private ScreenActivity swiped(ScreenActivity from, float fromX, float toX) {
        swipe(from, fromX, toX);
        host.until(() -> host.top() != from);
        return host.top();
    }

    @Test
    public void movesBetweenScreensWithArrowsSwipesAndLandingItems() {
        ScreenActivity landing = newTest(host, "adjuster", "adjuster1");
        // The landing screen hides its indicator even though it holds three dots, and shows no
        // right arrow. The screens reached from it show dots 1 and 2.
        assertEquals(-1, dot(landing));
        assertEquals(3, (int) ReflectionHelpers.<Integer>getField(landing.findViewById(R.id.indicator), "numberOfDots"));
        assertTrue(!landing.findViewById(R.id.navigation_panel_right_button).isShown());

        ScreenActivity screen = leave(host, landing, text(landing, "Sample Details"));
        assertEquals("Sample Details", title(screen));
        assertEquals(1, dot(screen));
        screen = leave(host, screen, screen.findViewById(R.id.navigation_panel_right_button));
        assertEquals("Product", title(screen));
        assertEquals(2, dot(screen));
        screen = swiped(screen, 100, 600);
        assertEquals("Sample Details", title(screen));
        assertEquals(1, dot(screen));
        screen = swiped(screen, 600, 100);
        assertEquals("Product", title(screen));
        // Two left arrows from Product step back through Sample Details to the landing screen,
        // titled New Test.
        screen = leave(host, screen, screen.findViewById(R.id.navigation_panel_left_button));
        screen = leave(host, screen, screen.findViewById(R.id.navigation_panel_left_button));
        assertEquals("New Test", title(screen));
        assertEquals(-1, dot(screen));
    }

    @Test
    public void scannedBarcodeFillsTheField() {
        // Registers an activity for the SCAN intent in Robolectric's package manager so the intent
        // resolves. The intent the app starts is then read from host.external.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        ScreenActivity landing = newTest(host, "adjuster", "adjuster1");
        ScreenActivity product = leave(host, landing, text(landing, "Product"));

        text(product, "Scan Barcode").performClick();
        host.until(() -> !host.external.isEmpty());
        Intent scan = host.external.get(0);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Delivers a scan result to the product screen. The code must then appear both in the
        // field and in the current test.
        shadowOf(product).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "IT123456").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));

        assertEquals("IT123456", ((EditText) item(product, "SampleBarcode")
                .findViewById(R.id.input_item_text_field_edit_text)).getText().toString());
        assertEquals("IT123456", ItelApplication.getClaimController().getCurrentTest().getInputItemValueForKey("SampleBarcode"));
    }

    @Test
    public void instructionsShowTheUpdatedHelpPage() throws Exception {
        ScreenActivity landing = newTest(host, "adjuster", "adjuster1");
        ScreenActivity product = leave(host, landing, text(landing, "Product"));

        // The instructions are a WebView that loads a local file under Mobile_Help.
        WebView page = (WebView) find(product.getWindow().getDecorView(), v -> v instanceof WebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/Mobile_Help/CollectSample.html"));
        assertTrue(host.server.calls.contains("Help/Mobile_Help_Update.zip"));
        // The update download is already requested, but the page on disk changes later. The wait
        // therefore rereads the file until the new text appears, and readOrEmpty keeps a missing
        // file from throwing meanwhile.
        host.until(() -> new String(readOrEmpty(new File(Uri.parse(url).getPath())), StandardCharsets.UTF_8)
                .contains("Updated June 2025: bag each piece on its own."));
    }

    /**
     * Any read failure yields an empty array, so callers see no content instead of an exception.
     */
    private static byte[] readOrEmpty(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
