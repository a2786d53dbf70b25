/*
 * Stand-in for the UI toolkit's Composer.Companion: the marker of a slot never filled.
 */
package unnamed;

public final class NoOpHolder {
    public static final EmptyState EMPTY = new EmptyState("Empty");

    private NoOpHolder() {
    }
}
