/*
 * Stand-in for the UI toolkit's PressInteraction.Press: a press at a packed
 * Offset.
 */
package unnamed;

public final class Press implements Interaction {
    public final long pressPosition;

    public Press(long pressPosition) {
        this.pressPosition = pressPosition;
    }
}
