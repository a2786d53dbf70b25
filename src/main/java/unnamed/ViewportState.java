/*
 * Holds a ViewConfig, Transformation, Listener and Options, and derives transformedMatrix once in
 * the constructor through TransformUtils.createMatrix. startX and startY start as NaN until a
 * caller sets them; NaN compares false with every number, so checks need Float.isNaN.
 */
package unnamed;

public final class ViewportState
{
    public static ViewportState cachedInstance;
    public final ViewConfig viewConfig;
    public final Transformation transformation;
    public final Listener listener;
    public final Options options;
    public final Transformation transformedMatrix;
    public float startX;
    public float startY;
    
    public ViewportState(final ViewConfig viewConfig, final Transformation transformation, final Listener listener, final Options options) {
        this.viewConfig = viewConfig;
        this.transformation = transformation;
        this.listener = listener;
        this.options = options;
        this.transformedMatrix = TransformUtils.createMatrix(transformation, viewConfig);
        this.startX = Float.NaN;
        this.startY = Float.NaN;
    }
}
