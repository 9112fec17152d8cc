package net.pelmera.usearch.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Lets the app's main looper and background work run, as on a phone, until the condition holds (10 s at most). */
final class MainLooper {

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition that already holds returns at once; after 1000 rounds (about 10 s plus
        // idling) the assert below fails.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.call());
    }
}
