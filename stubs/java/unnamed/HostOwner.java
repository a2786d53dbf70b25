/*
 * Stand-in for the lifecycle owner of a hosted view: its lifecycle registry.
 */
package unnamed;

public final class HostOwner {
    public final StateRegistry registry = new StateRegistry();
}
