/*
 * Stand-in (obfuscated name) for the scroll scope a fling drives: scrollBy goes through the nested
 * scroll scope along the logic's axis, reversed as the logic says, and gives back what was consumed.
 */
package unnamed;

public final class ov0 {
    public final kq1 logic;
    public final iq1 scope;
    public final byte kind;

    public ov0(kq1 logic, iq1 scope, byte kind) {
        this.logic = logic;
        this.scope = scope;
        this.kind = kind;
    }

    public float scrollBy(float pixels) {
        float delta = logic.e(pixels);
        long offset = logic.d == ra1.Horizontal ? PackedPoint.pack(delta, 0f) : PackedPoint.pack(0f, delta);
        long consumed = scope.a(offset);
        return logic.e(logic.d == ra1.Horizontal ? zb2.b(consumed) : zb2.c(consumed));
    }
}
