/*
 * Starts the app through its launcher and, after a second of idling, checks the first screen. It
 * must be sign-in with the username field visible. The application's user profile, claim
 * controller and metadata provider must exist, and the local help directory must hold
 * CollectSample.html. The test then draws the window's decor view into a bitmap and writes it as
 * target/start-screen.png.
 */
package com.dorrovia.android.itelmobile.ui.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.utils.cache.LocalFilesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app started from the manifest's launcher, with the stand-in server; saves what the first
 * screen shows to target/start-screen.png (README: "Run the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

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
    public void launcherOpensSignInWithControllersAndHelp() throws Exception {
        Activity activity = host.launch();
        // Gives start-up work a second to run before anything is checked.
        host.idle(1000);

        assertTrue(activity instanceof SignInActivity);
        assertNotNull(ItelApplication.getUserProfile());
        assertNotNull(ItelApplication.getClaimController());
        assertNotNull(ItelApplication.getMetadataProvider());
        assertTrue(new File(LocalFilesUtils.getInstance().getLocalHelpFilesBaseDirUrl(), "CollectSample.html").exists());
        View username = activity.findViewById(R.id.activity_sign_in_username_edittext);
        assertTrue(username.isShown());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
