/*
 * Stand-in for the UI toolkit's text-field UndoManager: e set means the next change starts a new
 * undo snapshot (forceNextSnapshot).
 */
package unnamed;

public final class UndoTracker {
    public boolean e;
}
