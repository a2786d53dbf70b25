/*
 * Stand-in for the UI toolkit's text-field UndoManager: forceNextSnapshot set means the next change
 * starts a new undo snapshot.
 */
package unnamed;

public final class UndoTracker {
    public boolean forceNextSnapshot;
}
