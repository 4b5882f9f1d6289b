/*
 * Runs the app under Robolectric against a StandInServer built from trackers.json. Creating a host
 * resets the process-wide DataUpdater instance by reflection, sets the default time zone to
 * GMT+03:00 and points the app's server preference at the new server; stop undoes these and has to
 * run after every test. The static helpers act as a user would: launch goes from LoadingActivity
 * to the login screen, signIn fills in and submits the form, and next builds the activity that was
 * started. waitFor idles the main looper in a loop while the app's requests run on their own
 * threads.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import ru.soltetix.gps_iot.R;
import stub.server.StandInServer;

/** Runs the app in Robolectric against the stand-in server, as a user would. */
public final class AppHost {
    public StandInServer server;
    /**
     * The default zone before this host changed it; stop restores it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    static final ZoneOffset ZONE = ZoneOffset.of("+03:00");
    /** The day this test began, in the account's zone. */
    public final LocalDate begun = LocalDate.now(ZONE);

    /** Starts a fresh stand-in (from stubs/server/trackers.json) and points the app's "server" preference at it. */
    public AppHost() throws Exception {
        // one DataUpdater per process keeps the first test's Application: each test starts without it
        java.lang.reflect.Field instance = DataUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The leftover instance's monitor is stopped first, so its work does not run on after the
        // field is cleared.
        if (instance.get(null) != null) {
            ((DataUpdater) instance.get(null)).stopMonitor();
        }
        instance.set(null, null);
        // the zone of demo's profile, so that the list has no time zone to ask about
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        server = new StandInServer(Paths.get("stubs/server/trackers.json"));
        server.start(0);
        // Written before any activity starts, so loginActivity reads this address in onCreate.
        prefs().edit().putString("server", server.url()).commit();
    }

    public void stop() {
        // the maps' refresh loops run while these are set
        OSMMapActivity.isDataLoaded = false;
        NewYMactivity.loadingInProgress = false;
        // appContext may hold some other context; only a list's updater is stopped.
        if (NewSolteTixActivity.appContext instanceof NewSolteTixActivity) {
            ((NewSolteTixActivity) NewSolteTixActivity.appContext).dataUpdater.stopMonitor();
        }
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Changes the stand-in's data under its lock, which it answers the app's calls under. */
    public void change(Runnable change) {
        synchronized (server) {
            change.run();
        }
    }

    /** The stand-in's device with this server_device_id. */
    public JsonObject device(int sid) {
        // Throws AssertionError when no device has this id, so the test fails with the id in its
        // message.
        for (JsonElement e : server.list("devices")) {
            if (e.getAsJsonObject().get("server_device_id").getAsInt() == sid) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no device " + sid);
    }

    /** Whether the app's day, shown in this pattern, is a day of this test's run (+03:00; a run may pass midnight). */
    public boolean isToday(String shown, String pattern) {
        // Parsing throws when shown does not match pattern; both ends of the range are inclusive.
        LocalDate day = LocalDate.parse(shown, DateTimeFormatter.ofPattern(pattern));
        return !day.isBefore(begun) && !day.isAfter(LocalDate.now(ZONE));
    }

    public static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Lets the main looper and the app's background requests run until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // A 30 s deadline, measured in wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs the main-thread work posted so far, such as the results that background
            // requests post back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives the background threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what was posted for that time. */
    public static void advance(long millis) {
        // Runs what was posted for up to this much looper time; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity that `from` started last, created and resumed; fails when it is of another class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents without a component are skipped, so only a start of a named activity counts.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher, with location allowed, up to the login screen. */
    public static loginActivity launch() {
        // Location is granted before LoadingActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Moves the looper clock 2.5 s, so delayed posts within that time run before the started
        // activity is read.
        advance(2500);
        return next(loading, loginActivity.class);
    }

    /** Types the login and password on the login screen and waits for the server's answer. */
    public static void signIn(loginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_login)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_enter).performClick();
        // As in waitIdle, the dialog has to exist and then be hidden, which means the answer has
        // been handled.
        waitFor(() -> login.progressDialog != null && !login.progressDialog.isShowing());
    }

    /** The launcher, a sign-in, and the devices list that the login opens, created and resumed. */
    public static NewSolteTixActivity signInToList(String user, String password) {
        loginActivity login = launch();
        signIn(login, user, password);
        return next(login, NewSolteTixActivity.class);
    }

    /** The texts a screen shows, one per line, for the start's log. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Depth-first over the view tree; hidden views are skipped together with their children, and a
     * hint in brackets stands in for empty text.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append("  [").append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
