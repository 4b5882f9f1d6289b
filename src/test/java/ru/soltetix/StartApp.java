/*
 * Drives the app from launch through sign-in, then follows each activity the app starts by itself
 * and prints what every screen shows. AppHost supplies the server, the launch, the sign-in and the
 * screen description. The loop takes the next started intent off the current activity's shadow and
 * builds that activity with the same intent. It then lets the new screen settle and repeats.
 */
package ru.soltetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host (README): the stand-in server, GPS_IOT, LoadingActivity, the login screen,
 * a sign-in with -Dstart.login / -Dstart.password (an account of the stand-in), then each screen the app
 * opens by itself, printing what each one shows. Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("stand-in server at " + host.server.url());
        loginActivity login = AppHost.launch();
        System.out.print(AppHost.describe(login));
        // Falls back to the demo account when no properties are given, so a plain run still signs
        // in.
        AppHost.signIn(login, System.getProperty("start.login", "demo"), System.getProperty("start.password", "demo-pass"));
        // An empty api_key here means the sign-in stored no key.
        System.out.println("signed in: api_key=" + AppHost.prefs().getString("api_key", ""));
        Activity current = login;
        // At most ten hops, so two screens that keep opening each other cannot loop forever.
        for (int i = 0; i < 10; i++) {
            Intent intent = shadowOf(current).getNextStartedActivity();
            // A null intent means the current screen opened nothing. An intent without a component
            // names no class that could be built, so the walk ends there too.
            if (intent == null || intent.getComponent() == null) {
                break;
            }
            // asSubclass throws ClassCastException when the named class is not an Activity, which
            // ends the run instead of building something else.
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and the first layout, the lifecycle a real launch
            // gives.
            current = Robolectric.buildActivity(next, intent).setup().get();
            settle();
            System.out.print(AppHost.describe(current));
        }
        host.stop();
    }

    /** Lets the screen load for a few seconds, answering its dialogs as a user who agrees would. */
    private static void settle() {
        // Deadline in wall-clock time: about 4000 ms pass while the looper is advanced 100 ms per
        // pass, so the screen's worker threads get real time to answer as well.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            AppHost.advance(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog is answered. A date picker or an already dismissed dialog
            // is left alone.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                // A dialog without the standard message view prints an empty message instead of
                // failing.
                System.out.println("  (dialog) " + (message == null ? "" : message.getText()) + " -> "
                        + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            try {
                // The short real sleep lets worker threads run between looper advances.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends settling early, and the caller goes on with whatever the
                // screen shows by then.
                return;
            }
        }
    }
}
