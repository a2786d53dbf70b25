/*
 * Stand-in for the UI toolkit's Paint a painter may keep for layered drawing: an android Paint.
 */
package unnamed;

public final class PaintRef {
    public final android.graphics.Paint paint = new android.graphics.Paint();
}
