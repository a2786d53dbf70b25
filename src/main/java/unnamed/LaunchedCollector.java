/*
 * Semantics callback that, given a SemanticsScope, registers an action and sets a boolean
 * property. The action is backed by a new ActionHandler built from the captured scope, target,
 * threshold, flag and two refs. The property takes the current value of enabledState.
 */
package unnamed;

import kotlin.Unit;

public final class LaunchedCollector implements ResultCallback {
    public final TaskScope flowOwner;
    public final ActionTarget density;
    public final float threshold;
    public final boolean enabled;
    public final ValueRef first;
    public final ValueRef second;
    public final ObservableValue enabledState;

    public LaunchedCollector(final TaskScope flowOwner, final ActionTarget density, final float threshold, final boolean enabled, final ValueRef first, final ValueRef second, final ObservableValue enabledState) {
        this.flowOwner = flowOwner;
        this.density = density;
        this.threshold = threshold;
        this.enabled = enabled;
        this.first = first;
        this.second = second;
        this.enabledState = enabledState;
    }

    @Override
    public final Object invoke(final Object value) {
        final SemanticsScope graph = (SemanticsScope) value;
        // A new handler is built on every invocation, so each semantics pass gets its own handler
        // over the same captured values.
        final ActionHandler actionHandler = new ActionHandler(this.flowOwner, this.density, this.threshold, this.enabled, this.first, this.second);
        final PropertyRef[] properties = SemanticsHelpers.properties;
        // The LabeledAction gets a null label, so only the handler is supplied.
        graph.set(SemanticsActions.actionKey, new LabeledAction(null, actionHandler));
        // enabledState is read each time this runs, and the cast throws if it does not hold a
        // Boolean.
        SemanticsHelpers.setBooleanProperty(graph, (Boolean) this.enabledState.getValue());

        return Unit.INSTANCE;
    }
}
