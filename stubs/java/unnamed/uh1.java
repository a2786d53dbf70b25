/*
 * Stand-in (obfuscated name) for the UI toolkit's PressInteraction.Press: a press at a packed
 * Offset.
 */
package unnamed;

public final class uh1 implements so0 {
    public final long pressPosition;

    public uh1(long pressPosition) {
        this.pressPosition = pressPosition;
    }
}
