/*
 * Stand-in for an owner that keeps the running block in a state while it runs.
 */
package unnamed;

public final class RunningBlockOwner implements ToolbarSessionOwner {
    public final StateSlot runningBlock = new StateSlot(null);
}
