/*
 * Stand-in for the UI toolkit's derivedStateOf.
 */
package unnamed;

public final class StateFactory {
    private StateFactory() {
    }

    public static DerivedState derivedStateOf(Callback calculation) {
        return new DerivedState(calculation);
    }
}
