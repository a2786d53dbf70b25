/*
 * Stand-in (obfuscated name) for the Material time picker's isAfternoon of a dial: the hour is 12
 * or later.
 */
package unnamed;

public final class i72 {
    private i72() {
    }

    public static boolean u(i4 dial) {
        return dial.a.hour >= 12;
    }
}
