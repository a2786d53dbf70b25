/*
 * Stand-in for the UI toolkit's Box measure policy of a surface.
 */
package unnamed;

public final class ComposeBuilderHelper {
    private ComposeBuilderHelper() {
    }

    public static SpecHolder measurePolicy(BoxAlignment alignment, boolean propagateMinConstraints) {
        return new SpecHolder() {
            @Override
            public String toString() {
                return "BoxMeasurePolicy(" + alignment + ", " + propagateMinConstraints + ")";
            }
        };
    }
}
