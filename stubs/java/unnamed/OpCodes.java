/*
 * Stand-in for the UI toolkit's change-list operations.
 */
package unnamed;

public enum OpCodes {
    DEACTIVATE
}
