/*
 * Stand-in for the UI toolkit's DrawTransform: insets move the drawing origin and shrink the
 * drawing area; the insets add up, so an inset undone by its negation leaves the area as it was.
 */
package unnamed;

public final class DrawTransform {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public void inset(float left, float top, float right, float bottom) {
        this.left += left;
        this.top += top;
        this.right += right;
        this.bottom += bottom;
    }
}
