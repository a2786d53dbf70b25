/*
 * Stand-in for the UI toolkit's DrawScope: the size (packed floats) and layout direction of the
 * area drawn into, its draw context, and the paths drawn into it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class DrawingScope {
    public long size;
    public LayoutDir layoutDirection = LayoutDir.Ltr;
    public final DrawContext drawContext = new DrawContext();
    /** The draw calls made, in order. */
    public final List<Object[]> drawn = new ArrayList<>();

    public long getSize() {
        return size;
    }

    public LayoutDir getLayoutDirection() {
        return layoutDirection;
    }

    public DrawContext getDrawContext() {
        return drawContext;
    }

    /** drawPath(path, brush, alpha, style) with the defaults mask of its synthetic overload. */
    public static void drawPath(DrawingScope scope, Object path, Object brush, float alpha, Object style, int defaults) {
        scope.drawn.add(new Object[] {path, brush, alpha, style});
    }
}
