/*
 * Stand-in for the scroll scope a mouse-wheel fling animates in; a FlingScope.
 */
package unnamed;

public class FlingTarget extends FlingScope {
    public FlingTarget(FlingHost host) {
        super(host);
    }
}
