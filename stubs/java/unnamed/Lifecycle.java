/*
 * Stand-in for androidx.lifecycle's Lifecycle (unnamed's own; ModuleOwners.kt uses the real one): a current state.
 */
package unnamed;

public abstract class Lifecycle {
    public abstract LifecycleState getCurrentState();
}
