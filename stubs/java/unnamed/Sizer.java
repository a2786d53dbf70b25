/*
 * Stand-in for the UI toolkit's size cursor of a layout step: advance moves it on.
 */
package unnamed;

public final class Sizer {
    public int position;

    public void advance(int amount) {
        position += amount;
    }
}
