/*
 * Stand-in for the UI toolkit's restart lambda of AnimationSpecs.observeValueChange: given the
 * composer and the changed flags of the rerun, it calls the function again with the state and
 * callback it was recorded with, its changed value carrying the force bit 1 so that the body runs.
 */
package unnamed;

public final class ValueObserver implements TwoArgFunction {
    private final ValueState state;
    private final Callback<?> onReachedInitialValue;
    private final int changed;

    public ValueObserver(ValueState state, Callback<?> onReachedInitialValue, int changed) {
        this.state = state;
        this.onReachedInitialValue = onReachedInitialValue;
        this.changed = changed;
    }

    @Override
    public Object invoke(Object composer, Object changedFlags) {
        AnimationSpecs.observeValueChange(state, onReachedInitialValue, (ComposerScope) composer, changed | 1);
        return kotlin.Unit.INSTANCE;
    }
}
