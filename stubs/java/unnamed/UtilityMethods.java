/*
 * Stand-in for the UI toolkit's mutableStateOf.
 */
package unnamed;

public final class UtilityMethods {
    private UtilityMethods() {
    }

    public static StateSlot createState(Object value) {
        return new StateSlot(value);
    }
}
