/*
 * Stand-in for the accessibility action of a draggable component: while enabled, it launches
 * the target's action in the scope and reports the action handled; otherwise it reports false.
 */
package unnamed;

public final class ActionHandler implements Callback {
    public final TaskScope scope;
    public final ActionTarget target;
    public final float threshold;
    public final boolean enabled;
    public final ValueRef first;
    public final ValueRef second;

    public ActionHandler(TaskScope scope, ActionTarget target, float threshold, boolean enabled, ValueRef first, ValueRef second) {
        this.scope = scope;
        this.target = target;
        this.threshold = threshold;
        this.enabled = enabled;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        if (!enabled) {
            return Boolean.FALSE;
        }
        scope.launch(target::perform);
        return Boolean.TRUE;
    }
}
