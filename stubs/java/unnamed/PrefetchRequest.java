/*
 * Stand-in for the UI toolkit's prefetch request of one page, with the layout it was asked under.
 */
package unnamed;

public final class PrefetchRequest {
    public final int index;
    public final PageLayoutInfo layout;

    public PrefetchRequest(int index, PageLayoutInfo layout) {
        this.index = index;
        this.layout = layout;
    }
}
