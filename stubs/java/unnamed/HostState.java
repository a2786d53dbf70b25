/*
 * Stand-in for the lifecycle library's Lifecycle.State.
 */
package unnamed;

public enum HostState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
