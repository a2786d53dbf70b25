/*
 * Stand-in for the UI toolkit's Modifier.semantics: a modifier holding the semantics block,
 * chained after the given one.
 */
package unnamed;

public final class StateBuilders implements ComposeState {
    public final Object base;
    public final ResultCallback properties;

    private StateBuilders(Object base, ResultCallback properties) {
        this.base = base;
        this.properties = properties;
    }

    public static ComposeState build(RememberContext base, ResultCallback properties) {
        return new StateBuilders(base, properties);
    }

    @Override
    public Object getValue() {
        return properties;
    }
}
