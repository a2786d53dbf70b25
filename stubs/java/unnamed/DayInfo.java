/*
 * Stand-in for the Material date picker's CalendarDate: a day and the UTC millis of its start.
 */
package unnamed;

/**
 * Unlike Material's CalendarDate, which orders dates by utcTimeMillis, this stub is not
 * Comparable; equality, hashing and text match its data-class form.
 */
public final class DayInfo {
    public final int year;
    public final int month;
    public final int dayOfMonth;
    public final long utcTimeMillis;

    public DayInfo(int year, int month, int dayOfMonth, long utcTimeMillis) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.utcTimeMillis = utcTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DayInfo)) {
            return false;
        }
        DayInfo d = (DayInfo) o;
        return year == d.year && month == d.month && dayOfMonth == d.dayOfMonth && utcTimeMillis == d.utcTimeMillis;
    }

    @Override
    public int hashCode() {
        return ((year * 31 + month) * 31 + dayOfMonth) * 31 + Long.hashCode(utcTimeMillis);
    }

    @Override
    public String toString() {
        return "CalendarDate(year=" + year + ", month=" + month + ", dayOfMonth=" + dayOfMonth + ", utcTimeMillis=" + utcTimeMillis + ")";
    }
}
