/*
 * Stand-in for the collection library's index-out-of-range message.
 */
package unnamed;

public final class BoundsMessages {
    private BoundsMessages() {
    }

    public static String outOfRangeMessage(int index, int size, String name) {
        return name + " (" + index + ") is out of bound of [0, " + size + "]";
    }
}
