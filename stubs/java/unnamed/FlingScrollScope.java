/*
 * Stand-in for the scroll scope a fling drives: scrollBy goes through the nested
 * scroll scope along the logic's axis, reversed as the logic says, and gives back what was consumed.
 */
package unnamed;

public final class FlingScrollScope {
    public final ScrollingLogic logic;
    public final NestedScrollScope scope;
    public final byte kind;

    public FlingScrollScope(ScrollingLogic logic, NestedScrollScope scope, byte kind) {
        this.logic = logic;
        this.scope = scope;
        this.kind = kind;
    }

    public float scrollBy(float pixels) {
        float delta = logic.reverseIfNeeded(pixels);
        long offset = logic.orientation == ScrollAxis.Horizontal ? PackedPoint.pack(delta, 0f) : PackedPoint.pack(0f, delta);
        long consumed = scope.scrollBy(offset);
        return logic.reverseIfNeeded(logic.orientation == ScrollAxis.Horizontal ? PackedPairs.x(consumed) : PackedPairs.y(consumed));
    }
}
