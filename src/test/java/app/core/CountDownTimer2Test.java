/*
 * Drives CountDownTimer2 on Robolectric's main looper, whose clock moves only through idle and
 * idleFor. The tests check that pause freezes the remaining time, that time spent paused is not
 * counted and that resume restarts a single countdown.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimer2Test {
    private int ticks;
    private boolean finished;

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh 3000 ms timer with
     * 1000 ms ticks and fresh counters.
     */
    private final CountDownTimer2 timer = new CountDownTimer2(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            ticks++;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    };

    @Test
    public void timeSpentPausedDoesNotCount() {
        timer.start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(1500));
        long remaining = timer.pause();
        // 3000 ms minus the 1500 ms elapsed leaves 1500 ms, and the 10 s spent paused next must
        // not eat into it.
        assertEquals(1500, remaining);
        looper.idleFor(Duration.ofSeconds(10));
        assertFalse(finished);
        assertEquals(1500, timer.resume());
        // After resume 1500 ms remain: at 1400 ms the timer has not finished, and 1400 + 200 =
        // 1600 ms passes the 1500 ms mark.
        looper.idleFor(Duration.ofMillis(1400));
        assertFalse(finished);
        looper.idleFor(Duration.ofMillis(200));
        assertTrue(finished);
    }

    /** A resume before the paused tick's message is due leaves one tick chain, not two. */
    @Test
    public void quickResumeKeepsOneTickPerInterval() {
        timer.start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // idle runs only messages already due and does not move the clock, so the pause and resume
        // below happen at time zero.
        looper.idle();
        timer.pause();
        timer.resume();
        looper.idleFor(Duration.ofMillis(2500));
        // A second tick chain left running by the pause would push this count above 4.
        assertEquals(4, ticks);
    }
}
