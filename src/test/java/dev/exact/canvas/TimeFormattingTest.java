/*
 * Tests TimeFormatting.format for countdowns, timers and short dates in the en-US locale. The
 * helper fixes the last two arguments to 0. Unknown kinds, unknown styles and times out of range
 * give null.
 */
package dev.exact.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormattingTest {
    private static String format(double time, double now, String kind, String zone) {
        return TimeFormatting.format(time, now, kind, "en-US", zone, 0, 0);
    }

    @Test
    public void countdownRoundsUpAndTimerRoundsDown() {
        // 1500 ms left rounds up to 2 s.
        assertEquals("00:02", format(1500, 0, "countdown", "UTC"));
        // A countdown whose time is already past shows 00:00.
        assertEquals("00:00", format(0, 1500, "countdown", "UTC"));
        // 1500 ms elapsed on a timer rounds down to 1 s.
        assertEquals("00:01", format(0, 1500, "timer", "UTC"));
        assertEquals("01:05", format(65_000, 0, "timer", "UTC"));
    }

    @Test
    public void datesFollowStyleAndZone() {
        double noon = 1_700_000_000_000d; // 2023-11-14 22:13:20 UTC
        assertEquals("11/14/23", format(noon, 0, "date-short", "UTC"));
        // Tokyo is UTC+9, so 22:13 on the 14th is 07:13 on the 15th.
        assertEquals("11/15/23", format(noon, 0, "date-short", "Asia/Tokyo"));
    }

    @Test
    public void unknownKindsStylesAndTimesGiveNull() {
        assertNull(format(0, 0, "weekday", "UTC"));
        assertNull(format(0, 0, "date-tiny", "UTC"));
        assertNull(format(0, 0, "moment-long", "UTC"));
        // NaN, and a time as large as 3e14 ms, give null rather than a string.
        assertNull(format(Double.NaN, 0, "countdown", "UTC"));
        assertNull(format(3e14, 0, "countdown", "UTC"));
    }
}
