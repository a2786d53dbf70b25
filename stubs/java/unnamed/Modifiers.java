/*
 * Stand-in for the context menu's anchor modifier factory.
 */
package unnamed;

public final class Modifiers {
    private Modifiers() {
    }

    public static OffsetModifier of(AnchorState anchor) {
        return new OffsetModifier(anchor);
    }
}
