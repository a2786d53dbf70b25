/*
 * Stand-in for the two size lambdas a LazyPositionMeasurer hands its deferred size animation.
 * Kind 0 gives the initial size: the node's last main-pass size, or the measured size when none
 * is recorded yet. Kind 1 gives the target size: the measured size. Sizes are packed as in
 * PositionValue.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class SizeLambda implements Function0<Object> {
    /** Both halves Integer.MIN_VALUE: the node has recorded no size. */
    private static final long UNSET = -9223372034707292160L;

    public final LazyPositionMeasurer node;
    public final long size;
    public final byte kind;

    public SizeLambda(LazyPositionMeasurer node, long size, byte kind) {
        this.node = node;
        this.size = size;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 0 && node.lastPosition != UNSET) {
            return new PositionValue(node.lastPosition);
        }
        return new PositionValue(size);
    }
}
