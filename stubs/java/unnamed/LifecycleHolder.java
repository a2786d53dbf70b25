/*
 * Stand-in for androidx.lifecycle's LifecycleOwner as the source of a lifecycle event (here only a type).
 */
package unnamed;

public interface LifecycleHolder {
}
