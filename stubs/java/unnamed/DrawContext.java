/*
 * Stand-in for the UI toolkit's DrawContext: the transform the draw calls go through.
 */
package unnamed;

public final class DrawContext {
    public final DrawTransform transform = new DrawTransform();
}
