package com.dorrovia.android.itelmobile.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.network.api.GetClaimsCommand;
import com.dorrovia.android.itelmobile.network.api.SignInCommand;
import com.dorrovia.android.itelmobile.network.api.SubmitPendingSampleTestsCommand;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: commands started as the app starts them, run by NetworkCommandService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCommandTest {

    private AppHost host;
    private final List<Integer> codes = new ArrayList<>();
    private Bundle result;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the command with a config as ItelActivity makes it; returns its outcome once 17 arrives. */
    private int run(NetworkCommand command, String token) {
        codes.clear();
        ItelResultReceiver receiver = new ItelResultReceiver();
        receiver.setResultListener((code, tag, data) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            assertEquals(ItelResultReceiver.getIdForTag(command.getClass().getName()), tag);
            codes.add(code);
            result = data;
        }, true);
        NetworkCommandConfig config = new NetworkCommandConfig(receiver);
        config.setAppToken(token);
        command.start(host.app, config);
        // On a device the command reaches the service through a Parcel; Robolectric hands the Intent over as
        // it is, and can't carry the config's receiver through one, so the command alone is parcelled here.
        Intent intent = shadowOf(host.app).getNextStartedService();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(command, 0);
        parcel.setDataPosition(0);
        intent.putExtra(NetworkCommandService.EXTRA_COMMAND, parcel.<NetworkCommand>readParcelable(NetworkCommand.CLASS_LOADER));
        parcel.recycle();
        host.app.startService(intent);
        host.until(() -> codes.contains(17));
        assertEquals(3, codes.size());
        return codes.get(1);
    }

    @Test
    public void signInStoresTheUser() {
        assertEquals(18, run(new SignInCommand("adjuster", "adjuster1"), null));
        assertEquals(Arrays.asList(16, 18, 17), codes);
        try (Cursor user = host.app.getContentResolver().query(ItelContract.content("user"), null, "user_id=?",
                new String[] { "101" }, null)) {
            assertEquals(1, user.getCount());
        }
        ItelPreferences preferences = new ItelPreferences(host.app);
        assertEquals(101, preferences.getLoggedInUserId());
        assertNotNull(preferences.getItelClientAppToken());

        // the compound command the sync starts comes out of its Parcel whole (its children array retyped)
        assertEquals(18, run(new SubmitPendingSampleTestsCommand(new Date(0)), preferences.getItelClientAppToken()));
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // a wrong password answers 401, which sign-in takes as a failed status, not an expired token
        assertEquals(19, run(new SignInCommand("adjuster", "wrong"), null));
        assertEquals(401, NetworkCommand.getStatusCode(result));
        assertFalse(new ItelPreferences(host.app).isUserLoggedOn());

        assertEquals(21, run(new GetClaimsCommand(null), "expired"));
        assertEquals(401, NetworkCommand.getStatusCode(result));

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        host.pointAt(closed);
        assertEquals(268435455, run(new SignInCommand("adjuster", "adjuster1"), null));
        assertNotNull(NetworkCommand.getThrowable(result));
    }
}
