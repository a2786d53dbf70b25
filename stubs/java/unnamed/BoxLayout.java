/*
 * Stand-in for the UI toolkit's Box measure policy: the alignment and whether the minimum
 * constraints pass to the content.
 */
package unnamed;

public final class BoxLayout implements LayoutPolicy {
    public final BoxAlignment alignment;
    public final boolean propagateMinConstraints;

    private BoxLayout(BoxAlignment alignment, boolean propagateMinConstraints) {
        this.alignment = alignment;
        this.propagateMinConstraints = propagateMinConstraints;
    }

    public static LayoutPolicy measurePolicy(BoxAlignment alignment, boolean propagateMinConstraints, ComposerScope composer, int changed) {
        return new BoxLayout(alignment, propagateMinConstraints);
    }
}
