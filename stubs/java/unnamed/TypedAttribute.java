/*
 * Stand-in for the UI toolkit's CompositionLocal: a named value with a default.
 */
package unnamed;

public class TypedAttribute {
    public final String name;
    public final Object defaultValue;
    /** Computes the default when none is given (null for a fixed default). */
    public final Callback defaultFactory;
    /** The equality policy of the local. */
    public final byte policy;

    public TypedAttribute(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.defaultFactory = null;
        this.policy = 0;
    }

    public TypedAttribute(Callback defaultFactory, byte policy) {
        this.name = null;
        this.defaultValue = null;
        this.defaultFactory = defaultFactory;
        this.policy = policy;
    }
}
