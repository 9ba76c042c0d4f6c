package com.garlatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garlatra.activities.MainActivity;
import com.garlatra.activities.SplashActivity;
import com.garlatra.handlers.DBHandler;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does and runs the main looper while background work finishes.
 */
public final class AppRunner {

    /** Static state the app keeps between screens: "class#field", set back to null per test. */
    private static final String[] SINGLETONS = {
            "com.garlatra.data.model.settings.Settings#mInstance",
            "com.garlatra.handlers.DBHandler#mInstance",
            "com.garlatra.data.model.DataModel#mInstance",
            "com.garlatra.helpers.enums.MainNavigationItem#mSelectedNavItem",
            "com.garlatra.data.model.user.User#mCurrentUser",
    };

    private AppRunner() {
    }

    /** Idles the main looper until done or the timeout; returns done. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Launches the splash, lets it finish and builds the MainActivity it starts (null if none). */
    public static MainActivity startApp() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing, 30000);
        return startedActivity(MainActivity.class);
    }

    /** Builds and shows the activity last started through startActivity, if it is of that class. */
    public static <T extends Activity> T startedActivity(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !activityClass.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static void resetSingletons() {
        DBHandler.getInstance().closeDBConnection();
        try {
            for (String singleton : SINGLETONS) {
                String[] parts = singleton.split("#");
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
