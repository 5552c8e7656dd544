/*
 * Checks TimeFormatter's text for millisecond values, and BlinkTimer's half-second ticks on
 * Robolectric's main looper, whose clock the test moves forward by hand with idleFor.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The time display: its text, and its blinking while a track is paused.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTimeTest {
    @Test
    public void formatsMinutesAndHours() {
        // A negative time shows as zero. 75999 ms is 75 s once the 999 ms are dropped, so it shows
        // 1:15 and is not rounded up. 3723000 ms is 1 h 2 min 3 s, and once hours appear the
        // minutes get two digits.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:15", TimeFormatter.format(75999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });

        // A second start must not add a second schedule: in 1100 ms only the ticks at 500 and 1000
        // ms land, so the count is 2, not 4.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, ticks[0]);

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ticks[0]);

        // After a restart, the first tick comes a full half-second later.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, ticks[0]);
    }
}
