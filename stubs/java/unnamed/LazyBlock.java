/*
 * Stand-in for the UI toolkit's lazy-layout measure scope: the content factory and the subcompose
 * placement scope.
 */
package unnamed;

public final class LazyBlock {
    public final LazyState state;
    public final PlacementHolder placement;

    public LazyBlock(LazyState state, PlacementHolder placement) {
        this.state = state;
        this.placement = placement;
    }
}
