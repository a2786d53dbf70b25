/*
 * Stand-in (obfuscated name) for the UI toolkit's PressInteraction.Release of a press.
 */
package unnamed;

public final class vh1 implements so0 {
    public final uh1 press;

    public vh1(uh1 press) {
        this.press = press;
    }
}
