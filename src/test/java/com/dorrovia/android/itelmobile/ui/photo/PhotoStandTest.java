/*
 * Drives the photo stand setup from Settings through saving. A signed-in user opens Settings from
 * the drawer, and configure handles one stand position at a time. It waits for the screen showing
 * that position, checks its instruction text, taps one guide-moving button three times and presses
 * Next. Two calls, portrait and then landscape, cover the positions in order. The test then
 * compares the guide Y values stored locally for the user with the CameraConfigs array the server
 * holds for user 101, keyed by position name.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.UserCameraConfig;
import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.settings.SettingsActivity;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The photo stand configured from Settings, each position's guide saved and sent with the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStandTest {

    /**
     * Built fresh in setUp and stopped in tearDown, so no screens or server data carry over from
     * one test to the next.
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

    /** Moves the guide of the position's screen three steps and goes on with Next or Finish. */
    private PhotoStandConfigurationActivity configure(String position, String standText, int button) {
        // The class check alone cannot tell one position's step from another; the position label's
        // text decides which step has arrived.
        host.until(() -> host.top() instanceof PhotoStandConfigurationActivity
                && position.contentEquals(((TextView) host.top().findViewById(R.id.activity_photo_stand_config_position_text_view)).getText()));
        PhotoStandConfigurationActivity screen = host.top();
        // trim() drops any surrounding whitespace, so the comparison holds however the layout pads
        // the instruction.
        assertEquals(standText, ((TextView) screen.findViewById(R.id.photo_overlay_view_stand_config_text)).getText().toString().trim());
        // The same button is clicked three times, moving the guide three steps before the position
        // is confirmed.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(button).performClick();
        }
        // The same button id confirms every position, including the last one.
        screen.findViewById(R.id.activity_photo_stand_config_next_button).performClick();
        return screen;
    }

    @Test
    public void configuresStandAndSendsItWithSettings() {
        HomeActivity home = host.signIn("adjuster", "adjuster1");
        ExpandableListView drawer = home.getDrawerList();
        // PhotoTest.find walks the drawer's view tree depth-first and returns the first TextView
        // reading Settings.
        View settings = PhotoTest.find(drawer, v -> v instanceof TextView && "Settings".contentEquals(((TextView) v).getText()));
        // performItemClick needs both the row position and its item id; both are read back from
        // the view just found.
        int row = drawer.getPositionForView(settings);
        drawer.performItemClick(settings, row, drawer.getItemIdAtPosition(row));
        host.until(() -> host.top() instanceof SettingsActivity);
        SettingsActivity settingsScreen = host.top();

        settingsScreen.findViewById(R.id.activity_settings_configure_stand_button).performClick();
        String standText = "Set the stand arm to the top position, 30 cm above the table.";
        configure("Top View (portrait)", standText, R.id.photo_overlay_view_up_button);
        configure("Top View (landscape)", standText, R.id.photo_overlay_view_down_button);
        long userId = ItelApplication.getUserProfile().getUser().getId();
        // Returning to this same Settings instance shows the configuration screens have closed,
        // and two local configs means both positions were stored.
        host.until(() -> host.top() == settingsScreen && UserCameraConfig.forUser(host.app, userId).size() == 2);

        settingsScreen.findViewById(R.id.activity_settings_save_button).performClick();
        // Saving is asynchronous, so the wait lasts until the server's record for user 101 holds
        // two configs.
        host.until(() -> host.server.store.users.get(101L).json.getAsJsonArray("CameraConfigs").size() == 2);
        Map<String, Integer> sent = new HashMap<>();
        for (JsonElement config : host.server.store.users.get(101L).json.getAsJsonArray("CameraConfigs")) {
            // Each server entry maps its Position string to its integer Y.
            sent.put(config.getAsJsonObject().get("Position").getAsString(), config.getAsJsonObject().get("Y").getAsInt());
        }
        Map<String, Integer> saved = new HashMap<>();
        for (UserCameraConfig config : UserCameraConfig.forUser(host.app, userId)) {
            // The local side maps each config's position to the y of its guide point, giving the
            // same shape as the server map.
            saved.put(config.getPosition(), config.getGuidePositionAsPoint().y);
        }
        // Map equality ignores order, so the check holds whatever order the server keeps the array
        // in.
        assertEquals(saved, sent);
        // Makes sure the two sides agree on both configured positions rather than on fewer
        // entries.
        assertEquals(2, saved.size());
        System.out.println(saved);
    }
}
