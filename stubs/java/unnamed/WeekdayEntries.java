/*
 * Stand-in for the entries of java.time.DayOfWeek, Monday first.
 */
package unnamed;

import java.time.DayOfWeek;

public final class WeekdayEntries {
    public static final EntryList days = new EntryList(DayOfWeek.values());

    private WeekdayEntries() {
    }
}
