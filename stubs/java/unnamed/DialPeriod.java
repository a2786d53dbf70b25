/*
 * Stand-in for the Material time picker's isAfternoon of a dial: the hour is 12
 * or later.
 */
package unnamed;

public final class DialPeriod {
    private DialPeriod() {
    }

    public static boolean isAfternoon(DialState dial) {
        return dial.clock.hour >= 12;
    }
}
