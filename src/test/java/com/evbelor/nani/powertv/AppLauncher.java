/*
 * A Robolectric test that starts the app as the launcher would, then watches the main activity's
 * screen for a set time and prints each change. launch() resolves the manifest's launch intent to
 * its activity class and drives that class through setup. run() takes the activity from there and
 * alternates real sleeps with advancing the main looper's clock. The sleeps let background network
 * threads answer, and the clock steps run the callbacks they post. Each pass sums up the info
 * message, the progress bar and the player's stream URI in one line.
 */
package com.evbelor.nani.powertv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.evbelor.nani.powertv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start. Android starts MainActivity from the manifest's launcher entry; here Robolectric is
 * the host, and this class does the host's part. Surefire's default patterns leave it out of
 * `mvn test`; run it with `mvn -q test -Dtest=AppLauncher -Dchannel.url=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The intent's component names the activity class that gets built.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher activity is not a MainActivity.
        Class<? extends MainActivity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup() carries the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Keeps the main looper running for launch.seconds (5 by default), printing each new screen. */
    @Test
    public void run() throws Exception {
        ActivityController<? extends MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // For example, the default of 5 sets the end 5000 ms after now on the wall clock, not the
        // looper clock.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 5) * 1000;
        String shown = null;
        while (System.currentTimeMillis() < end) {
            // The real sleep gives background threads time to answer; idleFor then runs the
            // main-looper tasks that fall due in the next 100 ms of its clock.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String screen = "info: " + (activity.findViewById(R.id.info_layout).getVisibility() == View.VISIBLE
                    ? ((TextView) activity.findViewById(R.id.message_txt)).getText() : "hidden")
                    + "; progress: " + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE
                    ? "shown" : "hidden")
                    + "; stream: " + shadowOf((VideoView) activity.findViewById(R.id.youtube_player_view)).getVideoURIString();
            // Prints only when the summary changes; shown starts as null, so the first summary
            // always prints.
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
        }
        // Takes the activity down in lifecycle order once the time is up.
        controller.pause().stop().destroy();
    }
}
