/*
 * Stand-in for the UI toolkit's size modifier: min and max width and height (dp), chained after
 * a modifier.
 */
package unnamed;

public final class SizedModifier implements UiModifier {
    public final UiModifier base;
    public final float minWidth;
    public final float minHeight;
    public final float maxWidth;
    public final float maxHeight;

    public SizedModifier(UiModifier base, float minWidth, float minHeight, float maxWidth, float maxHeight) {
        this.base = base;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
}
