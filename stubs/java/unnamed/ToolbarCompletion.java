/*
 * Stand-in for the toolbar session's completion: what the session waits on.
 */
package unnamed;

public final class ToolbarCompletion {
    public final Awaiter awaiter = new Awaiter();
}
