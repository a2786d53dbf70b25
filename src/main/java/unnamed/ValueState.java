/*
 * A value holder that readers observe (Compose's MutableState).
 */
package unnamed;

public final class ValueState {
    private volatile Object value;
    /** A cancellation of the value's animation, while one is pending (null otherwise). */
    public final FlagState cancelState = new FlagState();
    /** The value the animation started from. */
    public final FlagState previousState = new FlagState();

    public Object currentState() {
        return getValue();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
