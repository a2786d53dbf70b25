/*
 * Stand-in for the Material time picker's time state: which part is being picked (0 hour,
 * 1 minute), the hour (0-23) and the minute.
 */
package unnamed;

public final class TimeClock {
    public int selection;
    public int hour;
    public int minute;

    public TimeClock(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /** The part being picked. */
    public int getSelection() {
        return selection;
    }

    /** Sets the hour. */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /** Sets the minute. */
    public void setMinute(int minute) {
        this.minute = minute;
    }
}
