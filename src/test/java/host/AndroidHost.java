/*
 * Acts as Android for the tests through Robolectric's shadows, on the one Application and main
 * looper that Robolectric provides. Broadcasts wait on the main looper until it is idled, and
 * services they start are run here synchronously, one after another. Work finishing on other
 * threads is awaited by polling while the looper keeps idling. The app's process can also be shown
 * to the shadow ActivityManager as no longer in the foreground.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's part in the tests and the example, done through Robolectric's shadows. */
public final class AndroidHost {
    private AndroidHost() {
    }

    /** Delivers pending broadcasts and runs each service that they start. */
    public static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first delivers queued broadcasts, and those receivers are what start services;
        // without it the loop could find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is read again after each service, so services started while handling one are
        // run too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // A class that is not an IntentService fails here with ClassCastException, not the
                // AssertionError below.
                Class<? extends IntentService> service = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(service, started).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for work that finishes on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // For example, a condition still false ten seconds in fails the assertion on the next
        // check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /**
     * Returns only once the clock is strictly past time: at 990 with time 1000 it sleeps 11 ms,
     * looping again if woken early.
     */
    public static void sleepPast(long time) {
        while (System.currentTimeMillis() <= time) {
            sleep(time + 1 - System.currentTimeMillis());
        }
    }

    /** The game's process leaves the foreground. */
    public static void inBackground() {
        Application app = RuntimeEnvironment.getApplication();
        RunningAppProcessInfo game = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        game.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The list replaces every process the shadow reports, so the game's cached entry is the
        // only one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
