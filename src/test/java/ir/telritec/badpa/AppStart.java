package ir.telritec.badpa;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.telritec.badpa.activity.LaunchActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: starts the backend stand-in, points the app at it, grants
 * the location permissions, launches LaunchActivity, runs the main looper until the first screen
 * settles, and prints the screen it reached and the texts it shows.
 * Run: mvn -B test -Dtest=AppStart
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        idle(2000);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen))
            System.out.println("  " + text);
    }
}
