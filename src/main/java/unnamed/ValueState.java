/*
 * A value holder that readers observe (Compose's MutableState).
 */
package unnamed;

public final class ValueState {
    private volatile Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
