/*
 * Stand-in for the UI toolkit's MutableState of a value that may be absent: a holder that readers
 * observe.
 */
package unnamed;

public final class FlagState {
    private volatile Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
