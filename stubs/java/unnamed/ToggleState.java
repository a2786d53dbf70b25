/*
 * Stand-in for a visibility toggle: the state holding whether the content shows.
 */
package unnamed;

public final class ToggleState {
    public final ValueState state = new ValueState();
}
