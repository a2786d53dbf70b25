/*
 * Stand-in for a block kept in a state while it runs: what it waits on.
 */
package unnamed;

public final class RunningBlock {
    public final Awaiter awaiter = new Awaiter();
}
