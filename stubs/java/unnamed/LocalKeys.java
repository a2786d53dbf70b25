/*
 * Stand-in for the UI toolkit's LocalDensity composition local.
 */
package unnamed;

public final class LocalKeys {
    public static final TypedAttribute DENSITY = new TypedAttribute("LocalDensity", null);

    private LocalKeys() {
    }
}
