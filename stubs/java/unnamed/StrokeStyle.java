/*
 * Stand-in for the UI toolkit's Stroke draw style: cap, width, miter limit and join; bit 16 of
 * defaults leaves out the path effect.
 */
package unnamed;

public final class StrokeStyle {
    public final int cap;
    public final float width;
    public final float miter;
    public final int join;

    public StrokeStyle(int cap, float width, float miter, int join, int defaults) {
        this.cap = cap;
        this.width = width;
        this.miter = miter;
        this.join = join;
    }
}
