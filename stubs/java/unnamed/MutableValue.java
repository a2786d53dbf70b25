/*
 * Stand-in for a mutable state value: setValue replaces what getValue gives.
 */
package unnamed;

public class MutableValue {
    public Object value;

    public MutableValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
