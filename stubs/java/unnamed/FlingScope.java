/*
 * Stand-in for the scope a fling scrolls in: the scrolling logic that dispatches its steps.
 */
package unnamed;

public class FlingScope {
    public final FlingHost host;

    public FlingScope(FlingHost host) {
        this.host = host;
    }
}
