package com.dorrovia.android.itelmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.dorrovia.android.itelmobile.ui.home.HomeActivity;
import com.dorrovia.android.itelmobile.ui.signin.SignInActivity;
import com.dorrovia.itelstub.ItelServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The app's host in the tests: Robolectric, plus what a device does that Robolectric leaves to the
 * test. It runs the services the app starts, opens the activities it starts (stopping the one
 * below and bringing it back when the top one finishes, with its result), and keeps the stand-in
 * ITEL server on a free loopback port that the app's settings point at. Intents for other apps
 * (browser, dialer, scanner) are kept in {@link #external}.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ItelServer server;
    public final List<Intent> external = new ArrayList<>();
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final Map<ActivityController<?>, Intent> requests = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() throws IOException {
        server = new ItelServer();
        pointAt(server.start(0));
    }

    /** The settings that the app reads its server's host and port from. */
    public void pointAt(int port) {
        app.getSharedPreferences(app.getPackageName() + "_itel", 0).edit()
                .putString("itel.KEY_ITEL_API_SERVER_HOST", "localhost")
                .putInt("itel.KEY_ITEL_API_SERVER_PORT", port).commit();
    }

    /** Opens the manifest's launcher activity, as the device's launcher does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!stack.isEmpty() && stack.getLast().get().isResumed()) {
            stack.getLast().pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        // As on a device, an activity that finishes in onCreate goes on to onDestroy only.
        if (!controller.create().get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.getLast().get();
    }

    /** Launches the app and signs in through the sign-in screen; returns Home once it shows. */
    public HomeActivity signIn(String login, String password) {
        SignInActivity signIn = (SignInActivity) launch();
        ((EditText) signIn.findViewById(R.id.activity_sign_in_username_edittext)).setText(login);
        ((EditText) signIn.findViewById(R.id.activity_sign_in_password_edittext)).setText(password);
        signIn.findViewById(R.id.activity_sign_in_sign_in_button).performClick();
        until(() -> top() instanceof HomeActivity);
        return top();
    }

    /** Sends the app to the background, as the device's home button does: the top activity stops. */
    public void background() {
        stack.getLast().pause().stop();
    }

    /** Lets the app run until the condition holds; fails after a minute. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; top activity " + top() + "; server calls " + server.calls);
            }
            step();
        }
        step();
    }

    /** Lets the app run for a while (background work, delayed posts). */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                Activity caller = top();
                ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).getNextStartedActivityForResult();
                start(intent);
                if (forResult != null) {
                    requests.put(stack.getLast(), forResult.intent);
                }
            } else {
                external.add(intent);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == stack.getLast();
                Intent request = requests.remove(controller);
                ShadowActivity finished = shadowOf(controller.get());
                if (controller.get().isResumed()) {
                    controller.pause().stop();
                }
                controller.destroy();
                stack.remove(controller);
                if (wasTop && !stack.isEmpty()) {
                    if (request != null) {
                        shadowOf(stack.getLast().get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                    }
                    stack.getLast().restart().resume().postResume();
                }
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        int id = ++startId;
        controller.withIntent(intent).startCommand(0, id);
    }

    /** Closes what is open and stops the server. */
    public void stop() {
        if (!stack.isEmpty() && stack.getLast().get().isResumed()) {
            stack.getLast().pause().stop();
        }
        for (ActivityController<? extends Activity> controller : stack) {
            controller.destroy();
        }
        stack.clear();
        // The app's background work (saves begun as its screens closed) ends here, not in the next
        // test, where it would reach that test's database.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }
}
