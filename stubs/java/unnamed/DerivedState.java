/*
 * Stand-in for the UI toolkit's derived state: its value is computed by the calculation each time
 * it is read.
 */
package unnamed;

public final class DerivedState implements ComposeState {
    public final Callback calculation;

    public DerivedState(Callback calculation) {
        this.calculation = calculation;
    }

    @Override
    public Object getValue() {
        return calculation.invoke();
    }
}
