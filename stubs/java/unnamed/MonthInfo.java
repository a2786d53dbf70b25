/*
 * Stand-in for the Material date picker's CalendarMonth: a month, its length, the days before its
 * first day in the first week, and the UTC millis of its start.
 */
package unnamed;

/**
 * Holds five month values with data-class equals, hashCode and toString; unlike Material's
 * CalendarMonth, it has no endUtcTimeMillis.
 */
public final class MonthInfo {
    public final int year;
    public final int month;
    public final int numberOfDays;
    public final int daysFromStartOfWeekToFirstOfMonth;
    public final long startUtcTimeMillis;

    public MonthInfo(int year, int month, int numberOfDays, int daysFromStartOfWeekToFirstOfMonth, long startUtcTimeMillis) {
        this.year = year;
        this.month = month;
        this.numberOfDays = numberOfDays;
        this.daysFromStartOfWeekToFirstOfMonth = daysFromStartOfWeekToFirstOfMonth;
        this.startUtcTimeMillis = startUtcTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MonthInfo)) {
            return false;
        }
        MonthInfo m = (MonthInfo) o;
        return year == m.year && month == m.month && numberOfDays == m.numberOfDays
                && daysFromStartOfWeekToFirstOfMonth == m.daysFromStartOfWeekToFirstOfMonth
                && startUtcTimeMillis == m.startUtcTimeMillis;
    }

    @Override
    public int hashCode() {
        return (((year * 31 + month) * 31 + numberOfDays) * 31 + daysFromStartOfWeekToFirstOfMonth) * 31
                + Long.hashCode(startUtcTimeMillis);
    }

    @Override
    public String toString() {
        return "CalendarMonth(year=" + year + ", month=" + month + ", numberOfDays=" + numberOfDays
                + ", daysFromStartOfWeekToFirstOfMonth=" + daysFromStartOfWeekToFirstOfMonth
                + ", startUtcTimeMillis=" + startUtcTimeMillis + ")";
    }
}
