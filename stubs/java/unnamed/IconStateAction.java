/*
 * Stand-in for the click action of a checked icon: records a click on the interaction source it
 * was made for (kind 0 the sized icon, kind 1 the plain one).
 */
package unnamed;

public final class IconStateAction implements Callback {
    public final StateSource source;
    public final byte kind;
    public int clicks;

    public IconStateAction(StateSource source, byte kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        clicks++;
        return kotlin.Unit.INSTANCE;
    }
}
