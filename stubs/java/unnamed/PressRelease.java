/*
 * Stand-in for the UI toolkit's PressInteraction.Release of a press.
 */
package unnamed;

public final class PressRelease implements Interaction {
    public final Press press;

    public PressRelease(Press press) {
        this.press = press;
    }
}
