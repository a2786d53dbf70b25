/*
 * Stand-in for the offset state a drag gesture writes: the x and y offsets.
 */
package unnamed;

public final class GestureOffset {
    public float offsetX;
    public float offsetY;
}
