/*
 * Returns the current value of a mutable state on each provide call and ignores the scope.
 */
package unnamed;

public final class DynamicValueHolder implements ValueProvider {
    public final MutableState state;

    public DynamicValueHolder(MutableState mutableState) {
        this.state = mutableState;
    }

    @Override
    public Object provide(Scope scope) {
        return state.getValue();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DynamicValueHolder)) {
            return false;
        }
        DynamicValueHolder dynamicValue = (DynamicValueHolder) obj;
        // Equality is by identity of the wrapped state, while hashCode uses the state's own
        // hashCode. Equal holders share one state, so their hashes agree.
        return state == dynamicValue.state;
    }

    public int hashCode() {
        return state.hashCode();
    }

    public String toString() {
        return "DynamicValueHolder(state=" + state + ")";
    }
}
