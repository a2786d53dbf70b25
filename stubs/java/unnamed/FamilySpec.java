/*
 * Stand-in for the UI toolkit's FontFamily: a family name (null for the default family).
 */
package unnamed;

public final class FamilySpec {
    public final String name;

    public FamilySpec(String name) {
        this.name = name;
    }
}
