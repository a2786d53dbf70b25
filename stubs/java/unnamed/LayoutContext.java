/*
 * Stand-in for a lazy layout's measure context: the main-axis orientation.
 */
package unnamed;

public final class LayoutContext {
    public final Orientation orientation;

    public LayoutContext(Orientation orientation) {
        this.orientation = orientation;
    }
}
