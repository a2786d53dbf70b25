/*
 * Stand-in for the UI toolkit's mutable state of one value.
 */
package unnamed;

public final class StateSlot implements MutableState {
    private Object value;

    public StateSlot(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
