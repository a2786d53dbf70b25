/*
 * Stand-in for the UI toolkit's text-field HandleState.
 */
package unnamed;

public enum HandleState {
    None
}
