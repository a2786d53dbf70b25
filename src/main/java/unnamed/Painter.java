/*
 * Base for drawable content. It caches alpha, color filter and layout direction, and calls the
 * subclass hooks only when a value changes. onDraw insets the scope's transform so content draws
 * within the requested size. It calls drawContent only for visible, non-empty content and then
 * removes the inset again.
 */
package unnamed;

public abstract class Painter {

    public PaintRef paint;
    public float alpha;
    public TintFilter colorFilter;
    public LayoutDir layoutDirection;

    public abstract long getSize();

    public abstract void applyAlpha(float alpha);

    public abstract void applyColorFilter(TintFilter colorFilter);

    public abstract void drawContent(DrawingScope scope);

    public Painter() {
        // The defaults are full opacity and left-to-right.
        this.alpha = 1.0F;
        this.layoutDirection = LayoutDir.Ltr;
    }

    /**
     * Draws this [Painter] into the provided scope with the specified [size], [alpha],
     * and color filter.
     *
     * @param size the size of the canvas or container to draw in when rendering the content
     * @param alpha the alpha to be applied to the content when rendering onto the canvas
     * @param colorFilter the color filter to apply to the content when rendering
     */
    public final void onDraw(DrawingScope scope, long size, float alpha, TintFilter colorFilter) {
        // An exact float comparison: applyAlpha runs only when the value changes, and repeated
        // draws at the same alpha skip it.
        if (this.alpha != alpha) {
            this.applyAlpha(alpha);
            this.alpha = alpha;
        }

        if (!Equality.areEqual(this.colorFilter, colorFilter)) {
            this.applyColorFilter(colorFilter);
            this.colorFilter = colorFilter;
        }

        LayoutDir layoutDirection = scope.getLayoutDirection();
        if (this.layoutDirection != layoutDirection) {
            this.layoutDirection = layoutDirection;
        }

        // Sizes pack width into the high 32 bits and height into the low 32 bits as float bits.
        // The right and bottom insets are scope size minus requested size. For example, a 100x80
        // scope and a 60x40 size give insets 40 and 40, leaving a 60x40 area at the top left.
        float left = Float.intBitsToFloat((int)(scope.getSize() >> 32))- Float.intBitsToFloat((int) (size >> 32));
        float top = Float.intBitsToFloat((int)(scope.getSize() & 4294967295L))- Float.intBitsToFloat((int) (size & 4294967295L));
        ((DrawTransform) scope.getDrawContext().transform).inset(0.0F, 0.0F, left, top);

        // Zero alpha, or a width or height that is zero or negative, skips drawContent. The inset
        // is still removed afterwards.
        if (alpha > 0.0F && Float.intBitsToFloat((int) (size >> 32)) > 0.0F && Float.intBitsToFloat((int) (size & 4294967295L)) > 0.0F) {
            try {
                // When drawContent throws, the catch removes the inset before rethrowing, so the
                // transform is not left shifted.
                drawContent(scope);
            } catch (Throwable e) {
                ((DrawTransform) scope.getDrawContext().transform).inset(-0.0F, -0.0F, -left, -top);
                throw e;
            }
        }

        ((DrawTransform) scope.getDrawContext().transform).inset(-0.0F, -0.0F, -left, -top);
    }
}
