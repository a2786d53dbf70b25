/*
 * Stand-in for the text selection's Handle kinds.
 */
package unnamed;

public enum HandleKind {
    Cursor,
    SelectionStart,
    SelectionEnd
}
