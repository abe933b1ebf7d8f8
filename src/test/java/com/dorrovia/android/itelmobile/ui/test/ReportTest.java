/*
 * Opens the report of a reported test. It finds the Home text ending in " - Reported", taps its
 * clickable ancestor, and taps View Report on the test's screen. It then checks that the last
 * server call was GetReport and that the PDF viewer on top is not finishing.
 */
package com.dorrovia.android.itelmobile.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.utils.PDFPagerAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The report of a reported test, fetched and opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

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
    public void opensReportOfReportedTest() {
        View row = shownText(host.signIn("adjuster", "adjuster1"), " - Reported");
        // The matched text view need not be clickable itself. Walking up its parents reaches the
        // first ancestor with a click listener, which is the row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        shownText(host.top(), "View Report").performClick();
        host.until(() -> host.top() instanceof PDFPagerAct);

        assertEquals("GetReport", host.server.calls.get(host.server.calls.size() - 1));
        assertFalse(((Activity) host.top()).isFinishing());
    }

    /** The first shown text view of the screen whose text ends with the given text. */
    private static View shownText(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        // Failing here names the missing text instead of leaving a null for a later dereference.
        if (found == null) {
            throw new AssertionError("no text " + text);
        }
        return found;
    }

    /**
     * Depth-first in layout order, with each view tested before its children. Only shown text
     * views count, and null means nothing below view matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().endsWith(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
