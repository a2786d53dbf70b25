/*
 * Stand-in (obfuscated name) for the UI toolkit's PressInteraction.Cancel of a press.
 */
package unnamed;

public final class th1 implements so0 {
    public final uh1 press;

    public th1(uh1 press) {
        this.press = press;
    }
}
