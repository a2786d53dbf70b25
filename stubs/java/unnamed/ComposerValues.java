/*
 * Stand-in for the UI toolkit's Composer.Empty as node bodies read it.
 */
package unnamed;

public final class ComposerValues {
    public static final EmptyState EMPTY = NoOpHolder.EMPTY;

    private ComposerValues() {
    }
}
