/*
 * Tests that LuaErrorRecovery.maybeRecover recreates an activity once, exactly 300 ms after the
 * call, when a wrapped cause carries the "Invalid base64 text" marker. It also checks that other
 * errors, a null error and a null activity cause no recreation. A static onCreate counter records
 * each recreation, and the main looper is advanced by hand to check the timing.
 */
package net.elrenix.crash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaErrorRecoveryTest {
    /**
     * onCreate increments this counter, and createdAfter resets it to zero before each case.
     */
    static int created;

    public static class CountingActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            created++;
        }
    }

    /**
     * Idles 299 ms and asserts nothing was recreated yet, then 1 more ms to reach 300 ms, and
     * returns the creations seen in that window.
     */
    private int createdAfter(Throwable error, Activity activity) {
        created = 0;
        LuaErrorRecovery.maybeRecover(activity, "test", error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        int early = created;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("recreated before 300 ms", 0, early);
        return created;
    }

    // The one-shot flag never resets within a process, so every case stays in this one ordered test.
    @Test
    public void recreatesOnceForMarkerInCauseAndIgnoresTheRest() {
        // setup() has already run onCreate once, and createdAfter's reset keeps that first
        // creation out of the counts.
        Activity activity = Robolectric.buildActivity(CountingActivity.class).setup().get();
        assertEquals(0, createdAfter(new RuntimeException("other"), activity));
        assertEquals(0, createdAfter(null, activity));
        assertEquals(0, createdAfter(new RuntimeException("Invalid base64 text"), null));
        Throwable wrapped = new RuntimeException("load failed", new IllegalArgumentException("Invalid base64 text"));
        // The marker sits only on the cause, and this produces exactly one recreation.
        assertEquals(1, createdAfter(wrapped, activity));
        // After that one recovery, a later marker error no longer recreates.
        assertEquals(0, createdAfter(new IllegalStateException("Invalid base64 text again"), activity));
    }
}
