/*
 * Stand-in for the UI toolkit's MutableState: holds its value and returns it.
 */
package unnamed;

public final class MutableStateHolder implements ComposeState {
    private volatile Object value;

    public MutableStateHolder(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
