/*
 * Stand-in for the UI toolkit's CompositionLocal: a named value with a default.
 */
package unnamed;

public class TypedAttribute {
    public final String name;
    public final Object defaultValue;

    public TypedAttribute(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
